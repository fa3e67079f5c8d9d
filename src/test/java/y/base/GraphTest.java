/*
 * Checks the y.base graph structure: removal while cursors run, dense node and edge indices,
 * hiding and re-inserting, and events. It also covers maps and data providers, moving subgraphs,
 * edge placement and sorting, CommandStream history and YList operations.
 */
package y.base;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GraphTest {

  /**
   * Fills v with n new nodes and joins each to the next, giving n - 1 edges.
   */
  private static Graph path(int n, Node[] v) {
    Graph g = new Graph();
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i + 1 < n; i++) {
      g.createEdge(v[i], v[i + 1]);
    }
    return g;
  }

  @Test
  public void removalKeepsCursorsAndIndicesDense() {
    Node[] v = new Node[5];
    Graph g = path(5, v);
    int seen = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      seen++;
      if (nc.node() == v[1] || nc.node() == v[3]) {
        // Removing the node under the cursor must not stop the loop, so all 5 nodes are seen;
        // removing v1 and v3 takes every path edge, since each edge touches one of them.
        g.removeNode(nc.node());
      }
    }
    assertEquals(5, seen);
    assertEquals(3, g.N());
    assertEquals(0, g.E());
    assertNull(v[1].getGraph());
    // Indices are renumbered 0 to N - 1 in the surviving order, so v4 moves to position 2.
    Node[] a = g.getNodeArray();
    for (int i = 0; i < a.length; i++) {
      assertEquals(i, a[i].index());
    }
    assertSame(v[4], a[2]);
    Edge e = g.createEdge(v[0], v[4]);
    g.createEdge(v[2], v[4]);
    g.removeEdge(e);
    // Edge indices close up too, so the one remaining edge takes index 0.
    Edge[] ea = g.getEdgeArray();
    assertEquals(1, ea.length);
    assertSame(ea[0], g.getEdgeArray()[ea[0].index()]);
    assertEquals(0, ea[0].index());
  }

  @Test
  public void hideUnhideAndReInsert() {
    Node[] v = new Node[3];
    Graph g = path(3, v);
    Edge e01 = v[0].firstOutEdge();
    // Hiding v1 also hides both of its edges.
    g.hide(v[1]);
    assertEquals(2, g.N());
    assertEquals(0, g.E());
    assertFalse(g.contains(e01));
    // Unhiding v1 does not restore its edges: e01 must be unhidden on its own and 1 -> 2 stays
    // hidden. v1 comes back at the end, with index 2.
    g.unhide(v[1]);
    g.unhide(e01);
    assertEquals(1, g.E());
    assertEquals(2, v[1].index());
    assertSame(v[1], v[0].successors().node());

    // A removed node and edge can be put back, the edge only once both of its ends are present
    // again.
    g.removeNode(v[0]);
    g.reInsertNode(v[0]);
    g.reInsertEdge(e01);
    assertSame(g, e01.getGraph());
    assertTrue(g.containsEdge(v[0], v[1]));
  }

  @Test
  public void eventsAndBrackets() {
    Graph g = new Graph();
    final List types = new ArrayList();
    g.addGraphListener(new GraphListener() {
      public void onGraphEvent(GraphEvent ev) {
        types.add(Integer.valueOf(ev.getType()));
      }
    });
    g.firePreEvent();
    Node a = g.createNode();
    Node b = g.createNode();
    Edge e = g.createEdge(a, b);
    g.reverseEdge(e);
    g.removeNode(a);
    g.firePostEvent();
    // The whole sequence is compared as one string, so any missing, extra or reordered event
    // fails.
    assertEquals("[12, 0, 0, 1, 8, 9, 5, 3, 13]", types.toString());
    // reverseEdge swapped the ends, and e keeps them after the removal of a takes it out of g.
    assertSame(b, e.source());
  }

  @Test
  public void mapsAndDataProviders() {
    Node[] v = new Node[2];
    Graph g = path(2, v);
    NodeMap m = g.createNodeMap();
    m.setInt(v[0], 7);
    m.setBool(v[1], true);
    g.addDataProvider("k", m);
    DataProvider dp = g.getDataProvider("k");
    assertEquals(7, dp.getInt(v[0]));
    assertTrue(dp.getBool(v[1]));
    // The condition is never true, so this creates a third node whose unset value reads 0.0; the
    // copy below counts that node.
    assertEquals(0.0, dp.getDouble(v[1] == v[0] ? v[0] : g.createNode()), 0);
    assertEquals(1, g.getDataProviderKeys().length);
    Graph copy = g.createCopy();
    assertEquals(3, copy.N());
    assertEquals(1, copy.E());
  }

  @Test
  public void listCursorSurvivesRemoval() {
    NodeList l = new NodeList();
    Graph g = new Graph();
    for (int i = 0; i < 4; i++) {
      l.add(g.createNode());
    }
    int n = 0;
    for (YCursor c = l.cursor(); c.ok(); c.next()) {
      n++;
      // Removing the current item must not end the loop, so all 4 items are visited and the list
      // ends empty.
      l.remove(c.current());
    }
    assertEquals(4, n);
    assertTrue(l.isEmpty());
  }

  @Test
  public void moveSubGraphTakesInnerEdgesAndDropsCrossingOnes() {
    Node[] v = new Node[3];
    Graph g = path(3, v);
    Graph h = new Graph();
    final List types = new ArrayList();
    GraphListener l = new GraphListener() {
      public void onGraphEvent(GraphEvent ev) {
        // Records the node count of the graph that fired each event along with its type, which
        // tells g's events from h's.
        types.add(ev.getGraph().N() + ":" + ev.getType());
      }
    };
    g.addGraphListener(l);
    h.addGraphListener(l);
    NodeList moved = new NodeList(v[1]);
    moved.add(v[2]);
    // v1 and v2 move to h with their inner edge 1 -> 2, while 0 -> 1, which crosses between the
    // graphs, is dropped.
    g.moveSubGraph(moved, h);
    assertEquals("[3:5, 1:11, 2:10]", types.toString());
    assertEquals(1, g.N());
    assertEquals(0, g.E());
    assertEquals(2, h.N());
    assertEquals(1, h.E());
    assertSame(h, v[1].firstOutEdge().getGraph());
    // Indices are reassigned in h, so v2 takes index 1.
    assertEquals(1, v[2].index());
  }

  @Test
  public void relativeEdgePlacementAndSorting() {
    Graph g = new Graph();
    Node a = g.createNode();
    Node b = g.createNode();
    Edge e1 = g.createEdge(a, b);
    Edge e2 = g.createEdge(a, b);
    // The assertions show e0 placed before e1 among a's outgoing edges and after e1 and e2 among
    // b's incoming ones.
    Edge e0 = g.createEdge(a, e1, b, null, 1, 0);
    assertSame(e0, a.firstOutEdge());
    assertSame(e1, e0.nextOutEdge());
    assertSame(e0, b.firstInEdge().nextInEdge().nextInEdge());
    // The comparator orders edges by falling index (e0 is 2, e2 is 1, e1 is 0). Per the assertions
    // it sorts a's outgoing list, while b's incoming list, given null, keeps e1 first.
    g.sortEdges(null, new java.util.Comparator() {
      public int compare(Object x, Object y) {
        return ((Edge) y).index() - ((Edge) x).index();
      }
    });
    assertSame(e0, a.firstOutEdge());
    assertSame(e2, e0.nextOutEdge());
    assertSame(e1, b.firstInEdge());
  }

  @Test
  public void commandStreamUndoRedoAndLimit() {
    CommandStream cs = new CommandStream();
    Command[] c = new Command[3];
    for (int i = 0; i < 3; i++) {
      c[i] = new Command() {
        public void execute() {
        }

        public void undo() {
        }

        public void redo() {
        }
      };
    }
    // With room for two commands, pushing three drops c0, so after c2 and c1 are undone nothing is
    // left to undo and the start state cannot be reached.
    cs.setMaximumSize(2);
    Object start = cs.getActiveToken();
    cs.push(c[0]);
    cs.push(c[1]);
    cs.push(c[2]);
    assertSame(c[2], cs.backward());
    assertSame(c[1], cs.backward());
    assertFalse(cs.backwardPossible());
    assertFalse(cs.isActiveToken(start));
    assertSame(c[1], cs.forward());
    Object mark = cs.getActiveToken();
    // Pushing after an undo discards the redo branch that holds c2.
    cs.push(c[0]);
    assertFalse(cs.forwardPossible());
    assertSame(c[0], cs.backward());
    assertTrue(cs.isActiveToken(mark));
    // A size of 0 clears the history, and raising it again brings nothing back.
    cs.setMaximumSize(0);
    cs.setMaximumSize(2);
    assertFalse(cs.backwardPossible() || cs.forwardPossible());
  }

  @Test
  public void listSpliceReverseSortAndCyclicCells() {
    YList a = new YList();
    a.add("c");
    a.add("a");
    YList b = new YList();
    b.add("b");
    // splice moves b's items to the end of a and empties b, giving [c, a, b], which reverses to
    // [b, a, c].
    a.splice(b);
    assertTrue(b.isEmpty());
    a.reverse();
    assertEquals("[b, a, c]", a.toString());
    // YList works as a java.util.List, so Collections.sort and list equality apply to it.
    java.util.Collections.sort(a);
    assertEquals("[a, b, c]", a.toString());
    assertSame(a.firstCell(), a.cyclicSucc(a.lastCell()));
    assertSame(a.lastCell(), a.cyclicPred(a.firstCell()));
    assertEquals("b", a.removeCell(a.firstCell().succ()));
    assertEquals(java.util.Arrays.asList(new Object[] {"a", "c"}), a);
  }
}
