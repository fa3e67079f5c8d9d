package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Computes an st-ordering of a biconnected graph: s comes first, t last, and every other node
 * has a neighbor before it and a neighbor after it in the order. Edge directions are ignored.
 */
public class StOrdering {
  private final Graph graph;

  /** Creates an st-ordering for the given graph. */
  public StOrdering(Graph graph) {
    this.graph = graph;
  }

  /** The nodes in st-order; s and t are the ends of the graph's first edge. */
  public NodeList computeOrder() {
    if (graph.E() == 0) {
      // Without edges there is no s or t, so the nodes come back in node order.
      return new NodeList(graph.getNodeArray());
    }
    return computeOrder(graph.edges().edge());
  }

  /** The nodes in st-order, with s the source and t the target of startEdge. */
  public NodeList computeOrder(Edge startEdge) {
    int n = graph.N();
    Node s = startEdge.source();
    Node t = startEdge.target();
    // depth-first search from s whose first tree edge is startEdge
    int[] pre = new int[n];
    int[] low = new int[n];
    Node[] byPre = new Node[n];
    Node[] parent = new Node[n];
    boolean[] followed = new boolean[graph.E()];
    for (int i = 0; i < n; i++) {
      pre[i] = -1;
    }
    pre[s.index()] = 0;
    low[s.index()] = 0;
    byPre[0] = s;
    // startEdge is marked followed so the search from t does not walk it back to s.
    followed[startEdge.index()] = true;
    pre[t.index()] = 1;
    low[t.index()] = 1;
    byPre[1] = t;
    parent[t.index()] = s;
    int count = 2;
    Node[] stack = new Node[n];
    EdgeCursor[] cursors = new EdgeCursor[n];
    int top = 0;
    stack[0] = t;
    cursors[0] = t.edges();
    while (top >= 0) {
      Node v = stack[top];
      EdgeCursor ec = cursors[top];
      if (ec.ok()) {
        Edge e = ec.edge();
        ec.next();
        if (followed[e.index()]) {
          continue;
        }
        followed[e.index()] = true;
        Node w = e.opposite(v);
        if (pre[w.index()] < 0) {
          pre[w.index()] = count;
          low[w.index()] = count;
          byPre[count++] = w;
          parent[w.index()] = v;
          stack[++top] = w;
          cursors[top] = w.edges();
        } else {
          // A non-tree edge lowers v's low point to the preorder number of its other end.
          low[v.index()] = Math.min(low[v.index()], pre[w.index()]);
        }
      } else {
        top--;
        if (top >= 0) {
          Node p = stack[top];
          // A finished child hands its low point to its parent.
          low[p.index()] = Math.min(low[p.index()], low[v.index()]);
        }
      }
    }
    // Insert the nodes in preorder next to their parents. sign[u] tells on which side of u's
    // parent the later nodes whose low point is u go: false before, true after.
    Node[] prev = new Node[n];
    Node[] next = new Node[n];
    boolean[] sign = new boolean[n];
    next[s.index()] = t;
    prev[t.index()] = s;
    sign[s.index()] = false;
    // Preorder numbers 0 and 1 are s and t, which are already linked, so insertion starts at 2.
    for (int i = 2; i < count; i++) {
      Node v = byPre[i];
      Node p = parent[v.index()];
      // The side is chosen by the sign of the node whose preorder number is low[v]. The parent's
      // sign then flips to the side away from v.
      if (!sign[byPre[low[v.index()]].index()]) {
        Node before = prev[p.index()];
        next[before.index()] = v;
        prev[v.index()] = before;
        next[v.index()] = p;
        prev[p.index()] = v;
        sign[p.index()] = true;
      } else {
        Node after = next[p.index()];
        next[p.index()] = v;
        prev[v.index()] = p;
        next[v.index()] = after;
        // after is null when p is currently last in the list.
        if (after != null) {
          prev[after.index()] = v;
        }
        sign[p.index()] = false;
      }
    }
    NodeList order = new NodeList();
    for (Node v = s; v != null; v = next[v.index()]) {
      order.add(v);
    }
    // nodes the search did not reach (the graph is not connected) go last
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (pre[nc.node().index()] < 0) {
        order.add(nc.node());
      }
    }
    return order;
  }
}
