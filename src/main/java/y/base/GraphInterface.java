package y.base;

import java.util.Iterator;

/**
 * A read-only, object based view of a graph's structure and its data providers.
 */
public interface GraphInterface {
  /** Returns an iterator over the node objects. */
  Iterator nodeObjects();

  /** Returns an iterator over the edge objects. */
  Iterator edgeObjects();

  /** Returns the source of the given edge object. */
  Object getSource(Object edge);

  /** Returns the target of the given edge object. */
  Object getTarget(Object edge);

  /** Returns the data provider registered for the key, or null. */
  DataProvider getDataProvider(Object key);

  /** Returns all keys with a registered data provider. */
  Object[] getDataProviderKeys();
}
