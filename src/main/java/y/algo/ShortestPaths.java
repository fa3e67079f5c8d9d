package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;

/**
 * Shortest path distances.
 */
public class ShortestPaths {
  private ShortestPaths() {
  }

  /**
   * Distances between all pairs of nodes (Floyd-Warshall). edgeCost is indexed by edge index,
   * dist[i][j] by node index; unreachable pairs get Double.POSITIVE_INFINITY.
   * @param directed whether edges may only be used from source to target
   */
  public static void allPairs(Graph graph, boolean directed, double[] edgeCost, double[][] dist) {
    int n = graph.N();
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        // dist must be at least N by N. The diagonal starts at 0 before edges are read.
        dist[i][j] = i == j ? 0 : Double.POSITIVE_INFINITY;
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int s = e.source().index();
      int t = e.target().index();
      double c = edgeCost[e.index()];
      // Of several parallel edges, only the cheapest cost is kept.
      if (c < dist[s][t]) {
        dist[s][t] = c;
      }
      if (!directed && c < dist[t][s]) {
        dist[t][s] = c;
      }
    }
    for (int k = 0; k < n; k++) {
      double[] dk = dist[k];
      for (int i = 0; i < n; i++) {
        double dik = dist[i][k];
        // A row that cannot reach k cannot be shortened through k, so it is skipped.
        if (dik == Double.POSITIVE_INFINITY) {
          continue;
        }
        double[] di = dist[i];
        for (int j = 0; j < n; j++) {
          if (dik + dk[j] < di[j]) {
            di[j] = dik + dk[j];
          }
        }
      }
    }
  }

  /**
   * Distances from source when every edge costs 1 (breadth-first search), written to
   * dist[v.index()]; unreachable nodes get Double.POSITIVE_INFINITY.
   * @param directed whether edges may only be used from source to target
   */
  public static void uniform(Graph graph, Node source, boolean directed, double[] dist) {
    // Entries past N stay at infinity.
    for (int i = 0; i < dist.length; i++) {
      dist[i] = Double.POSITIVE_INFINITY;
    }
    // Each node is queued once, when first reached, so N slots suffice.
    Node[] queue = new Node[graph.N()];
    int head = 0;
    int tail = 0;
    queue[tail++] = source;
    dist[source.index()] = 0;
    while (head < tail) {
      Node v = queue[head++];
      for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        if (dist[w.index()] == Double.POSITIVE_INFINITY) {
          dist[w.index()] = dist[v.index()] + 1;
          queue[tail++] = w;
        }
      }
    }
  }
}
