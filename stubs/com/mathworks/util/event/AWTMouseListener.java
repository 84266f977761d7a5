/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util.event;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;

public interface AWTMouseListener {
    void mouseEventDispatched(MouseEvent event, Window window, Component component);
}
