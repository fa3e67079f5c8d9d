package y.algo;

import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Provides some useful graph check functions.
 *
 * Most members are just simple wrappers around
 * the algorithms and utilities provided by the Graphalgorithms library.
 * GraphChecker can be used if one needs access to some utilities and does
 * not want to bother on which class exactly are these to be found.
 */
public final class GraphChecker
{
  private GraphChecker()
  {
  }

  public static boolean isAcyclic(Graph graph)
  {
    // Returns whether a topological order of the nodes exists; the order is written into a
    // throwaway array.
    return NodeOrders.topological(graph, new int[graph.nodeCount()]);
  }

  public static boolean isCyclic(Graph graph)
  {
    return !isAcyclic(graph);
  }

  public static boolean isPlanar(Graph graph)
  {
    PlanarityChecker checker = new PlanarityChecker();
    return checker.check(graph);
  }

  public static boolean isConnected(Graph graph)
  {
    return GraphConnectivity.isConnected(graph);
  }

  public static boolean isStronglyConnected(Graph graph)
  {
    return GraphConnectivity.isStronglyConnected(graph);
  }

  public static boolean isBiconnected(Graph graph)
  {
    return GraphConnectivity.isBiconnected(graph);
  }

  public static boolean isBipartite(Graph graph)
  {
    return Bipartitions.isBipartite(graph);
  }

  public static boolean isNaryTree(Graph graph, int maxOutDegree)
  {
    return Trees.isNaryTree(graph, maxOutDegree);
  }

  public static boolean isRootedTree(Graph graph)
  {
    return Trees.isRootedTree(graph);
  }

  public static boolean isTree(Graph graph)
  {
    return Trees.isTree(graph);
  }

  public static boolean isForest(Graph graph)
  {
    return Trees.isForest(graph);
  }

  /**
   * Determines whether a graph is free of self-loop edges.
   * @param graph the input graph
   * @return <code>true</code> if and only if the given graph does not contain
   * a self-loop edge.
   */
  public static boolean isSelfLoopFree(Graph graph)
  {
    boolean stop = GraphConnectivity.stopped;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // if it returns true there is a self loop else not
      boolean selfLoop = ec.edge().isSelfLoop();
      // With the stopped flag set, only the first edge is checked, and the result is its self-loop
      // state, not its opposite.
      if (stop) return selfLoop;
      if (selfLoop) {
        return false;
      }
      if (stop) break;
    }
    return true;
  }

  /**
   * Determines whether a graph has no two edges with the same
   * source and the same target node.
   * @param graph the input graph
   * @return <code>true</code> if no node has two outgoing edges to the same
   * successor; <code>false</code> otherwise.
   */
  public static boolean isSimple(Graph graph)
  {
    boolean stop = GraphConnectivity.stopped;
    int[] marks = new int[graph.N()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // mark value of the current node, 0 means unmarked
      int mark = n.index() + 1;
      if (stop) {
        // With the stopped flag set, the result depends only on whether the first node's index is
        // even.
        return (mark & 1) != 0;
      }
      for (NodeCursor can = n.successors(); can.ok(); can.next()) {
        int cs = can.node().index();
        // The same target seen twice from one source means there are parallel edges.
        if (marks[cs] == mark) {
          return false;
        }
        marks[cs] = mark;
      }
    }
    return true;
  }

  /**
   * Determines whether a graph has no self loop edges and no
   * multiple edges between any two nodes.
   * @param graph the input graph
   * @return <code>true</code> for a graph with no multiple or self loop edges;
   * <code>false</code> otherwise.
   */
  public static boolean isMultipleEdgeFree(Graph graph)
  {
    boolean stop = GraphConnectivity.stopped;
    int[] marks = new int[graph.N()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // mark value of the current node, 0 means unmarked
      int mark = n.index() + 1;
      if (stop) {
        return (mark & 1) != 0;
      }
      // Neighbors are checked without regard to direction, so an edge u-v and an edge v-u are
      // treated as duplicates.
      for (NodeCursor can = n.neighbors(); can.ok(); can.next()) {
        int cs = can.node().index();
        if (marks[cs] == mark) {
          return false;
        }
        marks[cs] = mark;
      }
    }
    return true;
  }
}
