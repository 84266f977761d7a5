/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages. Native frame events come from the desktop platform's native code, which is
 * not here.
 */
package com.mathworks.util;

/**
 * A press or release on a window's native frame.
 */
public class NativeEvent {
    public interface Listener {
        void framePressed(NativeEvent event);

        void frameReleased(NativeEvent event);
    }
}
