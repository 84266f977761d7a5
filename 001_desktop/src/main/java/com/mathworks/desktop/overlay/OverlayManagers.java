/*
 * Maps any component to the OverlayManager of its top-level window through a replaceable factory.
 * The default factory creates one manager per supported window on the first request, caches it
 * weakly and drops it when the window closes.
 */
package com.mathworks.desktop.overlay;

import com.mathworks.desktop.overlay.impl.DefaultOverlayManager;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.Nullable;

public class OverlayManagers {
    private static final OverlayManagerFactory DEFAULT_FACTORY = new DefaultFactory();

    /**
     * Every lookup reads this field, so setFactory changes the manager returned by all later
     * calls.
     */
    private static OverlayManagerFactory sFactory = DEFAULT_FACTORY;

    private OverlayManagers() {
    }

    @Nullable
    public static OverlayManager get(Component component) {
        Component candidateContainer = component;
        // Climbs getParent() until it reaches a Window with no parent, and returns null if the
        // chain ends without one.
        while (candidateContainer != null) {
            if ((candidateContainer instanceof Window) && candidateContainer.getParent() == null) {
                return get((Window) candidateContainer);
            }
            candidateContainer = candidateContainer.getParent();
        }
        return null;
    }

    private static OverlayManager get(Window window) {
        return sFactory.get(window);
    }

    /////////////////
    // CUSTOMIZATION

    public static void setFactory(OverlayManagerFactory factory) {
        sFactory = factory;
    }

    public static void setDefaultFactory() {
        setFactory(DEFAULT_FACTORY);
    }


    public static class DefaultFactory implements OverlayManagerFactory {
        /**
         * Weak keys let a window that is discarded without being closed be collected along with
         * its manager; the map is static, so every DefaultFactory instance shares it.
         */
        private static final Map<Window, OverlayManager> sManagers = new WeakHashMap<Window, OverlayManager>();

        @Override
        public OverlayManager get(final Window window) {
            synchronized (sManagers) {
                OverlayManager manager = sManagers.get(window);
                // An unsupported window yields null and nothing is cached, so the support check
                // runs again on the next request.
                if (manager == null && DefaultOverlayManager.isSupported(window)) {
                    manager = new DefaultOverlayManager(window);
                    window.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosed(WindowEvent e) {
                            synchronized (sManagers) {
                                sManagers.remove(window);
                            }
                            // The listener removes itself, so the next lookup for this window
                            // creates a fresh manager and a fresh listener.
                            window.removeWindowListener(this);
                        }
                    });
                    sManagers.put(window, manager);
                }
                return manager;
            }
        }
    }

    public interface OverlayManagerFactory {
        OverlayManager get(Window window);
    }
}
