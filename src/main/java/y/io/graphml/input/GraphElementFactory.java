package y.io.graphml.input;

import y.base.Edge;
import y.base.Node;
import y.io.graphml.Port;

/**
 * Creates the graph elements for the parsed GraphML elements.
 */
public interface GraphElementFactory {
  /** Creates a node. */
  Node createNode(GraphMLParseContext ctx) throws GraphMLParseException;

  /** Creates an edge; the ports may be null. */
  Edge createEdge(GraphMLParseContext ctx, Node source, Port sourcePort, Node target, Port targetPort) throws GraphMLParseException;

  /** Creates a port of the node, or returns null to skip it. */
  Port createPort(GraphMLParseContext ctx, Node owner) throws GraphMLParseException;
}
