/*
 * Contract for an object that holds typed attribute values and notifies listeners of changes. Each
 * listener can be added strongly or weakly, and can be tied to a Disposable.
 */
package com.mathworks.desktop.attr;

import com.mathworks.util.Disposable;

import org.jetbrains.annotations.NotNull;

public interface Attributes {
  /**
   * Annotated as never null, so callers can iterate the result without a null check.
   */
  @NotNull
  Attribute[] getAttributes();

  <T> T setAttribute(Attribute<T> attribute, T value);

  <T> T getAttribute(Attribute<T> attribute);

  void addAttributeChangeListener(AttributeChangeListener attributeChangeListener);

  void addAttributeChangeListenerWeakly(AttributeChangeListener attributeChangeListener);

  void addAttributeChangeListener(AttributeChangeListener attributeChangeListener,
                                  Disposable disposable);

  void addAttributeChangeListenerWeakly(AttributeChangeListener attributeChangeListener,
                                        Disposable disposable);

  void removeAttributeChangeListener(AttributeChangeListener attributeChangeListener);
}
