/*
 * Replacement for the product's mwswing library, which is not available: written from the callers
 * in the desktop packages.
 */
package com.mathworks.mwswing;

import javax.swing.SwingUtilities;

public final class MJUtilities {
    private MJUtilities() {
    }

    public static void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }
}
