package y.io.graphml.output;

import y.base.Graph;

/**
 * The state of a GraphML write: the XML writer, lookups, properties and the object being written.
 */
public interface GraphMLWriteContext {
  /**
   * The same writer serves the whole document; handlers append their data content to it between
   * the data tags the writer emits.
   */
  XmlWriter getWriter();

  /** Returns the object registered for the key, or null. */
  Object lookup(Class key);

  /** Returns the graph being written (the inner graph while a folder's content is written). */
  Graph getGraph();

  /** Returns the graph, node or edge being written. */
  Object getCurrentObject();

  /** Returns the serialization property for the key, or null. */
  Object getSerializationProperty(Object key);

  /**
   * Writes the item with the registered serialization handlers, the most recently added first.
   * @throws SerializationNotSupportedException if no handler writes it
   */
  void serialize(Object item) throws GraphMLWriteException;
}
