/*
 * Attribute holding plain strings. parse returns the text unchanged.
 */
package com.mathworks.desktop.attr;

import org.jetbrains.annotations.NotNull;

public class StringAttribute extends Attribute<String> {

    public StringAttribute(String name) {
        super(name);
    }

    public StringAttribute(String name, String defaultValue) {
        super(name, defaultValue);
    }

    public StringAttribute(String name, String defaultValue, boolean mutable) {
        super(name, defaultValue, mutable);
    }

    public StringAttribute(String name, String defaultValue, boolean mutable, boolean persistable) {
        super(name, defaultValue, mutable, persistable);
    }

    @NotNull
    public String parse(String text) {
        // The round trip loses null: the inherited asString writes null as "", which parses back
        // as "" rather than null.
        return text;
    }
}
