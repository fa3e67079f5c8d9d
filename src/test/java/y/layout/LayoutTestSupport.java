/*
 * Shared builders and small fixtures for the layout tests. node sets size and top-left corner, and
 * edgeLabel attaches one label with its model's default parameter. place recomputes a label's box
 * from its model, and overlap tests rectangles. ColumnLayouter is a core with hand-traceable
 * output that also counts its runs.
 */
package y.layout;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YRectangle;

/** Graph builders and small layouters shared by the layout tests. */
class LayoutTestSupport {
  /** Core that draws the nodes top to bottom in node order, 30 apart, and straightens edges. */
  static class ColumnLayouter implements Layouter {
    /**
     * Counts doLayout calls so tests can check how often a stage called its core.
     */
    int runs;

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      runs++;
      // For 30-high nodes, the nodes land at y 0, 60, 120 and so on.
      double y = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setLocation(nc.node(), 0, y);
        y += graph.getHeight(nc.node()) + 30;
      }
      LayoutTool.resetPaths(graph);
    }
  }

  /** A node label with a free model. */
  static class NodeLabel implements NodeLabelLayout {
    YRectangle box;
    Object param;
    NodeLabelModel model;

    NodeLabel(NodeLabelModel model, YRectangle box) {
      this.model = model;
      this.box = box;
    }

    public NodeLabelModel getLabelModel() {
      return model;
    }

    public YRectangle getBox() {
      return box;
    }

    public Object getModelParameter() {
      return param;
    }

    public void setModelParameter(Object p) {
      param = p;
    }
  }

  static Node node(DefaultLayoutGraph g, double x, double y, double w, double h) {
    Node v = g.createNode();
    g.setSize(v, w, h);
    g.setLocation(v, x, y);
    return v;
  }

  static EdgeLabelLayoutImpl edgeLabel(DefaultLayoutGraph g, Edge e, EdgeLabelModel model, double w, double h) {
    EdgeLabelLayoutImpl l = new EdgeLabelLayoutImpl();
    l.setEdgeLabelModel(model);
    l.setBox(new YRectangle(0, 0, w, h));
    // The label gets a usable parameter before any labeling or placing runs.
    l.setModelParameter(model.getDefaultParameter());
    g.setLabelLayout(e, new EdgeLabelLayout[]{l});
    return l;
  }

  /** Updates the label's box from its model and parameter. */
  static void place(LayoutGraph g, Edge e, EdgeLabelLayoutImpl l) {
    YRectangle b = l.getBox();
    // The box keeps its size; only its top-left corner comes from the model.
    l.setBox(new YRectangle(l.getLabelModel().getLabelPlacement(b, g.getLayout(e), g.getLayout(e.source()),
        g.getLayout(e.target()), l.getModelParameter()), b));
  }

  static boolean overlap(YRectangle a, YRectangle b) {
    // Strict comparisons mean rectangles that only touch along a side do not count as overlapping.
    return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
  }
}
