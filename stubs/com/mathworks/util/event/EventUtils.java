/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util.event;

import com.mathworks.util.Disposable;
import com.mathworks.util.Disposer;

import java.awt.Toolkit;
import java.awt.event.AWTEventListener;

public final class EventUtils {
    private EventUtils() {
    }

    /**
     * Adds the listener to the default Toolkit until the disposable is disposed.
     */
    public static void addAWTEventListener(final AWTEventListener listener, long mask, Disposable disposable) {
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, mask);
        Disposer.register(() -> Toolkit.getDefaultToolkit().removeAWTEventListener(listener), disposable);
    }
}
