package y.base;

/**
 * Read access to data bound to keys (nodes, edges, graphs or any object).
 */
public interface DataProvider {
  /** Returns the value bound to the given data holder. */
  Object get(Object dataHolder);

  /** Returns the int value bound to the given data holder. */
  int getInt(Object dataHolder);

  /** Returns the double value bound to the given data holder. */
  double getDouble(Object dataHolder);

  /** Returns the boolean value bound to the given data holder. */
  boolean getBool(Object dataHolder);
}
