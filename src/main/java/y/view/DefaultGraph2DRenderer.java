package y.view;

import java.awt.Graphics2D;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.view.hierarchy.HierarchyManager;

/**
 * Paints all realizers of a graph: first the edges, then the nodes in graph order, so later
 * nodes lie on top. In a graph with a HierarchyManager each group lies under everything inside
 * it: a group is painted before its descendants, and the edges inside it after it.
 */
public class DefaultGraph2DRenderer implements Graph2DRenderer {

  /** Creates a renderer. */
  public DefaultGraph2DRenderer() {
  }

  public void paint(Graphics2D g, Graph2D graph) {
    if (graph.getHierarchyManager() != null) {
      paint(g, graph, null, false);
      return;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getRealizer(ec.edge()).paint(g);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      graph.getRealizer(nc.node()).paint(g);
    }
  }

  /** Paints all realizers cheaply. */
  public void paintSloppy(Graphics2D g, Graph2D graph) {
    if (graph.getHierarchyManager() != null) {
      paint(g, graph, null, true);
      return;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getRealizer(ec.edge()).paintSloppy(g);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      graph.getRealizer(nc.node()).paintSloppy(g);
    }
  }

  /**
   * Paints the edges inside the group (the top level for null), then its child nodes in graph
   * order, each group followed by its own contents. An edge is inside the innermost group that
   * holds both its ends, or inside its end that is a group holding the other end.
   */
  private void paint(Graphics2D g, Graph2D graph, Node group, boolean sloppy) {
    HierarchyManager hm = graph.getHierarchyManager();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node p = e.source() == e.target() ? hm.getParentNode(e.source()) : e.source();
      while (p != null && p != e.target() && !hm.isAncestor(p, e.target())) {
        p = hm.getParentNode(p);
      }
      if (p == group) {
        if (sloppy) {
          graph.getRealizer(e).paintSloppy(g);
        } else {
          graph.getRealizer(e).paint(g);
        }
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (hm.getParentNode(nc.node()) == group) {
        if (sloppy) {
          graph.getRealizer(nc.node()).paintSloppy(g);
        } else {
          graph.getRealizer(nc.node()).paint(g);
        }
        if (hm.isGroupNode(nc.node())) {
          paint(g, graph, nc.node(), sloppy);
        }
      }
    }
  }
}
