/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util.async;

/**
 * Hears how a {@link Status} completes. Success and fail both fall back to complete.
 */
public class Callback<T> {
    public void success(T value) {
        complete(value);
    }

    public void fail(T value) {
        complete(value);
    }

    public void complete(T value) {
    }
}
