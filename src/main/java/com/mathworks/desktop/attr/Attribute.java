package com.mathworks.desktop.attr;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typed key for an Attributes container. Identity is the name alone, so two attributes with the
 * same name but different types or defaults are equal keys.
 */
public class Attribute<T> {

  private final String fName;
  private final boolean fPersistable;
  private final boolean fMutable;
  private final T fDefault;

  public Attribute(@NotNull String name) {
    this(name, null);
  }

  public Attribute(@NotNull String name, @Nullable T defaultValue) {
    this(name, defaultValue, true);
  }

  public Attribute(@NotNull String name, @Nullable T defaultValue, boolean mutable) {
    this(name, defaultValue, mutable, false);
  }

  /**
   * Defaults from the shorter constructors: null default, mutable, not persistable.
   */
  public Attribute(@NotNull String name, @Nullable T defaultValue, boolean mutable, boolean persistable) {
    fName = name;
    fPersistable = persistable;
    fMutable = mutable;
    fDefault = defaultValue;
  }

  public String getName() {
    return fName;
  }

  public boolean isPersistable() {
    return fPersistable;
  }

  public boolean isMutable() {
    return fMutable;
  }

  public T getDefault() {
    return fDefault;
  }

  @Override
  public int hashCode() {
    // Hashing and equality use only the name, matching how containers look values up.
    return fName.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Attribute && ((Attribute)obj).fName.equals(fName);
  }

  @Override
  public String toString() {
    return fName;
  }

  /**
   * Returns an object from the input String.  If an object of type T
   * can not be created then an AttributeParseException must be thrown.
   * Note that null may <em>not</em> be returned by this method.
   * <p/>
   *
   * Example implementation:
   * <pre>
   *  public StringAttribute(String name) {
   *    super(name);
   *  }
   *
   *  public StringAttribute(String name, String defaultValue) {
   *      super(name, defaultValue);
   *  }
   *
   *  public StringAttribute(String name, String defaultValue, boolean mutable) {
   *      super(name, defaultValue, mutable);
   *  }
   *
   *  public StringAttribute(String name, String defaultValue, boolean mutable, boolean persistable) {
   *      super(name, defaultValue, mutable, persistable);
   *  }
   *
   *  {@literal @}NotNull
   *  public String parse(String text) {
   *      return text;
   *  }
   * </pre>
   *
   * @param text The text to parse
   *
   * @return object from the input text
   *
   * @throws AttributeParseException thrown if unable to convert text to an object of type T
   *
   * @see com.mathworks.desktop.attr.EnumAttribute
   */
  @NotNull
  public T parse(String text) throws AttributeParseException {
    // Base type cannot convert text; subclasses that are read from text must override this.
    throw new AttributeParseException();
  }

  /**
   * Returns a String for the given object that can be parsed back into it's
   * valid counterpart.  Should never return null.
   *
   * @param object The object to represent as a String
   *
   * @return String representation of object
   * 
   * @see #parse(String)
   */
  @NotNull
  public String asString(T object) {
    // Null becomes the empty string so the result is never null.
    return (object == null) ? "" : object.toString();
  }
}
