package com.mathworks.desktop.overlay;

import java.awt.Component;
import java.awt.Window;

/**
 * Owned per top-level Window, OverlayManager controls how overlays are drawn
 * and shown on the screen.  Overlays have the notion of centering a component
 * inside the entire window, and also these methods provide functionality to display
 * controls in a very constrained manner, such as below an anchor component.
 * <p/>
 * Be careful when press events are left to chane.  For example, if I have a overlay
 * that is on a layer and consumes all events until the next release, if the overlayListener
 * is removed during this process a lot of strange events can happen.  Be sure to allow
 * press events to change depending on popup states.
 */
public interface OverlayManager {
    /**
     * The top-level window this manager belongs to; there is one manager per window.
     */
    Window getWindow();

    /**
     * OverlayEffect at each overlay level.
     */
    void addOverlay(Overlay overlay, OverlayEffect effect);

    // to support popups.
    Overlay addOverlay(Component component, OverlayConstraints constraints);

    Overlay addOverlay(Component component, OverlayConstraints constraints, OverlayEffect effect);

    /**
     * Painter-based overlays draw directly with no component of their own.
     */
    Overlay addOverlay(Painter<Component> painter, OverlayConstraints constraints);

    Overlay addOverlay(Painter<Component> painter, OverlayConstraints constraints, OverlayEffect effect);

    /**
     * Component and Overlay overloads address the same overlay by either handle.
     */
    void removeOverlay(Component component);

    void removeOverlay(Overlay overlay);

    void packOverlay(Component component);

    void packOverlay(Overlay overlay);

    void setAllowMultiSelect(Component component, boolean allowMultiSelect);

    void setAllowMultiSelect(Overlay overlay, boolean allowMultiSelect);

    void repaint(Overlay overlay);

    void removePopups();

    /**
     * Removes only popups that do not allow multi-select.
     */
    void removeSingleSelectPopups();

    boolean isPopupShowing();
}
