/*
 * Map-backed Attributes that stores only explicitly set values and answers other lookups with each
 * attribute's default. The value map and the listener list are each created lazily. setAttribute
 * enforces the mutability flag, treats null as removal, and fires a change event only when the
 * visible value changes. collectAttributes reflects the static Attribute constants of a class into
 * a map keyed by name.
 */
package com.mathworks.desktop.attr;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.mathworks.util.Disposable;
import com.mathworks.util.event.EventListenerList;
import com.mathworks.util.logger.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DefaultAttributes implements Attributes {
  private static final Log LOG = Log.getInstance("com.mathworks.desktop.attr");
  /**
   * Created on the first non-null setAttribute and never reset. It never holds null values,
   * because null removes the key.
   */
  private Map<Attribute,Object> fProperties;
  private EventListenerList<AttributeChangeListener> fListeners;
  private final Object fOwner;
  private static final Attribute[] EMPTY_ATTR_ARRAY = new Attribute[0];
  private static final String ATTRIBUTE = "attribute";
  private static final boolean DEBUG_PRINT_EVENTS = false;

  public DefaultAttributes() {
    this(null);
  }

  public DefaultAttributes(Object owner) {
    fOwner = owner;
  }

  @Override
  @NotNull
  public Attribute[] getAttributes() {
    if (fProperties != null) {
      Set<Attribute> keySet = fProperties.keySet();
      return keySet.toArray(new Attribute[keySet.size()]);
    }
    return EMPTY_ATTR_ARRAY;
  }

  @Override
  public <T> T setAttribute(Attribute<T> attribute, T value) {
    // An immutable attribute can be set only while it has no stored value. Once a value is stored,
    // even a null (removal) call throws IllegalArgumentException.
    Preconditions.checkArgument(
        attribute.isMutable() || fProperties == null || !fProperties.containsKey(attribute),
        "Attribute %s cannot be changed once set", attribute.getName());

    T oldValue = null;
    T defaultValue = attribute.getDefault();

    // Null means remove. The event reports the default as the new value, and it is skipped when
    // nothing was stored or the removed value equalled the default.
    if (value == null) {
      if (fProperties != null) {
        oldValue = (T)fProperties.remove(attribute);
        if (oldValue != null && (defaultValue == null || !defaultValue.equals(oldValue))) {
          fireAttributeChangeEvent(attribute, oldValue, defaultValue);
        }
      }
    } else {
      if (fProperties == null) {
        fProperties = new HashMap<Attribute, Object>(10);
      }
      oldValue = (T)fProperties.put(attribute, value);
      // Suppresses events for no-op writes. Example: default 5, nothing stored, set 5. oldValue is
      // null and the default equals the value, so there is no event, although 5 is now stored.
      // Setting 7 afterwards fires (5,7).
      if ((oldValue != null || defaultValue == null || !defaultValue.equals(value)) && !Objects.equal(oldValue, value)) {
        fireAttributeChangeEvent(attribute, oldValue, value);
      }
    }

    // Returns the previously stored value, not the default, so null means nothing was stored.
    return oldValue;
  }

  @Override
  public <T> T getAttribute(Attribute<T> attribute) {
    Object object = fProperties == null ? null : fProperties.get(attribute);
    // Stored values are never null, so null here always means fall back to the default.
    return object == null ? attribute.getDefault() : (T)object;
  }

  @Override
  public void addAttributeChangeListener(AttributeChangeListener attributeChangeListener) {
    if (fListeners == null) {
      fListeners = EventListenerList.newEventListenerList(AttributeChangeListener.class);
    }
    fListeners.addListener(attributeChangeListener);
  }

  @Override
  public void addAttributeChangeListener(AttributeChangeListener attributeChangeListener,
                                         Disposable disposable) {
    if (fListeners == null) {
      fListeners = EventListenerList.newEventListenerList(AttributeChangeListener.class);
    }
    fListeners.addListener(attributeChangeListener, disposable);
  }

  @Override
  public void addAttributeChangeListenerWeakly(AttributeChangeListener attributeChangeListener) {
    if (fListeners == null) {
      fListeners = EventListenerList.newEventListenerList(AttributeChangeListener.class);
    }
    fListeners.addWeakListener(attributeChangeListener);
  }

  @Override
  public void addAttributeChangeListenerWeakly(AttributeChangeListener attributeChangeListener,
                                               Disposable disposable) {
    if (fListeners == null) {
      fListeners = EventListenerList.newEventListenerList(AttributeChangeListener.class);
    }
    fListeners.addWeakListener(attributeChangeListener, disposable);
  }

  @Override
  public void removeAttributeChangeListener(AttributeChangeListener attributeChangeListener) {
    if (fListeners != null) {
      fListeners.removeListener(attributeChangeListener);
    }
  }

  public boolean isTrue(Attribute<Boolean> attribute) {
    Boolean result = getAttribute(attribute);
    // Unboxes without risk: a missing value with a null default yields false.
    return result != null && result;
  }

  /**
   * Scans for attribute constants
   */
  public static Map<String, Attribute> collectAttributes(Class type) {
    Map<String, Attribute> attributeMap = new HashMap<String, Attribute>();
    // getFields returns only public fields, including inherited ones.
    Field[] fields = type.getFields();
    for (Field field : fields) {
      if (Modifier.isStatic(field.getModifiers())) {
        try {
          Object data = field.get(type);
          if (data instanceof Attribute) {
            Attribute attribute = (Attribute)data;
            // Keyed by attribute name. When two constants share a name, the one visited last wins.
            attributeMap.put(attribute.getName(), attribute);
          }
        } catch (IllegalAccessException ex) {
          LOG.warn(ex);
        }
      }
    }
    return attributeMap;
  }

  private void fireAttributeChangeEvent(Attribute attribute, Object oldValue, Object newValue) {
    if (fListeners != null) {
      // Events go through the listener that fire() returns. Nothing is built when no listener was
      // ever added.
      AttributeChangeListener changeListener = fListeners.fire();
      changeListener.attributeChange(
          new AttributeChangeEvent(this, attribute, oldValue, newValue));
    }
  }
}
