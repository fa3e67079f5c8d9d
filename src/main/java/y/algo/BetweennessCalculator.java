package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.util.pq.BHeapDoubleNodePQ;

/**
 * Betweenness centrality of nodes and edges (Brandes' algorithm). The betweenness of a node or an
 * edge is the sum over all pairs s, t of different nodes of the fraction of shortest s-t paths
 * that pass through it (as an inner node, for nodes). In undirected mode each pair counts once.
 * A null edge length provider means that every edge has length 1.
 */
class BetweennessCalculator {
  private BetweennessCalculator() {
  }

  static void calculate(Graph graph, NodeMap nodeResult, boolean directed) {
    calculate(graph, nodeResult, null, null, directed);
  }

  static void calculate(Graph graph, NodeMap nodeResult, DataProvider edgeLengths,
      boolean directed) {
    calculate(graph, nodeResult, null, edgeLengths, directed);
  }

  static void calculate(Graph graph, EdgeMap edgeResult, boolean directed) {
    calculate(graph, null, edgeResult, null, directed);
  }

  static void calculate(Graph graph, EdgeMap edgeResult, DataProvider edgeLengths,
      boolean directed) {
    calculate(graph, null, edgeResult, edgeLengths, directed);
  }

  static void calculate(Graph graph, NodeMap nodeResult, EdgeMap edgeResult, boolean directed) {
    calculate(graph, nodeResult, edgeResult, null, directed);
  }

  /** Writes node and edge betweenness with setDouble into the maps that are not null. */
  static void calculate(Graph graph, NodeMap nodeResult, EdgeMap edgeResult,
      DataProvider edgeLengths, boolean directed) {
    // All arrays are indexed by node or edge index and reused for every source, so indices must
    // run from 0 to N-1 and from 0 to E-1.
    int n = graph.N();
    double[] nodeValue = new double[n];
    double[] edgeValue = new double[graph.E()];
    Node[] order = new Node[n];
    double[] dist = new double[n];
    double[] paths = new double[n];
    double[] dependency = new double[n];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node s = nc.node();
      // count is the number of nodes reached from s. order[0..count-1] lists them by nondecreasing
      // distance, with s first.
      int count = edgeLengths == null
          ? bfs(graph, s, directed, order, dist, paths)
          : dijkstra(graph, s, directed, edgeLengths, order, dist, paths);
      // dependency is cleared here for each source; dist and paths are reset inside the search.
      for (int i = 0; i < n; i++) {
        dependency[i] = 0;
      }
      // back from the farthest node: every predecessor on a shortest path gets its share
      for (int i = count - 1; i > 0; i--) {
        Node w = order[i];
        int wi = w.index();
        for (EdgeCursor ec = directed ? w.inEdges() : w.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          Node v = e.opposite(w);
          int vi = v.index();
          // The predecessor test repeats the search's sum dist + length exactly, so equal doubles
          // match. v != w leaves out self-loops.
          if (v != w && dist[vi] + length(e, edgeLengths) == dist[wi]) {
            // For example, w with paths 2, reached from v with paths 1 and dependency[w] 0, gives
            // v and the edge a share of 1/2 * (1 + 0) = 0.5.
            double share = paths[vi] / paths[wi] * (1 + dependency[wi]);
            dependency[vi] += share;
            edgeValue[e.index()] += share;
          }
        }
        nodeValue[wi] += dependency[wi];
      }
    }
    // In undirected mode every pair is found once from each end, so the sums are halved.
    double factor = directed ? 1 : 0.5;
    if (nodeResult != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        nodeResult.setDouble(nc.node(), factor * nodeValue[nc.node().index()]);
      }
    }
    if (edgeResult != null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        edgeResult.setDouble(ec.edge(), factor * edgeValue[ec.edge().index()]);
      }
    }
  }

  private static double length(Edge e, DataProvider edgeLengths) {
    return edgeLengths == null ? 1 : edgeLengths.getDouble(e);
  }

  /** Unit length search from s; fills order (by distance), dist and path counts. */
  private static int bfs(Graph graph, Node s, boolean directed, Node[] order, double[] dist,
      double[] paths) {
    reset(dist, paths, s);
    int count = 0;
    order[count++] = s;
    for (int head = 0; head < count; head++) {
      Node v = order[head];
      for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        int wi = w.index();
        if (dist[wi] == Double.POSITIVE_INFINITY) {
          dist[wi] = dist[v.index()] + 1;
          order[count++] = w;
        }
        // Each parallel edge adds paths again, so parallel edges count as separate shortest paths.
        if (dist[wi] == dist[v.index()] + 1) {
          paths[wi] += paths[v.index()];
        }
      }
    }
    return count;
  }

  /** Weighted search from s; fills order (by distance), dist and path counts. */
  private static int dijkstra(Graph graph, Node s, boolean directed, DataProvider edgeLengths,
      Node[] order, double[] dist, double[] paths) {
    reset(dist, paths, s);
    // Settled nodes are skipped. Their distance is final only if edge lengths are not negative.
    boolean[] done = new boolean[graph.N()];
    BHeapDoubleNodePQ queue = new BHeapDoubleNodePQ(graph);
    queue.add(s, 0);
    int count = 0;
    while (!queue.isEmpty()) {
      Node v = queue.removeMin();
      int vi = v.index();
      done[vi] = true;
      order[count++] = v;
      for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node w = e.opposite(v);
        int wi = w.index();
        if (done[wi]) {
          continue;
        }
        double d = dist[vi] + edgeLengths.getDouble(e);
        if (d < dist[wi]) {
          // A node still at infinity is not in the queue yet; any other node is already queued and
          // gets a lower priority.
          if (dist[wi] == Double.POSITIVE_INFINITY) {
            queue.add(w, d);
          } else {
            queue.changePriority(w, d);
          }
          dist[wi] = d;
          // A strictly shorter distance replaces the path count; an equal distance adds to it.
          paths[wi] = paths[vi];
        } else if (d == dist[wi]) {
          paths[wi] += paths[vi];
        }
      }
    }
    return count;
  }

  private static void reset(double[] dist, double[] paths, Node s) {
    for (int i = 0; i < dist.length; i++) {
      dist[i] = Double.POSITIVE_INFINITY;
      paths[i] = 0;
    }
    dist[s.index()] = 0;
    // s has distance 0 and exactly one path to itself, which seeds every path count.
    paths[s.index()] = 1;
  }
}
