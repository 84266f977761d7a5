/*
 * Attribute holding Integer values. They are written with the inherited toString and read back
 * with Integer.parseInt.
 */
package com.mathworks.desktop.attr;

import org.jetbrains.annotations.NotNull;

public class IntAttribute extends Attribute<Integer> {

    public IntAttribute(String name) {
        super(name);
    }

    public IntAttribute(String name, int defaultValue) {
        super(name, defaultValue);
    }

    public IntAttribute(String name, int defaultValue, boolean mutable) {
        super(name, defaultValue, mutable);
    }

    public IntAttribute(String name, int defaultValue, boolean mutable, boolean persistable) {
        super(name, defaultValue, mutable, persistable);
    }

    @NotNull
    public Integer parse(String text) {
        // Text such as "4x" or " 42" throws NumberFormatException, not AttributeParseException.
        return Integer.parseInt(text);
    }
}
