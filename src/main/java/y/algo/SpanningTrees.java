package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;

/**
 * Spanning trees.
 */
public class SpanningTrees {
  private SpanningTrees() {
  }

  /**
   * Edges of a spanning tree (a spanning forest if the graph is not connected) where all edges
   * cost the same. Edge directions are ignored; edges are taken in edge order.
   */
  public static EdgeList uniform(Graph graph) {
    EdgeList tree = new EdgeList();
    int[] parent = new int[graph.N()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int s = root(parent, e.source().index());
      int t = root(parent, e.target().index());
      if (s != t) {
        // Ends that already share a root would close a cycle, self-loops included, so such edges
        // are skipped.
        parent[s] = t;
        tree.add(e);
      }
    }
    return tree;
  }

  private static int root(int[] parent, int i) {
    while (parent[i] != i) {
      // Path halving points each visited entry at its grandparent, which shortens later searches.
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }
}
