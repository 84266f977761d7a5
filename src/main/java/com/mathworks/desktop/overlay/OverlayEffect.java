package com.mathworks.desktop.overlay;

import java.awt.Component;

/**
 * An OverlayEffect controls how an overlay is displayed on the screen.  To create
 * custom effects, subclass a JComponent and implement start and stop
 * to adjust rendering.
 */
public interface OverlayEffect {
    /**
     * Return a JComponent suitable for displaying, and which has a
     * hierarchy that ends at <code>component</code>.
     */
    public Component create(final Component component);

    /**
     * Begins the effect on the component returned by create.
     */
    public void start(Component component);

    /**
     * Must end any animation started by start.
     */
    public void stop(Component component);
}
