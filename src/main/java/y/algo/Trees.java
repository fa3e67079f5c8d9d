package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.util.Maps;

/**
 * Tree tests and tree helpers.
 */
public class Trees {
  private Trees() {
  }

  /** Whether the graph, with edge directions ignored, is connected and free of cycles. */
  public static boolean isTree(Graph graph) {
    // A graph is a tree exactly when it is connected and has N - 1 edges. An empty graph fails
    // because 0 differs from -1.
    return graph.E() == graph.N() - 1 && GraphConnectivity.isConnected(graph);
  }

  /** Whether every connected component of the graph, with edge directions ignored, is a tree. */
  public static boolean isForest(Graph graph) {
    int components = GraphConnectivity.connectedComponents(graph,
        Maps.createIndexNodeMap(new int[graph.N()]));
    // Each component that is a tree has one edge fewer than it has nodes, so a forest has N minus
    // the number of components edges.
    return graph.E() == graph.N() - components;
  }

  /**
   * Whether the graph is a directed tree: a tree in which one node, the root, has no in-edge and
   * every other node has exactly one.
   */
  public static boolean isRootedTree(Graph graph) {
    if (!isTree(graph)) {
      return false;
    }
    int roots = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int in = nc.node().inDegree();
      // Exactly one node may have no in-edge, and no node may have more than one.
      if (in == 0) {
        roots++;
      } else if (in > 1) {
        return false;
      }
    }
    return roots == 1;
  }

  /** Whether the graph is a directed tree in which no node has more than n children. */
  public static boolean isNaryTree(Graph graph, int n) {
    if (!isRootedTree(graph)) {
      return false;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().outDegree() > n) {
        return false;
      }
    }
    return true;
  }

  /**
   * The root of a directed tree: the first node without in-edges. If every node has an in-edge,
   * the first node; null for an empty graph.
   */
  public static Node getRoot(Graph graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        return nc.node();
      }
    }
    // If every node has an in-edge, the first node is returned anyway.
    return graph.isEmpty() ? null : graph.firstNode();
  }

  /**
   * The center of a tree, edge directions ignored: the node left when leaves are peeled off
   * layer by layer, that is a node whose largest distance to any other node is smallest.
   */
  public static Node getCenterRoot(Graph graph) {
    if (graph.isEmpty()) {
      return null;
    }
    int[] degree = new int[graph.N()];
    NodeList leaves = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      degree[nc.node().index()] = nc.node().degree();
      // Isolated nodes start as leaves too, so a single node is its own center.
      if (nc.node().degree() <= 1) {
        leaves.add(nc.node());
      }
    }
    Node last = graph.firstNode();
    while (!leaves.isEmpty()) {
      NodeList next = new NodeList();
      for (NodeCursor nc = leaves.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        last = v;
        // -1 marks a node as peeled, so it is never counted or queued again.
        degree[v.index()] = -1;
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Node w = ec.edge().opposite(v);
          // A neighbor joins the next round when its degree drops to 1. When two centers remain,
          // the one peeled last is returned.
          if (degree[w.index()] > 0 && --degree[w.index()] == 1) {
            next.add(w);
          }
        }
      }
      leaves = next;
    }
    return last;
  }

  /**
   * The weighted center of a tree, edge directions ignored: a node whose removal leaves
   * components of at most half the nodes each, that is the node minimizing its largest branch.
   */
  public static Node getWeightedCenterNode(Graph graph) {
    if (graph.isEmpty()) {
      return null;
    }
    Node root = graph.firstNode();
    Node[] nodes = new Node[graph.N()];
    Node[] parent = new Node[graph.N()];
    boolean[] seen = new boolean[graph.N()];
    seen[root.index()] = true;
    nodes[0] = root;
    int n = 1;
    // A breadth-first search from the first node orders only the nodes in its component. n counts
    // them.
    for (int i = 0; i < n; i++) {
      Node v = nodes[i];
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        if (!seen[w.index()]) {
          seen[w.index()] = true;
          parent[w.index()] = v;
          nodes[n++] = w;
        }
      }
    }
    int[] size = new int[graph.N()];
    int[] largest = new int[graph.N()];
    // Reverse breadth-first order handles children before parents, so each subtree size is
    // complete before it is added to its parent.
    for (int i = n - 1; i >= 0; i--) {
      Node v = nodes[i];
      size[v.index()]++;
      Node p = parent[v.index()];
      if (p != null) {
        size[p.index()] += size[v.index()];
        largest[p.index()] = Math.max(largest[p.index()], size[v.index()]);
      }
    }
    Node best = root;
    int bestValue = Integer.MAX_VALUE;
    for (int i = 0; i < n; i++) {
      Node v = nodes[i];
      // The largest part left when v is removed is either its largest child subtree or everything
      // outside its own subtree. In a path a-b-c rooted at a, b gets max(1, 3 - 2) = 1.
      int value = Math.max(largest[v.index()], n - size[v.index()]);
      if (value < bestValue) {
        bestValue = value;
        best = v;
      }
    }
    return best;
  }

  /**
   * Reverses edges so that all edges of the tree point away from root.
   * @return the reversed edges
   */
  public static EdgeList directTree(Graph graph, Node root) {
    EdgeList reversed = new EdgeList();
    boolean[] seen = new boolean[graph.N()];
    NodeList queue = new NodeList(root);
    seen[root.index()] = true;
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      // The edges are copied first because reverseEdge changes v's adjacency while they are being
      // iterated.
      for (EdgeCursor ec = new EdgeList(v.edges()).edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node w = e.opposite(v);
        if (!seen[w.index()]) {
          seen[w.index()] = true;
          // Only edges that lead into v from an unseen node are reversed. Edges to nodes already
          // seen are left as they are.
          if (e.source() != v) {
            graph.reverseEdge(e);
            reversed.add(e);
          }
          queue.add(w);
        }
      }
    }
    return reversed;
  }
}
