/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util.event;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Hands the application's key and mouse events to its listeners before the target component
 * handles them; a listener that consumes an event keeps the component from acting on it.
 */
public abstract class AbstractInputEventsDispatcher {
    private static AbstractInputEventsDispatcher sDefault;

    private final List<AWTKeyListener> fKeyListeners = new CopyOnWriteArrayList<>();
    private final List<AWTMouseListener> fMouseListeners = new CopyOnWriteArrayList<>();

    public static synchronized AbstractInputEventsDispatcher getDefault() {
        if (sDefault == null) {
            sDefault = new AWTDispatcher();
        }
        return sDefault;
    }

    public void addAWTKeyListener(AWTKeyListener listener) {
        fKeyListeners.add(listener);
    }

    public void removeAWTKeyListener(AWTKeyListener listener) {
        fKeyListeners.remove(listener);
    }

    public void addAWTMouseListener(AWTMouseListener listener) {
        fMouseListeners.add(listener);
    }

    public void removeAWTMouseListener(AWTMouseListener listener) {
        fMouseListeners.remove(listener);
    }

    private static Window windowOf(Component component) {
        return component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
    }

    protected void dispatchKeyEvent(KeyEvent event) {
        for (AWTKeyListener listener : fKeyListeners) {
            listener.keyEventDispatched(event, windowOf(event.getComponent()));
        }
    }

    protected void dispatchMouseEvent(MouseEvent event) {
        for (AWTMouseListener listener : fMouseListeners) {
            listener.mouseEventDispatched(event, windowOf(event.getComponent()), event.getComponent());
        }
    }

    /**
     * Hears keys before the focus manager hands them on, and mouse events before the component
     * processes them.
     */
    private static class AWTDispatcher extends AbstractInputEventsDispatcher {
        AWTDispatcher() {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(event -> {
                dispatchKeyEvent(event);
                return event.isConsumed();
            });
            Toolkit.getDefaultToolkit().addAWTEventListener(
                    event -> dispatchMouseEvent((MouseEvent) event), AWTEvent.MOUSE_EVENT_MASK);
        }
    }
}
