/*
 * Per-window contract for layering overlays over a Window. An overlay comes from an existing
 * Overlay, a component or a painter, is placed by constraints with an optional effect, and can
 * later be removed, packed to size or repainted; the contract also reports and dismisses popups.
 */
package com.mathworks.desktop.overlay;

import java.awt.Component;
import java.awt.Window;

public interface OverlayManager {

    Window getWindow();

    void addOverlay(Overlay overlay, OverlayEffect effect);

    Overlay addOverlay(Component component, OverlayConstraints constraints);

    Overlay addOverlay(Component component, OverlayConstraints constraints, OverlayEffect effect);

    Overlay addOverlay(Painter<Component> painter, OverlayConstraints constraints);

    Overlay addOverlay(Painter<Component> painter, OverlayConstraints constraints, OverlayEffect effect);

    void removeOverlay(Component component);

    void removeOverlay(Overlay overlay);

    void packOverlay(Component component);

    void packOverlay(Overlay overlay);

    void repaint(Overlay overlay);

    void removePopups();

    void removeSingleSelectPopups();

    boolean isPopupShowing();
}
