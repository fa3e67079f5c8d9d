package y.util;

/**
 * Debug output to the standard error stream.
 */
public class D {
  private D() {
  }

  /** Prints a message (a String, an exception or any object). */
  public static void bug(Object msg) {
    System.err.println(msg);
  }

  /** Prints a message prefixed with the class of its source. */
  public static void bug(Object source, String msg) {
    System.err.println(name(source) + ": " + msg);
  }

  /** Prints a message of the given debug level prefixed with the class of its source. */
  public static void bug(Object source, int level, String msg) {
    // The level is printed as given, in brackets; no level is filtered out.
    System.err.println(name(source) + " [" + level + "]: " + msg);
  }

  /** Prints a throwable with its stack trace. */
  public static void show(Throwable t) {
    t.printStackTrace();
  }

  private static String name(Object source) {
    // Only the class name is printed, not toString(); a null source prints as "null".
    return source == null ? "null" : source.getClass().getName();
  }
}
