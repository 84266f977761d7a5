/*
 * Describes where an overlay is placed relative to an anchor component: a corner, an offset, a
 * size, and an OverlayType with layer, mode and popup flag. getBounds turns these into a rectangle
 * in a window's coordinates, unless explicit bounds were set, which then take precedence. The
 * public constructors build non-popup types and default the mode to AUTO. The popup factories
 * build layer-0 AUTO popups. Every constructor path shown sets ignore-mouse-clicks-on-anchor to
 * true, while multi-select and the dismiss predicate can be changed after construction.
 */
package com.mathworks.desktop.overlay;

import com.mathworks.util.Predicate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public final class OverlayConstraints {
    private final Component fAnchorComponent;
    private final AnchorPosition fPosition;
    private final int fX;
    private final int fY;
    private final int fWidth;
    private final int fHeight;
    private final OverlayType fType;
    private final boolean fIgnoreMouseClicksOnAnchor;
    private boolean fAllowMultiSelect;
    /**
     * Explicit bounds from setBounds; when non-null, they replace the anchor-based calculation in
     * getBounds.
     */
    private Rectangle fBounds;
    private Predicate<MouseEvent> fShouldConsumeDismissEvent;

    public OverlayConstraints(Component anchorComponent, AnchorPosition position, int x, int y, int w, int h, int layer) {
        this(anchorComponent, position, x, y, w, h, layer, Overlay.Mode.AUTO);
    }

    public OverlayConstraints(Component anchorComponent, AnchorPosition position, int x, int y, int w, int h, int layer, Overlay.Mode mode) {
        this(anchorComponent, position, x, y, w, h, new OverlayType(layer, mode, false));
    }

    private OverlayConstraints(Component anchorComponent, AnchorPosition position, int x, int y, int w, int h, OverlayType type) {
        this(anchorComponent, position, x, y, w, h, type, true);
    }

    private OverlayConstraints(Component anchorComponent, AnchorPosition position, int x, int y, int w, int h, OverlayType type, boolean ignoreMouseClicksOnAnchor) {
        fAnchorComponent = anchorComponent;
        fPosition = position;
        fX = x;
        fY = y;
        fWidth = w;
        fHeight = h;
        fType = type;
        fIgnoreMouseClicksOnAnchor = ignoreMouseClicksOnAnchor;
    }

    public Component getAnchorComponent() {
        return fAnchorComponent;
    }

    public AnchorPosition getPosition() {
        return fPosition;
    }

    public int getX() {
        return fX;
    }

    public int getY() {
        return fY;
    }

    public int getWidth() {
        return fWidth;
    }

    public int getHeight() {
        return fHeight;
    }

    public int getLayer() {
        return fType.getLayer();
    }

    public Overlay.Mode getMode() {
        return fType.getMode();
    }

    public boolean isPopup() {
        return fType.isPopup();
    }
    
    public OverlayType getType() {
        return fType;
    }

    public boolean isIgnoreMouseClicksOnAnchor() {
        return fIgnoreMouseClicksOnAnchor;
    }

    public boolean allowMultiSelect() {
        return fAllowMultiSelect;
    }

    public void setAllowMultiSelect(boolean allowMultiSelect) {
        fAllowMultiSelect = allowMultiSelect;
    }

    /**
     * A copy is stored, so later changes to the caller's rectangle do not move the overlay;
     * passing null restores anchor-based placement.
     */
    public void setBounds(Rectangle rect) {
        fBounds = rect == null ? null : (Rectangle) rect.clone();
    }

    /**
     * A new rectangle is returned on each call, either a copy of the explicit bounds or one
     * freshly computed, so callers may change it freely.
     */
    public Rectangle getBounds(Window frame) {
        if (fBounds == null) {
            Component anchor = getAnchorComponent();
            // The anchor's bounds are in its parent's coordinates, so they are converted into the
            // window's space before the offset is added.
            Rectangle bounds = SwingUtilities.convertRectangle(anchor.getParent(), anchor.getBounds(), frame);

            // A width or height of -1 means the anchor's own size is used; for example, w=-1 over
            // a 120-pixel-wide anchor gives a width of 120.
            int width = getWidth() == -1 ? anchor.getWidth() : getWidth();
            int height = getHeight() == -1 ? anchor.getHeight() : getHeight();

            Rectangle rect = new Rectangle(getX(), getY(), width, height);

            // The offset is added to the chosen corner; for example, SOUTHWEST with the anchor at
            // (10,20), size 100x30 and offset (0,0) yields (10,50), directly below the anchor.
            switch (getPosition()) {
                case NORTHWEST :
                    rect.x += bounds.x;
                    rect.y += bounds.y;
                    break;
                case NORTHEAST :
                    rect.x += bounds.x + bounds.width;
                    rect.y += bounds.y;
                    break;
                case SOUTHEAST :
                    rect.x += bounds.x + bounds.width;
                    rect.y += bounds.y + bounds.height;
                    break;
                case SOUTHWEST :
                    rect.x += bounds.x;
                    rect.y += bounds.y + bounds.height;
                    break;
            }

            return rect;
        } else {
            return (Rectangle) fBounds.clone();
        }
    }

    public void setShouldConsumeDismissEvent(Predicate<MouseEvent> test) {
        fShouldConsumeDismissEvent = test;
    }

    public Predicate<MouseEvent> getShouldConsumeDismissEvent() {
        return fShouldConsumeDismissEvent;
    }

    public static OverlayConstraints popup(Component anchorComponent, AnchorPosition position, int x, int y, int w, int h) {
        return new OverlayConstraints(anchorComponent, position, x, y, w, h, new OverlayType(0, Overlay.Mode.AUTO, true));
    }

    /**
     * Places the popup at the anchor's bottom-left corner, sized to the popup's preferred size as
     * of this call.
     */
    public static OverlayConstraints popup(Component anchorComponent, Component popupComponent) {
        Dimension prefSize = popupComponent.getPreferredSize();
        return popup(anchorComponent, AnchorPosition.SOUTHWEST, 0, 0, prefSize.width, prefSize.height);
    }
}
