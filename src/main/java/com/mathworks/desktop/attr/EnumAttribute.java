/*
 * Attribute for an enum type. Its text form is the constant's name, so asString and parse
 * round-trip.
 */
package com.mathworks.desktop.attr;

import org.jetbrains.annotations.NotNull;

public class EnumAttribute<T extends Enum<T>> extends Attribute<T> {

  private final Class<T> fType;

  public EnumAttribute(String name, Class<T> type) {
    super(name);
    fType = type;
  }

  public EnumAttribute(String name, Class<T> type, T value) {
    this(name, type, value, true, false);
  }

  public EnumAttribute(String name, Class<T> type, T value, boolean mutable, boolean persistable) {
    super(name, value, mutable, persistable);
    fType = type;
  }

  @NotNull
  public T parse(String text) {
    // Matches the exact, case-sensitive name. Unknown text throws IllegalArgumentException, not
    // AttributeParseException.
    return Enum.valueOf(fType, text);
  }

  @Override
  @NotNull
  public String asString(T object) {
    return object != null ? object.name() : "";
  }
}
