/*
 * Lays out each connected component separately and then packs the components into rows so they do
 * not overlap. doLayout first finds the components with findComponents. For each one, showOnly
 * hides the rest of the graph, the core layouter runs, and restore brings the hidden parts back.
 * arrange then moves whole components using their bounding boxes, the spacing and the optional
 * grid.
 */
package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.grouping.Grouping;

/**
 * Lays out each connected component of a graph with the core layouter and arranges the
 * components next to each other without overlaps.
 */
public class ComponentLayouter extends AbstractLayoutStage {
  /** Node to component id; nodes with equal ids form one component. */
  public static final Object GIVEN_COMPONENT_ID_DPKEY = "y.layout.ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY";

  /**
   * Grid step used by snap; 0 or less turns snapping off.
   */
  private double gridSpacing = 0;
  /**
   * Added to every component box's width and height when rows are filled, and used as the gap
   * between rows.
   */
  private double componentSpacing = 10;

  /** Creates a component layouter without a core. */
  public ComponentLayouter() {
  }

  /** Sets the grid that component offsets snap to; 0 for none. */
  public void setGridSpacing(double gridSpacing) {
    this.gridSpacing = gridSpacing;
  }

  /** Sets the free space kept between components. */
  public void setComponentSpacing(double componentSpacing) {
    this.componentSpacing = componentSpacing;
  }

  /**
   * Each component is shown alone and restored before the next check or an early false, so the
   * graph ends unchanged; an empty graph has no components and yields true.
   */
  public boolean canLayout(LayoutGraph graph) {
    List components = findComponents(graph);
    for (int i = 0; i < components.size(); i++) {
      NodeList comp = (NodeList) components.get(i);
      Object[] hidden = showOnly(graph, comp);
      boolean ok = canLayoutCore(graph);
      restore(graph, hidden);
      if (!ok) {
        return false;
      }
    }
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    List components = findComponents(graph);
    // An empty graph has nothing to lay out or move.
    if (components.isEmpty()) {
      return;
    }
    // With a single component, the core runs on the whole graph and arrange is skipped, so its
    // position stays wherever the core puts it.
    if (components.size() <= 1) {
      doLayoutCore(graph);
      return;
    }
    // Without a core, the components keep their current shapes and are only moved by arrange.
    if (getCoreLayouter() != null) {
      for (int i = 0; i < components.size(); i++) {
        Object[] hidden = showOnly(graph, (NodeList) components.get(i));
        doLayoutCore(graph);
        restore(graph, hidden);
      }
    }
    arrange(graph, components);
  }

  /** Returns the components as NodeLists, in order of their first node. */
  private List findComponents(LayoutGraph graph) {
    List result = new ArrayList();
    // A node with a non-null id joins its id's component and is never expanded; other nodes are
    // grouped by a depth-first search, and compOf puts each node in exactly one component.
    DataProvider ids = graph.getDataProvider(GIVEN_COMPONENT_ID_DPKEY);
    Map byId = new HashMap();
    Map compOf = new HashMap();
    // The group hierarchy is built only for grouped graphs and is disposed before returning.
    Grouping grouping = Grouping.isGrouped(graph) ? new Grouping(graph) : null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (compOf.containsKey(v)) {
        continue;
      }
      Object id = ids != null ? ids.get(v) : null;
      if (id != null) {
        NodeList comp = (NodeList) byId.get(id);
        if (comp == null) {
          comp = new NodeList();
          byId.put(id, comp);
          result.add(comp);
        }
        comp.add(v);
        compOf.put(v, comp);
        continue;
      }
      NodeList comp = new NodeList();
      result.add(comp);
      // Nodes are marked in compOf when pushed, not when popped, so none is pushed twice.
      NodeList stack = new NodeList(v);
      compOf.put(v, comp);
      while (!stack.isEmpty()) {
        Node u = stack.popNode();
        comp.add(u);
        NodeList neighbours = new NodeList();
        for (EdgeCursor ec = u.edges(); ec.ok(); ec.next()) {
          neighbours.add(ec.edge().opposite(u));
        }
        if (grouping != null) {
          // a group and its content always stay together
          Node parent = grouping.getParent(u);
          if (parent != grouping.getRoot()) {
            neighbours.add(parent);
          }
          neighbours.splice(new NodeList(grouping.getChildren(u).iterator()));
        }
        for (NodeCursor nc2 = neighbours.nodes(); nc2.ok(); nc2.next()) {
          Node w = nc2.node();
          // A neighbour joins only if it is unassigned, in this graph and has no given id, so
          // edges never pull an id-tagged node into a searched component.
          if (!compOf.containsKey(w) && graph.contains(w) && (ids == null || ids.get(w) == null)) {
            compOf.put(w, comp);
            stack.push(w);
          }
        }
      }
    }
    if (grouping != null) {
      grouping.dispose();
    }
    return result;
  }

  /** Hides every node and edge outside the component; returns the hidden edges and nodes. */
  private static Object[] showOnly(LayoutGraph graph, NodeList comp) {
    Map in = new HashMap();
    for (NodeCursor nc = comp.nodes(); nc.ok(); nc.next()) {
      in.put(nc.node(), Boolean.TRUE);
    }
    EdgeList edges = new EdgeList();
    // Hides every edge with an end outside the component before the nodes, so each one is listed
    // for restore.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!in.containsKey(e.source()) || !in.containsKey(e.target())) {
        edges.add(e);
      }
    }
    NodeList nodes = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!in.containsKey(nc.node())) {
        nodes.add(nc.node());
      }
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      graph.hide(nc.node());
    }
    return new Object[]{edges, nodes};
  }

  /** Shows again what showOnly hid. */
  private static void restore(LayoutGraph graph, Object[] hidden) {
    // Nodes return before edges because an edge can only be reinserted once both of its ends are
    // in the graph.
    for (NodeCursor nc = ((NodeList) hidden[1]).nodes(); nc.ok(); nc.next()) {
      graph.unhide(nc.node());
    }
    for (EdgeCursor ec = ((EdgeList) hidden[0]).edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
  }

  /** Places the components in rows, widest area first, keeping the spacing and grid. */
  private void arrange(LayoutGraph graph, List components) {
    int n = components.size();
    final Rectangle2D[] boxes = new Rectangle2D[n];
    Integer[] order = new Integer[n];
    double area = 0;
    double maxWidth = 0;
    // The rows start at the top-left corner of all the boxes taken together.
    double originX = Double.MAX_VALUE;
    double originY = Double.MAX_VALUE;
    for (int i = 0; i < n; i++) {
      boxes[i] = LayoutTool.getBoundingBox(graph, ((NodeList) components.get(i)).nodes());
      order[i] = new Integer(i);
      double w = boxes[i].getWidth() + componentSpacing;
      double h = boxes[i].getHeight() + componentSpacing;
      area += w * h;
      maxWidth = Math.max(maxWidth, w);
      originX = Math.min(originX, boxes[i].getX());
      originY = Math.min(originY, boxes[i].getY());
    }
    // Despite the class comment, this sorts component indices by box height, tallest first.
    java.util.Arrays.sort(order, new Comparator() {
      public int compare(Object o1, Object o2) {
        Rectangle2D b1 = boxes[((Integer) o1).intValue()];
        Rectangle2D b2 = boxes[((Integer) o2).intValue()];
        return Double.compare(b2.getHeight(), b1.getHeight());
      }
    });
    // Example with spacing 10: boxes 100x50 and 80x40 give an area of 110*60 + 90*50 = 11100, and
    // sqrt*1.2 ≈ 126.4 exceeds maxWidth 110, so the limit is 126.4.
    double rowLimit = Math.max(maxWidth, Math.sqrt(area) * 1.2);
    double x = originX;
    double y = originY;
    double rowBottom = originY;
    for (int k = 0; k < n; k++) {
      int i = order[k].intValue();
      Rectangle2D box = boxes[i];
      // With the limit of 126.4 from the example, the second box starts at x = 110, and 110 + 80 >
      // 126.4, so it wraps to a new row; x > originX ensures a row's first box is placed even when
      // it is wider than the limit.
      if (x > originX && x - originX + box.getWidth() > rowLimit) {
        x = originX;
        y = rowBottom + componentSpacing;
      }
      // The offsets, not the positions, are snapped, so each component moves by a whole number of
      // grid steps.
      double dx = snap(x - box.getX());
      double dy = snap(y - box.getY());
      LayoutTool.moveSubgraph(graph, ((NodeList) components.get(i)).nodes(), dx, dy);
      // The next x comes from the moved box, so the snap rounding carries into the rest of the
      // row.
      x = box.getX() + dx + box.getWidth() + componentSpacing;
      rowBottom = Math.max(rowBottom, box.getY() + dy + box.getHeight());
    }
  }

  /** Rounds a value up to the grid, if there is one. */
  private double snap(double v) {
    if (gridSpacing <= 0) {
      return v;
    }
    // Rounds up: with grid 10, 13 becomes 20 and -13 becomes -10.
    return Math.ceil(v / gridSpacing) * gridSpacing;
  }
}
