/*
 * Attribute for AWT rectangles, written as four comma-separated integers in the order
 * x,y,width,height.
 */
package com.mathworks.desktop.attr;

import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

/**
 * Provides an attribute type for Rectangle
 */
public class RectangleAttribute extends Attribute<Rectangle> {

    public RectangleAttribute(String name) {
        super(name);
    }

    public RectangleAttribute(String name, Rectangle defaultValue) {
        super(name, defaultValue);
    }

    public RectangleAttribute(String name, Rectangle defaultValue, boolean mutable) {
        super(name, defaultValue, mutable);
    }

    public RectangleAttribute(String name, Rectangle defaultValue, boolean mutable, boolean persistable) {
        super(name, defaultValue, mutable, persistable);
    }

    @NotNull
    public Rectangle parse(String text) {
        // Example: "10,20,300,200" gives x 10, y 20, width 300 and height 200. Fewer than four
        // parts throws ArrayIndexOutOfBoundsException, extra parts are ignored, and surrounding
        // spaces make parseInt fail.
        String[] nums = text.split(",");
        int x = Integer.parseInt(nums[0]);
        int y = Integer.parseInt(nums[1]);
        int width = Integer.parseInt(nums[2]);
        int height = Integer.parseInt(nums[3]);
        return new Rectangle(x, y, width, height);
    }

    @NotNull
    public String asString(Rectangle rectangle) {
        // Null is written as an empty rectangle at the origin, and parse reads it back as such.
        return rectangle == null ?
                "0,0,0,0" :
                rectangle.x + "," + rectangle.y + "," + rectangle.width + "," + rectangle.height;
    }
}
