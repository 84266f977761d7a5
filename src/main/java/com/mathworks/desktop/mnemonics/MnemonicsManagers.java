/*
 * Supplies the shared MnemonicsManager through a replaceable factory. get() delegates to the
 * current factory, which starts as a default that lazily builds one manager. That manager is wired
 * to the default input-event dispatcher and to the current keyboard focus owner. setFactory swaps
 * in another source, and setDefaultFactory restores the original default instance together with
 * any manager it has already built.
 */
package com.mathworks.desktop.mnemonics;

import com.mathworks.util.event.AbstractInputEventsDispatcher;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

public class MnemonicsManagers {
    private static final MnemonicsManagerFactory DEFAULT_FACTORY = new DefaultFactory();
    private static MnemonicsManagerFactory sFactory = DEFAULT_FACTORY;

    private MnemonicsManagers() {}

    public static MnemonicsManager get() {
        return sFactory.get();
    }

    public static void setFactory(MnemonicsManagerFactory factory) {
        sFactory = factory;
    }

    public static void setDefaultFactory() {
        setFactory(DEFAULT_FACTORY);
    }

    public static class DefaultFactory implements MnemonicsManagerFactory {
        private MnemonicsManager fManager;

        public MnemonicsManager get() {
            // The manager is created on the first call, and the same instance is returned
            // afterwards.
            if (fManager == null) {
                fManager = new MnemonicsManagerImpl(AbstractInputEventsDispatcher.getDefault(), new KeyboardFocusProvider() {
                    // The focus manager is queried on each call, so the result is the focus owner
                    // at the moment of the query, not the one at creation.
                    public Component getFocusOwner() {
                        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                    }
                });
            }

            return fManager;
        }
    }

    public static interface MnemonicsManagerFactory {
        MnemonicsManager get();
    }

    public interface KeyboardFocusProvider {
        Component getFocusOwner();
    }
}
