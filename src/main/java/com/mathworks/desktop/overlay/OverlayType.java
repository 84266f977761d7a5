/*
 * Immutable value holding an overlay's layer, its Overlay.Mode and whether it is a popup;
 * OverlayConstraints keeps one and reads these values through it.
 */
package com.mathworks.desktop.overlay;

public final class OverlayType {
    private final int fLayer;
    private final Overlay.Mode fMode;
    private final boolean fPopup;

    public OverlayType(int layer, Overlay.Mode mode, boolean popup) {
        fLayer = layer;
        fMode = mode;
        fPopup = popup;
    }

    public int getLayer() {
        return fLayer;
    }

    public Overlay.Mode getMode() {
        return fMode;
    }

    public boolean isPopup() {
        return fPopup;
    }
}
