package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * First step of the network simplex feasible tree: shifts node potentials until the tight edges
 * (slack 0) connect the graph, keeping every edge feasible.
 */
class TightTreeBuilder {
  TightTreeBuilder() {
  }

  /**
   * Changes nodePotential (by node index) so that every edge e keeps
   * pot[target] - pot[source] &gt;= edgeDelta[e.index()] and the tight edges connect the graph.
   * The potentials must be feasible on entry. Stops when timeLimit milliseconds have passed.
   */
  void connectTightEdges(Graph graph, int[] nodePotential, int[] edgeDelta, long timeLimit) {
    long start = System.currentTimeMillis();
    int nodeCount = graph.N();
    if (nodeCount == 0) {
      return;
    }
    boolean[] inTree = new boolean[nodeCount];
    Node[] stack = new Node[nodeCount];
    // The first tree grows from the first node over edges that are already tight.
    int treeSize = grow(graph.firstNode(), inTree, stack, nodePotential, edgeDelta);
    // The time limit is checked only between rounds, so the tree may stay incomplete.
    while (treeSize < nodeCount && System.currentTimeMillis() - start < timeLimit) {
      // the incident edge with the smallest slack
      Edge best = null;
      int bestSlack = Integer.MAX_VALUE;
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Only edges with exactly one end in the tree can join a new node.
        if (inTree[e.source().index()] != inTree[e.target().index()]) {
          int slack = slack(e, nodePotential, edgeDelta);
          if (slack < bestSlack) {
            bestSlack = slack;
            best = e;
          }
        }
      }
      Node seed;
      if (best == null) {
        // no edge leaves the tree: the graph is not connected, so continue with another part
        seed = null;
        for (NodeCursor nc = graph.nodes(); nc.ok() && seed == null; nc.next()) {
          if (!inTree[nc.node().index()]) {
            seed = nc.node();
          }
        }
      } else {
        // Moving the whole tree by the slack makes best tight. Tree edges keep their slack, and
        // edges leaving the tree had at least bestSlack, so every edge stays feasible.
        int shift = inTree[best.source().index()] ? bestSlack : -bestSlack;
        for (int i = 0; i < nodeCount; i++) {
          if (inTree[i]) {
            nodePotential[i] += shift;
          }
        }
        // The end outside the tree seeds the next growth.
        seed = inTree[best.source().index()] ? best.target() : best.source();
      }
      treeSize += grow(seed, inTree, stack, nodePotential, edgeDelta);
    }
  }

  /** Adds to the tree all nodes reachable from seed over tight edges; returns how many. */
  private static int grow(Node seed, boolean[] inTree, Node[] stack, int[] nodePotential,
      int[] edgeDelta) {
    // The seed counts as added, so it must not be in the tree on entry.
    int added = 1;
    int top = 0;
    stack[0] = seed;
    inTree[seed.index()] = true;
    while (top >= 0) {
      Node v = stack[top--];
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node w = e.opposite(v);
        // Growth follows tight edges in both directions.
        if (!inTree[w.index()] && slack(e, nodePotential, edgeDelta) == 0) {
          inTree[w.index()] = true;
          stack[++top] = w;
          added++;
        }
      }
    }
    return added;
  }

  private static int slack(Edge e, int[] nodePotential, int[] edgeDelta) {
    // slack is target potential minus source potential minus delta, for example 5 - 0 - 2 = 3. A
    // feasible edge has slack 0 or more.
    return nodePotential[e.target().index()] - nodePotential[e.source().index()]
        - edgeDelta[e.index()];
  }
}
