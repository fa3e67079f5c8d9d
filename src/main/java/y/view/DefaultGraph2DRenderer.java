package y.view;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.view.hierarchy.HierarchyManager;

/**
 * Paints all realizers of a graph: first the edges, then the nodes in graph order, so later
 * nodes lie on top. In a graph with a HierarchyManager each group lies under everything inside
 * it and under every edge that enters it: each level paints its groups, each followed by its own
 * contents, then its edges, then its other nodes.
 */
public class DefaultGraph2DRenderer implements Graph2DRenderer {

  /** Creates a renderer. */
  public DefaultGraph2DRenderer() {
  }

  public void paint(Graphics2D g, Graph2D graph) {
    if (graph.getHierarchyManager() != null) {
      // Painting starts from the top level, for which the group is null.
      paint(g, graph, null, edgesInside(graph), false);
      return;
    }
    // Edges are painted before nodes, so nodes cover the edge ends.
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
      paint(g, graph, null, edgesInside(graph), true);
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
   * Maps each group (null for the top level) to the edges inside it: the innermost group that
   * holds both ends of an edge, or its end that is a group holding the other end.
   */
  private Map edgesInside(Graph2D graph) {
    HierarchyManager hm = graph.getHierarchyManager();
    Map inside = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Starting a self-loop at its node would stop at once with the node as its group; starting
      // at the parent puts the loop in the group that holds the node.
      Node p = e.source() == e.target() ? hm.getParentNode(e.source()) : e.source();
      // The walk climbs to the target or to its first ancestor. For example, with the source in
      // group A inside B and the target directly in B, it stops at B. A null result means the top
      // level.
      while (p != null && p != e.target() && !hm.isAncestor(p, e.target())) {
        p = hm.getParentNode(p);
      }
      // HashMap accepts the null key used for the top level.
      if (!inside.containsKey(p)) {
        inside.put(p, new EdgeList());
      }
      ((EdgeList) inside.get(p)).add(e);
    }
    return inside;
  }

  /**
   * Paints the child groups of the group (the top level for null), each followed by its own
   * contents, then the edges inside the group, then its other child nodes.
   */
  private void paint(Graphics2D g, Graph2D graph, Node group, Map inside, boolean sloppy) {
    paintChildren(g, graph, group, inside, sloppy, true);
    EdgeList edges = (EdgeList) inside.get(group);
    // A group without edges iterates an empty list.
    for (EdgeCursor ec = edges != null ? edges.edges() : new EdgeList().edges(); ec.ok(); ec.next()) {
      if (sloppy) {
        graph.getRealizer(ec.edge()).paintSloppy(g);
      } else {
        graph.getRealizer(ec.edge()).paint(g);
      }
    }
    paintChildren(g, graph, group, inside, sloppy, false);
  }

  /**
   * Paints in graph order the child nodes of the group that are groups, each followed by its own
   * contents, or the others.
   */
  private void paintChildren(Graphics2D g, Graph2D graph, Node group, Map inside, boolean sloppy, boolean groups) {
    HierarchyManager hm = graph.getHierarchyManager();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Every node is scanned for each group, so the work grows with groups times nodes.
      if (hm.getParentNode(nc.node()) == group && hm.isGroupNode(nc.node()) == groups) {
        if (sloppy) {
          graph.getRealizer(nc.node()).paintSloppy(g);
        } else {
          graph.getRealizer(nc.node()).paint(g);
        }
        if (groups) {
          // A group's contents are painted right after the group and before its next sibling, so
          // later sibling groups cover earlier ones with their contents.
          paint(g, graph, nc.node(), inside, sloppy);
        }
      }
    }
  }
}
