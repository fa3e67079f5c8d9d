package y.view;

import y.base.EdgeCursor;
import y.geom.YPoint;
import y.layout.Layouter;

/**
 * Runs a Layouter on a Graph2D. The realizers serve as the layout, so the result lands in them
 * directly; afterwards the edge ends can be clipped at the node outlines and the views update.
 */
public class Graph2DLayoutExecutor {
  private boolean portIntersectionCalculatorEnabled;

  /** Creates an executor. */
  public Graph2DLayoutExecutor() {
  }

  /** Enables moving edge ends onto the node outlines after the layout. */
  public void setPortIntersectionCalculatorEnabled(boolean enabled) {
    portIntersectionCalculatorEnabled = enabled;
  }

  /**
   * Runs the layouter on the graph inside one pre/post event pair, if it can lay out the graph,
   * and updates the views.
   */
  public void doLayout(Graph2D graph, Layouter layouter) {
    if (!layouter.canLayout(graph)) {
      return;
    }
    graph.firePreEvent();
    try {
      layouter.doLayout(graph);
      if (portIntersectionCalculatorEnabled) {
        clipPorts(graph);
      }
    } finally {
      graph.firePostEvent();
    }
    graph.updateViews();
  }

  /** Moves each edge end from inside its node onto the node outline. */
  static void clipPorts(Graph2D graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeRealizer er = graph.getRealizer(ec.edge());
      double[] pts = er.pathPoints();
      int n = pts.length;
      NodeRealizer s = graph.getRealizer(ec.edge().source());
      NodeRealizer t = graph.getRealizer(ec.edge().target());
      double[] sp = EdgeRealizer.clip(s, pts[0], pts[1], pts[2], pts[3]);
      double[] tp = EdgeRealizer.clip(t, pts[n - 2], pts[n - 1], pts[n - 4], pts[n - 3]);
      er.setSourcePoint(new YPoint(sp[0] - s.getCenterX(), sp[1] - s.getCenterY()));
      er.setTargetPoint(new YPoint(tp[0] - t.getCenterX(), tp[1] - t.getCenterY()));
    }
  }
}
