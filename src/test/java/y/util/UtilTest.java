/*
 * Checks four y.util helpers on tiny graphs. GraphHider and GraphPartitionManager hide and restore
 * nodes and edges, SkipList keeps its cells sorted while cells are inserted at chosen places, and
 * ObjectStringConversion turns text into typed values.
 */
package y.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

/** Rules of the y.util helpers that later layouts, views and readers rest on. */
public class UtilTest {
  @Test
  public void hiderRestoresNodesBeforeTheirEdges() {
    Graph g = new Graph();
    Node a = g.createNode();
    Node b = g.createNode();
    g.createEdge(a, b);
    // The self-loop a→a and the edge a→b both touch a, so hiding a alone takes out both edges.
    g.createEdge(a, a);
    GraphHider hider = new GraphHider(g);
    hider.hide(a);
    assertEquals(1, g.N());
    assertEquals(0, g.E());
    // hiddenEdges holds each of the two edges once, the self-loop included.
    assertEquals(2, hider.hiddenEdges().size());
    hider.unhideAll();
    assertEquals(2, g.N());
    assertEquals(2, g.E());
  }

  @Test
  public void partitionManagerShowsOnePartitionWithItsInnerEdges() {
    Graph g = new Graph();
    NodeMap ids = Maps.createHashedNodeMap();
    Node[] v = new Node[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
      // Through i / 2, nodes 0 and 1 get ID 0 and nodes 2 and 3 get ID 1, so edge 1-2 is the only
      // one crossing partitions.
      ids.set(v[i], Integer.valueOf(i / 2));
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[3]);
    GraphPartitionManager gpm = new GraphPartitionManager(g, ids);
    gpm.displayPartition(Integer.valueOf(1));
    assertTrue(g.contains(v[2]) && !g.contains(v[1]));
    // Only v[2], v[3] and the edge between them remain.
    assertEquals(1, g.E());
    gpm.unhidePartition(Integer.valueOf(0));
    // Showing partition 0 brings back its inner edge 0-1 and the crossing edge 1-2.
    assertEquals(3, g.E());
    gpm.hidePartition(Integer.valueOf(0));
    assertEquals(2, g.N());
    gpm.unhideAll();
    assertEquals(4, g.N());
    assertEquals(3, g.E());
  }

  @Test
  public void skipListKeepsOrderAndFindsPredecessors() {
    SkipList list = new SkipList();
    for (int i = 0; i < 50; i++) {
      // 37 and 50 share no factor, so (37i) % 50 for i from 0 to 49 inserts each of 0 to 49 once,
      // in scrambled order.
      list.insertCell(Integer.valueOf((i * 37) % 50));
    }
    // findPredecessor yields the last cell with a smaller value, so there is none for 0, and 20
    // gives 19.
    assertNull(list.findPredecessor(Integer.valueOf(0)));
    SkipList.Cell c = list.findPredecessor(Integer.valueOf(20));
    assertEquals(Integer.valueOf(19), c.getInfo());
    list.insertAfter(c, Integer.valueOf(19));
    list.insertBefore(list.firstCell(), Integer.valueOf(-1));
    // After a second 19 and a leading -1, the predecessor of 20 is still a cell holding 19, and
    // the walk below finds the list non-decreasing.
    assertEquals(Integer.valueOf(19), list.findPredecessor(Integer.valueOf(20)).getInfo());
    int previous = Integer.MIN_VALUE;
    for (SkipList.Cell cell = list.firstCell(); cell != null; cell = cell.succ()) {
      int value = ((Integer) cell.getInfo()).intValue();
      assertTrue(previous <= value);
      previous = value;
    }
    // 50 inserted values plus the extra 19 and -1.
    assertEquals(52, list.size());
  }

  @Test
  public void conversionsParseAndRejectText() {
    ObjectStringConversion conv = ObjectStringConversion.getInstance();
    // A leading blank is accepted, and the primitive boolean type yields a boxed Boolean.
    assertEquals(Integer.valueOf(7), conv.convertToObject(" 7", Integer.class));
    assertEquals(Boolean.TRUE, conv.convertToObject("true", Boolean.TYPE));
    assertSame("x", conv.convertToObject("x", String.class));
    try {
      conv.convertToObject("x", Integer.class);
      // Reached only if no exception was thrown, and then it fails the test.
      assertFalse(true);
    } catch (IllegalArgumentException expected) {
      // not a number
    }
  }
}
