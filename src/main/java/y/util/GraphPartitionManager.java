package y.util;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;

/**
 * Hides and shows the nodes of a graph by partition. The partition id of a node is
 * <code>partitionIds.get(node)</code>. Edges are shown only while both of their ends are visible.
 */
public class GraphPartitionManager {
  private final Graph graph;
  private final DataProvider partitionIds;
  private final NodeList hiddenNodes = new NodeList();
  private final EdgeList hiddenEdges = new EdgeList();

  /** Creates a manager for the given graph and partition ids. */
  public GraphPartitionManager(Graph graph, DataProvider partitionIds) {
    this.graph = graph;
    this.partitionIds = partitionIds;
  }

  /** Hides every visible node with its edges. */
  public void hideAll() {
    // A snapshot array, because hiding removes nodes from the graph during the loop.
    Node[] nodes = graph.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      hideNode(nodes[i]);
    }
  }

  /** Shows every node and edge this manager has hidden. */
  public void unhideAll() {
    // Nodes before edges, so both ends are back when an edge is unhidden.
    while (!hiddenNodes.isEmpty()) {
      graph.unhide(hiddenNodes.popNode());
    }
    while (!hiddenEdges.isEmpty()) {
      graph.unhide(hiddenEdges.popEdge());
    }
  }

  /** Hides the visible nodes of the given partition with their edges. */
  public void hidePartition(Object id) {
    Node[] nodes = graph.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      // Ids match by equals; a null id matches the nodes whose id is null.
      if (same(id, partitionIds.get(nodes[i]))) {
        hideNode(nodes[i]);
      }
    }
  }

  /**
   * Shows the hidden nodes of the given partition and every hidden edge whose ends are then both
   * visible.
   */
  public void unhidePartition(Object id) {
    // Walks a copy, since matching nodes are removed from hiddenNodes inside the loop.
    Node[] nodes = hiddenNodes.toNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      Node v = nodes[i];
      if (same(id, partitionIds.get(v))) {
        hiddenNodes.remove(v);
        graph.unhide(v);
      }
    }
    // Also walks a copy; an edge whose other end is still hidden stays listed for a later call.
    for (EdgeCursor ec = new EdgeList(hiddenEdges.edges()).edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (graph.contains(e.source()) && graph.contains(e.target())) {
        hiddenEdges.remove(e);
        graph.unhide(e);
      }
    }
  }

  /** Shows only the given partition; all other nodes are hidden. */
  public void displayPartition(Object id) {
    // Hiding everything first makes the result independent of which partitions were shown before.
    hideAll();
    unhidePartition(id);
  }

  private void hideNode(Node v) {
    EdgeList edges = new EdgeList(v.edges());
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      // a self-loop is listed twice among the edges of its node
      if (graph.contains(ec.edge())) {
        graph.hide(ec.edge());
        hiddenEdges.addLast(ec.edge());
      }
    }
    graph.hide(v);
    // a node that a caller unhid by itself may still be listed; keep one entry per node
    hiddenNodes.remove(v);
    hiddenNodes.addLast(v);
  }

  private static boolean same(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
