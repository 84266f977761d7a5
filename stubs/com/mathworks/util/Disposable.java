/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util;

/**
 * Something that releases what it holds when disposed.
 */
public interface Disposable {
    void dispose();

    default boolean isDisposed() {
        return false;
    }
}
