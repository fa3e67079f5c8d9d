package y.view.tabular;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.view.Bend;
import y.view.BendCursor;
import y.view.BendList;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.hierarchy.HierarchyManager;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.ColumnContainer;
import y.view.tabular.TableGroupNodeRealizer.Row;
import y.view.tabular.TableGroupNodeRealizer.RowContainer;
import y.view.tabular.TableGroupNodeRealizer.Table;

/**
 * Changes tables so that the graph stays consistent: the contents of the table node (and the
 * bends over it) move with the rows and columns they lie in, parent rows and columns keep the
 * size of their children plus insets, and the realizer keeps the size of its table.
 */
public class TableSupport {
  /** Creates a table support. */
  public TableSupport() {
  }

  // moving rows and columns

  /** Moves the row to the end of the given container. */
  public void setParent(Row row, RowContainer parent) {
    // Already under this parent: nothing happens, and the row is not moved to the end.
    if (row.getParent() == parent) {
      return;
    }
    // The snapshot must come before the list change. It records each item's row and that row's
    // top, so restore can shift items by how far their row moved.
    Map before = snapshot(row.table, true);
    rowList(row.getParent()).remove(row);
    rowList(parent).add(row);
    row.parent = parent;
    // Refit before restore, so the old and new parent heights are recomputed before the new row
    // positions are measured.
    row.table.fit();
    restore(before, true);
  }

  /** Moves the row to the index within its parent. */
  public void setIndex(Row row, int index) {
    // No fit is needed, since reordering within one parent keeps every height.
    Map before = snapshot(row.table, true);
    List l = rowList(row.getParent());
    l.remove(row);
    // The index applies after removal and is clamped. For example, the first of three rows with
    // index 2 becomes the last, and a negative index means first.
    l.add(Math.max(0, Math.min(index, l.size())), row);
    restore(before, true);
  }

  /** Moves the column to the end of the given container. */
  public void setParent(Column column, ColumnContainer parent) {
    if (column.getParent() == parent) {
      return;
    }
    Map before = snapshot(column.table, false);
    columnList(column.getParent()).remove(column);
    columnList(parent).add(column);
    column.parent = parent;
    column.table.fit();
    restore(before, false);
  }

  /** Moves the column to the index within its parent. */
  public void setIndex(Column column, int index) {
    Map before = snapshot(column.table, false);
    List l = columnList(column.getParent());
    l.remove(column);
    l.add(Math.max(0, Math.min(index, l.size())), column);
    restore(before, false);
  }

  /**
   * Only Table and Row are expected; any other RowContainer fails the cast.
   */
  private static List rowList(RowContainer c) {
    return c instanceof Table ? ((Table) c).rows : ((Row) c).rows;
  }

  private static List columnList(ColumnContainer c) {
    return c instanceof Table ? ((Table) c).columns : ((Column) c).columns;
  }

  /**
   * Records for each content node (by its centre) and each bend over the table the innermost
   * row (or column) it lies in and that row's top (or left) coordinate.
   */
  private Map snapshot(Table table, boolean rows) {
    Map m = new HashMap();
    TableGroupNodeRealizer r = table.realizer;
    // A realizer without a node records nothing, so restore moves nothing.
    if (r.getNode() == null) {
      return m;
    }
    Graph2D g = (Graph2D) r.getNode().getGraph();
    NodeList nodes = new NodeList();
    collectContents(r.getNode(), r.getBoundingBox(), nodes);
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      NodeRealizer nr = g.getRealizer(nc.node());
      record(m, table, rows, nc.node(), nr.getCenterX(), nr.getCenterY());
    }
    BendList bends = new BendList();
    collectBends(g, r.getBoundingBox(), bends);
    for (BendCursor bc = bends.bends(); bc.ok(); bc.next()) {
      record(m, table, rows, bc.bend(), bc.bend().getX(), bc.bend().getY());
    }
    return m;
  }

  private static void record(Map m, Table table, boolean rows, Object item, double x, double y) {
    Object cell = rows ? (Object) table.rowAt(x, y) : table.columnAt(x, y);
    if (cell != null) {
      // Keyed by node or bend. An item outside every row is not recorded and does not move.
      m.put(item, new Object[]{cell, new Double(origin(cell))});
    }
  }

  private static double origin(Object cell) {
    return cell instanceof Row ? ((Row) cell).calculateBounds().getY()
        : ((Column) cell).calculateBounds().getX();
  }

  /** Moves each recorded item by the distance its row (or column) has moved. */
  private static void restore(Map before, boolean rows) {
    for (Iterator it = before.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      Object[] v = (Object[]) e.getValue();
      // The new origin minus the old one. For example, a row whose top moved from 100 to 160 moves
      // its contents 60 down.
      double d = origin(v[0]) - ((Double) v[1]).doubleValue();
      if (d != 0) {
        double dx = rows ? 0 : d;
        double dy = rows ? d : 0;
        // Keys are only bends and nodes, as added by snapshot.
        if (e.getKey() instanceof Bend) {
          ((Bend) e.getKey()).moveBy(dx, dy);
        } else {
          Node n = (Node) e.getKey();
          ((Graph2D) n.getGraph()).getRealizer(n).moveBy(dx, dy);
        }
      }
    }
  }

  // sizes

  /** Returns the minimum height of the row: its own, and at least its insets plus its children's. */
  public double b(Row row) {
    // Uses the children's minimums, not their current heights. For example, insets 10 + 0 and
    // child minimums 30 and 20 give 60; an own minimum of 70 would win.
    double min = row.getInsets() == null ? 0 : row.getInsets().top + row.getInsets().bottom;
    for (int i = 0; i < row.rowCount(); i++) {
      min += b(row.getRow(i));
    }
    return Math.max(min, row.getMinimumHeight());
  }

  /** Returns the minimum width of the column: its own, and at least its insets plus its children's. */
  public double b(Column column) {
    double min = column.getInsets() == null ? 0 : column.getInsets().left + column.getInsets().right;
    for (int i = 0; i < column.columnCount(); i++) {
      min += b(column.getColumn(i));
    }
    return Math.max(min, column.getMinimumWidth());
  }

  /**
   * Sets the height of the row; its ancestors and the realizer grow by the same amount. The
   * contents below the row move with its bottom border; with leading set, the contents of the row
   * move too, as if its top border had moved.
   */
  public void setHeight(Row row, double height, boolean leading) {
    // The delta and bounds are taken before setHeight, so the border used is the old one.
    double d = height - row.getHeight();
    Rectangle2D b = row.calculateBounds();
    // With leading, the top border is used, so the row's own contents move as well as everything
    // below it.
    moveAfter(row.table, leading ? b.getY() : b.getMaxY(), 0, d);
    row.setHeight(height);
    // Ancestors grow by d rather than being refit. Minimum heights are not checked here.
    for (RowContainer c = row.getParent(); c instanceof Row; c = ((Row) c).getParent()) {
      ((Row) c).setHeight(((Row) c).getHeight() + d);
    }
    TableGroupNodeRealizer r = row.table.realizer;
    // setTableFrame is used so auto-resize does not push d into the last row again.
    r.setTableFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight() + d);
  }

  /**
   * Sets the width of the column; its ancestors and the realizer grow by the same amount. The
   * contents right of the column move with its right border; with leading set, the contents of
   * the column move too, as if its left border had moved.
   */
  public void setWidth(Column column, double width, boolean leading) {
    double d = width - column.getWidth();
    Rectangle2D b = column.calculateBounds();
    moveAfter(column.table, leading ? b.getX() : b.getMaxX(), d, 0);
    column.setWidth(width);
    for (ColumnContainer c = column.getParent(); c instanceof Column; c = ((Column) c).getParent()) {
      ((Column) c).setWidth(((Column) c).getWidth() + d);
    }
    TableGroupNodeRealizer r = column.table.realizer;
    r.setTableFrame(r.getX(), r.getY(), r.getWidth() + d, r.getHeight());
  }

  /**
   * Moves the contents and bends over the table that lie after from by (dx, dy). Something
   * exactly on a border counts as lying before it, where a border dragged onto a node's centre
   * leaves it.
   */
  private void moveAfter(Table table, double from, double dx, double dy) {
    TableGroupNodeRealizer r = table.realizer;
    // A zero delta or a realizer without a node needs no work.
    if (r.getNode() == null || (dx == 0 && dy == 0)) {
      return;
    }
    Graph2D g = (Graph2D) r.getNode().getGraph();
    NodeList all = new NodeList();
    collectContents(r.getNode(), r.getBoundingBox(), all);
    NodeList nodes = new NodeList();
    for (NodeCursor nc = all.nodes(); nc.ok(); nc.next()) {
      NodeRealizer nr = g.getRealizer(nc.node());
      // The axis follows dy, so callers pass only one non-zero delta.
      if ((dy != 0 ? nr.getCenterY() : nr.getCenterX()) > from) {
        nodes.add(nc.node());
      }
    }
    BendList allBends = new BendList();
    collectBends(g, r.getBoundingBox(), allBends);
    BendList bends = new BendList();
    for (BendCursor bc = allBends.bends(); bc.ok(); bc.next()) {
      if ((dy != 0 ? bc.bend().getY() : bc.bend().getX()) > from) {
        bends.add(bc.bend());
      }
    }
    moveContents(g, nodes, bends, dx, dy);
  }

  // mapping between realizers

  /** Returns the row of the other realizer at the same path of indices, or null. */
  public static Row b(Row row, TableGroupNodeRealizer other, List path) {
    // path is an output: it is cleared and refilled from the root down. For example, the second
    // child of the first top-level row gives [0, 1].
    path.clear();
    for (RowContainer c = row; c instanceof Row; c = ((Row) c).getParent()) {
      path.add(0, new Integer(((Row) c).getIndex()));
    }
    RowContainer c = other.getTable();
    for (int i = 0; i < path.size(); i++) {
      int idx = ((Integer) path.get(i)).intValue();
      // An index out of range, including -1 from getIndex, yields null.
      if (idx < 0 || idx >= c.rowCount()) {
        return null;
      }
      c = c.getRow(idx);
    }
    return c instanceof Row ? (Row) c : null;
  }

  /** Returns the column of the other realizer at the same path of indices, or null. */
  public static Column b(Column column, TableGroupNodeRealizer other, List path) {
    path.clear();
    for (ColumnContainer c = column; c instanceof Column; c = ((Column) c).getParent()) {
      path.add(0, new Integer(((Column) c).getIndex()));
    }
    ColumnContainer c = other.getTable();
    for (int i = 0; i < path.size(); i++) {
      int idx = ((Integer) path.get(i)).intValue();
      if (idx < 0 || idx >= c.columnCount()) {
        return null;
      }
      c = c.getColumn(idx);
    }
    return c instanceof Column ? (Column) c : null;
  }

  // contents

  /**
   * Adds to out the contents of the table node whose centre lies in the box: its descendants when
   * it is a group node, else the other nodes of its graph.
   */
  public void collectContents(Node tableNode, Rectangle2D box, NodeList out) {
    Graph2D g = (Graph2D) tableNode.getGraph();
    List candidates = new ArrayList();
    HierarchyManager hm = HierarchyManager.getInstance(g);
    // Without a hierarchy manager or a group node, every other node in the graph is a candidate.
    if (hm != null && hm.isGroupNode(tableNode)) {
      collectDescendants(hm, tableNode, candidates);
    } else {
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        if (nc.node() != tableNode) {
          candidates.add(nc.node());
        }
      }
    }
    for (int i = 0; i < candidates.size(); i++) {
      Node n = (Node) candidates.get(i);
      NodeRealizer nr = g.getRealizer(n);
      // Only the centre counts. Rectangle2D.contains excludes the right and bottom edges, so a
      // centre exactly on a bottom border belongs to the row below.
      if (box.contains(nr.getCenterX(), nr.getCenterY())) {
        out.add(n);
      }
    }
  }

  private static void collectDescendants(HierarchyManager hm, Node n, List out) {
    for (NodeCursor nc = hm.getChildren(n); nc.ok(); nc.next()) {
      out.add(nc.node());
      collectDescendants(hm, nc.node(), out);
    }
  }

  /** Adds to out the bends of the graph that lie in the box. */
  public void collectBends(Graph2D graph, Rectangle2D box, BendList out) {
    for (BendCursor bc = graph.bends(); bc.ok(); bc.next()) {
      if (box.contains(bc.bend().getX(), bc.bend().getY())) {
        out.add(bc.bend());
      }
    }
  }

  /** Moves the nodes and bends by (dx, dy). */
  public void moveContents(Graph2D graph, NodeList nodes, BendList bends, double dx, double dy) {
    graph.moveNodes(nodes.nodes(), dx, dy);
    graph.moveBends(bends.bends(), dx, dy);
  }
}
