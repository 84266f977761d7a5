/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util.event;

import java.awt.Window;
import java.awt.event.KeyEvent;

public interface AWTKeyListener {
    void keyEventDispatched(KeyEvent event, Window window);
}
