/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util;

public interface Predicate<T> {
    boolean accept(T value);
}
