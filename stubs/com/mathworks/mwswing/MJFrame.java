/*
 * Stand-in for the product's mwswing MJFrame, which is not available. Presses on the native window
 * frame come from the desktop platform's native code, which is not here: this frame only keeps the
 * native listeners.
 */
package com.mathworks.mwswing;

import com.mathworks.util.NativeEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

public class MJFrame extends JFrame {
    private final List<NativeEvent.Listener> fNativeListeners = new CopyOnWriteArrayList<>();

    public void addNativeListener(NativeEvent.Listener listener) {
        fNativeListeners.add(listener);
    }

    public void removeNativeListener(NativeEvent.Listener listener) {
        fNativeListeners.remove(listener);
    }
}
