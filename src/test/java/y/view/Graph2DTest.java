/*
 * Checks Graph2D as a store of nodes and edges with realizers: geometry, labels, bends, copies,
 * selection events, bounding box, hit tests, removal of the selection, realizer replacement and
 * moving the whole graph. Each test builds its own graph, so nothing is shared between tests.
 * Within a test the steps build on each other: the bend appended first is what the copy,
 * selection, bounding-box and hit checks look for later.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;

public class Graph2DTest {

  @Test
  public void graphWithRealizersLabelsBendsCopySelectionBoundsAndHits() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(50, 50, "a");
    // The four-argument form takes the center plus width and height, so b spans [180,220] x
    // [40,60]; the point (219,59) checked in the bounding box lies just inside that corner.
    Node b = g.createNode(200, 50, 40, 20, "b");
    Edge e = g.createEdge(a, b);
    EdgeRealizer er = g.getRealizer(e);
    er.appendBend(125, 120);
    g.setLabelText(e, "ab");
    assertEquals("a", g.getLabelText(a));
    assertEquals(40, g.getWidth(b), 0);
    assertEquals(200, g.getCenterX(b), 0);
    assertSame(a, g.getRealizer(a).getLabel().getNode());
    assertSame(e, er.getLabel(0).getEdge());
    assertTrue(g.getRealizer(a) instanceof ShapeNodeRealizer);
    assertTrue(er instanceof PolyLineEdgeRealizer);

    // copies keep structure and geometry, with their own realizers
    Graph2D copy = new Graph2D(g);
    assertEquals(2, copy.N());
    assertEquals(1, copy.E());
    Edge ce = copy.edges().edge();
    assertEquals(1, copy.getRealizer(ce).bendCount());
    assertEquals(125, copy.getRealizer(ce).getBend(0).getX(), 0);
    assertNotSame(er, copy.getRealizer(ce));
    assertEquals("ab", copy.getLabelText(ce));
    Graph2D copy2 = (Graph2D) g.createCopy();
    assertEquals(200, copy2.getCenterX(copy2.getNodeArray()[1]), 0);

    // selection fires events and is queried back
    final List events = new ArrayList();
    // The listener stores only each event's subject, so the counts below give the number of events
    // fired.
    g.addGraph2DSelectionListener(new Graph2DSelectionListener() {
      public void onGraph2DSelectionEvent(Graph2DSelectionEvent ev) {
        events.add(ev.getSubject());
      }
    });
    g.setSelected(a, true);
    er.getBend(0).setSelected(true);
    g.getRealizer(b).getLabel().setSelected(true);
    g.setSelected(e, true);
    // Each of the four selection calls changes one element, so each fires one event, with the node
    // first.
    assertEquals(4, events.size());
    assertSame(a, events.get(0));
    assertEquals(1, g.selectedNodes().size());
    assertEquals(1, g.selectedBends().size());
    assertEquals(1, g.selectedLabels().size());
    assertEquals(1, g.selectedEdges().size());
    g.unselectAll();
    assertTrue(g.isSelectionEmpty());
    // unselectAll fires one event per deselected element: 4 more, 8 in all.
    assertEquals(8, events.size());

    // bounding box encloses nodes, the bend and labels
    Rectangle bb = g.getBoundingBox();
    assertTrue(bb.contains(35, 35));
    assertTrue(bb.contains(219, 59));
    // The bend at y 120 lies far below both nodes, so it alone can push the box's bottom edge that
    // low.
    assertTrue(bb.y + bb.height >= 120);

    // hit tests
    assertSame(b, g.getHitInfo(210, 55).getHitNode());
    // A point one unit below the bend is still expected to hit the bend rather than the edge.
    assertSame(er.getBend(0), g.getHitInfo(125, 121).getHitBend());
    // (87.5, 85) is the midpoint of the first segment, from a's center (50,50) to the bend
    // (125,120).
    assertSame(e, g.getHitInfo(87.5, 85).getHitEdge());
    assertNull(g.getHitInfo(500, 500).getHitNode());
  }

  @Test
  public void removeSelectionDropsSelectedBendsLabelsAndElements() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(0, 0, "a");
    Node b = g.createNode(100, 0, "b");
    Node c = g.createNode(200, 0, "c");
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    g.getRealizer(ab).appendBend(50, 50);
    g.getRealizer(ab).appendBend(60, 50);
    g.getRealizer(ab).getBend(0).setSelected(true);
    g.getRealizer(b).getLabel().setSelected(true);
    g.setSelected(bc, true);
    g.setSelected(c, true);
    // One call drops c with its edge bc, b's selected label and ab's first bend, leaving ab with
    // only the bend at x 60.
    g.removeSelection();
    assertEquals(2, g.N());
    assertEquals(1, g.E());
    assertEquals(1, g.getRealizer(ab).bendCount());
    assertEquals(60, g.getRealizer(ab).getBend(0).getX(), 0);
    assertEquals(0, g.getRealizer(b).labelCount());

    // an undo manager that puts a copy of the realizer in place on backup
    new Graph2DUndoManager(g).setExchangeRealizersOnBackup(true);
    g.getRealizer(a).getLabel().setSelected(true);
    g.removeSelection();
    // The realizer is fetched again rather than reused, because with exchange on, a backup may put
    // a different realizer object on a.
    assertEquals(0, g.getRealizer(a).labelCount());
    assertTrue(g.contains(a));
  }

  @Test
  public void setRealizerFiresGraph2DEventAndLayoutMovesEverything() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(10, 10);
    Node b = g.createNode(100, 100);
    Edge e = g.createEdge(a, b);
    g.getRealizer(e).appendBend(10, 100);
    final List props = new ArrayList();
    g.addGraph2DListener(new Graph2DListener() {
      public void onGraph2DEvent(Graph2DEvent ev) {
        props.add(ev.getPropertyName());
      }
    });
    ShapeNodeRealizer r = new ShapeNodeRealizer();
    g.setRealizer(a, r);
    assertSame(a, r.getNode());
    assertEquals("realizer", props.get(0));
    // b's x going from 85 to 105 and the bend going from 10 to 30 show that nodes and bends move
    // by the same offset of 20; the returned box gives the new bounds.
    Rectangle box = g.setLocation(20, 0);
    assertEquals(20, box.x);
    assertEquals(105, g.getX(b), 1e-9);
    assertEquals(30, g.getRealizer(e).getBend(0).getX(), 1e-9);
  }
}
