package y.layout.tree;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;

/**
 * Places the labels of the incoming edge of a tree node and enlarges the
 * node's subtree shape by them, so that the labels get room in the drawing.
 */
public class LabelShapeAdjuster {
  private final Node root;
  private final LayoutGraph graph;

  /**
   * Creates an adjuster for the labels of the edge that enters the given node.
   */
  public LabelShapeAdjuster(Node root, LayoutGraph graph) {
    this.root = root;
    this.graph = graph;
  }

  /**
   * Places the edge labels in the given shape and adds them to it. Mode 0
   * stacks the labels above the node and its labels, right of the edge's end,
   * each kept <code>margin</code> apart from the node, the edge and each other.
   */
  public void adjust(SubtreeShape shape, byte mode, double margin) {
    Edge e = root.firstInEdge();
    DataProvider dp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    if (e == null || dp == null) {
      return;
    }
    LabelLayoutData[] data = (LabelLayoutData[]) dp.get(e);
    if (data == null) {
      return;
    }
    // An odd orientation turns the frame by a quarter, so each label's width and height trade
    // places.
    boolean swap = (shape.orientation & 1) == 1;
    // The target port is relative to the node center. For example, a center x of 100, a port
    // offset of -10 and a margin of 5 put the labels' left edge at 95.
    double x = graph.getCenterX(root) + graph.getTargetPointRel(e).x + margin;
    // above the node's shape, which already holds the node's own labels
    double bottom = shape.minY - margin;
    for (int i = 0; i < data.length; i++) {
      double w = swap ? data[i].getHeight() : data[i].getWidth();
      double h = swap ? data[i].getWidth() : data[i].getHeight();
      shape.addLabel(data[i], e, x, bottom - h, w, h);
      // Each label sits one margin above the previous one. With minY 0, margin 5 and heights 10
      // and 20, the labels span -15..-5 and -40..-20.
      bottom -= h + margin;
    }
  }
}
