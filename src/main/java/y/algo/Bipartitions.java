package y.algo;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

/**
 * Determines a (2-)partition of a graph such that no edge
 * has both of its end-points in the same partition.
 *
 * This algorithm uses two distinct labels for the 2 parts:
 * RED and BLUE.
 */
public class Bipartitions
{
  public static final Object RED = "RED";
  public static final Object BLUE = "BLUE";

  /**
   * Answers the question whether the specified graph is a bipartition.
   * @param graph the graph to check
   * @return true if and only if graph is a bipartition.
   */
  public static boolean isBipartite(Graph graph) {
    boolean answer;
    // The map is created here and disposed right after, so only the boolean result leaves this
    // method; callers that need the labels call getBipartition with their own map.
    NodeMap bipartition = graph.createNodeMap();
    answer = getBipartition(graph,bipartition);
    graph.disposeNodeMap(bipartition);
    return answer;
  }

  /**
   * Determines if a graph is a bipartition and if so, specifies for each node in
   * the graph which part of the bipartition it belongs to.
   *
   * A bipartition, bipartite, or a 2-colorable graph is a graph whose nodes can
   * be seperated into two parts, called A and B, such that each edge of the graph
   * is directed either from a node in A to a node in B or vice versa.
   *
   * To color the nodes each node is labeled with either <code>RED</code> or <code>BLUE</code>.
   * The labels are used to determine which subset (part) of the bipartition a node
   * belongs to.
   * @param graph the input graph
   * @param bipartitionMap a node map that assigns labels to the nodes to determine which
   * subset of the bipartition each node belongs to.
   * @return <code>true</code> if and only if the graph is a bipartition.
   */
  public static boolean getBipartition(Graph graph, NodeMap bipartitionMap) {
    BipartitionChecker checker = new BipartitionChecker(bipartitionMap);
    checker.start(graph);
    // The flag starts true and is only ever cleared, so a graph with no edges counts as bipartite.
    return checker.bipartite;
  }

  /** Class used to determined whether a graph is a bipartition.*/
  static class BipartitionChecker extends Dfs {
    NodeMap map;
    boolean bipartite = true;

    /**
     * Initializes this checker.
     * @param map the bipartition mapping.
     */
    BipartitionChecker(NodeMap map) {
      this.map = map;
    }

    /** Assigns the default color to the node. */
    public void preVisit(Node v, int from) {
      // Only a node not yet labeled is set to RED, so a label given by preTraverse through an edge
      // is kept; each new DFS root starts its component as RED.
      if (map.get(v) == null) {
        map.set(v, RED);
      }
    }

    /** Labels an unlabeled node opposite to its neighbor, otherwise detects equally labeled neighbors. */
    public void preTraverse(Edge e, Node v, boolean iterationGoesUp) {
      Node u = e.opposite(v);
      if (map.get(v) == null) {
        // The neighbor u is already labeled by then, so v gets the other label: BLUE next to RED,
        // and RED next to anything else.
        map.set(v,map.get(u) == RED ? BLUE : RED);
        if (!GraphConnectivity.stopped) return;
      }
      // Labels are compared by reference, which works because RED and BLUE are single shared
      // constants. Equal labels on both ends of an edge mean the graph is not bipartite.
      if (map.get(v) == map.get(u)) {
        bipartite = false;
      }
    }
  }
}
