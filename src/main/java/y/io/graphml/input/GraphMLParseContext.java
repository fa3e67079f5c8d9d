package y.io.graphml.input;

import java.util.Collection;

import y.base.Graph;

/**
 * The state of a GraphML read at one element: lookups, properties, the graph and the
 * stack of objects being parsed.
 */
public interface GraphMLParseContext {
  /** Returns the object registered for the key, or null. */
  Object lookup(Class key);

  /** Returns the deserialization property for the key, or null. */
  Object getDeserializationProperty(Object key);

  /** Returns the graph the current element belongs to. */
  Graph getGraph();

  /** Returns the node, edge, port or graph being parsed; may be null. */
  Object getCurrentObject();

  /** Returns the objects being parsed, innermost first. */
  Collection getObjectStack();

  /**
   * Turns an XML node into an object of the target type with the registered
   * deserialization handlers; returns null if no handler handles it.
   */
  Object deserialize(GraphMLParseContext ctx, org.w3c.dom.Node xmlNode, Class targetType) throws GraphMLParseException;
}
