package y.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Converts strings to objects of a given class: strings, primitive types and their wrappers,
 * and every class with a public constructor that takes one String.
 */
public class ObjectStringConversion {
  private static final ObjectStringConversion INSTANCE = new ObjectStringConversion();

  private ObjectStringConversion() {
  }

  /** Returns the shared instance. */
  public static ObjectStringConversion getInstance() {
    return INSTANCE;
  }

  /**
   * Converts <code>s</code> to an object of class <code>type</code>.
   * @throws IllegalArgumentException if the string does not fit the class
   */
  public Object convertToObject(String s, Class type) {
    // Object accepts the string unchanged.
    if (type == String.class || type == Object.class) {
      return s;
    }
    if (type == Boolean.class || type == Boolean.TYPE) {
      // Any text other than "true", ignoring case and surrounding whitespace, gives false.
      return Boolean.valueOf(s.trim());
    }
    if (type == Character.class || type == Character.TYPE) {
      // Not trimmed: " a" has length 2 and is rejected.
      if (s.length() != 1) {
        throw new IllegalArgumentException("not a character: " + s);
      }
      return Character.valueOf(s.charAt(0));
    }
    if (type == Integer.TYPE) {
      // NumberFormatException extends IllegalArgumentException, so bad numbers throw the
      // documented exception.
      return Integer.valueOf(s.trim());
    }
    if (type == Long.TYPE) {
      return Long.valueOf(s.trim());
    }
    if (type == Double.TYPE) {
      return Double.valueOf(s.trim());
    }
    if (type == Float.TYPE) {
      return Float.valueOf(s.trim());
    }
    if (type == Short.TYPE) {
      return Short.valueOf(s.trim());
    }
    if (type == Byte.TYPE) {
      return Byte.valueOf(s.trim());
    }
    try {
      Constructor c = type.getConstructor(new Class[]{String.class});
      // Wrapper classes such as Integer reach this path; Number subclasses get the trimmed text.
      return c.newInstance(new Object[]{Number.class.isAssignableFrom(type) ? s.trim() : s});
    } catch (InvocationTargetException ex) {
      // Must stay before the broader catch, as InvocationTargetException is a
      // ReflectiveOperationException; it means the constructor rejected the string.
      throw new IllegalArgumentException("cannot convert " + s + " to " + type.getName());
    } catch (ReflectiveOperationException ex) {
      throw new IllegalArgumentException("no conversion to " + type.getName());
    }
  }
}
