package y.util;

import y.base.DataProvider;

/**
 * DataProvider base class. Subclasses override the accessors they support; the others throw
 * UnsupportedOperationException.
 */
public class DataProviderAdapter implements DataProvider {
  /** Creates a new adapter. */
  public DataProviderAdapter() {
  }

  /** Not supported unless overridden. */
  public Object get(Object dataHolder) {
    // Each message names the accessor, so the exception shows which one a subclass has to
    // override.
    throw new UnsupportedOperationException("get");
  }

  /** Not supported unless overridden. */
  public int getInt(Object dataHolder) {
    throw new UnsupportedOperationException("getInt");
  }

  /** Not supported unless overridden. */
  public double getDouble(Object dataHolder) {
    throw new UnsupportedOperationException("getDouble");
  }

  /** Not supported unless overridden. */
  public boolean getBool(Object dataHolder) {
    throw new UnsupportedOperationException("getBool");
  }
}
