package y.util;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Hides elements of a graph and remembers them, so that all of them can be restored later.
 */
public class GraphHider {
  private final Graph graph;
  private final NodeList hiddenNodes = new NodeList();
  private final EdgeList hiddenEdges = new EdgeList();

  /** Creates a hider for the given graph. */
  public GraphHider(Graph graph) {
    this.graph = graph;
  }

  /** Hides a node together with its edges. */
  public void hide(Node v) {
    // A node the graph does not contain is ignored and not recorded.
    if (!graph.contains(v)) {
      return;
    }
    // The edges are hidden one by one first, so that they are recorded and restored after the
    // node.
    EdgeList edges = new EdgeList(v.edges());
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      hide(ec.edge());
    }
    graph.hide(v);
    hiddenNodes.addLast(v);
  }

  /** Hides an edge. */
  public void hide(Edge e) {
    // A self-loop can come twice from the edges of its node; this check hides and records it only
    // once.
    if (graph.contains(e)) {
      graph.hide(e);
      hiddenEdges.addLast(e);
    }
  }

  /** Hides all nodes of the list together with their edges. */
  public void hide(NodeList nodes) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      hide(nc.node());
    }
  }

  /** Restores all elements hidden by this hider: the nodes first, then the edges. */
  public void unhideAll() {
    // Nodes come back before edges, so both ends of every edge are in the graph when it is
    // unhidden.
    while (!hiddenNodes.isEmpty()) {
      graph.unhide(hiddenNodes.popNode());
    }
    while (!hiddenEdges.isEmpty()) {
      graph.unhide(hiddenEdges.popEdge());
    }
  }

  /** Cursor over the edges hidden so far. */
  public EdgeCursor hiddenEdges() {
    return hiddenEdges.edges();
  }
}
