package y.base;

/**
 * Write access to data bound to keys.
 */
public interface DataAcceptor {
  /** Binds a value to the given data holder. */
  void set(Object dataHolder, Object value);

  /** Binds an int value to the given data holder. */
  void setInt(Object dataHolder, int value);

  /** Binds a double value to the given data holder. */
  void setDouble(Object dataHolder, double value);

  /** Binds a boolean value to the given data holder. */
  void setBool(Object dataHolder, boolean value);
}
