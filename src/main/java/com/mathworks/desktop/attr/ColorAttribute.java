package com.mathworks.desktop.attr;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class ColorAttribute extends Attribute<Color> {

    public ColorAttribute(String name) {
        super(name);
    }

    public ColorAttribute(String name, Color defaultValue) {
        super(name, defaultValue);
    }

    public ColorAttribute(String name, Color defaultValue, boolean mutable) {
        super(name, defaultValue, mutable);
    }

    public ColorAttribute(String name, Color defaultValue, boolean mutable, boolean persistable) {
        super(name, defaultValue, mutable, persistable);
    }

    /** {@inheritDoc} */
    @NotNull
    public Color parse(String text) {
        // Only "#"-prefixed hex is accepted; null text throws NullPointerException before this
        // check.
        if (text.startsWith("#")) {
            // parsed as long so that ARGB values with the high bit set fit
            int rgb;
            try {
                rgb = (int) Long.parseLong(text.substring(1), 16);
            } catch (NumberFormatException e) {
                throw new AttributeParseException("Cannot parse " + text + " as color", e);
            }
            // More than six hex digits means alpha is included: "#80ff0000" is ARGB with alpha
            // 0x80, "#ff0000" is opaque red.
            return text.length() > 7 ? new Color(rgb, true) : new Color(rgb);
        }

        throw new AttributeParseException("Cannot parse " + text + " as color");
    }

    @NotNull
    public String asString(Color object) {
        // getRGB includes alpha, so opaque red gives "#ffff0000", which parse reads back with
        // alpha; all eight digits are written, so a transparent colour keeps its zero alpha.
        return (object == null) ? "#000000" : String.format("#%08x", object.getRGB());
    }
}
