/*
 * Attribute holding Boolean flags, with the text form "true" or "false".
 */
package com.mathworks.desktop.attr;

import org.jetbrains.annotations.NotNull;

public class BooleanAttribute extends Attribute<Boolean> {

    public BooleanAttribute(String name) {
        // Unlike the base class, this defaults to false rather than null, so getAttribute never
        // yields null for it.
        super(name, false);
    }

    public BooleanAttribute(String name, boolean defaultValue) {
        super(name, defaultValue);
    }

    public BooleanAttribute(String name, boolean defaultValue, boolean mutable) {
        super(name, defaultValue, mutable);
    }

    public BooleanAttribute(String name, boolean defaultValue, boolean mutable, boolean persistable) {
        super(name, defaultValue, mutable, persistable);
    }

    /** {@inheritDoc} */
    @NotNull
    public Boolean parse(String text) {
        // Case-sensitive and never throws. Only exactly "true" gives true; "TRUE", other text and
        // null give false.
        return text != null && text.equals("true");
    }

    @NotNull
    public String asString(Boolean object) {
        return (object == null) ? "false" : object.toString();
    }
}
