/*
 * JUnit tests of HierarchyManager on a Graph2D. They cover creating group and folder nodes,
 * closing and opening them, and keeping group bounds and layouts consistent with the nesting.
 * Closing moves a group's content and inner edges into an inner graph and reroutes crossing edges
 * to the folder as inter-edges; opening, here through the view action, reverses this. Layout tests
 * either add grouping data providers by hand or use Graph2DLayoutExecutor with none set up. Auto
 * bounds enclose the children with a 15 margin on every side at each nesting level.
 */
package y.view.hierarchy;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.grouping.RecursiveGroupLayouter;
import y.layout.tree.TreeLayouter;
import y.util.DataProviderAdapter;
import y.view.Graph2D;
import y.view.Graph2DLayoutExecutor;
import y.view.Graph2DView;
import y.view.Graph2DViewActions;
import y.view.NodeRealizer;

public class HierarchyManagerTest {

  @Test
  public void groupsFoldersAndOpenCloseKeepContentAndInterEdges() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    // The manager registers itself for its graph on construction.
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
    // A null parent stands for the top level, which now holds group and outside, since c1 and c2
    // sit in the group.
    assertEquals(2, hm.getChildren(null).size());
    assertTrue(hm.isAncestor(group, c2));

    // a folder holds its content in its inner graph
    Node folder = hm.createFolderNode(g);
    // A folder's inner graph is a separate Graph2D whose anchor is the folder and whose parent
    // graph is g, and the same manager serves it.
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
    // g keeps group, outside and folder, while c1 and c2 left with the group's content.
    assertEquals(3, g.N());
    assertSame(group, cross.target());
    assertTrue(hm.isInterEdge(cross));
    // The inter-edge still records c2 as its real end inside the folder.
    assertSame(c2, hm.getRealTarget(cross));
    assertTrue(((GroupFeature) g.getRealizer(group)).isGroupClosed());

    // opening restores children and the edge's real end
    Graph2DView view = new Graph2DView(g);
    g.setSelected(group, true);
    // The open-folders action works on the selected nodes, and a null event is enough here.
    new Graph2DViewActions(view).createActionMap().get(Graph2DViewActions.OPEN_FOLDERS).actionPerformed(null);
    assertTrue(hm.isGroupNode(group));
    // There are five nodes again: group, outside, folder, c1 and c2.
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
    // Closing outer moves the folder into outer's inner graph, and the folder keeps its own inner
    // graph holding f1.
    assertSame(hm.getInnerGraph(outer), folder.getGraph());
    assertSame(hm.getInnerGraph(folder), f1.getGraph());
    hm.openFolder(outer);
    assertSame(outer, hm.getParentNode(folder));
    assertTrue(hm.isAncestor(folder, f1));
  }

  @Test
  public void recursiveGroupLayoutThroughHierarchyKeysKeepsChildrenInTheirGroup() {
    // the partition manager asks for the parents of hidden nodes; they must keep them
    Graph2D g = new Graph2D();
    final HierarchyManager hm = new HierarchyManager(g);
    Node group = hm.createGroupNode((Node) null);
    Node a = g.createNode(0, 0), b = g.createNode(200, 0), c = g.createNode(400, 300);
    hm.setParentNode(a, group);
    hm.setParentNode(b, group);
    g.createEdge(a, b);
    g.createEdge(b, c);
    // The grouping keys map each node to itself as its id and to its manager parent as its parent
    // id, and flag group nodes, so the recursive layouter sees the hierarchy.
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object n) { return n; }
    });
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object n) { return hm.getParentNode((Node) n); }
    });
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, new DataProviderAdapter() {
      public boolean getBool(Object n) { return hm.isGroupNode((Node) n); }
    });
    // Hiding and then unhiding a leaves its parent unchanged.
    g.hide(a);
    assertSame(group, hm.getParentNode(a));
    g.unhide(a);
    // After the layout, both children must lie inside the group's frame.
    new RecursiveGroupLayouter(new TreeLayouter()).doLayout(g);
    NodeRealizer gr = g.getRealizer(group);
    Rectangle2D gb = new Rectangle2D.Double(gr.getX(), gr.getY(), gr.getWidth(), gr.getHeight());
    for (int i = 0; i < 2; i++) {
      NodeRealizer r = g.getRealizer(i == 0 ? a : b);
      assertTrue(gb.contains(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
    }
  }

  @Test
  public void autoBoundsGrowTheAncestorsOfAGrownGroup() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node outer = hm.createGroupNode((Node) null);
    Node inner = hm.createGroupNode(outer);
    // Adding a far child grows inner, and auto bounds carry that growth on to outer.
    hm.setParentNode(g.createNode(500, 400, 40, 30, "far"), inner);
    NodeRealizer o = g.getRealizer(outer);
    NodeRealizer i = g.getRealizer(inner);
    assertTrue(o.getX() + o.getWidth() >= i.getX() + i.getWidth());
    assertTrue(o.getY() + o.getHeight() >= i.getY() + i.getHeight());
  }

  @Test
  public void autoBoundsEncloseExactlyTheChildrenAndFollowAMovedChild() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node outer = hm.createGroupNode((Node) null);
    Node inner = hm.createGroupNode(outer);
    Node b = g.createNode(1100, 1000, 40, 30, "b");
    NodeList nodes = new NodeList(b);
    nodes.add(g.createNode(1000, 1000, 40, 30, "a"));
    hm.groupSubgraph(nodes, inner);
    NodeRealizer i = g.getRealizer(inner);
    NodeRealizer o = g.getRealizer(outer);
    // a's box spans x 980..1020 and y 985..1015, and b's spans x 1080..1120. Their union, x
    // 980..1120 and y 985..1015, widened by 15 on every side gives 965, 970, 170, 60.
    assertArrayEquals(new double[]{965, 970, 170, 60}, new double[]{i.getX(), i.getY(), i.getWidth(), i.getHeight()}, 1e-9);
    g.moveNodes(new NodeList(b).nodes(), 0, 200);
    // Moving b down 200 extends the union to y 1215, so the height becomes 230 + 30 = 260. Outer
    // wraps inner with another 15 on every side: 950, 955, 200, 290.
    assertArrayEquals(new double[]{965, 970, 170, 260}, new double[]{i.getX(), i.getY(), i.getWidth(), i.getHeight()}, 1e-9);
    assertArrayEquals(new double[]{950, 955, 200, 290}, new double[]{o.getX(), o.getY(), o.getWidth(), o.getHeight()}, 1e-9);
  }

  @Test
  public void layoutExecutorShowsTheGroupsToTheLayouter() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node group = hm.createGroupNode((Node) null);
    Node a = g.createNode(0, 0), b = g.createNode(0, 0), c = g.createNode(0, 0);
    hm.setParentNode(a, group);
    hm.setParentNode(b, group);
    g.createEdge(c, a);
    g.createEdge(a, b);
    // No grouping data providers are added here; the executor alone exposes the hierarchy to the
    // layouter.
    new Graph2DLayoutExecutor().doLayout(g, new IncrementalHierarchicLayouter());
    NodeRealizer gr = g.getRealizer(group);
    Rectangle2D gb = new Rectangle2D.Double(gr.getX(), gr.getY(), gr.getWidth(), gr.getHeight());
    for (int i = 0; i < 2; i++) {
      NodeRealizer r = g.getRealizer(i == 0 ? a : b);
      assertTrue(gb.contains(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
    }
    // No group data provider is left on the graph after the run.
    assertNull(g.getDataProvider(GroupingKeys.GROUP_DPKEY));
  }
}
