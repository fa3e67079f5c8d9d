package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;

/**
 * Factory methods for NodeMap and EdgeMap implementations that are backed by arrays or by
 * java.util.Map instances.
 */
public class Maps {
  private Maps() {
  }

  /** Returns a NodeMap whose int values are stored in <code>data[v.index()]</code>. */
  public static NodeMap createIndexNodeMap(int[] data) {
    // The array must cover every index in use; a larger index throws
    // ArrayIndexOutOfBoundsException. Writes go into the given array.
    return new IntArrayMap(data);
  }

  /** Returns a NodeMap whose boolean values are stored in <code>data[v.index()]</code>. */
  public static NodeMap createIndexNodeMap(boolean[] data) {
    return new BoolArrayMap(data);
  }

  /** Returns an EdgeMap whose int values are stored in <code>data[e.index()]</code>. */
  public static EdgeMap createIndexEdgeMap(int[] data) {
    // The same class serves as NodeMap and EdgeMap; only the key's index is used.
    return new IntArrayMap(data);
  }

  /** Returns a hash based NodeMap that can hold values of any type. */
  public static NodeMap createHashedNodeMap() {
    return new HashedMap(new HashMap());
  }

  /** Returns a NodeMap view over the given map. */
  public static NodeMap createNodeMap(Map map) {
    // A view: writes through this NodeMap change the given map.
    return new HashedMap(map);
  }

  /** Returns an EdgeMap view over the given map. */
  public static EdgeMap createEdgeMap(Map map) {
    return new HashedMap(map);
  }

  /** Index of a node or an edge key. */
  static int index(Object key) {
    // Any key that is not a Node is cast to Edge, so other keys throw ClassCastException.
    return key instanceof Node ? ((Node) key).index() : ((Edge) key).index();
  }

  /** Returns the int value of a Number, 0 for null. */
  static int intValue(Object o) {
    // Number values are truncated: a Double 2.7 reads as 2. Other types throw ClassCastException.
    return o == null ? 0 : ((Number) o).intValue();
  }

  /** Returns the double value of a Number, 0 for null. */
  static double doubleValue(Object o) {
    return o == null ? 0 : ((Number) o).doubleValue();
  }

  /** Returns the boolean value of a Boolean, false for null. */
  static boolean boolValue(Object o) {
    return o != null && ((Boolean) o).booleanValue();
  }

  /** Map over an int array, indexed by the key's index. */
  static final class IntArrayMap implements NodeMap, EdgeMap {
    private final int[] data;

    IntArrayMap(int[] data) {
      this.data = data;
    }

    public Object get(Object key) {
      return Integer.valueOf(data[index(key)]);
    }

    public int getInt(Object key) {
      return data[index(key)];
    }

    public double getDouble(Object key) {
      // Widens the stored int, so 3 reads as 3.0.
      return data[index(key)];
    }

    public boolean getBool(Object key) {
      // An int map has no boolean view; getBool and setBool always throw.
      throw new UnsupportedOperationException("int map");
    }

    public void set(Object key, Object value) {
      data[index(key)] = intValue(value);
    }

    public void setInt(Object key, int value) {
      data[index(key)] = value;
    }

    public void setDouble(Object key, double value) {
      // Truncates toward zero: 2.9 is stored as 2 and -2.9 as -2.
      data[index(key)] = (int) value;
    }

    public void setBool(Object key, boolean value) {
      throw new UnsupportedOperationException("int map");
    }
  }

  /** Map over a boolean array, indexed by the key's index. */
  static final class BoolArrayMap implements NodeMap, EdgeMap {
    private final boolean[] data;

    BoolArrayMap(boolean[] data) {
      this.data = data;
    }

    public Object get(Object key) {
      return Boolean.valueOf(data[index(key)]);
    }

    public int getInt(Object key) {
      throw new UnsupportedOperationException("boolean map");
    }

    public double getDouble(Object key) {
      throw new UnsupportedOperationException("boolean map");
    }

    public boolean getBool(Object key) {
      return data[index(key)];
    }

    public void set(Object key, Object value) {
      data[index(key)] = boolValue(value);
    }

    public void setInt(Object key, int value) {
      throw new UnsupportedOperationException("boolean map");
    }

    public void setDouble(Object key, double value) {
      throw new UnsupportedOperationException("boolean map");
    }

    public void setBool(Object key, boolean value) {
      data[index(key)] = value;
    }
  }

  /** Map over a java.util.Map; primitive values are stored wrapped. */
  static final class HashedMap implements NodeMap, EdgeMap {
    private final Map map;

    HashedMap(Map map) {
      this.map = map;
    }

    public Object get(Object key) {
      return map.get(key);
    }

    public int getInt(Object key) {
      // A missing key reads as 0, 0.0 or false, while get returns null for it.
      return intValue(map.get(key));
    }

    public double getDouble(Object key) {
      return doubleValue(map.get(key));
    }

    public boolean getBool(Object key) {
      return boolValue(map.get(key));
    }

    public void set(Object key, Object value) {
      map.put(key, value);
    }

    public void setInt(Object key, int value) {
      // Primitives are stored wrapped, so get returns the Integer, Double or Boolean that was set.
      map.put(key, Integer.valueOf(value));
    }

    public void setDouble(Object key, double value) {
      map.put(key, Double.valueOf(value));
    }

    public void setBool(Object key, boolean value) {
      map.put(key, Boolean.valueOf(value));
    }
  }
}
