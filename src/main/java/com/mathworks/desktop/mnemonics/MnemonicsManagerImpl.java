/*
 * Shows keyboard mnemonic badges over registered windows and lets the user pick them by typing. An
 * Alt press arms a one-second activation timer. The Alt release, the timer firing, or a further
 * key press then pushes a root level onto a stack and shows a badge overlay for each mnemonic its
 * providers report. Typed characters narrow a prefix until one mnemonic matches exactly, which
 * hides that level and pushes a child level for the chosen provider and path. Escape pops one
 * level, and clear pops them all and returns focus to the component saved at activation. One inner
 * listener receives key, mouse, window-focus, move/resize and native frame events and drives this
 * shared state: the level stack, the window-to-root map, the saved focus owner and the components
 * made focusable temporarily.
 */
package com.mathworks.desktop.mnemonics;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mathworks.desktop.overlay.AnchorPosition;
import com.mathworks.desktop.overlay.Overlay;
import com.mathworks.desktop.overlay.OverlayConstraints;
import com.mathworks.desktop.overlay.OverlayManager;
import com.mathworks.desktop.overlay.OverlayManagers;
import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.mwswing.WindowUtils;
import com.mathworks.mwswing.binding.InputMapUtils;
import com.mathworks.util.NativeEvent;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.async.Callback;
import com.mathworks.util.async.Status;
import com.mathworks.util.event.AWTKeyListener;
import com.mathworks.util.event.AWTMouseListener;
import com.mathworks.util.event.AbstractInputEventsDispatcher;
import com.mathworks.util.logger.Log;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps one RootProvider per registered window and a stack of MnemLevel entries whose top is the
 * level on screen; fields are plain, unsynchronized state read and written from event and Status
 * callbacks.
 */
public class MnemonicsManagerImpl implements MnemonicsManager {
    private static final Log LOG = Log.getInstance(MnemonicsManagerImpl.class.getName());

    /**
     * The bottom entry is the root level pushed by activate, and each selected mnemonic pushes one
     * child level; clear empties it before the hides it started have completed.
     */
    private final Stack<MnemLevel> fLevels = new Stack<>();
    /**
     * When true, an Alt release can activate even if the event's window is not the window that
     * armed the pending activation.
     */
    private boolean fIsTesting;
    private boolean fActivated;
    private boolean fVisible;
    /**
     * Captured when window listeners are added so componentMoved can tell, on Linux, whether the
     * window really moved.
     */
    private Point fInitialWindowLocation;
    /**
     * Maps each window to the aggregate of the providers registered for it; an entry exists only
     * while at least one provider is registered.
     */
    private final Map<Window, RootProvider> fRootMap = new HashMap<>();
    private MnemonicsProvider fActiveRoot;
    private MnemonicEventListener fEventListener;
    private Window fActiveWindow;
    /**
     * Focus owner at activation, given back by restoreFocus; while non-null, a new Alt press does
     * not arm another activation.
     */
    private Component fSavedFocusedComponent;
    /**
     * Components that show made focusable so a level could take focus; restoreNonFocusables makes
     * them unfocusable again.
     */
    private final Set<Component> fNonFocusables = Sets.newHashSet();
    private final MnemonicsManagers.KeyboardFocusProvider fFocusProvider;
    private final AbstractInputEventsDispatcher fEventsDispatcher;

    public MnemonicsManagerImpl(final AbstractInputEventsDispatcher eventsDispatcher,
                                final MnemonicsManagers.KeyboardFocusProvider focusProvider) {
        fEventsDispatcher = eventsDispatcher;
        fFocusProvider = focusProvider;
        // On macOS the listener is not installed, so mnemonics stay inactive until enable is
        // called.
        if (!PlatformInfo.isMacintosh()) {
            enable();
        }
    }

    /**
     * Idempotent: the listener is created and added to the dispatcher only when none is installed.
     */
    public void enable() {
        if (fEventListener == null) {
            fEventListener = new MnemonicEventListener();
            fEventsDispatcher.addAWTMouseListener(fEventListener);
            fEventsDispatcher.addAWTKeyListener(fEventListener);
        }
    }

    /**
     * Removes the listener from the dispatcher; it does not clear levels that are already showing.
     */
    public void disable() {
        if (fEventListener != null) {
            fEventsDispatcher.removeAWTMouseListener(fEventListener);
            fEventsDispatcher.removeAWTKeyListener(fEventListener);
            fEventListener = null;
        }
    }

    public void setIsTesting(final boolean b) {
        fIsTesting = b;
    }

    /**
     * The child path is built from the current top level before hiding it. The level stays on the
     * stack beneath the new one so that Escape can return to it. The hide neither cancels nor
     * restores focus, and the push and show wait for the hide's Status to complete.
     */
    private void select(final Mnem mnem) {
        final MnemonicPath path = new MnemonicPath(fLevels.peek().fPath, mnem.fMnemonic);
        hide(fLevels.peek(), false, false).on(new Callback<Component>() {
            @Override
            public void complete(final Component component) {
                fLevels.push(new MnemLevel(mnem.fProvider, new ProviderCollector(mnem.fProvider, path)));
                show();
            }
        });
    }

    /**
     * When nothing is active this still runs restoreFocus, which resets temporarily focusable
     * components and returns any saved focus.
     */
    @Override
    public void clear() {
        if (isActivated()) {
            clear(true, true);
        } else {
            restoreFocus();
        }
    }

    /**
     * Dropping the saved component makes every later focus restore a no-op until the next
     * activation saves a new one.
     */
    public void suppressFocusReturn() {
        fSavedFocusedComponent = null;
    }

    /**
     * Pops and hides every level from the top down, then waits on a Status.And over all of the
     * hides before deactivating, marking the levels invisible and optionally restoring focus. The
     * returned Status lets callers chain on that combined completion.
     */
    private Status clear(final boolean restoreFocus, final boolean cancel) {
        final List<Status<Component>> stati = new ArrayList<>();
        while (!fLevels.isEmpty()) {
            stati.add(hide(fLevels.pop(), restoreFocus, cancel));
        }
        final Status.And and = new Status.And(stati);
        and.on(new Callback<Object[]>() {

            @Override
            public void complete(final Object[] objects) {
                deActivate();
                setVisible(false);
                if (restoreFocus) {
                    restoreFocus();
                }
            }
        });
        return and;
    }

    /**
     * Removes the level's badge overlays at once; the focus handling and prefix reset wait for the
     * provider's cancel Status, or for an immediate Success when cancel is not requested or the
     * provider returns null.
     */
    private Status<Component> hide(final MnemLevel lvl, final boolean restoreFocus, final boolean cancel) {
        for (final Mnem mnem : lvl.mnems()) {
            mnem.disable();
        }
        Status status = null;
        if (cancel) {
            status = lvl.fProvider.cancel(lvl.fPath);
        }
        if (status == null) {
            status = new Status.Success();
        }
        status.on(new Callback<Component>() {
            @Override
            public void complete(final Component c) {
                // Focus goes back to the component that owned it before this level showed, but
                // only when a restore was requested and the activation-time focus has not been
                // suppressed.
                if (lvl.fPrevFocusOwner != null && restoreFocus && fSavedFocusedComponent != null) {
                    final Component finalFocusable = lvl.fPrevFocusOwner;
                    final Component currFocusOwner = fFocusProvider.getFocusOwner();
                    // requestFocusInWindow cannot move focus to a different window, so a
                    // cross-window return uses requestFocus on a later event-queue turn.
                    if (currFocusOwner != null && 
                        SwingUtilities.windowForComponent(currFocusOwner) != SwingUtilities.windowForComponent(finalFocusable)) {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                finalFocusable.requestFocus();
                            }
                        });
                    } else {
                        finalFocusable.requestFocusInWindow();
                    }
                }
                // Resetting the prefix makes a level that is shown again after Escape start
                // matching from its first character.
                lvl.fPrefix = "";
                setVisible(false);
            }
        });
        return status;
    }

    private void show() {
        show(fLevels.peek());
    }

    /**
     * Saves the focus owner only on the first show, then asks the provider to select the path. On
     * failure everything is cleared and the returned component, if any, takes focus. On success
     * the mnemonics are collected and their badges added.
     */
    private void show(final MnemLevel lvl) {
        lvl.saveFocusOwner();
        lvl.fProvider.select(lvl.fPath).on(new Callback<Component>() {

            @Override
            public void fail(final Component component) {
                clear();
                if (component != null) {
                    component.requestFocusInWindow();
                }
            }

            @Override
            public void success(final Component component) {
                lvl.init();
                for (final Mnem mnem : lvl.mnems()) {
                    mnem.enable();
                }
                setVisible(true);
                // A component that was not focusable is made focusable and recorded so it can be
                // reverted. A JRootPane is still made focusable but is not asked for focus.
                if (component != null && component != lvl.fPrevFocusOwner) {
                    if (!component.isFocusable()) {
                        component.setFocusable(true);
                        fNonFocusables.add(component);
                    }
                    if (!(component instanceof JRootPane)) {
                        component.requestFocusInWindow();
                    }
                }
            }
        });
    }

    /**
     * A badge drawn as a light filled rectangle with a one-pixel dark border and centred uppercase
     * text. Its size is the text width plus 2 * HGAP by the font height plus 2 * VGAP; for
     * example, text 8 px wide in a 15 px font gives 18 x 19.
     */
    private static class MnemonicComponent extends JComponent {
        private String fText;
        private static final int VGAP = 2;
        private static final int HGAP = 5;
        private static final Font MNEMONIC_FONT = new Font("Tahoma", Font.PLAIN, 12);
        private static final BasicStroke STROKE = new BasicStroke(1f);
        private static final Color BORDER_COLOR = new Color(0x303030);
        private static final Color CONTENT_COLOR = new Color(0xf0f0f0);

        private MnemonicComponent(final String text) {
            fText = text;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(final Graphics graphics) {
            final Graphics2D g2d = (Graphics2D) graphics;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setFont(MNEMONIC_FONT);
            final FontMetrics fmetrics = g2d.getFontMetrics();
            final int width = getWidth();
            final int height = getHeight();
            // Width and height minus one keep the one-pixel stroke inside the component bounds.
            final Rectangle rect = new Rectangle(0, 0, width - 1, height - 1);
            g2d.setColor(CONTENT_COLOR);
            g2d.fill(rect);
            g2d.setColor(BORDER_COLOR);
            g2d.setStroke(STROKE);
            g2d.draw(rect);
            final int textWidth = fmetrics.stringWidth(fText);
            // Centres the text vertically by its baseline: with height 19, font height 15 and
            // ascent 12, the baseline is (19 - 15) / 2 + 12 = 14.
            g2d.drawString(fText, (width - textWidth) / 2, (height - fmetrics.getHeight()) / 2 + fmetrics.getAscent());
        }

        public Dimension calcSize() {
            // Uses FontUtils metrics because the size is needed before the badge has a Graphics.
            final FontMetrics fmetrics = FontUtils.getFontMetrics(MNEMONIC_FONT);
            return new Dimension(fmetrics.stringWidth(fText) + 2 * HGAP, fmetrics.getHeight() + 2 * VGAP);
        }
    }

    /**
     * Creates the window's root aggregate on first registration; providers are kept in a list in
     * registration order, so registering the same provider twice adds it twice.
     */
    @Override
    public void register(final MnemonicsProvider provider, final Window rootWindow) {
        RootProvider rootProvider = fRootMap.get(rootWindow);
        if (rootProvider == null) {
            rootProvider = new RootProvider();
            fRootMap.put(rootWindow, rootProvider);
        }
        rootProvider.fProviders.add(provider);
    }

    /**
     * Removes one occurrence of the provider and drops the window's entry once no provider
     * remains, so unknown windows are ignored by the key handler.
     */
    @Override
    public void unRegister(final MnemonicsProvider provider, final Window rootWindow) {
        final RootProvider rootProvider = fRootMap.get(rootWindow);
        if (rootProvider != null) {
            rootProvider.fProviders.remove(provider);
            if (rootProvider.fProviders.isEmpty()) {
                fRootMap.remove(rootWindow);
            }
        }
    }

    private boolean isActivated() {
        return fActivated;
    }

    /**
     * Resets per-activation state, saves the focus to return to, and shows a fresh root level with
     * an empty path built from every provider of this window.
     */
    private void activate(final Component prevFocusOwner, final RootProvider root) {
        fActivated = true;
        fActiveRoot = root;
        fNonFocusables.clear();
        fSavedFocusedComponent = prevFocusOwner;
        fLevels.clear();
        final MnemLevel base = new MnemLevel(root, new RootCollector(root));
        fLevels.push(base);
        show();
    }

    /**
     * Marking Alt as released makes the next Alt release clear instead of activate. Components
     * made focusable stay focusable while the root's default provider still owns focus.
     */
    private void deActivate() {
        fActivated = false;
        fEventListener.iReleasedAltSinceActivating = true;
        removeWindowListeners();
        if (fActiveRoot != null && !fActiveRoot.isFocusOwner()){
            restoreNonFocusables();
        }
    }

    private void restoreNonFocusables() {
        for (final Component comp : fNonFocusables) {
            comp.setFocusable(false);
        }        
        fNonFocusables.clear();
    }

    /**
     * The saved component is cleared before the request, so focus is returned at most once per
     * activation.
     */
    private void restoreFocus() {
        restoreNonFocusables();
        final Component saved = fSavedFocusedComponent;
        fSavedFocusedComponent = null;
        if (saved != null) {
            saved.requestFocusInWindow();
        }
    }

    /**
     * Requires fActiveWindow to be set. It is called when Alt arms a pending activation, so a
     * focus loss, move, resize or frame press during the wait cancels it.
     */
    private void addWindowListeners() {
        fInitialWindowLocation = fActiveWindow.getLocation();
        fActiveWindow.addWindowFocusListener(fEventListener);
        fActiveWindow.addComponentListener(fEventListener);
        if (fActiveWindow instanceof MJFrame) {
            ((MJFrame) fActiveWindow).addNativeListener(fEventListener);
        }
    }

    /**
     * Safe to call repeatedly: it does nothing once fActiveWindow is null, and it clears that
     * field so later calls are skipped.
     */
    private void removeWindowListeners() {
        if (fActiveWindow != null) {
            fActiveWindow.removeWindowFocusListener(fEventListener);
            fActiveWindow.removeComponentListener(fEventListener);
            if (fActiveWindow instanceof MJFrame) {
                ((MJFrame) fActiveWindow).removeNativeListener(fEventListener);
            }
            fActiveWindow = null;
        }
    }

    /**
     * Only a flag: hide sets it false and a successful show sets it true.
     */
    boolean isVisible() {
        return fVisible;
    }

    void setVisible(final boolean visible) {
        fVisible = visible;
    }

    /**
     * Receives every input and window event the manager reacts to and owns the pending-activation
     * state: the timer, plus the focus owner and root captured when Alt was pressed.
     */
    private class MnemonicEventListener
        implements AWTMouseListener, AWTKeyListener, ActionListener, WindowFocusListener, ComponentListener,
                   NativeEvent.Listener {

        /**
         * False only between an Alt press that arms or completes an activation and the matching
         * release; it decides whether an Alt release activates or clears.
         */
        private boolean iReleasedAltSinceActivating;
        /**
         * Set when a typed key matched during the current Alt hold, so the Alt release keeps the
         * narrowed or selected mnemonics instead of clearing them.
         */
        private boolean iGotMatchWhileAltDown;
        private Component iPendingFocusOwner;
        private RootProvider iPendingRoot;
        private Timer iActivationTimer;
        private boolean iEscapeDown;
        /**
         * Set by a mouse press with Alt held; it blocks arming and the consuming of the Alt
         * release, and is reset on each Alt release.
         */
        private boolean iMousePressedWhileAltDown;

        /**
         * A press on a component without focus, or on no component, clears everything and drops
         * the pending activation together with its window listeners.
         */
        @Override
        public void mouseEventDispatched(final MouseEvent event, @Nullable final Window window, @Nullable final Component comp) {
            if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                iMousePressedWhileAltDown = event.isAltDown();
                if (comp == null || !comp.hasFocus()) {
                    MnemonicsManagerImpl.this.clear();
                    cancelPendingActivation(false);
                }
                if (iMousePressedWhileAltDown) {
                    iReleasedAltSinceActivating = true;
                }
            } else if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                MnemonicsManagerImpl.this.clear();
                cancelPendingActivation(false);
            }
        }

        /**
         * Resolves the focus owner and its window first. A key in a window with no registered
         * providers, or with the focus owner or root changed since Alt was pressed, drops any
         * pending activation.
         */
        @Override
        public void keyEventDispatched(final KeyEvent event, @Nullable final Window window) {
            Component focusOwner = fFocusProvider.getFocusOwner();
            if (focusOwner == null) {
                focusOwner = event.getComponent();
            }
            Window panelWindow = window;
            if (panelWindow == null && focusOwner != null) {
                panelWindow = SwingUtilities.getWindowAncestor(focusOwner);
            }
            if (panelWindow == null) {
                cancelPendingActivation(false);
                return;
            }
            final RootProvider root = fRootMap.get(panelWindow);
            if (root == null) {
                cancelPendingActivation(false);
                return;
            }
            if (iPendingFocusOwner != focusOwner || iPendingRoot != root) {
                cancelPendingActivation(false);
            }
            final int keyCode = event.getKeyCode();
            final int eventId = event.getID();
            final boolean keyPressed = (eventId == KeyEvent.KEY_PRESSED);
            final boolean keyReleased = (eventId == KeyEvent.KEY_RELEASED);
            final boolean keyTyped = (eventId == KeyEvent.KEY_TYPED);
            if (keyCode == KeyEvent.VK_ALT) {
                if (event.isControlDown()) {
                    // Alt-release following a Ctrl-Alt is to be ignored.
                    iReleasedAltSinceActivating = true;
                } else if (keyPressed) {
                    // A fresh Alt press forgets earlier matches, so the release decides again
                    // whether to clear.
                    iGotMatchWhileAltDown = false;
                    // Arms only when nothing is active or pending and no focus is still saved from
                    // an earlier activation.
                    if (!isActivated() && !isActivationPending() && fSavedFocusedComponent == null) {
                        // If Alt closed an open menu or overlay popup, the press is spent on that,
                        // and its release will not activate.
                        if (hidePopups(event.getComponent())) {
                            iReleasedAltSinceActivating = true;
                        } else if (!iMousePressedWhileAltDown) {
                            iPendingFocusOwner = focusOwner;
                            iPendingRoot = root;
                            // The one-shot one-second timer activates through actionPerformed if
                            // Alt is still held and the window is still active.
                            iActivationTimer = new Timer(1000, this);
                            iActivationTimer.setRepeats(false);
                            iActivationTimer.start();
                            iReleasedAltSinceActivating = false;
                            fActiveWindow = panelWindow;
                            addWindowListeners();
                        }
                    }
                } else if (keyReleased) {
                    boolean timerRestartedEarly = false;
                    // Activation on release happens only for the press that armed it, in the same
                    // window or in testing mode. For example, the first Alt press and release
                    // shows badges. A second press keeps this flag true, so its release clears
                    // them unless a key matched while Alt was held.
                    if (iReleasedAltSinceActivating || !(panelWindow == fActiveWindow || fIsTesting)) {
                        if (isActivated() && !iGotMatchWhileAltDown) {
                            MnemonicsManagerImpl.this.clear();
                        }
                    } else {
                        if (!isActivated()) {
                            // With the Windows classic appearance, let the pending timer fire
                            // almost immediately instead of activating directly.
                            if (PlatformInfo.isWindowsClassicAppearance() && iActivationTimer != null) {
                                iActivationTimer.setInitialDelay(10);
                                iActivationTimer.restart();
                                timerRestartedEarly = true;
                            } else {
                                activate(focusOwner, root);
                            }
                        }
                        iReleasedAltSinceActivating = true;
                    }

                    // Keep the pending activation when the timer was restarted early.
                    if (!timerRestartedEarly) {
                        // Keeps the window listeners when activation happened, so deActivate can
                        // remove them later.
                        cancelPendingActivation(isActivated());
                    }
                }
                // On Windows, consume the Alt-release unless the mouse was pressed while Alt was down.
                if (PlatformInfo.isWindows() && keyReleased && !iMousePressedWhileAltDown) {
                    event.consume();
                }
                // Reset for the next Alt-release.
                if (keyReleased) {
                    iMousePressedWhileAltDown = false;
                }
            } else if (keyCode == KeyEvent.VK_ESCAPE) {
                // With mnemonics active, Escape pops only the top level with focus restore and
                // cancel. It then re-shows the parent level, or clears everything when the root
                // itself was popped, and it consumes the key.
                if (keyPressed) {
                    iEscapeDown = true;
                    if (isActivated()) {
                        if (!fLevels.isEmpty()) {
                            hide(fLevels.pop(), true, true).on(new Callback<Component>() {
                                @Override
                                public void complete(final Component component) {
                                    if (fLevels.isEmpty()) {
                                        MnemonicsManagerImpl.this.clear(true, true);
                                    } else {
                                        show(fLevels.peek());
                                    }
                                }
                            });
                        }
                        event.consume();
                    } else if (root.isFocusOwner()) {
                        restoreFocus();
                    }
                } else if (keyReleased) {
                    // Tracked so that an unmatched character typed while Escape is held does not
                    // clear the mnemonics.
                    iEscapeDown = false;
                }
            } else {
                // Alt combined with a non-alphanumeric key while activation is pending abandons it
                // as a shortcut gesture, keeping the window listeners.
                if (isActivationPending() && event.isAltDown() && !isAlphaNumKeyCode(keyCode)) {
                    iReleasedAltSinceActivating = true;
                    cancelPendingActivation(true);
                } else {
                    // Alt plus a key that the source component binds in its input map also
                    // abandons the pending activation, leaving the key to that binding.
                    if (keyPressed && event.isAltDown() && isActivationPending() && !iReleasedAltSinceActivating) {
                        final KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, event.getModifiers());
                        if (InputMapUtils.hasEnabledBinding(event.getComponent(), stroke)) {
                            cancelPendingActivation(false);
                            iReleasedAltSinceActivating = true;
                        }
                    }
                    // Any other key while activation is pending activates at once, so that key can
                    // already match; for example, holding Alt and pressing F shows the badges and
                    // then matches F.
                    if (isActivationPending()) {
                        iReleasedAltSinceActivating = false;
                        activate(iPendingFocusOwner, iPendingRoot);
                        cancelPendingActivation(true);
                    }
                    if (!isActivated()) {
                        return;
                    }
                    // Arrow and Tab keys matter only at the root or first child level. If the
                    // source component binds the key, mnemonics are cleared, with focus restore
                    // and cancel only when Alt has not been released since activation.
                    if (isNavigationKey(keyCode)) {
                        if (fLevels.size() <= 2) {
                            final KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, event.getModifiers());
                            if (InputMapUtils.hasEnabledBinding(event.getComponent(), stroke)) {
                                final boolean fromAltRelease = !iReleasedAltSinceActivating;
                                MnemonicsManagerImpl.this.clear(fromAltRelease, fromAltRelease);
                                iReleasedAltSinceActivating = true;
                            }
                        }
                    } else if (keyCode == KeyEvent.VK_SPACE && PlatformInfo.isWindows()) {
                        // Space clears the mnemonics on Windows.
                        MnemonicsManagerImpl.this.clear();
                        iReleasedAltSinceActivating = true;
                    } else if (keyTyped) {
                        // The typed character is appended to the top level's prefix in uppercase,
                        // and the level's visible mnemonics are split by whether they start with
                        // the new prefix.
                        final String ch = String.valueOf(event.getKeyChar());
                        final MnemLevel lvl = fLevels.peek();
                        final String prefix = lvl.fPrefix;
                        final String newPrefix = (prefix + ch).toUpperCase();
                        final List<Mnem> matches = Lists.newArrayList();
                        final List<Mnem> nonMatches = Lists.newArrayList();
                        for (final Mnem mnem : lvl.mnems()) {
                            final Mnemonic mnemo = mnem.fMnemonic;
                            if (mnemo.getComponent().isVisible()) {
                                if (mnemo.getMnemonic().toUpperCase().startsWith(newPrefix)) {
                                    matches.add(mnem);
                                } else {
                                    nonMatches.add(mnem);
                                }
                            }
                        }
                        // A character matching nothing clears only while Alt is held and Escape is
                        // not; otherwise it is ignored and the prefix stays unchanged.
                        if (matches.isEmpty()) {
                            if (event.isAltDown() && !iEscapeDown) {
                                cancelPendingActivation(false);
                                MnemonicsManagerImpl.this.clear();
                                iReleasedAltSinceActivating = true;
                            }
                        } else if (matches.size() == 1 && matches.get(0).fMnemonic.getMnemonic().toUpperCase().equals(newPrefix)) {
                            select(matches.get(0));
                            iGotMatchWhileAltDown = true;
                            event.consume();
                        } else {
                            lvl.fPrefix = newPrefix;
                            for (final Mnem mnem : matches) {
                                mnem.enable();
                            }
                            for (final Mnem mnem : nonMatches) {
                                mnem.disable();
                            }
                            // Repaints the badges that are still present; disabled entries have no
                            // overlay, so update skips them.
                            for (final Mnem mnem : lvl.mnems()) {
                                mnem.update();
                            }
                            iGotMatchWhileAltDown = true;
                            event.consume();
                        }
                    }
                }
            }
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The timer activates only if the pending window is still the active window; the timer
            // is cancelled in either case, with listeners kept for deActivate to remove only when
            // activation happened.
            if (!isActivated() && fActiveWindow != null && fActiveWindow.isActive()) {
                activate(iPendingFocusOwner, iPendingRoot);
            }
            cancelPendingActivation(isActivated());
        }

        /**
         * Pending means a timer exists; cancelPendingActivation nulls it on every path that ends
         * the wait.
         */
        private boolean isActivationPending() {
            return iActivationTimer != null;
        }

        /**
         * Does nothing when nothing is pending, so window listeners are removed here only when a
         * wait is abandoned and the caller does not keep them.
         */
        private void cancelPendingActivation(final boolean keepWindowListeners) {
            if (iActivationTimer != null) {
                iActivationTimer.stop();
                iActivationTimer = null;
                iPendingFocusOwner = null;
                iPendingRoot = null;
                if (!keepWindowListeners) {
                    removeWindowListeners();
                }
            }
        }

        private boolean isNavigationKey(final int keyCode) {
            return keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_UP
                   || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_TAB;
        }

        @Override
        public void windowGainedFocus(final WindowEvent e) {
        }

        @Override
        public void windowLostFocus(final WindowEvent e) {
            // Clear mnemonics unless focus moved to a window whose frame is the active window.
            final Window opposite = e.getOppositeWindow();
            // getOppositeWindow is null when focus left for a window outside this application,
            // which also clears.
            if (opposite == null || WindowUtils.getFrameForComponent(opposite) != fActiveWindow) {
                cancelPendingActivation(false);
                MnemonicsManagerImpl.this.clear();
            }
        }

        @Override
        public void framePressed(final NativeEvent event) {
            // A press on the native frame cancels pending and visible mnemonics.
            cancelPendingActivation(false);
            MnemonicsManagerImpl.this.clear();
        }

        @Override
        public void frameReleased(final NativeEvent event) {
        }

        @Override
        public void componentMoved(final ComponentEvent e) {
        	// On Linux, only clear when the window location actually changed.
            final boolean isWindowMoved = fActiveWindow == null || !fActiveWindow.getLocation().equals(fInitialWindowLocation);
        	if (!PlatformInfo.isLinux() || isWindowMoved) { 
                MnemonicsManagerImpl.this.clear();
            }
        }

        @Override
        public void componentResized(final ComponentEvent e) {
            // Any resize of the watched window clears, because badge positions are computed
            // against the old layout.
            MnemonicsManagerImpl.this.clear();
        }

        @Override
        public void componentShown(final ComponentEvent e) {
        }

        @Override
        public void componentHidden(final ComponentEvent e) {
        }

    }

    /**
     * Reads a provider's mnemonics at a fixed path and pairs each with that provider, so selecting
     * it later knows which provider to descend into.
     */
    private static abstract class Collector {
        private MnemonicPath fPath;

        Collector(final MnemonicPath path) {
            fPath = path;
        }

        Collection<Mnem> collect(final Collection<Mnem> result, final MnemonicsProvider root) {
            final Mnemonics mnemonics = root.getMnemonics(fPath);
            for (final Mnemonic mnemonic : mnemonics.getMnemonics()) {
                result.add(new Mnem(root, mnemonic));
            }
            return result;
        }

        abstract Collection<Mnem> collect();

    }

    /**
     * Collects at the empty path from each registered provider separately, so each Mnem records
     * its real provider and not the aggregate RootProvider.
     */
    private static class RootCollector extends Collector {
        private final RootProvider iRoot;

        private RootCollector(final RootProvider root) {
            super(new MnemonicPath());
            iRoot = root;
        }

        @Override
        public Collection<Mnem> collect() {
            final ArrayList<Mnem> mnem = new ArrayList<>();
            for (final MnemonicsProvider root : iRoot.fProviders) {
                collect(mnem, root);
            }
            return mnem;
        }
    }

    /**
     * Collects the child mnemonics of one selected provider at the path built by select.
     */
    private static class ProviderCollector extends Collector {
        private MnemonicsProvider fProvider;

        private ProviderCollector(final MnemonicsProvider provider, final MnemonicPath path) {
            super(path);
            fProvider = provider;
        }

        @Override
        public Collection<Mnem> collect() {
            return collect(new ArrayList<Mnem>(), fProvider);
        }
    }

    /**
     * One stack entry: the provider and path it shows, the mnemonics collected lazily on first
     * use, the typed prefix, and the component that had focus before it first showed.
     */
    private class MnemLevel {
        private MnemonicsProvider fProvider;
        private Collection<Mnem> fMnems = Lists.newArrayList();
        private boolean fInited;
        private String fPrefix;
        private MnemonicPath fPath;
        private Collector fCollector;
        private Component fPrevFocusOwner;

        MnemLevel(final MnemonicsProvider provider, final Collector collector) {
            fCollector = collector;
            fProvider = provider;
            fPrefix = "";
            fPath = collector.fPath;
        }

        /**
         * Saving only before the first init means that re-showing a level after Escape keeps the
         * original focus owner.
         */
        void saveFocusOwner() {
            if (!fInited) {
                fPrevFocusOwner = fFocusProvider.getFocusOwner();
            }
        }

        /**
         * Collects once; later calls reuse the same Mnem objects, so their overlays can be removed
         * and added again.
         */
        void init() {
            if (!fInited) {
                fMnems = fCollector.collect();
                fInited = true;
                assertUniqueness();
            }
        }

        /**
         * Triggers collection, so hiding a level that never showed successfully still collects
         * from its provider.
         */
        public Collection<Mnem> mnems() {
            init();
            return fMnems;
        }

        /**
         * Duplicates are only logged, compared case-insensitively; both entries are kept, so S and
         * s together can never be selected by typing.
         */
        private void assertUniqueness() {
            final Set<String> unique = Sets.newHashSet();
            for (final Mnem mnem : fMnems) {
                final String m = mnem.fMnemonic.getMnemonic().toUpperCase();
                if (!unique.add(m)) {
                    LOG.warn("Found duplicated mnemonic '%s' at path %s", m, fPath);
                }
            }
        }
    }

    /**
     * Pairs a mnemonic with its provider and holds the badge overlay while it is shown; at most
     * one overlay exists per Mnem.
     */
    private static class Mnem {
        private final MnemonicsProvider fProvider;
        private final Mnemonic fMnemonic;
        private Overlay fOverlay;

        private Mnem(final MnemonicsProvider provider, final Mnemonic mnemonic) {
            fProvider = provider;
            fMnemonic = mnemonic;
        }

        /**
         * Adds no badge when the mnemonic has no location or the component has no overlay manager.
         * The badge is centred on the location using integer halves: location (10, 4) with size 18
         * x 19 gives a top-left corner at (1, -5).
         */
        void enable() {
            if (fOverlay == null) {
                final Mnemonic m = fMnemonic;
                final JComponent comp = m.getComponent();
                final Point loc = m.getLocationOnComponent();
                if (loc != null) {
                    final OverlayManager manager = OverlayManagers.get(comp);
                    if (manager != null) {
                        final MnemonicComponent mc = new MnemonicComponent(m.getMnemonic().toUpperCase());
                        final Dimension size = mc.calcSize();
                        fOverlay = manager.addOverlay(mc,
                                                      new OverlayConstraints(comp, AnchorPosition.NORTHWEST, loc.x
                                                                                                             - size.width
                                                                                                             / 2, loc.y
                                                                                                                  - size.height
                                                                                                                  / 2,
                                                                             size.width, size.height, 1000,
                                                                             Overlay.Mode.AUTO));
                    }
                }
            }
        }

        /**
         * Clears the overlay reference even when no manager is found, so a later enable creates a
         * new badge.
         */
        void disable() {
            if (fOverlay != null) {
                final OverlayManager manager = OverlayManagers.get(fMnemonic.getComponent());
                if (manager != null) {
                    manager.removeOverlay(fOverlay);
                }
                fOverlay = null;
            }
        }

        /**
         * Repaints only a badge that exists; after narrowing, it shows the current state of each
         * remaining overlay.
         */
        public void update() {
            if (fOverlay != null) {
                final OverlayManager manager = OverlayManagers.get(fMnemonic.getComponent());
                if (manager != null) {
                    manager.repaint(fOverlay);
                }
            }
        }
    }

    /**
     * Aggregates a window's providers for the root level. Mnemonics are merged from all of them,
     * while select, cancel and focus queries go to the default provider. The aggregate always
     * reports itself as a default focus owner.
     */
    private static class RootProvider implements MnemonicsProvider {
        private final Collection<MnemonicsProvider> fProviders = Lists.newArrayList();

        @NotNull
        @Override
        public Mnemonics getMnemonics(@NotNull final MnemonicPath path) {
            // Supports only the empty path; deeper levels query the chosen provider directly
            // through ProviderCollector.
            Preconditions.checkArgument(path.isEmpty());
            final List<Mnemonic> mnemonics = Lists.newArrayList();
            for (final MnemonicsProvider prov : fProviders) {
                mnemonics.addAll(prov.getMnemonics(path).getMnemonics());
            }
            return new Mnemonics(mnemonics);
        }

        @NotNull
        @Override
        public Status<Component> select(@NotNull final MnemonicPath path) {
            final MnemonicsProvider provider = getDefaultProvider();
            if (provider != null) {
                return provider.select(path);
            }
            // Without a default provider, the show fails and the fail callback clears everything.
            return new Status.Fail(null);
        }

        @Nullable
        @Override
        public Status<Component> cancel(@NotNull final MnemonicPath path) {
            final MnemonicsProvider provider = getDefaultProvider();
            // A null result makes hide use an immediate Success.
            return provider != null ? provider.cancel(path) : null;
        }

        /**
         * Returns the first provider in registration order that reports itself as a default focus
         * owner, or null if none does.
         */
        MnemonicsProvider getDefaultProvider() {
            for (final MnemonicsProvider provider : fProviders) {
                if (provider.isDefaultFocusOwner()) {
                    return provider;
                }
            }
            return null;
        }

        @Override
        public boolean isFocusOwner() {
            final MnemonicsProvider provider = getDefaultProvider();
            return provider != null && provider.isFocusOwner();
        }

        @Override
        public boolean isDefaultFocusOwner() {
            return true;
        }
    }

    /**
     * VK_0 to VK_9 and VK_A to VK_Z are contiguous ranges matching ASCII digits and capital
     * letters.
     */
    private static boolean isAlphaNumKeyCode(final int keyCode) {
        return (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)
               || (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z);
    }
    
    /**
     * Closes an open Swing menu first, otherwise an overlay popup on the component, and returns
     * true when something was closed so that the Alt press does not also arm mnemonics.
     */
    private static boolean hidePopups(final Component focusOwner) {
        final MenuElement[] selection = MenuSelectionManager.defaultManager().getSelectedPath();
        if (selection != null && selection.length > 0) {
            // if there's a menu popup, hide it without render
            // any mnemonics in a second round.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return true;
        }
        final OverlayManager manager = OverlayManagers.get(focusOwner);
        if (manager != null && manager.isPopupShowing()) {
            // if there's an overlay popup, hide it without render
            // any mnemonics in a second round.
            manager.removePopups();
            return true;
        }
        return false;
    }
}
