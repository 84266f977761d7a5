/*
 * Callback that receives an AttributeChangeEvent when an attribute value changes.
 */
package com.mathworks.desktop.attr;

public interface AttributeChangeListener {
  void attributeChange(AttributeChangeEvent attributeChangeEvent);
}
