/*
 * Attribute holding Swing icons. It keeps the base parse, which always throws
 * AttributeParseException, so these values cannot be read from text.
 */
package com.mathworks.desktop.attr;

import javax.swing.Icon;

public class IconAttribute extends Attribute<Icon> {

    public IconAttribute(String name) {
        super(name);
    }

    public IconAttribute(String name, Icon defaultValue) {
        super(name, defaultValue);
    }

    public IconAttribute(String name, Icon defaultValue, boolean mutable) {
        super(name, defaultValue, mutable);
    }

    public IconAttribute(String name, Icon defaultValue, boolean mutable, boolean persistable) {
        super(name, defaultValue, mutable, persistable);
    }
}
