/*
 * String attribute whose value is an icon resource path, resolved into an ImageIcon when asked
 * for.
 */
package com.mathworks.desktop.attr;

import com.mathworks.common.icons.IconEnumerationUtils;

import javax.swing.ImageIcon;

public class IconPathAttribute extends StringAttribute {

  public IconPathAttribute(String name) {
    super(name);
  }

  public IconPathAttribute(String name, String defaultPath) {
    super(name, defaultPath);
  }

  public IconPathAttribute(String name, String defaultPath, boolean mutable) {
    super(name, defaultPath, mutable);
  }

  public IconPathAttribute(String name, String defaultPath, boolean mutable, boolean persistable) {
    super(name, defaultPath, mutable, persistable);
  }

  public ImageIcon getIcon(Attributes attributes) {
    String iconPath = attributes.getAttribute(this);
    if (iconPath != null) {
      // Uses the loader of the runtime class, so a subclass resolves paths against its own loader.
      // With no stored or default path, returns null.
      return IconEnumerationUtils.getIcon(iconPath, getClass().getClassLoader());
    }
    return null;
  }
}
