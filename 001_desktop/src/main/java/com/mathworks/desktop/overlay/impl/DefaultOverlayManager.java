/*
 * Keeps the overlays of one Swing window and places each one either in the window's layered pane
 * or in a small window of its own. Each overlay is wrapped in an OverlayItem. The item's
 * constructor records it in the component-to-item map and, for a popup, pushes it onto the popup
 * stack; it then chooses lightweight or heavyweight placement, and layout sets its bounds. A
 * global AWT listener tracks non-lightweight components of the window in a weak-keyed map, so AUTO
 * overlays become heavyweight while any exist. The same listener dismisses popups from the top of
 * the stack when the mouse is pressed outside them. Listeners on the root window, its layered pane
 * and its native frame remove popups when the window moves, resizes, iconifies or changes
 * activation, and removing a popup first removes every popup above it.
 */
package com.mathworks.desktop.overlay.impl;

import com.google.common.collect.MapMaker;
import com.google.inject.Inject;
import com.mathworks.desktop.overlay.Overlay;
import com.mathworks.desktop.overlay.OverlayConstraints;
import com.mathworks.desktop.overlay.OverlayEffect;
import com.mathworks.desktop.overlay.OverlayManager;
import com.mathworks.desktop.overlay.OverlayType;
import com.mathworks.desktop.overlay.Painter;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.util.Disposable;
import com.mathworks.util.Disposer;
import com.mathworks.util.NativeEvent;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.event.EventUtils;
import com.mathworks.util.logger.Log;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

/**
 * Manages overlays and overlay layout and interaction for a single Window.
 *<p>
 * Non popup overlays are placed in the JLayeredPane of the manager's Window.
 * Popups are placed above any preexisting popups, either in the layered pane or in a {@link JWindow},
 * and are removed when the mouse is pressed outside their surface areas.
 * Overlays in AUTO mode are painted heavyweight when a heavyweight component is found in the window
 * or when they do not fit inside the layered pane, and lightweight otherwise.
 */
public class DefaultOverlayManager implements Disposable, OverlayManager{
    private static final Log LOG = Log.getInstance("com.mathworks.desktop.overlay.impl.DefaultOverlayManager");

    /**
     * Non-popup overlays go at this layer plus their type's layer, 50 above the default layer so
     * they cover ordinary content; popups use POPUP_LAYER as their base instead.
     */
    private static final Integer LAYER = (JLayeredPane.DEFAULT_LAYER + 50);
    private static final Integer POPUP_LAYER = JLayeredPane.POPUP_LAYER;

    /**
     * True while at least one non-lightweight component is in the window; AUTO items follow this
     * flag when the manager changes mode, and new items start in it.
     */
    private boolean fHeavyWeightMode;
    private final Window fRootWindow;
    private final JLayeredPane fLayeredPane;
    /**
     * Root window location recorded each time a popup item is created; on Linux, a move event that
     * leaves the window at this location does not remove popups.
     */
    private java.awt.Point fRootLocationWhenPopupShown;
    /**
     * Set by mouse motion on Linux while the pointer is over the top popup, so that the next
     * windowDeactivated is ignored once instead of closing single-select popups; every mouse press
     * clears it.
     */
    private boolean fBlockDeactivationResponse;
    /**
     * Heavyweight popup windows that removePopups(false) hid but did not dispose; disposeWindows
     * disposes them and empties the list on deiconify or on a native frame release.
     */
    private java.util.List<java.awt.Window> fToDisposeList = new ArrayList();
    /**
     * Registry of all live overlays, keyed by the component each one displays; identity keys keep
     * distinct components apart even if they compare equal.
     */
    private final Map<Component, OverlayItem> fComp2Overlay = new IdentityHashMap<Component, OverlayItem>();
    /**
     * Heavyweight components found in the window, each stored as its own value; the weak keys let
     * collected components drop out without a removal event.
     */
    private final Map<Component, Component> fHWMap = new MapMaker().weakKeys().makeMap();
    /**
     * Popups in the order they were shown, bottom first; an item's index decides its parent popup,
     * its layer and which popups are removed above it.
     */
    private final List<OverlayItem> fPopupStack = new ArrayList<OverlayItem>();

    /**
     * @return true if the window is a RootPaneContainer and can therefore host overlays.
     */
    public static boolean isSupported(Window window){
        return window instanceof RootPaneContainer;
    }

    
    /**
     * Every listener is registered before the existing hierarchy is scanned, so heavyweights added
     * later are seen as well; a window that is not a RootPaneContainer is rejected with
     * IllegalArgumentException.
     */
    @Inject public DefaultOverlayManager(final Window fRootWindow) {
        this.fRootWindow = fRootWindow;
        if(fRootWindow instanceof RootPaneContainer){
            fLayeredPane = ((RootPaneContainer)fRootWindow).getLayeredPane();
            // Popup positions are computed against the layered pane, so any change to its geometry
            // or visibility disposes all popups.
            fLayeredPane.addComponentListener(new ComponentListener(){
                public void componentResized(ComponentEvent e) {
                    removePopups();
                }
                public void componentMoved(ComponentEvent e) {
                    removePopups();
                }
                public void componentShown(ComponentEvent e) {
                    removePopups();
                }
                public void componentHidden(ComponentEvent e) {
                    removePopups();
                }
            });
            
            this.fRootWindow.addComponentListener(new ComponentListener(){
                public void componentMoved(ComponentEvent e) {
                    // On Windows a root move never removes popups here. On Linux a move removes
                    // them only when the window is no longer at fRootLocationWhenPopupShown. On
                    // other platforms every move removes them.
                    if(!PlatformInfo.isWindows() && (!PlatformInfo.isLinux() || !fRootWindow.getLocation().equals(fRootLocationWhenPopupShown))){
                        removePopups();
                    }
                }

                public void componentResized(ComponentEvent e) {
                    removePopups();
                }

                public void componentShown(ComponentEvent e) {
                    removePopups();
                }

                public void componentHidden(ComponentEvent e) {
                    removePopups();
                }
            });

            this.fRootWindow.addWindowListener(new WindowAdapter() {
                // Closing the window disposes the manager, which removes every overlay.
                @Override       public void windowClosed(WindowEvent e) {
                    Disposer.dispose(DefaultOverlayManager.this);
                }

                @Override public void windowIconified(WindowEvent e) {
                    // On Windows the popup windows are disposed at once. Elsewhere they are
                    // hidden, and those owned directly by the root with no owned windows of their
                    // own wait in fToDisposeList until deiconify.
                    removePopups(!PlatformInfo.isWindows());
                }

                @Override public void windowDeiconified(WindowEvent e) {
                    disposeWindows();
                }

                @Override public void windowActivated(WindowEvent e) {
                    // On Linux activation can follow the pointer, so activation there does not
                    // close popups.
                    if(!focusFollowsMouse()){
                        removeSingleSelectPopups();
                    }
                }

                @Override public void windowDeactivated(WindowEvent e) {
                    // A deactivation that follows the pointer moving over the top popup is ignored
                    // once; resetting the flag makes the next deactivation close single-select
                    // popups.
                    if(fBlockDeactivationResponse){
                        fBlockDeactivationResponse = false;
                    }else{
                        removeSingleSelectPopups();
                    }
                }

                @Override public void windowStateChanged(WindowEvent e) {
                }

                // A focus change of the root, gained or lost, closes popups from the top down to
                // the first multiselect one.
                @Override public void windowGainedFocus(WindowEvent e) {
                    removeSingleSelectPopups();
                }

                @Override public void windowLostFocus(WindowEvent e) {
                    removeSingleSelectPopups();
                }
            });
            if(fRootWindow instanceof MJFrame){
                ((MJFrame)fRootWindow).addNativeListener(new NativeEvent.Listener() {
                    // A press on the native frame hides popups without disposing their windows;
                    // frameReleased then disposes the queued ones.
                    public void framePressed(NativeEvent event) {
                        removePopups(false);
                    }

                    public void frameReleased(NativeEvent event) {
                        disposeWindows();
                    }
                });
            }

            // Mouse motion events are requested only on Linux, where they drive
            // fBlockDeactivationResponse.
            EventUtils.addAWTEventListener(new AWTEventListener() {
                public void eventDispatched(final AWTEvent event) {
                    switch(event.getID()) {
                        case ContainerEvent.COMPONENT_ADDED: {
                            final Component child = ((ContainerEvent) event).getChild();
                            // Only additions inside this window are scanned; when the heavyweight
                            // count rises from zero, all overlays switch to heavyweight mode.
                            if (SwingUtilities.getWindowAncestor(child) == fRootWindow) {
                                final int heavyWeightCount = fHWMap.size();
                                updateHeavyWeights(child, fHWMap, true);
                                if (heavyWeightCount == 0 && fHWMap.size() > 0) {
                                    switchToHeavy(true);
                                }
                            }
                            break;
                        }
                        case ContainerEvent.COMPONENT_REMOVED: {
                            // Removals are not filtered by window, and removing a component that
                            // is not in fHWMap leaves the map unchanged. A drop in the count from
                            // nonzero to zero switches overlays back to lightweight.
                            final ContainerEvent containerEvent = (ContainerEvent) event;
                            final int heavyWeightCount = fHWMap.size();
                            updateHeavyWeights(containerEvent.getChild(), fHWMap, false);
                            if (heavyWeightCount > 0 && fHWMap.size() == 0) {
                                switchToHeavy(false);
                            }
                            break;
                        }
                        case MouseEvent.MOUSE_PRESSED:
                            final MouseEvent mouseEvent = (MouseEvent) event;
                            // Only presses inside the root window count, not those in a
                            // ForeignOverlayWindow, and presses within a JPopupMenu never dismiss
                            // overlay popups.
                            if (isParentFor(mouseEvent.getComponent()) && !isParentInstanceOf(mouseEvent.getComponent(), JPopupMenu.class)) {
                                final Point locationOnScreen = mouseEvent.getLocationOnScreen();
                                int i = fPopupStack.size();
                                // Remove popups from the top down until one contains the press location
                                while(--i >= 0){
                                    // With popups A, B and C (C on top) and a press inside B, C is
                                    // removed and the loop stops at B, leaving A and B showing.
                                    final OverlayItem overlayItem = fPopupStack.get(i);
                                    if (overlayItem.getBoundsOnScreen().contains(locationOnScreen)) {
                                        break;
                                    } else {
                                        final OverlayConstraints fConstraints = overlayItem.fConstraints;
                                        // A press on the anchor of a popup that ignores anchor
                                        // clicks also stops the loop, so that popup and everything
                                        // beneath it stay.
                                        if (fConstraints != null && fConstraints.isIgnoreMouseClicksOnAnchor()) {
                                            final Component anchorComponent = fConstraints.getAnchorComponent();
                                            if (anchorComponent != null && getBoundsOnScreen(anchorComponent).contains(locationOnScreen)) {
                                                break;
                                            } 
                                        }
                                        // removeInternal also removes any popups above this one,
                                        // but earlier iterations of this loop have already removed
                                        // them.
                                        removeInternal(overlayItem);

                                        // The press is consumed unless the constraints supply a
                                        // predicate that rejects it; a rejected press goes on down
                                        // the stack unconsumed, and a lower popup may still
                                        // consume it.
                                        if (fConstraints != null && fConstraints.getShouldConsumeDismissEvent() != null
                                                && !fConstraints.getShouldConsumeDismissEvent().accept(mouseEvent)) {
                                            continue;
                                        }
                                        mouseEvent.consume();
                                    }
                                }
                            }
                            // Every mouse press clears the deactivation block, including presses
                            // outside this window.
                            fBlockDeactivationResponse = false;
                            break;
                        case MouseEvent.MOUSE_MOVED:
                        case MouseEvent.MOUSE_ENTERED:
                        case MouseEvent.MOUSE_EXITED:
                            final MouseEvent mouseEvent2 = (MouseEvent) event;
                            // The flag ends up true only on Linux while the pointer, within this
                            // window, is inside the top popup's screen bounds; every other motion
                            // event clears it.
                            boolean blockDeactivationResponse = false;
                            if (focusFollowsMouse() && fPopupStack.size() > 0 && isParentFor(mouseEvent2.getComponent()) && !isParentInstanceOf(mouseEvent2.getComponent(), JPopupMenu.class)) {
                                final Point locationOnScreen2 = mouseEvent2.getLocationOnScreen();
                                blockDeactivationResponse = fPopupStack.get(fPopupStack.size() - 1).getBoundsOnScreen().contains(locationOnScreen2);
                            }
                            fBlockDeactivationResponse = blockDeactivationResponse;
                            break;
                    }
                }
            }, AWTEvent.CONTAINER_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | (focusFollowsMouse() ? AWTEvent.MOUSE_MOTION_EVENT_MASK : 0), this);

            // The initial scan covers components already in the window; if it finds a heavyweight,
            // fHeavyWeightMode becomes true and later AUTO overlays start heavyweight.
            updateHeavyWeightsChildren(this.fRootWindow, fHWMap, true);
            if (fHWMap.size() > 0) {
                switchToHeavy(true);
            }
        }else{
            throw new IllegalArgumentException("Window must be a RootPaneContainer");
        }
    }

    /**
     * An AWT window's parent is its owner, so components in overlay windows owned by the root also
     * count. The walk returns false at a ForeignOverlayWindow or at the top of the chain.
     */
    private boolean isParentFor(Component component) {
        while (null != component) {
            if (component == fRootWindow) {
                return true;
            }
            if(component instanceof ForeignOverlayWindow) {
                return false;
            }
            component = component.getParent();
        }
        return false;
    }

    /**
     * True when the component or any ancestor is an instance of type.
     */
    private boolean isParentInstanceOf(Component component, final Class type) {
        while (null != component) {
            if (type.isAssignableFrom(component.getClass())) {
                return true;
            }
            component = component.getParent();
        }
        return false;
    }


    /**
     * Only an actual change of mode re-places the overlays: each item recomputes its placement and
     * is laid out again with heavyweight allowed. The debug line is logged on every call.
     */
    private void switchToHeavy(boolean newHeavyWeightMode) {
        LOG.debug("Switching to heavyweight mode = %s", newHeavyWeightMode);
        if(fHeavyWeightMode != newHeavyWeightMode){
            fHeavyWeightMode = newHeavyWeightMode;
            for(OverlayItem overlayItem : getOverlays()){
                overlayItem.setState(newHeavyWeightMode);
                overlayItem.layout(true);
            }
        }
    }


    /**
     * Anything else, such as a plain AWT Canvas or Panel, counts as heavyweight.
     */
    static private boolean isLightweight(java.awt.Component comp) {
        return comp instanceof JComponent
                || comp instanceof CellRendererPane
                || comp instanceof BasicSplitPaneDivider
                // Medium weight components are treated as lightweight
                ||comp.getClass().getName().endsWith("MediumWeightComponent");
    }

    /**
     * Records or forgets comp if it is heavyweight, then recurses into all its children, so adding
     * a Swing panel that holds a Canvas records the Canvas.
     */
    private void updateHeavyWeights(final java.awt.Component comp, final Map<Component, Component> compMap, final boolean adding) {
        if (!isLightweight(comp)) {
            LOG.debug("Found heavyweight %s", comp.getClass().getName());
            if (adding) {
                compMap.put(comp, comp);
            } else {
                compMap.remove(comp);
            }
        }
        if (comp instanceof Container) {
            updateHeavyWeightsChildren((Container) comp, compMap, adding);
        }
    }

    private void updateHeavyWeightsChildren(final Container container, Map<Component, Component> compMap, boolean adding) {
        final int compCount = container.getComponentCount();
        for (int i = 0; i < compCount; i++) {
            updateHeavyWeights(container.getComponent(i), compMap, adding);
        }
    }

    public Window getWindow() {
        return fRootWindow;
    }

    /**
     * Removes every overlay, popups included, through the same path as removeOverlay, so their
     * windows and registered disposables are released too.
     */
    public void dispose(){
        final OverlayItem[] overlayItems = getOverlays();
        for(OverlayItem item : overlayItems){
            removeInternal(item);
        }
    }

    private OverlayItem[] getOverlays() {
        // Copy into an array so that overlays can be removed while iterating
        final Collection<OverlayItem> overlays = fComp2Overlay.values();        
        return overlays.toArray(new OverlayItem[overlays.size()]);
    }

    /**
     * Adds an overlay to be displayed above the Window's main panel.
     */
    public void addOverlay(Overlay overlay, final OverlayEffect overlayEffect) {
        addItem(new OverlayItem(overlay, null, overlayEffect));
    }

    /**
     * The item's constructor has already registered it; layout places it and may switch an AUTO
     * item to heavyweight when it falls outside the layered pane.
     */
    private void addItem(OverlayItem item) {
        item.layout(true);
        refresh();
    }


    /**
     * Adds a <code>Component</code> to be displayed above the Window's main panel as an overlay.
     * <br>When the overlay is disposed, the component is disposed too if it is disposable.
     */
    public Overlay  addOverlay(final Component component, final OverlayConstraints constraints, final OverlayEffect overlayEffect) {
        //the overlay follows the anchor component's visibility and is laid out again on each anchor change;
        //these anchor listeners are removed when the overlay is disposed.
        final Component anchor = constraints.getAnchorComponent();
        // When an effect is given, the component it creates, not the one passed in, is registered,
        // laid out and shown.
        final Component componentToDisplay;
        if (overlayEffect != null) {
            componentToDisplay = overlayEffect.create(component);
        } else {
            componentToDisplay = component;
        }
        // Bounds come from the constraints on every layout, and dispose goes back through
        // removeInternal; a second dispose finds no item and does nothing.
        final Overlay overlay = new Overlay(){
            public Rectangle layout(Window parent) {
                return constraints.getBounds(parent);
            }

            public Component getComponent() {
                return componentToDisplay;
            }

            public OverlayType getType() {
                return constraints.getType();
            }

            public void dispose() {
                removeInternal(getItem(this));
            }
        };
        // Creating the item registers it and pushes a popup onto the stack before the anchor
        // listeners exist.
        final OverlayItem item = new OverlayItem(overlay, constraints, overlayEffect);
        final ComponentListener componentListener = new ComponentListener(){
            public void componentResized(ComponentEvent e) {
                item.layout(true);
            }

            public void componentMoved(ComponentEvent e) {
                item.layout(true);
            }

            public void componentShown(ComponentEvent e) {
                item.setVisible(true);
            }

            public void componentHidden(ComponentEvent e) {
                item.setVisible(false);
            }
        };

        final HierarchyListener hierarchyListener = new HierarchyListener(){
            public void hierarchyChanged(HierarchyEvent e) {
                // When the anchor is no longer in any window, the overlay is removed.
                if (SwingUtilities.getWindowAncestor(anchor) == null){
                    removeOverlay(overlay);
                }
            }
        };

        anchor.addComponentListener(componentListener);
        anchor.addHierarchyListener(hierarchyListener);

        Disposer.register(new Disposable(){
            public void dispose() {
                anchor.removeComponentListener(componentListener);
                anchor.removeHierarchyListener(hierarchyListener);
            }
        }, overlay);

        if(component instanceof Disposable){
            Disposer.register((Disposable)component, overlay);
        }
        // The effect starts only after the item has been laid out, so it runs on a component that
        // already has its bounds.
        addItem(item);
        if (overlayEffect != null) {
            overlayEffect.start(componentToDisplay);
        }
        return overlay;
    }

    /**
     * Adds a <code>Painter</code> as a PainterPanel to be displayed by the manager above the window's main panel.
     * @param painter Painter to be used to repaint an Component's surface.
     */
    public Overlay addOverlay(Painter<Component> painter, OverlayConstraints constraints, OverlayEffect overlayEffect) {
        // The panel hands the anchor to the painter on each paint, so the painter can draw
        // relative to the anchor component.
        return addOverlay(new PainterPanel(painter, constraints.getAnchorComponent()), constraints, overlayEffect);
    }

    /**
     * Adds a Component to be displayed above the window parent's main panel without an effect.
     */
    public Overlay addOverlay(Component component, OverlayConstraints constraints) {
        return addOverlay(component, constraints, null);
    }

    /**
     * Adds a Painter to be displayed above the window parent's main panel without an effect.
     */
    public Overlay addOverlay(Painter<Component> painter, OverlayConstraints constraints) {
        return addOverlay(painter, constraints, null);
    }

    /**
     * Removes the <code>Component</code> overlay.
     */
    public void removeOverlay(Component overlay) {
        // Looks up the exact component only; for an unknown component the result is null, which
        // removeInternal ignores.
        removeInternal(fComp2Overlay.get(overlay));
    }

    /**
     * Removes the <code>Overlay</code>
     */
    public void removeOverlay(Overlay overlay) {
        removeInternal(getItem(overlay));
    }

    /**
     * Packs the  <code>Overlay</code> within overlay mngr's window
     */
    public void packOverlay(Component overlay) {
        // Unlike removeOverlay(Component), this walks up from the given component to the nearest
        // registered overlay, so a child of an overlay packs that overlay; an unknown component
        // does nothing.
        final OverlayItem item = getItem(overlay);
        if(item != null){
            packInternal(item);
        }
    }

    /**
     * Packs the  <code>Overlay</code> within overlay mngr's window
     */
    public void packOverlay(Overlay overlay) {
        packInternal(getItem(overlay));
    }

    public void repaint(Overlay overlay){
        overlay.getComponent().repaint();
    }

    /**
     * Returns the item for comp or for its nearest ancestor that is registered, or null when none
     * is.
     */
    private OverlayItem getItem(Component comp) {
        while (comp != null) {
            OverlayItem overlayItem = fComp2Overlay.get(comp);
            if ( overlayItem != null){
                return overlayItem;
            }
            comp = comp.getParent();
        }
        return null;
    }

    private OverlayItem getItem(Overlay overlay) {
        return fComp2Overlay.get(overlay.getComponent());
    }

    private void removeInternal(OverlayItem item) {
        removeInternal(item, true);
    }

    private void removeInternal(OverlayItem item, final boolean dispose) {
        if(item != null){
            // Disposing before refresh means the repaint no longer includes the removed overlay.
            item.dispose(dispose);
            refresh();
        }
    }

    private void packInternal(OverlayItem item) {
        // Keeps the location from the constraints and replaces only the size. For example, bounds
        // (10,20,300,200) with a preferred size of 120x80 become (10,20,120,80), and layout then
        // applies them. The item must have constraints.
        final Dimension prefSize = item.fOverlay.getComponent().getPreferredSize();
        final Rectangle rec = item.fConstraints.getBounds(fRootWindow);
        rec.width = prefSize.width;
        rec.height = prefSize.height;
        item.fConstraints.setBounds(rec);
        item.layout(true);
    }

    /**
     * Disposes all current popups added to this manager
     */
    public void removePopups() {
        // Disposes each popup and its heavyweight window immediately.
        removePopups(true);
    }


    /**
     * Disposes all current popups added to this manager
     */
    public void removePopups(final boolean dispose) {
        // Copy the stack since removing items modifies it
        OverlayItem[] items = fPopupStack.toArray(new OverlayItem[fPopupStack.size()]);
        // Removing the bottom popup first also removes every popup above it.
        for(OverlayItem overlayItem : items){
            removeInternal(overlayItem, dispose);
        }
    }

    /**
     * Disposes the current popups added to this manager, from the top down to the first one that allows multiselect
     */
    public void removeSingleSelectPopups() {
        removeSingleSelectPopups(true);
    }

    public void removeSingleSelectPopups(final boolean dispose) {
        // Copy the stack since removing items modifies it
        OverlayItem[] items = fPopupStack.toArray(new OverlayItem[fPopupStack.size()]);
        // Working from the top, this stops at the first multiselect popup, which stays along with
        // everything beneath it; with [A, B multiselect, C, D], D and C are removed and A and B
        // stay.
        for(int i = items.length - 1; i >= 0; i--){
            OverlayItem overlayItem = items[i];
            if (overlayItem.fConstraints != null && overlayItem.fConstraints.allowMultiSelect()){
                break;
            }
            removeInternal(overlayItem, dispose);
        }
    }

    public boolean isPopupShowing() {
        return !fPopupStack.isEmpty();
    }

    /**
     * Invalidates and repaints the root so the layered pane redraws after an overlay is added or
     * removed.
     */
    private void refresh(){
        fRootWindow.invalidate();
        fRootWindow.repaint();
    }

    /**
     * Paints through the painter on a copy of the Graphics at the panel's current size; disposing
     * the copy keeps any state the painter changed off the caller's Graphics.
     */
    public static class PainterPanel extends JPanel {
        private final Painter<Component> fPainter;
        private final Component fAnchor;

        public PainterPanel(Painter<Component> painter, Component anchorComponent){
            fPainter = painter;
            fAnchor = anchorComponent;
        }
        
        @Override public void paint(final Graphics g) {
            final Dimension size = getSize();
            final Graphics2D gg = (Graphics2D) g.create();
            fPainter.paint(gg, fAnchor, size.width, size.height);
            gg.dispose();
        }
    }

    /**
     * Per-overlay placement state: whether it is heavyweight, its own window if so, and the
     * component to refocus when it is removed.
     */
    private class OverlayItem {
        Overlay fOverlay;
        OverlayEffect fEffect;
        boolean fHeavyWeight;
        Window fOverlayWindow;
        OverlayConstraints fConstraints;
        Component fReturnFocusTo;

        private OverlayItem(Overlay overlay, OverlayConstraints constraints, OverlayEffect overlayEffect) {
            fOverlay = overlay;
            fEffect = overlayEffect;
            fConstraints = constraints;
            // Registering here makes each constructed item live until its dispose removes it from
            // the map.
            fComp2Overlay.put(overlay.getComponent(), this);
            if (isPopup()) {
                fPopupStack.add(this);
                fRootLocationWhenPopupShown = fRootWindow.getLocation();
            }
            // Placement first follows the manager's current mode; layout may change it later for
            // AUTO items.
            this.setState(fHeavyWeightMode);
        }

        private boolean isPopup() {
            return fOverlay.getType().isPopup();
        }
        
        void toHeavyWeight() {
            setState(true);
        }

        void toLightWeight() {
            setState(false);
        }

        void setState(final boolean toHeavyWeight) {
            final Overlay.Mode mode = fOverlay.getType().getMode();
            // HEAVY_WEIGHT is always heavy, AUTO is heavy only when toHeavyWeight is set, and any
            // other mode is lightweight.
            fHeavyWeight = mode == Overlay.Mode.HEAVY_WEIGHT || (mode == Overlay.Mode.AUTO && toHeavyWeight);

            final OverlayItem parentItem;
            if (isPopup()) {
                final int parentIndex = fPopupStack.indexOf(this);
                // A popup's parent is the popup just below it on the stack; the bottom popup has
                // none.
                parentItem = parentIndex > 0 ? fPopupStack.get(parentIndex - 1) : null;
            } else {
                parentItem = null;
            }
            
            if(fHeavyWeight){
                if(null == fOverlayWindow){
                    // A heavyweight popup's window is owned by its parent popup's window when that
                    // exists, otherwise by the root window.
                    final java.awt.Window parent = parentItem != null && parentItem.fOverlayWindow!= null ? parentItem.fOverlayWindow : fRootWindow;
                    //multiselect popups on linux use an undecorated dialog owned by the root window
                    if(null != fConstraints && fConstraints.allowMultiSelect() && PlatformInfo.isLinux()){
			// In this case the parent popup's window is hidden, and the new dialog is owned by the
			// root instead of by that window.
			if(parent != fRootWindow){
                        	parent.setVisible(false);
			}
                        fOverlayWindow = new JDialog(fRootWindow);
                        ((JDialog)fOverlayWindow).setUndecorated(true);
                    }else{
                        fOverlayWindow = new JWindow(parent);
                    }
                    ((RootPaneContainer) fOverlayWindow).getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
                    // The window's focusability follows the overlay component, so a non-focusable
                    // overlay gets a window that does not take focus.
                    if (fOverlay.getComponent().isFocusable()) {
                        fOverlayWindow.setFocusableWindowState(true);
                    } else {
                        fOverlayWindow.setFocusableWindowState(false);
                    }
                } else {
                    ((RootPaneContainer) fOverlayWindow).getContentPane().removeAll();
                }
                ((RootPaneContainer) fOverlayWindow).getContentPane().add(fOverlay.getComponent());
            }else{
                if(null != fOverlayWindow){
                    // The field is cleared before the old window is disposed, so the item no
                    // longer refers to it once placement becomes lightweight.
                    Window window = fOverlayWindow;
                    fOverlayWindow = null;
                    window.dispose();
                }
                // Removing first lets the component be added again at its new layer; if it is not
                // in the pane, this has no effect.
                fLayeredPane.remove(fOverlay.getComponent());

                final Integer layer;
                if (isPopup()) {
                    // A popup of type layer 2 above a parent of type layer 1 gets POPUP_LAYER + 2
                    // + (1 + 1), that is POPUP_LAYER + 4; a bottom popup of layer 2 gets
                    // POPUP_LAYER + 2.
                    layer = POPUP_LAYER + fOverlay.getType().getLayer() + (parentItem == null ? 0 : parentItem.fOverlay.getType().getLayer()+1);
                } else {
                    layer = LAYER + fOverlay.getType().getLayer();
                }
                fLayeredPane.add(fOverlay.getComponent(), layer);
            }
        }

        void layout(boolean heavyWeightSupported) {
            // The overlay returns bounds relative to the root window; converting them to
            // layered-pane coordinates lets the fit test compare them against the pane's size.
            final Rectangle rootPaneRectangle = fOverlay.layout(fRootWindow);
            final Rectangle layeredPaneRectangle = SwingUtilities.convertRectangle(fRootWindow, rootPaneRectangle, fLayeredPane);
            if(fOverlay.getType().getMode() == Overlay.Mode.AUTO){
                // With an 800x600 pane, a rectangle at x 700 and 200 wide ends at 900, so it does
                // not fit and becomes heavyweight when allowed. A rectangle that fits goes back to
                // lightweight unless the manager is in heavyweight mode.
                if (layeredPaneRectangle.x >= 0 && layeredPaneRectangle.y >= 0 &&
                        (layeredPaneRectangle.x + layeredPaneRectangle.width) <= fLayeredPane.getWidth() &&
                        (layeredPaneRectangle.y + layeredPaneRectangle.height) <= fLayeredPane.getHeight()) {
                    if(fHeavyWeight && !fHeavyWeightMode){
                        toLightWeight();
                    }
                } else {
                    if(!fHeavyWeight && heavyWeightSupported){
                        toHeavyWeight();
                    }
                }
            }

            final java.awt.Component compToLayout = fOverlay.getComponent();
            if(fHeavyWeight){
                // The component fills its window, and the window is moved by the root's location;
                // with the root at (100,50), a rectangle (20,30,200,100) gives a window at
                // (120,80,200,100).
                compToLayout.setBounds(0, 0, rootPaneRectangle.width, rootPaneRectangle.height);
                final Point rootLocation = fRootWindow.getLocation();
                rootPaneRectangle.x += rootLocation.x;
                rootPaneRectangle.y += rootLocation.y;
                fOverlayWindow.setBounds(rootPaneRectangle);
                fOverlayWindow.setVisible(true);
                // On Linux, heavyweight items record the focus owner only while the popup stack
                // holds exactly one item; lightweight items do so on every platform.
                if (PlatformInfo.isLinux() && fPopupStack.size() == 1){
                    fReturnFocusTo = fRootWindow.getFocusOwner();
                }
            }else{
                compToLayout.setBounds(layeredPaneRectangle);
                if (fPopupStack.size() == 1){
                    fReturnFocusTo = fRootWindow.getFocusOwner();
                }
            }
            
            // Swing components are revalidated and other components invalidated, and either is
            // then repainted with its new bounds.
            if(compToLayout instanceof JComponent){
                ((JComponent)compToLayout).revalidate();
            }else{
                compToLayout.invalidate();
            }
            compToLayout.repaint();
        }

        /**
         * Shows or hides the item's own window when it is heavyweight, and the component itself
         * otherwise.
         */
        public void setVisible(boolean visible) {
            if(fHeavyWeight){
                fOverlayWindow.setVisible(visible);
            }else{
                fOverlay.getComponent().setVisible(visible);
            }
        }

        public void dispose(final boolean dispose) {
            // Clean up any popups above us first.
            if (isPopup()) {
                // Removing the popup directly above recurses through that popup's dispose, so the
                // topmost popup finishes first and the stack is emptied down to this item.
                final int parentIndex = fPopupStack.indexOf(this);
                if(parentIndex < (fPopupStack.size() - 1)){
                    removeInternal(fPopupStack.get(parentIndex + 1), dispose);
                }
                fPopupStack.remove(this);
            }
            fComp2Overlay.remove(fOverlay.getComponent());
            if(fEffect != null){
                fEffect.stop(fOverlay.getComponent());
            }

            final Window window = fOverlayWindow;
            if(window != null){
                fOverlayWindow = null;
                // With dispose false, a window owned directly by the root that owns no windows is
                // hidden and queued for disposeWindows; any other window is emptied and hidden
                // without being disposed.
                if (dispose) {
                    window.dispose();
                } else {
                    if (window.getParent() == fRootWindow && window.getOwnedWindows().length == 0) {
                        fToDisposeList.add(window);
                    } else {
                        window.removeAll();
                    }
                    window.setVisible(false);
                }
            }
            // Lightweight items live in the layered pane; a heavyweight item's component went with
            // its window.
            if(!fHeavyWeight){
                fLayeredPane.remove(fOverlay.getComponent());
            }
            if(fReturnFocusTo != null){
                // Focus goes back to the component recorded during layout; on Linux requestFocus
                // may also activate its window, while elsewhere the request stays within the
                // window.
                if (PlatformInfo.isLinux()){
                    fReturnFocusTo.requestFocus();
                } else {
                    fReturnFocusTo.requestFocusInWindow();
                }
            }
            // Disposing the overlay runs what was registered against it, such as removing the
            // anchor listeners and disposing a Disposable component.
            Disposer.dispose(fOverlay);
        }

        public java.awt.Rectangle getBoundsOnScreen() {
            return DefaultOverlayManager.getBoundsOnScreen(fOverlay.getComponent());
        }
    }

    private static java.awt.Rectangle getBoundsOnScreen(final Component c) {
        // Converts the component's origin to screen coordinates and pairs it with the component's
        // current size.
        final Point p = new Point(0, 0);
        SwingUtilities.convertPointToScreen(p, c);
        return new Rectangle(p.x, p.y, c.getWidth(), c.getHeight());
    }

    private void disposeWindows() {
        // Disposes the windows queued by non-disposing removals, then empties the queue so none is
        // disposed twice.
        for(Window w : fToDisposeList){
            w.dispose();
        }
        fToDisposeList.clear();
    }

    private static boolean focusFollowsMouse() {
        // Linux is treated as a focus-follows-mouse platform, which enables the motion tracking
        // and skips closing popups on activation.
        return PlatformInfo.isLinux();
    }

    static public class ForeignOverlayWindow extends java.awt.Window{
        // Components inside this window are not treated as part of the manager's root window
        // when deciding whether a mouse press should dismiss popups.
        public ForeignOverlayWindow(java.awt.Window owner) {
            super(owner);
        }
    }
}
