/*
 * Unchecked exception for text that an attribute cannot convert to its value type, so callers of
 * parse need not declare it.
 */
package com.mathworks.desktop.attr;

public class AttributeParseException extends RuntimeException {
    public AttributeParseException() {}
    public AttributeParseException(String msg) { super(msg); }
    public AttributeParseException(String msg, Throwable cause) { super(msg, cause); }
    public AttributeParseException(Throwable cause) { super(cause); }
}
