package y.util;

import y.base.NodeMap;

/**
 * NodeMap base class. Subclasses override the accessors they support; the others throw
 * UnsupportedOperationException.
 */
public class NodeMapAdapter implements NodeMap {
  /** Creates a new adapter. */
  public NodeMapAdapter() {
  }

  /** Not supported unless overridden. */
  public Object get(Object dataHolder) {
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

  /** Not supported unless overridden. */
  public void set(Object dataHolder, Object value) {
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
