package com.mathworks.desktop.attr;

import com.mathworks.util.logger.Log;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nullable;

/**
 * Allows for values from a ResourceBundle to populate attributes directly.
 * <p/>
 * The entries in the properties file have the form:
 * <pre>
 * prefix.attributeName=value
 * </pre>
 * where attributeName is the name of a public static Attribute constant of
 * the target class. A call to
 * <pre>
 *     Resources.toAttributes(Resources.getBundle(MyClass.class), MyClass.class, "instrument");
 * </pre>
 * loads the bundle named Resources from the package of MyClass, and an entry of:
 * <pre>
 * 	instrument.attrName=String
 * </pre>
 * would be parsed by the attribute constant of MyClass named attrName.
 * <p/>
 * Note that the attributes <em>must</em> parse the values into object types by
 * themselves. Keys that do not name an Attribute constant are ignored.
 */

public class Resources {

  private static final Log LOG = Log.getInstance("com.mathworks.desktop.attr.Resources");

  /**
   * Turns a bundle key into an attribute name, or null to skip the key.
   */
  public interface KeyMapper {
    @Nullable
    String map(String key);
  }

  public static Attributes toAttributes(ResourceBundle bundle, final Class targetClass, String prefix) {
    // "instrument" matches "instrument.width" as "width" but not "instrumentwidth".
    final String pre = prefix + ".";
    return toAttributes(bundle, targetClass, new KeyMapper() {

      @Nullable
      public String map(String key) {
        return key.startsWith(pre) ? key.substring(pre.length()) : null;
      }
    });
  }

  public static Attributes toAttributes(ResourceBundle bundle,
                                        Class type,
                                        KeyMapper mapper) {
    Map<String, Attribute> map = DefaultAttributes.collectAttributes(type);
    DefaultAttributes resources = new DefaultAttributes();
    Enumeration<String> enumeration = bundle.getKeys();
    while (enumeration.hasMoreElements()) {
      String key = enumeration.nextElement();
      String cleanKey = mapper.map(key);
      if (cleanKey != null) {
        Attribute attr = map.get(cleanKey);
        if (attr != null) {
          // Parse errors are not caught here and abort the whole load.
          resources.setAttribute(attr, attr.parse(bundle.getString(key)));
        }
      }
    }
    return resources;
  }

  public static ResourceBundle getBundle(Class targetClass) {
    return getBundle("Resources", targetClass);
  }

  public static ResourceBundle getBundle(String bundleName, Class targetClass) {
    return getBundle(bundleName, targetClass, targetClass.getClassLoader(), Locale.getDefault());
  }

  public static ResourceBundle getBundle(String bundleName, Class targetClass, ClassLoader classLoader) {
    return getBundle(bundleName, targetClass, classLoader, Locale.getDefault());
  }

  public static ResourceBundle getBundle(String bundleName,
                                         Class targetClass,
                                         ClassLoader classLoader,
                                         Locale locale) {
    // Bundle lives in the target class's package: "a.b.MyClass" with "Resources" gives
    // "a.b.Resources"; a class with no package gives ".Resources".
    String name = targetClass.getName();
    int idx = name.lastIndexOf('.');
    if (idx >= 0)
      name = name.substring(0, idx);
    name += "." + bundleName;

    ResourceBundle resourceBundle;
    try {
      resourceBundle = ResourceBundle.getBundle(name, locale, classLoader);
    } catch (Exception ex) {
      LOG.warn("Error loading resource bundle %s for class %s", name, targetClass.getName());
      // On load failure, returns a bundle with no keys so callers get an empty container instead
      // of an exception.
      resourceBundle = new ResourceBundle() {
        protected Object handleGetObject(String key) {
          return "";
        }

        public Enumeration<String> getKeys() {
          return new Enumeration<String>() {
            public boolean hasMoreElements() {
              return false;
            }

            public String nextElement() {
              return null;
            }
          };
        }
      };
    }

    return resourceBundle;
  }
}
