package y.util;

import y.base.NodeMap;

/**
 * NodeMap base class; the getters come from DataProviderAdapter. Subclasses override the accessors
 * they support; the others throw UnsupportedOperationException.
 */
public class NodeMapAdapter extends DataProviderAdapter implements NodeMap {
  /** Creates a new adapter. */
  public NodeMapAdapter() {
  }

  /** Not supported unless overridden. */
  public void set(Object dataHolder, Object value) {
    // Each message names the setter, so a failing call shows which one the subclass does not
    // support; the getters throw in DataProviderAdapter.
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
