/*
 * Replacement for the product's common.icons library, which is not available: written from the
 * callers in the desktop packages.
 */
package com.mathworks.common.icons;

import java.net.URL;

import javax.swing.ImageIcon;

public final class IconEnumerationUtils {
    private IconEnumerationUtils() {
    }

    /**
     * The image resource at the path, or null when the loader has none.
     */
    public static ImageIcon getIcon(String path, ClassLoader loader) {
        URL url = loader.getResource(path);
        return url == null ? null : new ImageIcon(url);
    }
}
