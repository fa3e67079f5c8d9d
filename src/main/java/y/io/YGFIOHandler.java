package y.io;

/**
 * Maps class names to the form they are stored in and back.
 * Names are stored as they are.
 */
public class YGFIOHandler {
  /**
   * Returns the stored form of a class name.
   */
  public static String encode(String className) {
    // Identity, so decode(encode(n)) equals n for every name.
    return className;
  }

  /**
   * Returns the class name of a stored form; the inverse of {@link #encode(String)}.
   */
  public static String decode(String encoded) {
    return encoded;
  }
}
