package y.algo;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Breadth-first search that divides the nodes into layers by their distance from a set of core
 * nodes. Layer 0 holds the core nodes.
 */
public class Bfs {
  /** Direction code: follow in-edges to predecessors. */
  private static final byte PREDECESSORS = 1;
  /** Direction code: follow out-edges to successors. */
  private static final byte SUCCESSORS = 2;
  /** Direction code: follow all edges. */
  private static final byte BOTH = 3;

  private Bfs() {
  }

  /**
   * Layers of all nodes reachable from the nodes for which <code>isCoreNode.getBool</code> is
   * true, regardless of edge direction. The layer of each node is written to layerIdMap; nodes
   * that are not reached get -1.
   */
  public static NodeList[] getLayers(Graph graph, DataProvider isCoreNode, NodeMap layerIdMap) {
    NodeList core = new NodeList();
    // A null provider gives no core nodes, so the result has no layers and every node gets -1.
    if (isCoreNode != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (isCoreNode.getBool(nc.node())) {
          core.add(nc.node());
        }
      }
    }
    return layers(graph, core, BOTH, layerIdMap, Integer.MAX_VALUE);
  }

  /**
   * Layers of all nodes reachable from coreNodes; directed follows out-edges only, otherwise all
   * edges.
   */
  public static NodeList[] getLayers(Graph graph, NodeList coreNodes, boolean directed,
      NodeMap layerIdMap) {
    return getLayers(graph, coreNodes, directed, layerIdMap, Integer.MAX_VALUE);
  }

  /** Like getLayers(Graph, NodeList, boolean, NodeMap), but at most maxLayers layers. */
  public static NodeList[] getLayers(Graph graph, NodeList coreNodes, boolean directed,
      NodeMap layerIdMap, int maxLayers) {
    return layers(graph, coreNodes, directed ? SUCCESSORS : BOTH, layerIdMap, maxLayers);
  }

  /**
   * At most maxLayers layers; direction 1 follows in-edges to predecessors, 2 out-edges to
   * successors, any other value all edges.
   */
  public static NodeList[] getLayers(Graph graph, NodeList coreNodes, byte direction,
      NodeMap layerIdMap, int maxLayers) {
    return layers(graph, coreNodes, direction, layerIdMap, maxLayers);
  }

  private static NodeList[] layers(Graph graph, NodeList coreNodes, byte direction,
      NodeMap layerIdMap, int maxLayers) {
    int[] layer = new int[graph.N()];
    for (int i = 0; i < layer.length; i++) {
      layer[i] = -1;
    }
    ArrayList result = new ArrayList();
    NodeList current = new NodeList();
    for (NodeCursor nc = coreNodes.nodes(); nc.ok(); nc.next()) {
      // A core node listed twice still enters layer 0 once.
      if (layer[nc.node().index()] < 0) {
        layer[nc.node().index()] = 0;
        current.add(nc.node());
      }
    }
    // With maxLayers of 0 or less no layer is built, and the loop below resets the core nodes to
    // -1.
    while (!current.isEmpty() && result.size() < maxLayers) {
      result.add(current);
      NodeList next = new NodeList();
      for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // Any direction other than 1 or 2 follows all edges.
        EdgeCursor ec = direction == PREDECESSORS ? v.inEdges()
            : (direction == SUCCESSORS ? v.outEdges() : v.edges());
        for (; ec.ok(); ec.next()) {
          Edge e = ec.edge();
          Node w = e.opposite(v);
          if (layer[w.index()] < 0) {
            // result already holds the current layer, so its size is the next layer's number.
            // After layer 0 is added the size is 1.
            layer[w.index()] = result.size();
            next.add(w);
          }
        }
      }
      current = next;
    }
    // nodes found for a layer beyond maxLayers count as not reached
    for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
      layer[nc.node().index()] = -1;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layerIdMap.setInt(nc.node(), layer[nc.node().index()]);
    }
    // Only non-empty layers are returned, in distance order.
    return (NodeList[]) result.toArray(new NodeList[result.size()]);
  }
}
