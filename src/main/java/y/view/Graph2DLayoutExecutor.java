package y.view;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.Layouter;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;

/**
 * Runs a Layouter on a Graph2D. The realizers serve as the layout, so the result lands in them
 * directly; afterwards the edge ends can be clipped at the node outlines and the views update.
 * The groups of a graph with a HierarchyManager reach the layouter through the grouping keys.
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
    // a graph with a hierarchy shows its groups to the layouter through the grouping keys,
    // unless the caller has registered them already
    final HierarchyManager hm = graph.getHierarchyManager();
    // Keys are added only for a hierarchy that has at least one group and only when none of the
    // three grouping keys is registered yet. If any one is registered, none are added and the
    // caller's providers are left as they are.
    boolean addKeys = hm != null && hasGroups(graph, hm) && graph.getDataProvider(GroupingKeys.GROUP_DPKEY) == null
        && graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY) == null
        && graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) == null;
    if (addKeys) {
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, new DataProviderAdapter() {
        public boolean getBool(Object n) {
          return hm.isGroupNode((Node) n);
        }
      });
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
        public Object get(Object n) {
          // Each node serves as its own id, so the parent ids returned by getParentNode match
          // these ids directly.
          return n;
        }
      });
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, new DataProviderAdapter() {
        public Object get(Object n) {
          return hm.getParentNode((Node) n);
        }
      });
    }
    // groups keep the bounds the layouter gives them: their auto bounds are off while it runs
    YList disabledAutoBounds = new YList();
    // Without a hierarchy manager the loop body never runs and nothing is disabled.
    for (NodeCursor nc = graph.nodes(); hm != null && nc.ok(); nc.next()) {
      AutoBoundsFeature abf = graph.getRealizer(nc.node()).getAutoBoundsFeature();
      if (abf != null && abf.isAutoBoundsEnabled()) {
        abf.setAutoBoundsEnabled(false);
        disabledAutoBounds.add(abf);
      }
    }
    try {
      // This return still runs the outer finally, so auto bounds are restored and added keys are
      // removed. No pre/post events fire, and updateViews is skipped.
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
        // The post event fires even if the layouter throws, so every pre event is paired with a
        // post event.
        graph.firePostEvent();
      }
    } finally {
      for (YCursor c = disabledAutoBounds.cursor(); c.ok(); c.next()) {
        ((AutoBoundsFeature) c.current()).setAutoBoundsEnabled(true);
      }
      // Only keys added by this call are removed; providers the caller registered stay.
      if (addKeys) {
        graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
        graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
        graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      }
    }
    graph.updateViews();
  }

  private static boolean hasGroups(Graph2D graph, HierarchyManager hm) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (hm.isGroupNode(nc.node())) {
        return true;
      }
    }
    return false;
  }

  /** Moves each edge end from inside its node onto the node outline. */
  static void clipPorts(Graph2D graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeRealizer er = graph.getRealizer(ec.edge());
      double[] pts = er.pathPoints();
      int n = pts.length;
      NodeRealizer s = graph.getRealizer(ec.edge().source());
      NodeRealizer t = graph.getRealizer(ec.edge().target());
      // The path is read as x, y pairs. The first pair is clipped against the source toward the
      // second pair, and the last pair against the target toward the one before it. This needs at
      // least two pairs.
      double[] sp = EdgeRealizer.clip(s, pts[0], pts[1], pts[2], pts[3]);
      double[] tp = EdgeRealizer.clip(t, pts[n - 2], pts[n - 1], pts[n - 4], pts[n - 3]);
      // Ports are stored relative to the node centre. A clip point (110, 50) on a node centred at
      // (100, 50) gives (10, 0).
      er.setSourcePoint(new YPoint(sp[0] - s.getCenterX(), sp[1] - s.getCenterY()));
      er.setTargetPoint(new YPoint(tp[0] - t.getCenterX(), tp[1] - t.getCenterY()));
    }
  }
}
