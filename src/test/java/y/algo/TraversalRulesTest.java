/*
 * Checks traversal rules the algorithms rest on. An undirected Dfs reports every edge exactly
 * once, including opposite edges and self-loops, and Bfs.getLayers honours direction and a layer
 * limit. The Trees helpers find centres and point a tree away from a chosen root.
 */
package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.Maps;

/** Rules of the traversals and tree helpers that the algorithms rest on. */
public class TraversalRulesTest {
  @Test
  public void undirectedDfsReportsEveryEdgeOnceAndSelfLoopsReachGray() {
    Graph g = new Graph();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, a);
    g.createEdge(b, b);
    g.createEdge(c, c);
    // seen counts reports per edge index, trees[0] counts tree edges and trees[1] counts calls to
    // lookFurther.
    final int[] seen = new int[g.E()];
    final int[] trees = new int[2];
    Dfs dfs = new Dfs() {
      protected void preTraverse(Edge e, Node w, boolean treeEdge) {
        seen[e.index()]++;
        trees[0] += treeEdge ? 1 : 0;
        // A self-loop that is not a tree edge leads back to a node still being expanded, so that
        // node must be GRAY.
        assertTrue(treeEdge || !e.isSelfLoop() || stateMap.get(w) == GRAY);
      }

      protected void lookFurther(Node v) {
        trees[1]++;
      }
    };
    dfs.start(g);
    for (int i = 0; i < seen.length; i++) {
      assertEquals(1, seen[i]);
    }
    // Only a -> b becomes a tree edge, since b -> a meets the already reached a and both
    // self-loops are non-tree.
    assertEquals(1, trees[0]);
    assertEquals(1, trees[1]);
  }

  @Test
  public void bfsLayersStopAtMaxLayersAndFollowDirection() {
    Graph g = new Graph();
    Node[] v = new Node[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[3], v[0]);
    NodeMap layer = Maps.createIndexNodeMap(new int[4]);
    assertEquals(3, Bfs.getLayers(g, new NodeList(v[0]), true, layer).length);
    // v3 is reached only against the edge 3 -> 0, so a directed run leaves its layer at -1.
    assertEquals(-1, layer.getInt(v[3]));
    // Undirected with two layers, the layers are {v0} and {v1, v3}; v2 would fall in a third layer
    // and stays -1.
    assertEquals(2, Bfs.getLayers(g, new NodeList(v[0]), false, layer, 2).length);
    assertEquals(1, layer.getInt(v[3]));
    assertEquals(-1, layer.getInt(v[2]));
    assertSame(v[3], Bfs.getLayers(g, new NodeList(v[0]), (byte) 1, layer, 5)[1].firstNode());
  }

  @Test
  public void treeCentersAndDirection() {
    // path 0 - 1 - 2 - 3 - 4 with a leaf 5 at 1, edges pointing every way
    Graph g = new Graph();
    Node[] v = new Node[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
    }
    g.createEdge(v[1], v[0]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[3], v[2]);
    g.createEdge(v[3], v[4]);
    g.createEdge(v[5], v[1]);
    assertSame(v[2], Trees.getCenterRoot(g));
    assertSame(v[1], Trees.getWeightedCenterNode(g));
    // Pointing every edge away from v0 reverses 1 -> 0, 3 -> 2 and 5 -> 1: three edges.
    assertEquals(3, Trees.directTree(g, v[0]).size());
    assertTrue(Trees.isRootedTree(g));
    assertSame(v[0], Trees.getRoot(g));
    // A tree's only spanning tree is itself: 5 edges for 6 nodes.
    assertEquals(5, SpanningTrees.uniform(g).size());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertTrue(ec.edge().target() != v[0]);
    }
  }
}
