/*
 * Creates graph elements for a Graph2D being read: nodes go into the parse context's graph, edges
 * into the source node's graph, and each port is a fresh Port for its owner. The ports passed for
 * an edge are not used.
 */
package y.io.graphml.graph2d;

import y.base.Edge;
import y.base.Node;
import y.io.graphml.Port;
import y.io.graphml.input.GraphElementFactory;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.view.Graph2D;

/**
 * Creates the nodes and edges of a Graph2D with its default realizers.
 */
public class Graph2DElementFactory implements GraphElementFactory {
  public Node createNode(GraphMLParseContext ctx) throws GraphMLParseException {
    return ((Graph2D) ctx.getGraph()).createNode();
  }

  public Edge createEdge(GraphMLParseContext ctx, Node source, Port sourcePort, Node target, Port targetPort)
      throws GraphMLParseException {
    return ((Graph2D) source.getGraph()).createEdge(source, target);
  }

  public Port createPort(GraphMLParseContext ctx, Node owner) throws GraphMLParseException {
    return new Port(owner);
  }
}
