package y.view;

import java.awt.Graphics2D;

/**
 * Paints a whole Graph2D.
 */
public interface Graph2DRenderer {
  /** Paints the graph in world coordinates. */
  void paint(Graphics2D g, Graph2D graph);
}
