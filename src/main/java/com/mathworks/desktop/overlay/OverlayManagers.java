package com.mathworks.desktop.overlay;

import com.mathworks.desktop.overlay.impl.DefaultOverlayManager;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JDialog;

import org.jetbrains.annotations.Nullable;

/**
 * Provides the OverlayManager for the top level window of a component.
 */
public class OverlayManagers {
    private static final OverlayManagerFactory DEFAULT_FACTORY = new DefaultFactory();
    private static OverlayManagerFactory sFactory = DEFAULT_FACTORY;

    private OverlayManagers() {
    }

    /**
     * Get the top level Window related to this component.
     *
     * @param component the component to search to find the top level window for.
     * @return a Window or null if none is found.
     */
    @Nullable
    public static Window getRootWindow(Component component) {
        Component parent = component;
        while (parent != null) {
            // A JDialog counts as a root even when it has a parent, so dialogs get their own
            // manager.
            if (parent instanceof Window && (parent.getParent() == null || parent instanceof JDialog)) {
                return (Window) parent;
            }

            parent = parent.getParent();
        }

        return null;
    }

    @Nullable
    public static OverlayManager get(Component component) {
        Window frame = getRootWindow(component);
        // Returns null when the component is not in any window.
        return frame != null ? get(frame) : null;
    }

    /**
     * Retrieves the OverlayManager related to the given frame, or null if none
     * is found or the OS does not support OverlayManager.
     *
     * @param frame the top level window being displayed.
     * @return the OverlayManager related the frame ar null if none is found.
     */
    private static OverlayManager get(Window frame) {
        return sFactory.get(frame);
    }

    public static void setFactory(OverlayManagerFactory factory) {
        sFactory = factory;
    }

    public static void setDefaultFactory() {
        setFactory(DEFAULT_FACTORY);
    }

    public static class DefaultFactory implements OverlayManagerFactory {
        private static final Map<Window, OverlayManager> sManagers = new WeakHashMap<Window, OverlayManager>();

        public OverlayManager get(final Window window) {
            synchronized (sManagers) {
                OverlayManager manager = sManagers.get(window);

                // The manager is created only for supported windows, so unsupported ones get null
                // on every call.
                if (manager == null && DefaultOverlayManager.isSupported(window)) {
                    manager = new DefaultOverlayManager(window);
                    // Drops the manager when the window closes; weak keys also release it if the
                    // window is collected.
                    window.addWindowListener(new WindowAdapter() {
                        public void windowClosed(WindowEvent e) {
                            synchronized (sManagers) {
                                sManagers.remove(window);
                            }
                            window.removeWindowListener(this);
                        }
                    });

                    sManagers.put(window, manager);
                }
                return manager;
            }
        }
    }

    public static interface OverlayManagerFactory {
        @Nullable
        OverlayManager get(Window window);
    }
}
