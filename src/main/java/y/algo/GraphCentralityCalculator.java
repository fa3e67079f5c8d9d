package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Graph centrality: the reciprocal of the largest distance from a node to any other node, 0 if
 * some node cannot be reached or there is no other node. A null edge length provider means
 * that every edge has length 1.
 */
class GraphCentralityCalculator {
  private GraphCentralityCalculator() {
  }

  static void calculate(Graph graph, NodeMap result, boolean directed) {
    double[] dist = new double[graph.N()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      ShortestPaths.uniform(graph, nc.node(), directed, dist);
      result.setDouble(nc.node(), centrality(dist));
    }
  }

  static void calculate(Graph graph, NodeMap result, DataProvider edgeLengths,
      boolean directed) {
    // Costs are copied by edge index into the array that allPairs reads.
    double[] cost = new double[graph.E()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      cost[e.index()] = edgeLengths.getDouble(e);
    }
    int n = graph.N();
    // The distance matrix has N by N entries, so memory grows with the square of the node count.
    double[][] dist = new double[n][n];
    ShortestPaths.allPairs(graph, directed, cost, dist);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      result.setDouble(v, centrality(dist[v.index()]));
    }
  }

  private static double centrality(double[] dist) {
    double max = 0;
    for (int i = 0; i < dist.length; i++) {
      max = Math.max(max, dist[i]);
    }
    // An unreachable node makes max infinite, and 1 / infinity is 0. A lone node has max 0 and
    // also gets 0. A largest distance of 4 gives 0.25.
    return max > 0 ? 1 / max : 0;
  }
}
