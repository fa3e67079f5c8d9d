/*
 * JUnit test of the Selections helpers on a grouped Graph2D. It builds two groups, an edge with a
 * bend, and an observer registered as both a selection listener and a graph listener. It then
 * drives selection through a node map, plain setSelected calls and a pre/post event bracket. It
 * checks the data provider, the maps, the observer's update count and the extended grouping
 * selection.
 */
package y.view;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.view.hierarchy.HierarchyManager;

public class SelectionsTest {

  @Test
  public void providersMapsGroupingSelectionAndObserverFollowTheSelection() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node group = hm.createGroupNode(g);
    Node c1 = g.createNode(10, 10);
    Node c2 = g.createNode(50, 10);
    hm.setParentNode(c1, group);
    hm.setParentNode(c2, group);
    Edge e = g.createEdge(c1, c2);
    g.getRealizer(e).appendBend(30, 40);
    Node other = hm.createGroupNode(g);
    Node inOther = g.createNode(200, 200);
    hm.setParentNode(inOther, other);

    // A one-element array lets the anonymous observer increment a counter that the test reads.
    final int[] updates = new int[1];
    Selections.SelectionStateObserver obs = new Selections.SelectionStateObserver() {
      protected void updateSelectionState(Graph2D graph) {
        updates[0]++;
      }
    };
    g.addGraph2DSelectionListener(obs);
    g.addGraphListener(obs);

    DataProvider dp = Selections.createSelectionDataProvider(g);
    NodeMap nm = Selections.createSelectionNodeMap(g);
    // Writing through the node map selects the node in the graph itself, and the data provider
    // then reports that selection.
    nm.setBool(group, true);
    assertTrue(g.isSelected(group));
    assertTrue(dp.getBool(group));
    assertFalse(dp.getBool(e));
    // The single selection change so far triggered exactly one update.
    assertEquals(1, updates[0]);

    // inside a bracket the observer updates once, at the end
    g.firePreEvent();
    g.setSelected(inOther, true);
    g.setSelected(e, true);
    assertEquals(1, updates[0]);
    g.firePostEvent();
    assertEquals(2, updates[0]);
    assertTrue(Selections.createSelectionEdgeMap(g).getBool(e));
    assertFalse(Selections.isNodeSelectionEmpty(g));

    NodeList result = new NodeList();
    NodeList parents = new NodeList();
    BendList bends = new BendList();
    // The selected group brings its children c1 and c2 into result. The selected inOther
    // contributes its parent group other to parents. The edge between c1 and c2 contributes its
    // one bend.
    Selections.findExtendedGroupingSelection(g, result, parents, bends);
    assertEquals(2, result.size());
    assertTrue(result.contains(c1) && result.contains(c2));
    assertEquals(1, parents.size());
    assertSame(other, parents.firstNode());
    assertEquals(1, bends.size());
  }
}
