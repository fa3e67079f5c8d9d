package y.view.tabular;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import org.junit.Test;

import y.base.Node;
import y.geom.YInsets;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.MouseEvents;
import y.view.hierarchy.HierarchyManager;
import y.view.tabular.TableEditDrawables.DrawableSlot;
import y.view.tabular.TableEditDrawables.MoveDrawable;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.Row;
import y.view.tabular.TableGroupNodeRealizer.Table;

public class TableEditorsTest {
  private static final int B1 = MouseEvent.BUTTON1_DOWN_MASK;

  private Graph2DView view;
  private Graph2D g;
  private HierarchyManager hm;
  private TableGroupNodeRealizer tr;
  private Node tableNode;

  /** A 2 x 2 (or 3 x 2) table of 60 x 60 cells at (100, 100) as a group node. */
  private Table table(int rows, double rowHeader, double columnHeader) {
    view = new Graph2DView();
    g = view.getGraph2D();
    hm = new HierarchyManager(g);
    tr = new TableGroupNodeRealizer();
    Table t = tr.getTable();
    // The table starts with one row and one column; the loop and addColumn add the rest.
    for (int i = 1; i < rows; i++) {
      t.addRow();
    }
    t.addColumn();
    for (int i = 0; i < rows; i++) {
      // rowHeader becomes each row's left inset, columnHeader each column's top inset.
      t.getRow(i).setInsets(new YInsets(0, rowHeader, 0, 0));
    }
    for (int i = 0; i < 2; i++) {
      t.getColumn(i).setInsets(new YInsets(columnHeader, 0, 0, 0));
    }
    tr.setLocation(100, 100);
    tableNode = g.createNode(tr);
    hm.convertToGroupNode(tableNode);
    return t;
  }

  private Node child(double x, double y) {
    // A 20 x 20 node centred at (x, y), placed in the table.
    Node n = g.createNode(x, y, 20, 20, "");
    hm.setParentNode(n, tableNode);
    return n;
  }

  @Test
  public void orderEditorMovesRowsAndColumnsWithTheirNodes() {
    // With headers of 20, rows span y 120-180, 180-240 and 240-300, columns x 120-180 and 180-240.
    Table t = table(3, 20, 20);
    Row r0 = t.getRow(0);
    Row r2 = t.getRow(2);
    Node n0 = child(140, 130);
    Node n2 = child(140, 250);
    TableOrderEditor ed = new TableOrderEditor();
    view.addViewMode(ed);

    // an unselected row does not move under the default policy
    MouseEvents.drag(view, B1, new double[]{110, 130, 110, 250});
    assertSame(r0, t.getRow(0));

    r0.setSelected(true);
    MouseEvents.send(view, MouseEvent.MOUSE_PRESSED, 110, 130, B1);
    MouseEvents.send(view, MouseEvent.MOUSE_DRAGGED, 110, 250, B1);
    DrawableSlot slot = (DrawableSlot) view.getDrawables().next();
    MoveDrawable md = (MoveDrawable) slot.getDrawable();
    assertTrue(md.isRowMovement());
    assertEquals(220, md.getY(), 0);
    // Moving r0 to the end leaves the order r1, r2, r0.
    MouseEvents.send(view, MouseEvent.MOUSE_RELEASED, 110, 250, 0);
    assertSame(r0, t.getRow(2));
    assertSame(r2, t.getRow(1));
    // Nodes keep their offset in their row: n0 at 240 + 10 = 250, n2 at 180 + 10 = 190.
    assertEquals(250, g.getCenterY(n0), 0);
    assertEquals(190, g.getCenterY(n2), 0);
    assertFalse(view.getDrawables().hasNext());

    // a selected column dropped below another column's header is nested into it ...
    Column c0 = t.getColumn(0);
    Column c1 = t.getColumn(1);
    c0.setSelected(true);
    MouseEvents.drag(view, B1, new double[]{140, 110, 190, 200});
    assertEquals(1, t.columnCount());
    assertSame(c1, c0.getParent());
    assertEquals(60, tr.getWidth(), 0);
    // c0 now starts below c1's header: 100 + 20 = 120.
    assertEquals(120, c0.calculateBounds().getY(), 0);
  }

  @Test
  public void orderEditorHonoursMaximumLevel() {
    Table t = table(2, 20, 20);
    Column c0 = t.getColumn(0);
    Node n = child(140, 150);
    TableOrderEditor ed = new TableOrderEditor();
    // Under this policy an unselected column moves too.
    ed.setMovePolicy(TableOrderEditor.MOVE_POLICY_IGNORE_SELECTION);
    // Level 1 forbids nesting, so the drop only reorders.
    ed.setMaxColumnLevel(1);
    view.addViewMode(ed);
    // without nesting the column goes behind the second one, and its node with it
    MouseEvents.drag(view, B1, new double[]{140, 110, 200, 200});
    assertEquals(2, t.columnCount());
    assertSame(c0, t.getColumn(1));
    // n keeps its offset 20 in the column, which now starts at 180: 200.
    assertEquals(200, g.getCenterX(n), 0);
  }

  @Test
  public void sizeEditorResizesRowsWithinContentLimitsAndGrowsTable() {
    Table t = table(2, 0, 0);
    Row r0 = t.getRow(0);
    Node n0 = child(130, 130);          // box y 120..140 in row 0
    Node n1 = child(190, 190);          // in row 1
    TableSizeEditor ed = new TableSizeEditor();
    view.addViewMode(ed);

    // the bottom border of row 0 is dragged down by 50: the row, the table and row 1 move
    MouseEvents.send(view, MouseEvent.MOUSE_PRESSED, 150, 158, B1);
    MouseEvents.send(view, MouseEvent.MOUSE_DRAGGED, 150, 208, B1);
    assertTrue(view.getDrawables().hasNext());
    MouseEvents.send(view, MouseEvent.MOUSE_RELEASED, 150, 208, 0);
    // 60 + 50 = 110; the table grows to 110 + 60 = 170, and row 1 with n1 moves down 50.
    assertEquals(110, r0.getHeight(), 0);
    assertEquals(170, tr.getHeight(), 0);
    assertEquals(240, g.getCenterY(n1), 0);
    assertEquals(130, g.getCenterY(n0), 0);
    assertFalse(view.getDrawables().hasNext());

    // shrinking stops at the bottom of the node in the row (consider bounds): 210 - 140 = 70
    MouseEvents.drag(view, B1, new double[]{150, 208, 150, 100});
    assertEquals(40, r0.getHeight(), 0);
    // 110 - 70 = 40, so the table is 40 + 60 = 100 and n1 sits at 240 - 70 = 170.
    assertEquals(100, tr.getHeight(), 0);
    assertEquals(170, g.getCenterY(n1), 0);
  }

  @Test
  public void sizeEditorResizesNeighbouringColumnsByCenterAndIgnoringContent() {
    Table t = table(2, 0, 0);
    Column c0 = t.getColumn(0);
    Column c1 = t.getColumn(1);
    Node n0 = child(130, 130);
    Node n1 = child(190, 130);
    TableSizeEditor ed = new TableSizeEditor();
    ed.setResizePolicy(TableSizeEditor.RESIZE_POLICY_CONSIDER_CENTER);
    view.addViewMode(ed);

    // with shift, the right border of column 0 takes from column 1; the centre of n0 (130) limits
    MouseEvents.drag(view, B1 | MouseEvent.SHIFT_DOWN_MASK, new double[]{158, 150, 90, 150});
    assertEquals(30, c0.getWidth(), 0);
    assertEquals(90, c1.getWidth(), 0);
    // Shift shifts width between neighbours: 30 + 90 keeps the table at 120.
    assertEquals(120, tr.getWidth(), 0);
    assertEquals(190, g.getCenterX(n1), 0);

    // ignoring content, both columns change and no node moves
    ed.setResizePolicy(TableSizeEditor.RESIZE_POLICY_IGNORE_CONTENT);
    // Column 0's border is now at 130; dragging it by 20 gives widths 50 and 70.
    MouseEvents.drag(view, B1, new double[]{128, 150, 148, 150});
    assertEquals(50, c0.getWidth(), 0);
    assertEquals(70, c1.getWidth(), 0);
    assertEquals(130, g.getCenterX(n0), 0);
    assertEquals(120, tr.getWidth(), 0);
    // the left border of the table moves the table's frame
    MouseEvents.drag(view, B1, new double[]{101, 150, 91, 150});
    assertEquals(60, c0.getWidth(), 0);
    assertEquals(90, tr.getX(), 0);
    assertEquals(130, tr.getWidth(), 0);
  }

  @Test
  public void sizeEditorCancelsOnAPressAwayFromAnyBorder() {
    Table t = table(2, 0, 0);
    TableSizeEditor ed = new TableSizeEditor();
    view.addViewMode(ed);
    // a second press inside a cell while a border is dragged ends the resize without applying it
    MouseEvents.send(view, MouseEvent.MOUSE_PRESSED, 150, 158, B1);
    MouseEvents.send(view, MouseEvent.MOUSE_DRAGGED, 150, 178, B1);
    MouseEvents.send(view, MouseEvent.MOUSE_PRESSED, 130, 130, B1);
    assertFalse(view.getDrawables().hasNext());
    MouseEvents.send(view, MouseEvent.MOUSE_RELEASED, 130, 130, 0);
    // The row keeps its height 60 and the table its height 120.
    assertEquals(60, t.getRow(0).getHeight(), 0);
    assertEquals(120, tr.getHeight(), 0);
  }

  @Test
  public void resizeAppliesToTheRealizerThatReplacedTheEditedOneAndFramesStretchTheTable() {
    Table t = table(2, 0, 0);
    // Nests a row in row 1 for the nested-row lookup below.
    t.getRow(1).addRow();
    TableSizeEditor ed = new TableSizeEditor();
    view.addViewMode(ed);
    MouseEvents.send(view, MouseEvent.MOUSE_PRESSED, 150, 158, B1);
    MouseEvents.send(view, MouseEvent.MOUSE_DRAGGED, 150, 168, B1);
    // The realizer is swapped mid-drag; the release must resize the copy.
    TableGroupNodeRealizer copy = (TableGroupNodeRealizer) tr.createCopy();
    g.setRealizer(tableNode, copy);
    MouseEvents.send(view, MouseEvent.MOUSE_RELEASED, 150, 168, 0);
    // The original table is untouched; the copy's row 0 grows by the drag of 10 and its frame to
    // 130.
    assertEquals(60, t.getRow(0).getHeight(), 0);
    assertEquals(70, copy.getTable().getRow(0).getHeight(), 0);
    assertEquals(130, copy.getHeight(), 0);
    java.util.List path = new java.util.ArrayList();
    assertSame(copy.getTable().getRow(1).getRow(0), TableSupport.b(t.getRow(1).getRow(0), copy, path));

    // a new frame size goes to the last row and column, unless auto-resize is off
    copy.setSize(200, 150);
    // Height 130 to 150 adds 20 to the last row, nested row included: 60 + 20 = 80; width 120 to
    // 200 adds 80 to the last column: 60 + 80 = 140.
    assertEquals(80, copy.getTable().getRow(1).getRow(0).getHeight(), 0);
    assertEquals(80, copy.getTable().getRow(1).getHeight(), 0);
    assertEquals(140, copy.getTable().getColumn(1).getWidth(), 0);
    copy.setAutoResizeTable(false);
    copy.setSize(100, 100);
    // With auto-resize off the frame change leaves the rows as they are.
    assertEquals(80, copy.getTable().getRow(1).getHeight(), 0);
  }
}
