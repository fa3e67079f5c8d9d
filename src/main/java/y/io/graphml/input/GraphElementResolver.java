package y.io.graphml.input;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.Port;

/**
 * Finds the elements already read by their GraphML ids.
 */
public interface GraphElementResolver {
  Node resolveNode(GraphMLParseContext ctx, String nodeId);

  Graph resolveGraph(GraphMLParseContext ctx, String graphId);

  /**
   * A port is found by its node's id together with its own id.
   */
  Port resolvePort(GraphMLParseContext ctx, String nodeId, String portId);

  Edge resolveEdge(GraphMLParseContext ctx, String edgeId);
}
