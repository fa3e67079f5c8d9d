package y.util;

/**
 * Base class for converting objects of one class to strings and back.
 */
public abstract class AbstractStringConverter {
  /** The class whose objects this converter handles. */
  protected final Class type;

  /** Creates a converter for objects of the given class. */
  protected AbstractStringConverter(Class type) {
    // Fixed at construction; subclasses read it to know which class they convert.
    this.type = type;
  }

  /** Converts a string to an object; throws IllegalArgumentException if it cannot. */
  protected abstract Object convertToObject(String s) throws IllegalArgumentException;

  /** Converts an object to a string; throws IllegalArgumentException if it cannot. */
  protected abstract String convertToString(Object o) throws IllegalArgumentException;
}
