/*
 * Tests how DropSupport handles dragged node and edge realizers on a Graph2DView without a real
 * drop target. The private listener classes are created through reflection and fed hand-made
 * DragEvent and DropEvent objects, so dragEnter, dragOver, dragExit and drop run as in a real
 * drag. The tests check the preview drawable, where and into which group a node is created, grid
 * rounding, and how an edge drop starts an edge creation mode.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

public class DropSupportTest {

  @Test
  public void droppedNodeRealizerCreatesNodeOnGridWithPreviewAndIntoGroups() throws Exception {
    Graph2DView view = new Graph2DView();
    Graph2D g = view.getGraph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node group = hm.createGroupNode(g);
    // The group covers 200 to 350 on both axes, so a drop at (263, 247) lands inside it and one at
    // (120, 95) outside.
    g.getRealizer(group).setFrame(200, 200, 150, 150);
    DropSupport ds = new DropSupport();
    ShapeNodeRealizer dragged = new ShapeNodeRealizer();
    dragged.setSize(40, 20);

    // the canvas drop target cannot exist headless, so the node listener gets the DnD events
    Constructor c = Class.forName("y.view.DropSupport$NodeDropListener").getDeclaredConstructors()[0];
    c.setAccessible(true);
    // The listener is built with the DropSupport and the view as constructor arguments.
    DropTargetListener l = (DropTargetListener) c.newInstance(new Object[]{ds, view});
    Transferable t = ds.createTransferable(dragged);
    l.dragEnter(dragEvent(t, 50, 60));
    // The view's first drawable is the preview of the dragged realizer, which follows the cursor
    // with its center.
    Drawable preview = (Drawable) view.getDrawables().next();
    assertEquals(50, preview.getBounds().getCenterX(), 1);
    l.dragOver(dragEvent(t, 80, 90));
    assertEquals(80, preview.getBounds().getCenterX(), 1);
    assertEquals(90, preview.getBounds().getCenterY(), 1);
    DropEvent drop = dropEvent(t, 120, 95);
    l.drop(drop);
    assertTrue(drop.completed);
    // After the drop the preview is gone from the view.
    assertFalse(view.getDrawables().hasNext());
    assertEquals(2, g.N());
    // Index 0 is the group node, so the dropped node is index 1.
    Node n = g.getNodeArray()[1];
    assertEquals(120, g.getCenterX(n), 0);
    assertEquals(40, g.getWidth(n), 0);
    assertNull(hm.getParentNode(n));

    // grid mode rounds the center to the grid; a drop onto a group puts the node into it
    view.setGridMode(true);
    view.setGridResolution(10);
    assertTrue(ds.dropNodeRealizer(view, dragged, 263, 247));
    Node m = g.getNodeArray()[2];
    // With a grid resolution of 10, the center (263, 247) is rounded to (260, 250).
    assertEquals(260, g.getCenterX(m), 0);
    assertEquals(250, g.getCenterY(m), 0);
    assertSame(group, hm.getParentNode(m));
    // a group realizer makes a group node
    assertTrue(ds.dropNodeRealizer(view, new GenericGroupNodeRealizer(), 500, 500));
    // Index 3 is the node from this drop.
    assertTrue(hm.isGroupNode(g.getNodeArray()[3]));
  }

  @Test
  public void droppedEdgeRealizerStartsEdgeFromHitNode() {
    Graph2DView view = new Graph2DView();
    Graph2D g = view.getGraph2D();
    Node a = g.createNode(100, 100, 40, 40, "a");
    Node b = g.createNode(300, 100, 40, 40, "b");
    EditMode em = new EditMode();
    view.addViewMode(em);
    EdgeRealizer def = g.getDefaultEdgeRealizer();
    PolyLineEdgeRealizer red = new PolyLineEdgeRealizer();
    red.setLineColor(Color.red);
    DropSupport ds = new DropSupport();

    // (200, 300) hits no node, so no edge is started.
    assertFalse(ds.dropEdgeRealizer(view, red, 200, 300));
    assertTrue(ds.dropEdgeRealizer(view, red, 100, 100));
    assertTrue(em.getChild() instanceof CreateEdgeMode);
    // The dropped realizer styles the new edge while the graph's default edge realizer stays the
    // same object.
    assertSame(def, g.getDefaultEdgeRealizer());
    // the user finishes the edge on b
    MouseEvents.send(view, MouseEvent.MOUSE_RELEASED, 300, 100, 0);
    // Releasing over b finishes the edge, and EditMode drops its CreateEdgeMode child.
    assertNull(em.getChild());
    Edge e = g.firstEdge();
    assertSame(a, e.source());
    assertSame(b, e.target());
    assertEquals(Color.red, g.getRealizer(e).getLineColor());
  }

  @Test
  public void edgeDragAfterALeftNodeDragReachesTheEdgeListener() throws Exception {
    Graph2DView view = new Graph2DView();
    Graph2D g = view.getGraph2D();
    Node a = g.createNode(100, 100, 40, 40, "a");
    view.addViewMode(new EditMode());
    DropSupport ds = new DropSupport();
    Transferable nodeDrag = ds.createTransferable(new ShapeNodeRealizer());
    Transferable edgeDrag = ds.createTransferable(new PolyLineEdgeRealizer());

    // the canvas drop target cannot exist headless, so the multiplexer gets the DnD events
    Constructor c = Class.forName("y.view.DropSupport$MultiplexerListener").getDeclaredConstructors()[0];
    c.setAccessible(true);
    DropTargetListener mux = (DropTargetListener) c.newInstance(new Object[]{ds});
    // register takes a data flavor and a listener. Each listener is registered under the first
    // flavor of the transferable it handles, so the multiplexer picks a listener by the flavor of
    // the current drag.
    Method register = mux.getClass().getMethod("register", new Class[]{DataFlavor.class, DropTargetListener.class});
    register.setAccessible(true);
    String[] names = {"y.view.DropSupport$NodeDropListener", "y.view.DropSupport$EdgeDropListener"};
    Transferable[] drags = {nodeDrag, edgeDrag};
    for (int i = 0; i < 2; i++) {
      Constructor lc = Class.forName(names[i]).getDeclaredConstructors()[0];
      lc.setAccessible(true);
      register.invoke(mux, new Object[]{drags[i].getTransferDataFlavors()[0],
          lc.newInstance(new Object[]{ds, view})});
    }

    mux.dragEnter(dragEvent(nodeDrag, 50, 60));
    mux.dragExit(null);
    // Leaving after the node drag must clear the node preview.
    assertFalse(view.getDrawables().hasNext());
    mux.dragEnter(dragEvent(edgeDrag, 100, 100));
    DropEvent drop = dropEvent(edgeDrag, 100, 100);
    mux.drop(drop);
    assertTrue(drop.completed);
    // The edge drop at a's position creates no node, so the graph still holds only a.
    assertEquals(1, g.N());
  }

  // DnD events need a drop target context, which cannot exist headless; these are allocated
  // without constructor and answer what the listeners ask.

  static Object allocate(Class c) throws Exception {
    // allocateInstance of sun.misc.Unsafe, reached through its theUnsafe field, creates an object
    // of class c without running any constructor, so its fields start as null, zero or false.
    Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    f.setAccessible(true);
    Object u = f.get(null);
    return u.getClass().getMethod("allocateInstance", new Class[]{Class.class}).invoke(u, new Object[]{c});
  }

  static DragEvent dragEvent(Transferable t, int x, int y) throws Exception {
    DragEvent e = (DragEvent) allocate(DragEvent.class);
    e.t = t;
    e.p = new Point(x, y);
    return e;
  }

  static DropEvent dropEvent(Transferable t, int x, int y) throws Exception {
    DropEvent e = (DropEvent) allocate(DropEvent.class);
    e.t = t;
    e.p = new Point(x, y);
    return e;
  }

  static class DragEvent extends DropTargetDragEvent {
    Transferable t;
    Point p;

    /**
     * Never run, since dragEvent goes through allocate; DropTargetDragEvent has no no-argument
     * constructor, so a super call with arguments must be written.
     */
    DragEvent() {
      super(null, null, 0, 0);
    }

    public Point getLocation() {
      return p;
    }

    public DataFlavor[] getCurrentDataFlavors() {
      return t.getTransferDataFlavors();
    }

    public Transferable getTransferable() {
      return t;
    }

    /**
     * Accepting does nothing, so the listener may accept without effect.
     */
    public void acceptDrag(int action) {
    }

    /**
     * Any rejection fails the test at once.
     */
    public void rejectDrag() {
      fail("rejected");
    }
  }

  static class DropEvent extends DropTargetDropEvent {
    Transferable t;
    Point p;
    boolean completed;

    DropEvent() {
      super(null, null, 0, 0);
    }

    public Point getLocation() {
      return p;
    }

    public Transferable getTransferable() {
      return t;
    }

    /**
     * Stores the success the listener reports in completed, which the tests assert.
     */
    public void dropComplete(boolean success) {
      completed = success;
    }
  }
}
