package y.util;

import y.base.EdgeMap;

/**
 * EdgeMap base class; the getters come from DataProviderAdapter. Subclasses override the accessors
 * they support; the others throw UnsupportedOperationException.
 */
public class EdgeMapAdapter extends DataProviderAdapter implements EdgeMap {
  /** Creates a new adapter. */
  public EdgeMapAdapter() {
  }

  /** Not supported unless overridden. */
  public void set(Object dataHolder, Object value) {
    // Only the setters are declared here; the getters of DataProviderAdapter throw the same way,
    // so a subclass overrides each accessor it needs.
    throw new UnsupportedOperationException("set");
  }

  /** Not supported unless overridden. */
  public void setInt(Object dataHolder, int value) {
    throw new UnsupportedOperationException("setInt");
  }

  /** Not supported unless overridden. */
  public void setDouble(Object dataHolder, double value) {
    throw new UnsupportedOperationException("setDouble");
  }

  /** Not supported unless overridden. */
  public void setBool(Object dataHolder, boolean value) {
    throw new UnsupportedOperationException("setBool");
  }
}
