/*
 * Computes a group node's box from its children's current boxes, then reads the group's insets and
 * minimum size from the graph's data providers. A missing provider, or a value of another type,
 * falls back to the defaults, so only the graph needs to be set up.
 */
package y.layout.grouping;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YDimension;
import y.geom.YInsets;
import y.layout.LayoutGraph;

/**
 * Bounds a group by the union of its children plus the group's insets
 * ({@link GroupingKeys#GROUP_NODE_INSETS_DPKEY}, 15 on each side if there are none), enlarged
 * about its center to the minimum size ({@link GroupingKeys#MINIMUM_NODE_SIZE_DPKEY}) if needed.
 * A group without children keeps its box.
 */
public class MinimumSizeGroupBoundsCalculator implements GroupBoundsCalculator {
  private static final double DEFAULT_INSET = 15;

  /** Creates the calculator. */
  public MinimumSizeGroupBoundsCalculator() {
  }

  public Rectangle2D calculateBounds(LayoutGraph graph, Node group, NodeList children) {
    Rectangle2D.Double r;
    // The group's own box is still enlarged to the minimum size below.
    if (children == null || children.isEmpty()) {
      r = new Rectangle2D.Double(graph.getX(group), graph.getY(group), graph.getWidth(group),
          graph.getHeight(group));
    } else {
      // Extreme start values let the first child replace them; -Double.MAX_VALUE is used because
      // Double.MIN_VALUE is positive.
      double minX = Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        minX = Math.min(minX, graph.getX(v));
        minY = Math.min(minY, graph.getY(v));
        maxX = Math.max(maxX, graph.getX(v) + graph.getWidth(v));
        maxY = Math.max(maxY, graph.getY(v) + graph.getHeight(v));
      }
      double top = DEFAULT_INSET;
      double left = DEFAULT_INSET;
      double bottom = DEFAULT_INSET;
      double right = DEFAULT_INSET;
      DataProvider insetsDP = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      Object in = insetsDP != null ? insetsDP.get(group) : null;
      if (in instanceof Insets) {
        Insets i = (Insets) in;
        top = i.top;
        left = i.left;
        bottom = i.bottom;
        right = i.right;
      } else if (in instanceof YInsets) {
        YInsets i = (YInsets) in;
        top = i.top;
        left = i.left;
        bottom = i.bottom;
        right = i.right;
      }
      // Example: children spanning x 10..50 with left and right insets of 15 give x = -5 and width
      // 70.
      r = new Rectangle2D.Double(minX - left, minY - top, maxX - minX + left + right,
          maxY - minY + top + bottom);
    }
    DataProvider minDP = graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    Object min = minDP != null ? minDP.get(group) : null;
    if (min instanceof YDimension) {
      YDimension d = (YDimension) min;
      double w = Math.max(r.width, d.getWidth());
      double h = Math.max(r.height, d.getHeight());
      // Example: width 70 centred at x = 30 with a minimum width of 100 gives x = -20 and width
      // 100. A smaller minimum leaves the box as it is, because max keeps the larger value.
      r.setFrame(r.getCenterX() - w / 2, r.getCenterY() - h / 2, w, h);
    }
    return r;
  }
}
