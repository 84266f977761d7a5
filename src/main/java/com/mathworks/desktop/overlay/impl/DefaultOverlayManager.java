/*
 * Places overlay components over a Swing root window, either as lightweight children of its
 * layered pane or, when needed, in their own undecorated owned windows (heavyweight placement).
 * The constructor installs window, component and global AWT listeners that dismiss popups when the
 * window moves, resizes or changes activation, or when a click lands outside them. The same AWT
 * listener tracks non-lightweight components in the window and moves every overlay to heavyweight
 * placement while any exist. Each overlay is wrapped in an OverlayItem registered in
 * fComp2Overlay, and popups are also kept on fPopupStack. All removal goes through removeInternal,
 * which disposes the item and repaints the root window.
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
import java.util.HashMap;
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
import javax.swing.MenuSelectionManager;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

public class DefaultOverlayManager implements Disposable, OverlayManager {

    private static final Log LOG = Log.getInstance("com.mathworks.desktop.overlay.impl.DefaultOverlayManager");

    /**
     * Non-popup overlays sit 50 above the default layer, plus their type's own layer offset, so
     * they paint over ordinary content but stay under POPUP_LAYER.
     */
    private static final Integer LAYER = JLayeredPane.DEFAULT_LAYER + 50;
    private static final Integer POPUP_LAYER = JLayeredPane.POPUP_LAYER;

    /**
     * True while fHWMap holds at least one non-lightweight component; AUTO overlays then get their
     * own windows instead of layered-pane placement.
     */
    private boolean fHeavyWeightMode;
    
    private final Window fRootWindow;
    private final JLayeredPane fLayeredPane;

    /**
     * Root window location captured whenever a popup item is created; on Linux a move event
     * dismisses popups only if the location now differs from this.
     */
    private Point fRootLocationWhenPopupShown;
    /**
     * Set by mouse motion in focus-follows-mouse mode when the pointer is over the topmost popup;
     * the next windowDeactivated clears it instead of dismissing popups, and any mouse press also
     * clears it.
     */
    private boolean fBlockDeactivationResponse;

    /**
     * Identity map from each live overlay's component (the effect-wrapped one, if any) to its
     * item, so components that override equals cannot collide; getItem, getOverlays and dispose
     * all read it.
     */
    private final Map<Component,OverlayItem> fComp2Overlay=new IdentityHashMap<Component, OverlayItem>();
    /**
     * Used as a set of non-lightweight components in the root window; weak keys let discarded
     * components drop out, and only the size crossing between zero and non-zero triggers
     * switchToHeavy.
     */
    private final Map<Component,Component> fHWMap = new MapMaker().weakKeys().makeMap();
    /**
     * Popups in creation order, the last being the topmost; each entry depends on those before it,
     * so disposing one also removes every entry after it.
     */
    private final List<OverlayItem> fPopupStack=new ArrayList<OverlayItem>();
    /**
     * Anchor component to the overlay placed against it, holding one item per anchor; presses on a
     * listed anchor are never treated as dismiss clicks.
     */
    private final Map<Component, OverlayItem> fAnchorComponent2Overlay = new HashMap<Component, OverlayItem>();

    /**
     * Only a RootPaneContainer provides the layered pane that lightweight overlays are added to.
     */
    public static boolean isSupported(Window window) {
        return window instanceof RootPaneContainer;
    }
    
    @Inject
    public DefaultOverlayManager(Window rootWindow) {
        if (!isSupported(rootWindow)) {
            throw new IllegalArgumentException("Window must be a RootPaneContainer");
        }

        fRootWindow = rootWindow;

        fLayeredPane = ((RootPaneContainer)fRootWindow).getLayeredPane();

        // Popup bounds were computed against the layered pane's previous geometry, so any resize,
        // move, show or hide of the pane dismisses every popup.
        fLayeredPane.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) { removePopups(); }
            public void componentMoved(ComponentEvent e) { removePopups(); }
            public void componentShown(ComponentEvent e) { removePopups(); }
            public void componentHidden(ComponentEvent e) { removePopups(); }
        });

        fRootWindow.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) { removePopups(); }
            // Moves never dismiss on Windows; on Linux only a real change of location does, e.g. a
            // popup shown at (100,50) survives a move event that still reports (100,50); on every
            // other platform each move dismisses.
            public void componentMoved(ComponentEvent e) {
                if (!PlatformInfo.isWindows() &&
                        (!PlatformInfo.isLinux() || !fRootWindow.getLocation().equals(fRootLocationWhenPopupShown)) ) {
                    removePopups();
                }
            }
            public void componentShown(ComponentEvent e) { removePopups(); }
            public void componentHidden(ComponentEvent e) { removePopups(); }
        });

        fRootWindow.addWindowListener(new WindowAdapter() {
            /** Let's make sure we don't miss any case where the window is disposed, so the listeners don't leak */
            public void windowClosed(WindowEvent e) { Disposer.dispose(DefaultOverlayManager.this); }

            public void windowIconified(WindowEvent e) { removePopups(); }
            
            public void windowDeiconified(WindowEvent e) { }
    		// Under focus-follows-mouse (Linux) activation leaves popups alone; elsewhere it drops
    		// the single-select popups at the top of the stack.
    		public void windowActivated(WindowEvent e) {
	    		if (!focusFollowsMouse()) {
                    removeSingleSelectPopups();
    			}
    		}
    		// A deactivation caused by the pointer moving onto the topmost popup only consumes the
    		// block flag; any other deactivation dismisses single-select popups.
    		public void windowDeactivated(WindowEvent e) {
    			if (fBlockDeactivationResponse) {
    				fBlockDeactivationResponse = false;
    			}
    			else {
                    removeSingleSelectPopups();
    			}
    		}
    		public void windowStateChanged(WindowEvent e) { }
    		public void windowGainedFocus(WindowEvent e) {
                removeSingleSelectPopups();
            }
    		public void windowLostFocus(WindowEvent e) {
                removeSingleSelectPopups();
            }
        });

        if (fRootWindow instanceof MJFrame) {
            ((MJFrame)fRootWindow).addNativeListener(new NativeEvent.Listener() {
                // A native press on the frame dismisses all popups.
                public void framePressed(NativeEvent e) { removePopups(); }
                public void frameReleased(NativeEvent e) { }
            });
        }

        EventUtils.addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent e) {
                // One global listener handles hierarchy scanning, click-outside dismissal and, on
                // focus-follows-mouse platforms, tracking pointer motion over popups.
                switch (e.getID()) {
                    case ContainerEvent.COMPONENT_ADDED: {
                        Component comp = ((ContainerEvent)e).getChild();

                        // Only additions inside this root window are scanned; mode switches to
                        // heavyweight only when the set goes from empty to non-empty.
                        if (SwingUtilities.getWindowAncestor(comp) == fRootWindow) {
                            int size = fHWMap.size();
                            updateHeavyWeights(comp, fHWMap, true);
                            if (size == 0 && fHWMap.size() > 0) {
                                switchToHeavy(true);
                            }
                        }
                        break;
                    }
                    case ContainerEvent.COMPONENT_REMOVED: {
                        ContainerEvent ce = (ContainerEvent)e;
                        int size = fHWMap.size();
                        // Removals are not filtered by window; removing a component that is not in
                        // the map leaves its size unchanged, and mode returns to lightweight only
                        // when the set becomes empty.
                        updateHeavyWeights(ce.getChild(), fHWMap, false);
                        if (size > 0 && fHWMap.size() == 0) {
                            switchToHeavy(false);
                        }
                        break;
                    }
                    case MouseEvent.MOUSE_PRESSED:
                        MouseEvent me = (MouseEvent)e;
                        OverlayItem anchoredItem = fAnchorComponent2Overlay.get(me.getComponent());
                        // Dismissal applies only to presses inside the root window's hierarchy,
                        // outside any JPopupMenu and not on an anchor that has an overlay.
                        if (isParentFor(me.getComponent()) && !isParentInstanceOf(me.getComponent(), JPopupMenu.class)
                        		&& anchoredItem == null) {
                            Point p = getPointOnScreen(me);

                            // Walks from the topmost popup down, removing each one above the first
                            // popup that contains the click; e.g. with stack [A, B, C] and a click
                            // inside A, C and then B are removed and A stays.
                            for (int i = fPopupStack.size() ; --i >= 0;) {
                                OverlayItem overlayItem = fPopupStack.get(i);

                                // Overlays placed in a separate window are checked against their bounds in screen
                                // co-ordinates to decide whether the mouse click should remove them.
                                if (SwingUtilities.isDescendingFrom(me.getComponent(), overlayItem.fOverlay.getComponent())
                                		|| overlayItem.getBoundsOnScreen().contains(p)) {
                                    break;
                                }

                                OverlayConstraints constraints=overlayItem.fConstraints;
                                
                                // A constraint may ask that presses on its anchor keep this popup
                                // and everything under it open.
                                if (constraints != null && constraints.isIgnoreMouseClicksOnAnchor()) {
                                    Component anchorComp=constraints.getAnchorComponent();
                                    if (anchorComp != null && getBoundsOnScreen(anchorComp).contains(p)) {
                                        break;
                                    }
                                }

                                removeInternal(overlayItem);

                                // The press is consumed unless the constraint supplies a predicate
                                // that rejects it; no constraints or no predicate means consume.
                                if (constraints == null || constraints.getShouldConsumeDismissEvent() == null ||
                                        constraints.getShouldConsumeDismissEvent().accept(me)) {
                                    me.consume();
                                }
                            }
                        }

                        fBlockDeactivationResponse = false;
                        break;
                    case MouseEvent.MOUSE_ENTERED:
                    case MouseEvent.MOUSE_EXITED:
                    case MouseEvent.MOUSE_MOVED:
                        // If in focus-follows-mouse mode but over a JPopupMenu or not at all over an overlay
                        // that will be removed if the root window is deactivated, then allow the deactivation to
                        // proceed.
                        boolean focusOver = false;
                        me = (MouseEvent)e;
                        // Only the topmost popup is checked, and only for pointer events inside
                        // the root window's hierarchy but outside any JPopupMenu.
                        if (focusFollowsMouse() && fPopupStack.size() > 0 && isParentFor(me.getComponent())
                        		&& !isParentInstanceOf(me.getComponent(), JPopupMenu.class)) {
                            Point p = getPointOnScreen(me);
                            focusOver = fPopupStack.get(fPopupStack.size()-1).getBoundsOnScreen().contains(p);
                        }
                        fBlockDeactivationResponse = focusOver;
                        break;
                    default:
                        break;
                }
            }

        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK |
                (focusFollowsMouse() ? AWTEvent.MOUSE_MOTION_EVENT_MASK : 0), this);

        // Components already present before the listener existed are scanned once here, since the
        // listener sees only later additions.
        updateHeavyWeightsChildren(fRootWindow, fHWMap, true);
        if (fHWMap.size() > 0) {
            switchToHeavy(true);
        }
    }

    private static Point getPointOnScreen(MouseEvent me) {
        Point p = me.getPoint();
        // Converts the event point from its source component's coordinates to screen coordinates.
        SwingUtilities.convertPointToScreen(p, me.getComponent());
        return p;
    }

    /**
     * Walks up the parents; an AWT window's parent is its owner, so overlay windows owned by the
     * root count as inside it, while a ForeignOverlayWindow stops the walk and counts as outside.
     */
    private boolean isParentFor(Component comp) {
        while (comp != null) {
            if (comp == fRootWindow) return true;
            if (comp instanceof ForeignOverlayWindow) break;
            comp = comp.getParent();
        }
        return false;
    }

    /**
     * Marker window type: clicks and pointer motion within its hierarchy are never taken as inside
     * the root window.
     */
    public static class ForeignOverlayWindow extends Window {
        public ForeignOverlayWindow(Window owner) {
            super(owner);
        }
    }

    private static final String TREAT_AS_HEAVYWEIGHT_KEY = "treat-as-heavyweight";

    /**
     * Marks the component so that it counts as a heavyweight when the root window's hierarchy is scanned.
     */
    public static void tagAsHeavyweight(JComponent jc) {
        jc.putClientProperty(TREAT_AS_HEAVYWEIGHT_KEY, Boolean.TRUE);
    }

    /**
     * An absent property counts as not tagged.
     */
    private static boolean isTaggedAsHeavyweight(JComponent jc) {
        Boolean heavyweight = (Boolean)jc.getClientProperty(TREAT_AS_HEAVYWEIGHT_KEY);
        return heavyweight != null && heavyweight;
    }

    /**
     * Checks the component itself first, then each ancestor.
     */
    private boolean isParentInstanceOf(Component comp, Class clazz) {
        while (comp != null) {
            if (clazz.isAssignableFrom(comp.getClass())) return true;
            comp = comp.getParent();
        }
        return false;
    }

    /**
     * Logs every call but rebuilds only on a real mode change; setState runs before layout because
     * layout in heavyweight placement uses the window that setState creates.
     */
    private void switchToHeavy(boolean heavy) {
        LOG.debug("Switching to heavyweight mode = %s", heavy);

        if (fHeavyWeightMode != heavy) {
            fHeavyWeightMode = heavy;
            OverlayItem[] items = getOverlays();
            for (OverlayItem overlayItem : items) {
                overlayItem.setState(heavy);
                overlayItem.layout(true);
            }
        }
    }

    /**
     * A component is lightweight if it is an untagged JComponent, a renderer pane, a split-pane
     * divider, or of any class whose name ends with that suffix; everything else counts as
     * heavyweight.
     */
    private static boolean isLightweight(Component comp) {
        return (comp instanceof JComponent && !isTaggedAsHeavyweight((JComponent)comp)) ||
                comp instanceof CellRendererPane ||
                comp instanceof BasicSplitPaneDivider ||
                comp.getClass().getName().endsWith("MediumWeightComponent");
    }

    /**
     * Recurses through the whole subtree, recording or removing the component itself and every
     * non-lightweight descendant.
     */
    private void updateHeavyWeights(Component comp, Map<Component,Component> hwMap, boolean add) {
        if (!isLightweight(comp)) {
            LOG.debug("Found heavyweight %s", comp.getClass().getName());
            if (add) {
                hwMap.put(comp, comp);
            } else {
                hwMap.remove(comp);
            }
        }
        if (comp instanceof Container) {
            updateHeavyWeightsChildren((Container)comp, hwMap, add);
        }
    }

    private void updateHeavyWeightsChildren(Container container, Map<Component,Component> hwMap, boolean add) {
        for (int i = 0, size = container.getComponentCount(); i < size; i++) {
            updateHeavyWeights(container.getComponent(i), hwMap, add);
        }
    }

    public Window getWindow() {
        return fRootWindow;
    }
    
    /**
     * Iterates over a snapshot because each removeInternal call changes fComp2Overlay.
     */
    public void dispose() {
        OverlayItem[] overlays = getOverlays();
        for (OverlayItem overlay : overlays) {
            removeInternal(overlay);
        }
    }

    private OverlayItem[] getOverlays() {
        Collection<OverlayItem> values = fComp2Overlay.values();
        return values.toArray(new OverlayItem[values.size()]);
    }

    /**
     * Constructing the item registers it; no constraints are attached and the effect is not
     * started here.
     */
    public void addOverlay(Overlay overlay, OverlayEffect effect) {
        addItem(new OverlayItem(overlay, null, effect));
    }

    private void addItem(OverlayItem overlayItem) {
        // Lays the item out, allowing a switch to heavyweight placement, then repaints the root
        // window.
        overlayItem.layout(true);
        refresh();
    }

    /**
     * The effect may wrap the component, and the wrapper is what gets placed and registered;
     * constraints must be non-null, while the anchor may be null.
     */
    public Overlay addOverlay(final Component component, final OverlayConstraints constraints, final OverlayEffect effect) {
        final Component finalComponent = effect == null ? component : effect.create(component);

        final Component anchor = constraints.getAnchorComponent();

        // Bounds are recomputed from the constraints on every layout; dispose routes through
        // removeInternal, which finds nothing once the item has unregistered its component, so
        // calling it again during item disposal does nothing.
        final Overlay overlay = new Overlay() {
            public Rectangle layout(Window rootWindow) {
                return constraints.getBounds(rootWindow);
            }

            public Component getComponent() {
                return finalComponent;
            }

            public OverlayType getType() {
                return constraints.getType();
            }

            public void dispose() {
                removeInternal(getItem(this));
            }
        };

        final OverlayItem overlayItem = new OverlayItem(overlay, constraints, effect);

        if (anchor != null) {
            fAnchorComponent2Overlay.put(anchor, overlayItem);
        }

        // Keep the overlay in step with the anchor's position and visibility
        final ComponentListener componentListener = new ComponentListener() {
            public void componentResized(ComponentEvent componentEvent) { overlayItem.layout(true); }
            public void componentMoved(ComponentEvent componentEvent) { overlayItem.layout(true); }
            public void componentShown(ComponentEvent componentEvent) { overlayItem.setVisible(true); }
            public void componentHidden(ComponentEvent componentEvent) { overlayItem.setVisible(false); }
        };

        final HierarchyListener hierarchyListener = new HierarchyListener() {
            // Once the anchor is no longer inside any window, its overlay is removed.
            public void hierarchyChanged(HierarchyEvent hierarchyEvent) {
                if (SwingUtilities.getWindowAncestor(anchor) == null) {
                    removeOverlay(overlay);
                }
            }
        };

        if (anchor != null) {
            anchor.addComponentListener(componentListener);
            anchor.addHierarchyListener(hierarchyListener);

            // The listener removal is registered with Disposer under the overlay, the same object
            // that OverlayItem.dispose passes to Disposer.dispose.
            Disposer.register(new Disposable() {
                public void dispose() {
                    anchor.removeComponentListener(componentListener);
                    anchor.removeHierarchyListener(hierarchyListener);
                }
            }, overlay);
        }


        if (component instanceof Disposable) {
            Disposer.register((Disposable) component, overlay);
        }

        // The effect starts only after the wrapped component has been placed and laid out.
        addItem(overlayItem);

        if (effect != null) effect.start(finalComponent);
        
        return overlay;
    }

    public Overlay addOverlay(Painter<Component> painter, OverlayConstraints constraints, OverlayEffect effect) {
        // The panel paints through the painter, passing it the anchor from the constraints.
        return addOverlay(new PainterPanel(painter, constraints.getAnchorComponent()), constraints, effect);
    }

    public Overlay addOverlay(Component component, OverlayConstraints constraints) {
        return addOverlay(component, constraints, null);
    }

    public Overlay addOverlay(Painter<Component> painter, OverlayConstraints constraints) {
        return addOverlay(painter, constraints, null);
    }

    public void removeOverlay(Component component) {
        // Looks up the exact component only, unlike packOverlay(Component); an unregistered
        // component does nothing.
        removeInternal(fComp2Overlay.get(component));
    }

    public void removeOverlay(Overlay overlay) {
        removeInternal(getItem(overlay));
    }

    public void packOverlay(Component component) {
        // Also accepts a component nested inside an overlay, because getItem walks up the parents.
        OverlayItem overlayItem=getItem(component);
        if(overlayItem!=null) {
            packInternal(overlayItem);
        }
    }

    public void packOverlay(Overlay overlay) {
        // Looks up the overlay's own component as the exact key.
        packInternal(getItem(overlay));
    }

    public void setAllowMultiSelect(Component component, boolean allowed) {
        OverlayItem overlayItem=getItem(component);
        if(overlayItem!=null) {
            setAllowMultiSelect(overlayItem, allowed);
        }
    }

    public void setAllowMultiSelect(Overlay overlay, boolean allowed) {
        setAllowMultiSelect(getItem(overlay), allowed);
    }

    /**
     * Repaints only the overlay's component, without relayout.
     */
    public void repaint(Overlay overlay) {
        overlay.getComponent().repaint();
    }

    /**
     * Returns the item of the nearest registered ancestor, starting with the component itself, or
     * null if none is registered.
     */
    private OverlayItem getItem(Component component) {
        while(component!=null) {
            OverlayItem item = fComp2Overlay.get(component);
            if (item != null) return item;
            component=component.getParent();
        }
        return null;
    }

    private OverlayItem getItem(Overlay overlay) {
        return fComp2Overlay.get(overlay.getComponent());
    }

    /**
     * Null is ignored, so lookup results can be passed directly; the anchor map is scanned
     * linearly and at most one entry pointing to the item is dropped before the item is disposed
     * and the root window repainted.
     */
    private void removeInternal(OverlayItem overlayItem) {
        if (overlayItem != null) {
            Component removeKey = null;
            for (Component comp : fAnchorComponent2Overlay.keySet()) {
                if (fAnchorComponent2Overlay.get(comp).equals(overlayItem)) {
                    removeKey = comp;
                    break;
                }
            }
            if (removeKey != null) {
                fAnchorComponent2Overlay.remove(removeKey);
            }

            overlayItem.dispose();
            refresh();
        }
    }

    private void packInternal(OverlayItem overlayItem) {
        // Keeps the constraint's position but replaces its size with the preferred size, e.g.
        // (10,20,100,50) with preferred 200x80 becomes (10,20,200,80); without constraints only
        // relayout happens.
        Dimension size = overlayItem.fOverlay.getComponent().getPreferredSize();
        if(overlayItem.fConstraints!=null) {
            Rectangle bounds = overlayItem.fConstraints.getBounds(fRootWindow);
            bounds.width = size.width;
            bounds.height = size.height;
            overlayItem.fConstraints.setBounds(bounds);
        }

        overlayItem.layout(true);
    }

    private void setAllowMultiSelect(OverlayItem overlay, boolean allowed) {
        overlay.fConstraints.setAllowMultiSelect(allowed);
    }

    public void removePopups() {
        // Uses a snapshot because each removal changes the stack.
        OverlayItem[] popups = fPopupStack.toArray(new OverlayItem[fPopupStack.size()]);
        for (OverlayItem overlayItem : popups) {
            removeInternal(overlayItem);
        }
    }

    /**
     * Removes popups from the top down until it meets one whose constraints allow multi-select;
     * e.g. stack [A multi, B single, C single] loses C and B but keeps A.
     */
    public void removeSingleSelectPopups() {
        OverlayItem[] popups = fPopupStack.toArray(new OverlayItem[fPopupStack.size()]);
        for (int i = popups.length-1; i >= 0; i--) {
            OverlayItem overlayItem = popups[i];

            if (overlayItem.fConstraints == null || !overlayItem.fConstraints.allowMultiSelect()) {
                removeInternal(overlayItem);
            } else {
                break;
            }
        }
    }

    public boolean isPopupShowing() {
        return !fPopupStack.isEmpty();
    }

    private void refresh() {
        // Invalidating and repainting the root picks up components added to or removed from its
        // layered pane.
        fRootWindow.invalidate();
        fRootWindow.repaint();
    }

    public static class PainterPanel extends JPanel {
        private final Painter<Component> fPainter;
        private final Component fAnchor;

        public PainterPanel(Painter<Component> painter, Component anchor) {
            fPainter = painter;
            fAnchor = anchor;
        }

        /**
         * Paints only through the painter on a copy of the Graphics, so settings it makes do not
         * leak to the caller; no background or children are painted.
         */
        public void paint(Graphics g) {

            Dimension size = getSize();

            Graphics2D g2 = (Graphics2D) g.create();
            fPainter.paint(g2, fAnchor, size.width, size.height);
            g2.dispose();
        }
    }

    /**
     * Binds an overlay to its current placement (layered pane or own window) and keeps the popup
     * stack and component map in step with its lifetime.
     */
    private class OverlayItem  {

        Overlay fOverlay;
        OverlayEffect fEffect;
        boolean fHeavyWeight;
        Window fOverlayWindow;
        OverlayConstraints fConstraints;
        Component fReturnFocusTo;
        
        /**
         * Registering before setState matters: setState finds this item's position in fPopupStack
         * to choose its owner window or layer.
         */
        private OverlayItem(Overlay overlay, OverlayConstraints constraints, OverlayEffect effect) {
            fOverlay = overlay;
            fEffect = effect;
            fConstraints=constraints;
            fComp2Overlay.put(overlay.getComponent(), this);
            if (isPopup()) {
                fPopupStack.add(this);
                fRootLocationWhenPopupShown = fRootWindow.getLocation();
            }

            setState(fHeavyWeightMode);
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

        /**
         * HEAVY_WEIGHT always gets its own window, AUTO only while the manager is in heavyweight
         * mode; the previous popup in the stack decides owner window and layer offset.
         */
        void setState(boolean heavyWeightMode) {

            Overlay.Mode mode = fOverlay.getType().getMode();
            fHeavyWeight = mode == Overlay.Mode.HEAVY_WEIGHT || (mode == Overlay.Mode.AUTO && heavyWeightMode);

            OverlayItem lastPopup = null;
            if (isPopup()) {
                int index = fPopupStack.indexOf(this);
                if (index > 0) lastPopup = fPopupStack.get(index-1);
            }

            if (fHeavyWeight) {
                if (fOverlayWindow == null) {

                    // Nested popup windows are owned by the previous popup's window when it has
                    // one, otherwise by the root window.
                    Window ownerWindow = lastPopup != null && lastPopup.fOverlayWindow != null? lastPopup.fOverlayWindow : fRootWindow;

                    // use JDialog for multiselect popups so that we are able to focus on them in Linux (when focus follows mouse)
                    if (fConstraints != null && fConstraints.allowMultiSelect() && PlatformInfo.isLinux()) {
                        // When the previous popup's window is the owner it is hidden, and the
                        // dialog is owned by the root window instead of by that popup.
                        if (ownerWindow != fRootWindow) ownerWindow.setVisible(false);
                        fOverlayWindow = new JDialog(fRootWindow);
                        ((JDialog)fOverlayWindow).setUndecorated(true);
                    } else {
                        fOverlayWindow = new JWindow(ownerWindow);
                        fOverlayWindow.setName("DefaultOverlayManager.JWindow");
                    }

                    ((RootPaneContainer)fOverlayWindow).getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);

                    // The window can take focus only if the overlay component itself is focusable.
                    if (fOverlay.getComponent().isFocusable()) {
                        fOverlayWindow.setFocusableWindowState(true);
                    } else {
                        fOverlayWindow.setFocusableWindowState(false);
                    }
                } else {
                    ((RootPaneContainer)fOverlayWindow).getContentPane().removeAll();
                }

                ((RootPaneContainer)fOverlayWindow).getContentPane().add(fOverlay.getComponent());
            } 
            else {
                // Any previous window is disposed before the component returns to the layered
                // pane; removing it from the pane first avoids adding it twice.
                if (fOverlayWindow != null) {
                    Window window=fOverlayWindow;
                    fOverlayWindow = null;
                    window.dispose();
                }

                fLayeredPane.remove(fOverlay.getComponent());

                Integer layer;
                if (isPopup()) {
                    // With POPUP_LAYER at 300, a type layer of 1 and a previous popup of layer 0,
                    // offset is 1 and layer is 302; a first popup of type layer 1 gets 301.
                    int offset = lastPopup == null ? 0 : lastPopup.fOverlay.getType().getLayer()+1;
                    layer = POPUP_LAYER + fOverlay.getType().getLayer() + offset;
                } else {
                    layer = LAYER + fOverlay.getType().getLayer();
                }
                fLayeredPane.add(fOverlay.getComponent(), layer);
            }
        }

        void layout(boolean canBeHeavyWeight) {
            // Bounds come in root window coordinates and are converted to layered pane coordinates
            // for both the fit test and lightweight placement.
            Rectangle bounds = fOverlay.layout(fRootWindow);
            Rectangle boundsConverted = SwingUtilities.convertRectangle(fRootWindow, bounds, fLayeredPane);

            if (fOverlay.getType().getMode() == Overlay.Mode.AUTO) {
                // An AUTO overlay that does not fit in the pane moves to its own window, e.g. x
                // 700 plus width 200 exceeds an 800-wide pane; one that fits returns to the pane
                // unless the manager itself is in heavyweight mode.
                if (boundsConverted.x < 0 || boundsConverted.y < 0 ||
                    boundsConverted.x + boundsConverted.width > fLayeredPane.getWidth() ||
                    boundsConverted.y + boundsConverted.height > fLayeredPane.getHeight()) {
                        if (!fHeavyWeight && canBeHeavyWeight) {
                            toHeavyWeight();
                        }
                } else {
                    if (fHeavyWeight && !fHeavyWeightMode) {
                        toLightWeight();
                    }
                }
            }

            Component comp = fOverlay.getComponent();

            if (fHeavyWeight) {
                // In its own window the component fills the content from the origin, and the
                // window is placed at the root window's location plus the bounds offset.
                comp.setBounds(0, 0, bounds.width, bounds.height);

                Point loc = fRootWindow.getLocation();
                bounds.x = bounds.x + loc.x;
                bounds.y = bounds.y + loc.y;

                fOverlayWindow.setBounds(bounds);
                fOverlayWindow.setVisible(true);

                // need to save which comp gets focus in Linux, as calling requestFocus when comp
                // is (apparently) removed from the JDialog puts the focus in an unfocusable but
                // associatedComponent of JDialog, essentially hanging the client if left to default focus grabber.
                // Requesting focus for the owning component on destruction seems to not hang and allows the JDialog
                // to retain focus and behave properly.
                if (PlatformInfo.isLinux()) {
                    if (fPopupStack.size()==1) {
                        fReturnFocusTo =fRootWindow.getFocusOwner();
                    }
                }
            } else {
                comp.setBounds(boundsConverted);
                // While exactly one popup is open, the root's current focus owner is remembered so
                // dispose can give focus back to it.
                if (fPopupStack.size()==1) {
                    fReturnFocusTo =fRootWindow.getFocusOwner();
                }
            }

            // JComponents revalidate; other components only invalidate.
            if (comp instanceof JComponent) {
                comp.revalidate();
            } else {
                comp.invalidate();
            }
            
            comp.repaint();
        }

        public void setVisible(boolean visible) {
            // Toggles whichever holds the overlay: its own window or the component in the pane.
            if (fHeavyWeight) {
                fOverlayWindow.setVisible(visible);
            } else {
                fOverlay.getComponent().setVisible(visible);
            }
        }

        public void dispose() {
            // Removing the next popup cascades, since its own dispose removes the one after it, so
            // every popup above goes first.
            if (isPopup()) {
                int idx=fPopupStack.indexOf(this);
                if (idx<fPopupStack.size()-1) {
                    // remove dependent popups
                    removeInternal(fPopupStack.get(idx+1));
                }

                fPopupStack.remove(this);
            }

            fComp2Overlay.remove(fOverlay.getComponent());

            // Stops the effect on the registered component, which is the one create returned when
            // an effect was used.
            if (fEffect != null) fEffect.stop(fOverlay.getComponent());

            if (fOverlayWindow != null) {
                Window window=fOverlayWindow;
                fOverlayWindow = null;
                window.dispose();
            }
            // Only lightweight placement clears the menu selection path and takes the component
            // out of the layered pane.
            if (!fHeavyWeight) {
                MenuSelectionManager.defaultManager().clearSelectedPath();
                fLayeredPane.remove(fOverlay.getComponent());
            }
            if (fReturnFocusTo!=null) {
                // Using fReturnFocusTo.requestFocus() works okay for LNX

                if (PlatformInfo.isLinux()) {
                    // Elsewhere requestFocusInWindow is used, which does not ask to activate the
                    // window.
                    fReturnFocusTo.requestFocus();
                } else {
                    fReturnFocusTo.requestFocusInWindow();
                }
            }
            // For overlays built by addOverlay(Component, ...), this reaches their dispose, whose
            // removeInternal call finds nothing because the component was already unregistered
            // above.
            Disposer.dispose(fOverlay);

        }

        public Rectangle getBoundsOnScreen() {
            // Uses the component's own size and screen origin, which also works for a component
            // inside an overlay window.
            return DefaultOverlayManager.getBoundsOnScreen(fOverlay.getComponent());
        }
    }

    private static Rectangle getBoundsOnScreen(Component component) {
        // Converts the component's origin to screen coordinates and pairs it with the component's
        // width and height.
        Point topLeft = new Point(0,0);
        SwingUtilities.convertPointToScreen(topLeft, component);
        return new Rectangle(topLeft.x, topLeft.y, component.getWidth(), component.getHeight());
    }

    private static boolean focusFollowsMouse() {
		// Focus is assumed to follow the mouse only on Linux; this picks the motion event mask and
		// the activation handling.
		return PlatformInfo.isLinux();
	}
}
