package y.view;

import java.awt.Graphics2D;

import y.base.EdgeCursor;
import y.base.NodeCursor;

/**
 * Paints all realizers of a graph: first the edges, then the nodes in graph order, so later
 * nodes lie on top.
 */
public class DefaultGraph2DRenderer implements Graph2DRenderer {

  /** Creates a renderer. */
  public DefaultGraph2DRenderer() {
  }

  public void paint(Graphics2D g, Graph2D graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getRealizer(ec.edge()).paint(g);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      graph.getRealizer(nc.node()).paint(g);
    }
  }

  /** Paints all realizers cheaply. */
  public void paintSloppy(Graphics2D g, Graph2D graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getRealizer(ec.edge()).paintSloppy(g);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      graph.getRealizer(nc.node()).paintSloppy(g);
    }
  }
}
