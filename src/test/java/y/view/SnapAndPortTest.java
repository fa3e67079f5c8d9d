package y.view;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.geom.YPoint;
import y.layout.PortConstraint;
import y.util.Maps;

public class SnapAndPortTest {

  @Test
  public void hotSpotResizeSnapsToSizesAndBordersOfOtherNodes() {
    Graph2DView view = new Graph2DView();
    Graph2D g = view.getGraph2D();
    g.createNode(50, 25, 100, 50, "fixed");          // box [0,100] x [0,50]
    Node r = g.createNode(230, 27.5, 60, 35, "resized"); // box [200,260] x [10,45]
    // Starting box of each resized node; snapping is measured from it.
    Map bounds = new HashMap();
    bounds.put(r, new Rectangle2D.Double(200, 10, 60, 35));
    HotSpotSnapContext ctx = new HotSpotSnapContext(view);

    // right border (hot spot 7) dragged from 260 to 297: width 97 snaps to the fixed width 100
    ctx.initializeResize(new YPoint(260, 30), Collections.singleton(r), Maps.createNodeMap(bounds));
    // Hot spot 7 moves x only, so y comes back unchanged.
    YPoint p = ctx.adjustMouseCoordinates(new YPoint(297, 30), (byte) 7, false, false);
    assertEquals(300, p.x, 1e-9);
    assertEquals(30, p.y, 1e-9);
    // A snap leaves a visible snap-line drawable.
    assertTrue(ctx.getDrawable().getBounds().width > 0);
    // symmetric resize doubles the width change: 260 -> 278.5 gives width 97, snapped at 280
    p = ctx.adjustMouseCoordinates(new YPoint(278.5, 30), (byte) 7, false, true);
    assertEquals(280, p.x, 1e-9);

    // bottom border (hot spot 4) dragged from 45 to 47 snaps onto the fixed bottom line y = 50
    ctx.initializeResize(new YPoint(230, 45), Collections.singleton(r), Maps.createNodeMap(bounds));
    p = ctx.adjustMouseCoordinates(new YPoint(230, 47), (byte) 4, false, false);
    assertEquals(50, p.y, 1e-9);
    // beyond the snap distance nothing snaps; a corner with kept aspect ratio never snaps
    assertEquals(80, ctx.adjustMouseCoordinates(new YPoint(230, 80), (byte) 4, false, false).y, 0);
    assertEquals(47, ctx.adjustMouseCoordinates(new YPoint(297, 47), (byte) 5, true, false).y, 0);
    ctx.cleanUp();
    // cleanUp drops the state set by initializeResize.
    assertNull(ctx.getInitialCoordinates());
  }

  @Test
  public void draggingTheBendAssignsSidePortConstraintsWithHint() {
    Graph2DView view = new Graph2DView();
    Graph2D g = view.getGraph2D();
    Node s = g.createNode(100, 100, 40, 40, "s");
    Node t = g.createNode(400, 100, 40, 40, "t");
    Edge e = g.createEdge(s, t);
    Bend bend = g.getRealizer(e).appendBend(250, 100);
    bend.setSelected(true);
    EdgeMap spc = g.createEdgeMap();
    EdgeMap tpc = g.createEdgeMap();
    EditMode mode = new EditMode();
    mode.setMoveSelectionMode(new PortAssignmentMoveSelectionMode(spc, tpc));
    view.addViewMode(mode);

    int b1 = MouseEvent.BUTTON1_DOWN_MASK;
    // The press hits the selected bend at (250, 100), so the drag moves that bend.
    MouseEvents.send(view, MouseEvent.MOUSE_PRESSED, 250, 100, b1);
    MouseEvents.send(view, MouseEvent.MOUSE_DRAGGED, 150, 60, b1);
    MouseEvents.send(view, MouseEvent.MOUSE_DRAGGED, 100, 30, b1);
    // While dragging, the port hint is shown as a composite drawable.
    assertTrue(view.getDrawables().next() instanceof CompositeDrawable);
    MouseEvents.send(view, MouseEvent.MOUSE_RELEASED, 100, 30, 0);

    // The bend ends at the last drag point.
    assertEquals(100, bend.getX(), 0);
    assertEquals(30, bend.getY(), 0);
    // above the source: north; left of the target (dx 300 > dy 70): west
    assertEquals(PortConstraint.create(PortConstraint.NORTH), spc.get(e));
    assertEquals(PortConstraint.create(PortConstraint.WEST), tpc.get(e));
    // Releasing removes the hint.
    assertFalse(view.getDrawables().hasNext());
  }

  @Test
  public void hintFollowsTheBendOfTheCurrentDragStep() {
    Graph2DView view = new Graph2DView();
    Graph2D g = view.getGraph2D();
    Node s = g.createNode(100, 100, 60, 40, "S");
    Node t = g.createNode(400, 100, 60, 40, "T");
    Edge e = g.createEdge(s, t);
    g.getRealizer(e).appendBend(160, 100);
    // Only the second bend is selected and dragged; the first stays at (160, 100).
    g.getRealizer(e).appendBend(340, 100).setSelected(true);
    EditMode mode = new EditMode();
    mode.setMoveSelectionMode(new PortAssignmentMoveSelectionMode(g.createEdgeMap(), g.createEdgeMap()));
    view.addViewMode(mode);

    int b1 = MouseEvent.BUTTON1_DOWN_MASK;
    MouseEvents.send(view, MouseEvent.MOUSE_PRESSED, 340, 100, b1);
    // This step puts the bend above T; the next one moves it left of T.
    MouseEvents.send(view, MouseEvent.MOUSE_DRAGGED, 400, 30, b1);
    MouseEvents.send(view, MouseEvent.MOUSE_DRAGGED, 330, 100, b1);
    // the bend now lies left of T, so the hint stands on T's west side, not on its north side
    Rectangle2D hint = ((Drawable) view.getDrawables().next()).getBounds();
    // T spans x 370 to 430, so the hint lies left of T.
    assertTrue(hint.getMaxX() < 370);
    assertEquals(100, hint.getCenterY(), 1);
  }
}
