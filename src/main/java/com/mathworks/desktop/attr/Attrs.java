package com.mathworks.desktop.attr;

import java.util.Map;

/**
 * A utility for creating Attributes quickly and easily.
 */
public class Attrs {

  /**
   * Only static factories are used; no instances.
   */
  private Attrs() {
    // hidden, use static methods
  }

  /**
   * Constructs an Attributes object with the given attribute and value.
   */
  public static Attributes of(Attribute attribute, Object value) {
    // A null value stores nothing, so the result reads that attribute's default.
    DefaultAttributes attributes = new DefaultAttributes();
    attributes.setAttribute(attribute, value);
    return attributes;
  }

  /**
   * Constructs an Attributes object with the given attributes and values.
   */
  public static Attributes of(Attribute attribute1, Object value1,
                              Attribute attribute2, Object value2) {
    DefaultAttributes attributes = new DefaultAttributes();
    // Set in argument order; a repeated attribute keeps the later value, and an immutable one
    // already set throws.
    attributes.setAttribute(attribute1, value1);
    attributes.setAttribute(attribute2, value2);
    return attributes;
  }

  /**
   * Constructs an Attributes object with the given attributes and values.
   */
  public static Attributes of(Attribute attribute1, Object value1,
                              Attribute attribute2, Object value2,
                              Attribute attribute3, Object value3) {
    DefaultAttributes attributes = new DefaultAttributes();
    attributes.setAttribute(attribute1, value1);
    attributes.setAttribute(attribute2, value2);
    attributes.setAttribute(attribute3, value3);
    return attributes;
  }

  /**
   * Constructs an Attributes object reflecting the given map.
   */
  public static Attributes of( Map<Attribute, Object> map ) {
    DefaultAttributes attributes = new DefaultAttributes();
    // Values are looked up per key; a null value leaves the attribute unset.
    for ( Attribute attribute : map.keySet() ) {
      attributes.setAttribute( attribute, map.get( attribute ) );
    }
    return attributes;
  }
}
