package y.layout.tree;

import java.util.Comparator;

import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Orders the children of a tree node by their current x coordinate. Compares
 * out-edges by the center of their target nodes, or nodes by their centers.
 */
public class XCoordComparator implements Comparator {
  /**
   * Creates a new comparator.
   */
  public XCoordComparator() {
  }

  /**
   * Equal centers compare as 0, and Double.compare gives NaN and -0.0 a fixed place in the order.
   */
  public int compare(Object o1, Object o2) {
    return Double.compare(centerX(o1), centerX(o2));
  }

  private static double centerX(Object o) {
    // An edge stands for its target node; the cast below requires the node's graph to be a
    // LayoutGraph.
    Node n = (o instanceof Edge) ? ((Edge) o).target() : (Node) o;
    return ((LayoutGraph) n.getGraph()).getCenterX(n);
  }
}
