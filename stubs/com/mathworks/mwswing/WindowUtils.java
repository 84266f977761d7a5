/*
 * Replacement for the product's mwswing library, which is not available: written from the callers
 * in the desktop packages.
 */
package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Frame;

public final class WindowUtils {
    private WindowUtils() {
    }

    /**
     * The Frame that holds the component, walking up the parents (a window's parent is its owner),
     * or null.
     */
    public static Frame getFrameForComponent(Component component) {
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof Frame) {
                return (Frame) c;
            }
        }
        return null;
    }
}
