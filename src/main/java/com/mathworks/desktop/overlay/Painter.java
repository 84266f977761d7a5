/*
 * Callback that draws a target onto a graphics context, given the target's width and height.
 */
package com.mathworks.desktop.overlay;

import java.awt.Graphics2D;

public interface Painter<T> {
    void paint(Graphics2D graphics2D, T component, int width, int height);
}
