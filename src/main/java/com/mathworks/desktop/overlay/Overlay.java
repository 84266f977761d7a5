package com.mathworks.desktop.overlay;

import com.mathworks.util.Disposable;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * An overlay is shown above the contents of a window.  Overlay has the concept
 * of layer, which determines when this overlay recieves events, and when it
 * is painted.
 */
public interface Overlay extends Disposable {
    /**
     * AUTO leaves the choice of lightweight or heavyweight rendering to the manager.
     */
    public static enum Mode {LIGHT_WEIGHT, HEAVY_WEIGHT, AUTO}

    Component getComponent();

    /**
     * Returns the overlay bounds in the frame's coordinates.
     */
    Rectangle layout(Window frame);

    OverlayType getType();
}
