/*
 * Carries one attribute change: the container it happened in, the attribute, and its value before
 * and after. The fields have no setters.
 */
package com.mathworks.desktop.attr;

public class AttributeChangeEvent {
    private Attributes fContainer;
    private Attribute fAttribute;
    /**
     * Null when nothing was stored before, even if the attribute had a default.
     */
    private Object fOldValue;
    /**
     * When the value is removed, DefaultAttributes puts the attribute's default here rather than
     * null.
     */
    private Object fNewValue;

    public AttributeChangeEvent(Attributes container, Attribute attribute,
                                Object oldValue, Object newValue) {
        fContainer = container;
        fAttribute = attribute;
        fOldValue = oldValue;
        fNewValue = newValue;
    }

    public Attributes getContainer() {
        return fContainer;
    }

    public Attribute getAttribute() {
        return fAttribute;
    }

    public Object getOldValue() {
        return fOldValue;
    }

    public Object getNewValue() {
        return fNewValue;
    }
}
