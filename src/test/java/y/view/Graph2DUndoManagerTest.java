/*
 * Drives Graph2DUndoManager through structural edits, realizer backups and hierarchy changes, and
 * checks the graph after each undo and redo. The manager records only what happens after it is
 * built on the graph, which is why undo is disabled at first. A firePreEvent/firePostEvent bracket
 * merges the changes between them into one undo step. Undo and redo run in strict reverse and
 * forward order, so each check relies on the steps before it.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.view.hierarchy.HierarchyManager;

public class Graph2DUndoManagerTest {

  @Test
  public void structureGeometryRealizerAndHierarchyChangesUndoAndRedo() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Graph2DUndoManager um = new Graph2DUndoManager(g);
    assertFalse(um.getUndoAction().isEnabled());

    Node a = g.createNode(0, 0);
    assertTrue(um.getUndoAction().isEnabled());
    assertFalse(um.getRedoAction().isEnabled());
    Node b = g.createNode(100, 0);
    Edge e = g.createEdge(a, b);

    // removal of a node with its edge is one bracket, undone in one step
    g.firePreEvent();
    g.removeNode(b);
    g.firePostEvent();
    assertEquals(1, g.N());
    um.undo();
    assertEquals(2, g.N());
    assertEquals(1, g.E());
    assertTrue(um.getRedoAction().isEnabled());
    um.redo();
    assertEquals(1, g.N());
    // This undo puts b and e back, so the later steps still have them.
    um.undo();

    // a move recorded by a realizer backup
    g.backupRealizers(new NodeList(a).nodes());
    g.getRealizer(a).moveBy(40, 0);
    um.undo();
    assertEquals(0, g.getCenterX(a), 1e-9);
    um.redo();
    assertEquals(40, g.getCenterX(a), 1e-9);

    // a realizer change with exchanged realizers
    um.setExchangeRealizersOnBackup(true);
    NodeRealizer before = g.getRealizer(b);
    // With exchange on, the backup puts a copy in place and keeps the original, which undo
    // restores as the same object.
    g.backupRealizers(new NodeList(b).nodes());
    assertNotSame(before, g.getRealizer(b));
    g.getRealizer(b).setFillColor(Color.red);
    um.undo();
    assertSame(before, g.getRealizer(b));
    um.redo();
    assertEquals(Color.red, g.getRealizer(b).getFillColor());

    // hierarchy changes
    hm.convertToGroupNode(a);
    hm.setParentNode(b, a);
    assertSame(a, hm.getParentNode(b));
    um.undo();
    assertNull(hm.getParentNode(b));
    um.undo();
    assertFalse(hm.isGroupNode(a));
    um.redo();
    um.redo();
    assertTrue(hm.isGroupNode(a));
    assertSame(a, hm.getParentNode(b));
    assertSame(e, g.getRealizer(e).getEdge());
  }

  @Test
  public void openingAFolderAndCreatingInsideItUndoAndRedo() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node group = hm.createGroupNode(g);
    Node child = g.createNode(0, 0);
    hm.setParentNode(child, group);
    hm.closeGroup(group);
    // The manager is built after the group was closed, yet the node created in the folder's inner
    // graph is undone, so changes inside inner graphs are recorded too.
    Graph2DUndoManager um = new Graph2DUndoManager(g);
    Graph2D inner = (Graph2D) hm.getInnerGraph(group);
    inner.createNode();
    assertEquals(2, inner.N());
    um.undo();
    assertEquals(1, inner.N());
    // Undoing the open is expected to make group a folder again and move child back into the inner
    // graph; redo moves it out again.
    g.firePreEvent();
    hm.openFolder(group);
    g.firePostEvent();
    assertEquals(2, g.N());
    um.undo();
    assertTrue(hm.isFolderNode(group));
    assertSame(inner, child.getGraph());
    assertEquals(1, g.N());
    um.redo();
    assertSame(g, child.getGraph());
    assertSame(group, hm.getParentNode(child));
  }
}
