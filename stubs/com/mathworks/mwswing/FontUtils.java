/*
 * Replacement for the product's mwswing library, which is not available: written from the callers
 * in the desktop packages.
 */
package com.mathworks.mwswing;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class FontUtils {
    private FontUtils() {
    }

    /**
     * The metrics of a font, with no component on screen.
     */
    public static FontMetrics getFontMetrics(Font font) {
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        try {
            return graphics.getFontMetrics(font);
        } finally {
            graphics.dispose();
        }
    }
}
