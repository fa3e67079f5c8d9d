package y.layout.grouping;

import java.awt.geom.Rectangle2D;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;

/**
 * Hides the group nodes and the edges at them from the core layouter, which then sees a flat
 * graph. Afterwards the group nodes come back, innermost first, with the bounds their
 * {@link GroupBoundsCalculator} gives them, and the edges at them are made straight.
 */
public class GroupNodeHider extends AbstractLayoutStage {
  private GroupBoundsCalculator groupBoundsCalculator = new MinimumSizeGroupBoundsCalculator();

  /** Creates the stage around the given core. */
  public GroupNodeHider(Layouter core) {
    super(core);
  }

  /** Sets the calculator that sizes the group nodes after the core has run. */
  public void setGroupBoundsCalculator(GroupBoundsCalculator calculator) {
    this.groupBoundsCalculator = calculator;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // Without all three grouping providers the core runs on the whole graph unchanged.
    if (!Grouping.isGrouped(graph)) {
      doLayoutCore(graph);
      return;
    }
    // The snapshot is taken before hiding, so it still contains the group nodes.
    Grouping grouping = new Grouping(graph);
    NodeList groups = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (grouping.isGroupNode(nc.node())) {
        groups.add(nc.node());
      }
    }
    EdgeList edges = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (grouping.isGroupNode(e.source()) || grouping.isGroupNode(e.target())) {
        edges.add(e);
      }
    }
    DataProvider groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
    for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
      graph.hide(nc.node());
    }
    // The core sees no group provider, and the finally block restores it and every hidden element
    // even if the core throws. Nodes come back before edges so that no edge returns while an end
    // is hidden.
    graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
    try {
      doLayoutCore(graph);
    } finally {
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groupDP);
      for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
        graph.unhide(nc.node());
      }
      for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        graph.unhide(ec.edge());
      }
    }
    // With a null calculator the group nodes keep their old bounds.
    if (groupBoundsCalculator != null) {
      NodeList order = grouping.getDescendants(grouping.getRoot());
      // getDescendants lists parents before children, so walking backwards sizes inner groups
      // before the outer groups that enclose them.
      for (ListCell cell = order.lastCell(); cell != null; cell = cell.pred()) {
        Node v = (Node) cell.getInfo();
        if (grouping.isGroupNode(v)) {
          Rectangle2D r = groupBoundsCalculator.calculateBounds(graph, v, grouping.getChildren(v));
          graph.setSize(v, r.getWidth(), r.getHeight());
          graph.setLocation(v, r.getX(), r.getY());
        }
      }
    }
    // The core never routed these edges, so they lose their bends and get ports at the node
    // centers.
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      LayoutTool.resetPath(graph, ec.edge());
    }
    grouping.dispose();
  }
}
