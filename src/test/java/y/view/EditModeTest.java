package y.view;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;

/**
 * Checks node creation, edge creation by dragging and moving the selection, all through mouse
 * events sent to a view at zoom 1.
 */
public class EditModeTest {
  /**
   * The button-1 mask goes on the press and every drag. The release is sent with 0 because no
   * button is held any more.
   */
  private static final int B1 = MouseEvent.BUTTON1_DOWN_MASK;

  @Test
  public void clickCreatesNodeDragFromNodeCreatesEdgeDragOfSelectionMoves() {
    Graph2DView view = new Graph2DView();
    Graph2D g = view.getGraph2D();
    EditMode mode = new EditMode();
    view.addViewMode(mode);

    // Clicks on empty canvas create a node centred at the click point.
    MouseEvents.click(view, 100, 100);
    MouseEvents.click(view, 300, 100);
    assertEquals(2, g.N());
    Node a = g.firstNode();
    // The second node in the array is the one created second, as its centre x of 300 confirms.
    Node b = g.getNodeArray()[1];
    assertEquals(300, g.getCenterX(b), 0);

    // a drag from the unselected node a to b creates an edge through the create-edge mode
    MouseEvents.drag(view, B1, new double[]{100, 100, 200, 110, 300, 105});
    assertEquals(1, g.E());
    Edge e = g.firstEdge();
    assertSame(a, e.source());
    assertSame(b, e.target());
    // Once the edge exists, the create-edge child mode must be gone and its temporary drawable
    // removed from the view.
    assertNull(mode.getChild());
    assertFalse(view.getDrawables().hasNext());

    // clicking b selects it; dragging it moves it by the mouse distance
    MouseEvents.click(view, 300, 100);
    assertTrue(g.isSelected(b));
    assertFalse(g.isSelected(a));
    // The drag moves the node by (40, 50), so b ends at (340, 150) while a stays at x 100.
    MouseEvents.drag(view, B1, new double[]{300, 100, 320, 130, 340, 150});
    assertEquals(1, g.E());
    assertEquals(340, g.getCenterX(b), 0);
    assertEquals(150, g.getCenterY(b), 0);
    assertEquals(100, g.getCenterX(a), 0);
    assertNull(mode.getChild());
  }

  @Test
  public void moveSnapsBordersToFixedNodesWithinSnapDistance() {
    Graph2DView view = new Graph2DView();
    Graph2D g = view.getGraph2D();
    g.createNode(100, 100, 40, 40, "fixed");
    Node m = g.createNode(300, 300, 40, 40, "moved");
    g.setSelected(m, true);
    MoveSelectionMode mode = new MoveSelectionMode();
    mode.setSnappingEnabled(true);
    view.addViewMode(mode);
    MouseEvents.send(view, MouseEvent.MOUSE_PRESSED, 300, 300, B1);
    MouseEvents.send(view, MouseEvent.MOUSE_DRAGGED, 146, 200, B1);
    // moved box would be [126,166] x [180,220]: left border 126 is 6 from the fixed right border
    // 120, so x snaps to 140 (box [120,160]); y is 60 from any line and stays.
    assertEquals(140, g.getCenterX(m), 0);
    assertEquals(200, g.getCenterY(m), 0);
    // While the node is snapped, the snap context shows a guide drawable with nonzero width.
    assertTrue(mode.getSnapContext().getDrawable().getBounds().width > 0);
    MouseEvents.send(view, MouseEvent.MOUSE_RELEASED, 146, 200, 0);
    assertEquals(140, g.getCenterX(m), 0);
    // After the release, the snapping drawable must have been removed from the view.
    assertFalse(view.getDrawables().hasNext());
  }

  @Test
  public void dragOfBottomRightHotSpotResizesSelectedNodeAndSnapsToNeighbourHeight() {
    Graph2DView view = new Graph2DView();
    Graph2D g = view.getGraph2D();
    g.createNode(50, 50, 100, 100, "neighbour");
    Node n = g.createNode(230, 50, 60, 60, "resized"); // box [200,260] x [20,80]
    g.setSelected(n, true);
    EditMode mode = new EditMode();
    HotSpotMode hsm = (HotSpotMode) mode.getHotSpotMode();
    hsm.setSnappingEnabled(true);
    view.addViewMode(mode);
    // the press is just outside the node, on its bottom-right handle; height 96 snaps to 100
    MouseEvents.send(view, MouseEvent.MOUSE_PRESSED, 262, 82, B1);
    // The drag moves the handle by (20, 36). The bottom-right corner becomes (280, 116), giving
    // width 80 and height 96. Only the height snaps, to 100.
    MouseEvents.send(view, MouseEvent.MOUSE_DRAGGED, 282, 118, B1);
    // During the resize the hot-spot mode is the active child, and its snap drawable is on the
    // view.
    assertSame(hsm, mode.getChild());
    assertSame(hsm.getSnapContext().getDrawable(), view.getDrawables().next());
    MouseEvents.send(view, MouseEvent.MOUSE_RELEASED, 282, 118, 0);
    NodeRealizer r = g.getRealizer(n);
    // The top-left corner (200, 20) stays fixed during a bottom-right resize.
    assertEquals(200, r.getX(), 0);
    assertEquals(20, r.getY(), 0);
    assertEquals(80, r.getWidth(), 0);
    assertEquals(100, r.getHeight(), 0);
    assertNull(mode.getChild());
    assertFalse(view.getDrawables().hasNext());
  }
}
