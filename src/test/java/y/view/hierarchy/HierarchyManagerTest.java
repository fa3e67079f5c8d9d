package y.view.hierarchy;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.Graph2DViewActions;

public class HierarchyManagerTest {

  @Test
  public void groupsFoldersAndOpenCloseKeepContentAndInterEdges() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    assertSame(hm, HierarchyManager.getInstance(g));
    Node group = hm.createGroupNode((Node) null);
    Node c1 = g.createNode(0, 0);
    Node c2 = g.createNode(50, 0);
    hm.setParentNode(c1, group);
    hm.setParentNode(c2, group);
    Node outside = g.createNode(300, 0);
    Edge inner = g.createEdge(c1, c2);
    Edge cross = g.createEdge(outside, c2);
    assertTrue(hm.isGroupNode(group));
    assertFalse(hm.isGroupNode(null));
    assertEquals(2, hm.getChildren(group).size());
    assertEquals(2, hm.getChildren(null).size());
    assertTrue(hm.isAncestor(group, c2));

    // a folder holds its content in its inner graph
    Node folder = hm.createFolderNode(g);
    Graph2D fg = (Graph2D) hm.getInnerGraph(folder);
    Node f1 = fg.createNode();
    assertSame(folder, hm.getAnchorNode(fg));
    assertSame(g, hm.getParentGraph(fg));
    assertSame(hm, HierarchyManager.getInstance(fg));
    assertTrue(hm.isAncestor(folder, f1));
    assertSame(f1, hm.getChildren(folder).node());

    // closing the group moves its content into an inner graph; the crossing edge ends at the folder
    hm.closeGroup(group);
    assertTrue(hm.isFolderNode(group));
    Graph inside = hm.getInnerGraph(group);
    assertSame(inside, c1.getGraph());
    assertSame(inside, inner.getGraph());
    assertEquals(3, g.N());
    assertSame(group, cross.target());
    assertTrue(hm.isInterEdge(cross));
    assertSame(c2, hm.getRealTarget(cross));
    assertTrue(((GroupFeature) g.getRealizer(group)).isGroupClosed());

    // opening restores children and the edge's real end
    Graph2DView view = new Graph2DView(g);
    g.setSelected(group, true);
    new Graph2DViewActions(view).createActionMap().get(Graph2DViewActions.OPEN_FOLDERS).actionPerformed(null);
    assertTrue(hm.isGroupNode(group));
    assertEquals(5, g.N());
    assertSame(c2, cross.target());
    assertFalse(hm.isInterEdge(cross));
    assertSame(group, hm.getParentNode(c1));
    assertSame(g, inner.getGraph());
  }

  @Test
  public void closingAGroupLeavesANestedFolderItsContent() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node outer = hm.createGroupNode(g);
    Node folder = hm.createFolderNode(outer);
    Node f1 = hm.getInnerGraph(folder).createNode();
    hm.closeGroup(outer);
    assertSame(hm.getInnerGraph(outer), folder.getGraph());
    assertSame(hm.getInnerGraph(folder), f1.getGraph());
    hm.openFolder(outer);
    assertSame(outer, hm.getParentNode(folder));
    assertTrue(hm.isAncestor(folder, f1));
  }
}
