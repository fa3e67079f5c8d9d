package y.io.graphml.input;

/**
 * Receives the GraphML id of each created graph, node, edge and port.
 */
public interface GraphElementIdAcceptor {
  /** Stores the id (may be null) of the element. */
  void storeId(Object element, String id, GraphMLParseContext ctx) throws GraphMLParseException;
}
