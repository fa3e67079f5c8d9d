/*
 * Builds small graphs by hand and checks each y.algo algorithm against results that can be worked
 * out on paper. The graph and complete helpers create nodes in order and store them in the field
 * v, so tests name nodes by creation position and edges by the order of the pairs given. Every
 * call replaces v, so once a second graph is built, v refers to that graph only. marked turns a
 * boolean edge map into a count for the cycle tests, and each test builds its own graphs.
 */
package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.DataProviders;
import y.util.Maps;

/** The y.algo algorithms, each run on small graphs. */
public class AlgorithmsTest {
  /**
   * Nodes of the graph built last, v[i] being the i-th one created; g2 relies on it still holding
   * the cycle graph's nodes.
   */
  private Node[] v;

  /** Graph with n nodes and edges given as pairs of node positions. */
  private Graph graph(int n, int[] edges) {
    Graph g = new Graph();
    v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    // Reads the array two entries at a time, so {0, 1, 1, 2} gives 0 -> 1 and then 1 -> 2; an odd
    // length or a position of n or more throws ArrayIndexOutOfBoundsException. Tests depend on
    // this edge order through firstOutEdge, getEdgeArray and index-keyed maps.
    for (int i = 0; i < edges.length; i += 2) {
      g.createEdge(v[edges[i]], v[edges[i + 1]]);
    }
    return g;
  }

  /**
   * Joins each pair once, from the lower to the higher position, so n nodes get n(n-1)/2 edges: 6
   * for complete(4) and 10 for complete(5).
   */
  private Graph complete(int n) {
    Graph g = graph(n, new int[0]);
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    return g;
  }

  /**
   * Counts the edges of g whose value in m reads true, which the cycle tests use to see how many
   * edges an algorithm marked.
   */
  private static int marked(Graph g, EdgeMap m) {
    int count = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      count += m.getBool(ec.edge()) ? 1 : 0;
    }
    return count;
  }

  @Test
  public void bipartitions() {
    // Square 0-1-2-3-0 is an even cycle, so the colours must alternate, with v0 getting RED.
    Graph g = graph(4, new int[]{0, 1, 1, 2, 2, 3, 3, 0});
    NodeMap part = g.createNodeMap();
    assertTrue(Bipartitions.getBipartition(g, part));
    assertSame(Bipartitions.RED, part.get(v[0]));
    assertSame(Bipartitions.BLUE, part.get(v[1]));
    assertSame(Bipartitions.RED, part.get(v[2]));
    assertSame(Bipartitions.BLUE, part.get(v[3]));
    // A triangle is an odd cycle, so no two-colouring exists.
    assertFalse(Bipartitions.isBipartite(graph(3, new int[]{0, 1, 1, 2, 2, 0})));
  }

  @Test
  public void centrality() {
    Graph g = graph(3, new int[]{0, 1, 1, 2});
    NodeMap nm = g.createNodeMap();
    EdgeMap em = g.createEdgeMap();
    // Undirected and unweighted, only the pair 0, 2 routes through v1, giving 1 while the end
    // nodes get 0; edge 0 -> 1 lies on the paths 0-1 and 0-2, giving 2.
    Centrality.nodeEdgeBetweenness(g, nm, em, false, null);
    assertEquals(1, nm.getDouble(v[1]), 1e-9);
    assertEquals(0, nm.getDouble(v[0]), 1e-9);
    assertEquals(2, em.getDouble(v[0].firstOutEdge()), 1e-9);
    // A constant weight of 2 changes no shortest path, and 0 -> 2 is still the only directed path
    // through v1.
    Centrality.nodeBetweenness(g, nm, true, DataProviders.createConstantDataProvider(new Double(2)));
    assertEquals(1, nm.getDouble(v[1]), 1e-9);
    // Edge 1 -> 2 lies on the directed paths 1 -> 2 and 0 -> 2, so it scores 2.
    Centrality.edgeBetweenness(g, em, true, null);
    assertEquals(2, em.getDouble(v[1].firstOutEdge()), 1e-9);

    // The expected values are the reciprocal of the summed distances: v1 has 1 + 1 = 2, giving
    // 0.5, and v0 has 1 + 2 = 3, giving 1/3.
    Centrality.closenessCentrality(g, nm, false, null);
    assertEquals(0.5, nm.getDouble(v[1]), 1e-9);
    assertEquals(1 / 3.0, nm.getDouble(v[0]), 1e-9);
    // Doubling every edge doubles v1's sum to 4, giving 0.25.
    Centrality.closenessCentrality(g, nm, false, DataProviders.createConstantDataProvider(new Double(2)));
    assertEquals(0.25, nm.getDouble(v[1]), 1e-9);

    // The expected values are the reciprocal of the largest distance: v1 reaches both ends in 1,
    // giving 1, and v2 needs 2 to reach v0, giving 0.5.
    Centrality.graphCentrality(g, nm, false, null);
    assertEquals(1, nm.getDouble(v[1]), 1e-9);
    assertEquals(0.5, nm.getDouble(v[2]), 1e-9);
    // Directed with weight 2, v0 reaches v2 at distance 4, giving 0.25, while v2 has no outgoing
    // edge and scores 0.
    Centrality.graphCentrality(g, nm, true, DataProviders.createConstantDataProvider(new Double(2)));
    assertEquals(0.25, nm.getDouble(v[0]), 1e-9);
    assertEquals(0, nm.getDouble(v[2]), 1e-9);

    Centrality.degreeCentrality(g, nm, true, true);
    assertEquals(2, nm.getDouble(v[1]), 1e-9);
    // Per the expected values, v0's single outgoing edge yields 2.5, while v2, which has only an
    // incoming edge, gets 0.
    Centrality.weightCentrality(g, nm, false, true, DataProviders.createConstantDataProvider(new Double(2.5)));
    assertEquals(2.5, nm.getDouble(v[0]), 1e-9);
    assertEquals(0, nm.getDouble(v[2]), 1e-9);
    // Degrees 1, 2, 1 divided by the largest, 2, give 0.5 for v0 and 1 for v1.
    Centrality.degreeCentrality(g, nm, true, true);
    Centrality.normalize(g, nm);
    assertEquals(0.5, nm.getDouble(v[0]), 1e-9);
    assertEquals(1, nm.getDouble(v[1]), 1e-9);
  }

  @Test
  public void cycles() {
    // cycle 1 -> 2 -> 3 -> 1, entered from 0 and left to 4
    Graph g = graph(5, new int[]{0, 1, 1, 2, 2, 3, 3, 1, 3, 4});
    // The only directed cycle is 1 -> 2 -> 3 -> 1, so the result has 3 edges and none of them
    // leaves v0 or enters v4.
    EdgeList cycle = Cycles.findCycle(g, true);
    assertEquals(3, cycle.size());
    for (EdgeCursor ec = cycle.edges(); ec.ok(); ec.next()) {
      assertTrue(ec.edge().source() != v[0] && ec.edge().target() != v[4]);
    }
    assertEquals(3, Cycles.findAllCycleEdges(g, true).size());

    EdgeMap m = g.createEdgeMap();
    // Both marking methods are expected to mark a single edge, since one removal breaks the only
    // cycle.
    Cycles.findCycleEdgesDFS(g, m);
    assertEquals(1, marked(g, m));
    Cycles.findCycleEdges(g, m);
    assertEquals(1, marked(g, m));
    // Edges are removed while the cursor runs, which rests on cursors surviving removal of their
    // current element, as GraphTest shows for node cursors.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (m.getBool(ec.edge())) {
        g.removeEdge(ec.edge());
      }
    }
    // With the marked edge gone the graph is acyclic, so every cycle query now comes back empty or
    // zero.
    assertTrue(GraphChecker.isAcyclic(g));
    assertTrue(Cycles.findCycle(g, true).isEmpty());
    Cycles.findCycleEdges(g, m);
    assertEquals(0, marked(g, m));
    assertEquals(0, Cycles.findAllCycleEdges(g, true).size());
  }

  @Test
  public void graphChecker() {
    // On the directed path 0 -> 1 -> 2 there is no way back, so it is not strongly connected, and
    // v1 is a cut node, so it is not biconnected. Because v0 reaches every node and each node has
    // at most one child, it is a rooted 1-ary tree.
    Graph path = graph(3, new int[]{0, 1, 1, 2});
    assertTrue(GraphChecker.isAcyclic(path));
    assertTrue(GraphChecker.isConnected(path));
    assertFalse(GraphChecker.isStronglyConnected(path));
    assertFalse(GraphChecker.isBiconnected(path));
    assertTrue(GraphChecker.isTree(path));
    assertTrue(GraphChecker.isRootedTree(path));
    assertTrue(GraphChecker.isNaryTree(path, 1));
    assertTrue(GraphChecker.isForest(path));

    // Root v1 has three children, so this is a tree of degree 3 but not of degree 2.
    Graph star = graph(4, new int[]{1, 0, 1, 2, 1, 3});
    assertTrue(GraphChecker.isNaryTree(star, 3));
    assertFalse(GraphChecker.isNaryTree(star, 2));
    // Edges 0 -> 1 <- 2 form a tree when direction is ignored, yet no node reaches all the others,
    // so it is not rooted.
    Graph inverted = graph(3, new int[]{0, 1, 2, 1});
    assertTrue(GraphChecker.isTree(inverted));
    assertFalse(GraphChecker.isRootedTree(inverted));
    // Two separate edges make two trees, so this is a forest but not a tree.
    Graph forest = graph(4, new int[]{0, 1, 2, 3});
    assertFalse(GraphChecker.isTree(forest));
    assertTrue(GraphChecker.isForest(forest));

    Graph cycle = graph(3, new int[]{0, 1, 1, 2, 2, 0});
    assertTrue(GraphChecker.isCyclic(cycle));
    assertTrue(GraphChecker.isStronglyConnected(cycle));
    assertTrue(GraphChecker.isBiconnected(cycle));
    assertFalse(GraphChecker.isBipartite(cycle));
    assertFalse(GraphChecker.isForest(cycle));
    assertTrue(GraphChecker.isSimple(cycle));
    assertTrue(GraphChecker.isSelfLoopFree(cycle));
    assertTrue(GraphChecker.isMultipleEdgeFree(cycle));
    // g2 reads v, which still holds this triangle's nodes because no graph was built in between.
    g2(cycle);

    // K4 is planar; K5 and K3,3 (v0, v1 and v2 each joined to v3, v4 and v5) are not.
    assertTrue(GraphChecker.isPlanar(complete(4)));
    assertFalse(GraphChecker.isPlanar(complete(5)));
    assertFalse(GraphChecker.isPlanar(graph(6, new int[]{0, 3, 0, 4, 0, 5, 1, 3, 1, 4, 1, 5, 2, 3, 2, 4, 2, 5})));
  }

  private void g2(Graph cycle) {
    // a reverse edge keeps it simple but not multiple-edge free, a parallel one neither
    Edge back = cycle.createEdge(v[1], v[0]);
    assertTrue(GraphChecker.isSimple(cycle));
    assertFalse(GraphChecker.isMultipleEdgeFree(cycle));
    // Redirecting back to 0 -> 1 makes it parallel to the existing 0 -> 1 edge.
    cycle.changeEdge(back, v[0], v[1]);
    assertFalse(GraphChecker.isSimple(cycle));
    cycle.createEdge(v[2], v[2]);
    assertFalse(GraphChecker.isSelfLoopFree(cycle));
  }

  @Test
  public void graphConnectivity() {
    // triangle 0 1 2 sharing node 2 with triangle 2 3 4; node 5 alone
    Graph g = graph(6, new int[]{0, 1, 1, 2, 2, 0, 2, 3, 3, 4, 4, 2});
    NodeMap comp = g.createNodeMap();
    // v0 to v4 form one component through the shared v2 and v5 forms the second; numbers are per
    // node, so v0 and v4 share one.
    assertEquals(2, GraphConnectivity.connectedComponents(g, comp));
    assertEquals(comp.getInt(v[0]), comp.getInt(v[4]));
    assertEquals(2, GraphConnectivity.connectedComponents(g).length);

    EdgeMap bic = g.createEdgeMap();
    NodeMap cut = g.createNodeMap();
    // Each triangle is one biconnected component and the edgeless v5 adds none; v2, where the
    // triangles meet, is the only cut node.
    assertEquals(2, GraphConnectivity.biconnectedComponents(g, bic, cut));
    assertTrue(cut.getBool(v[2]));
    assertFalse(cut.getBool(v[0]) || cut.getBool(v[3]));
    // v0's first edge 0 -> 1 and v1's edge 1 -> 2 lie in the first triangle, and v3's edge 3 -> 4
    // lies in the second.
    assertEquals(bic.getInt(v[0].firstOutEdge()), bic.getInt(v[1].firstOutEdge()));
    assertTrue(bic.getInt(v[0].firstOutEdge()) != bic.getInt(v[3].firstOutEdge()));

    // 0 -> 1 -> 2 -> 0 and 2 -> 3 -> 4 -> 2 are directed cycles sharing v2, so v0 to v4 form one
    // strong component and v5 another.
    assertEquals(2, GraphConnectivity.stronglyConnectedComponents(g).length);
    boolean[] mark = new boolean[g.N()];
    // Following edges from v3, the path 3 -> 4 -> 2 -> 0 reaches v0, while nothing reaches v5;
    // mark is indexed by node index and sized g.N().
    GraphConnectivity.reachable(g, v[3], true, mark);
    assertTrue(mark[v[0].index()] && !mark[v[5].index()]);

    NodeList start = new NodeList(v[0]);
    // Within two steps along edges, v0 reaches v1 and then v2; the start node is not counted.
    assertEquals(2, GraphConnectivity.getSuccessors(g, start, 2).size());
    // Against edge direction, v3 has v2 at one step and v1 and v4 at two, giving 3.
    assertEquals(3, GraphConnectivity.getPredecessors(g, new NodeList(v[3]), 2).size());
    // Ignoring direction, v0 has v1 and v2 at one step and v3 and v4 at two, giving 4.
    assertEquals(4, GraphConnectivity.getNeighbors(g, start, 2).size());

    // One added edge ties in v5, but v2 is still a cut node, so making the graph biconnected must
    // add more.
    assertEquals(1, GraphConnectivity.makeConnected(g).size());
    assertTrue(GraphConnectivity.isConnected(g));
    assertFalse(GraphConnectivity.makeBiconnected(g).isEmpty());
    assertTrue(GraphConnectivity.isBiconnected(g));
  }

  @Test
  public void selfLoopsMakeNoCutNodes() {
    // triangle with a self-loop at node 0, where the search starts
    Graph g = graph(3, new int[]{0, 0, 0, 1, 1, 2, 2, 0});
    EdgeMap bic = g.createEdgeMap();
    NodeMap cut = g.createNodeMap();
    // The self-loop at v0, where the search starts, must neither split the triangle nor make v0 a
    // cut node.
    assertEquals(1, GraphConnectivity.biconnectedComponents(g, bic, cut));
    assertFalse(cut.getBool(v[0]));
    // v0's first outgoing edge is the self-loop, created first, and v1's is 1 -> 2, so equal
    // numbers place the self-loop in the triangle's component.
    assertEquals(bic.getInt(v[0].firstOutEdge()), bic.getInt(v[1].firstOutEdge()));

    // edge 1 -> 0 with a self-loop at 0, node 2 alone
    g = graph(3, new int[]{1, 0, 0, 0});
    GraphConnectivity.makeConnected(g);
    GraphConnectivity.makeBiconnected(g);
    // cut is recreated because the earlier map belongs to the previous graph.
    GraphConnectivity.biconnectedComponents(g, g.createEdgeMap(), cut = g.createNodeMap());
    assertTrue(GraphConnectivity.isBiconnected(g));
    assertFalse(cut.getBool(v[0]) || cut.getBool(v[1]) || cut.getBool(v[2]));
  }

  @Test
  public void networkSimplexRank() {
    // a -> b (length 1), b -> d (1), a -> c (1), c -> d (1), a -> d (3); weight 1 each
    Graph g = graph(4, new int[]{0, 1, 1, 3, 0, 2, 2, 3, 0, 3});
    // Lengths are indexed by edge index and so follow the order of the pairs above, which makes a
    // -> d the fifth edge, with length 3.
    final int[] length = {1, 1, 1, 1, 3};
    EdgeMap len = Maps.createIndexEdgeMap(length);
    NodeMap rank = g.createNodeMap();
    new NetworkSimplex().rank(g, rank, null, len);
    int total = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Each edge's span is target rank minus source rank and must be at least its length.
      int span = rank.getInt(e.target()) - rank.getInt(e.source());
      assertTrue(span >= length[e.index()]);
      total += span;
    }
    // d must lie 3 above a; b and c may lie anywhere between: 3 + 3 + 3 = 9
    assertEquals(9, total);
    // v0, the only node with no incoming edge, is expected at rank 0.
    assertEquals(0, rank.getInt(v[0]));
  }

  @Test
  public void nodeOrders() {
    // Edges 2 -> 0 -> 3 and 2 -> 1 -> 3 make v2 the only source and v3 the only sink.
    Graph g = graph(4, new int[]{2, 0, 0, 3, 2, 1, 1, 3});
    int[] topo = new int[4];
    // topo[index] holds each node's position, so every edge must point from a smaller position to
    // a larger one.
    assertTrue(NodeOrders.topological(g, topo));
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertTrue(topo[ec.edge().source().index()] < topo[ec.edge().target().index()]);
    }
    assertSame(v[2], NodeOrders.topological(g).firstNode());
    // Wherever the search starts, the sink v3 finishes first and the source v2, which no other
    // node reaches, finishes last.
    NodeList completion = NodeOrders.dfsCompletion(g);
    assertSame(v[3], completion.firstNode());
    assertSame(v[2], completion.lastNode());
    Graph cyclic = graph(2, new int[]{0, 1, 1, 0});
    // A two-node cycle has no topological order, which is reported as false.
    assertFalse(NodeOrders.topological(cyclic, new int[2]));

    // st-order of a wheel: every inner node has a neighbour before and after it
    Graph w = graph(5, new int[]{0, 1, 1, 2, 2, 3, 3, 0, 4, 0, 4, 1, 4, 2, 4, 3});
    int[] st = new int[5];
    Edge first = w.firstEdge();
    // With first edge 0 -> 1, its source v0 takes number 0 and its target v1 the last number, 4.
    NodeOrders.st(w, st, first);
    assertEquals(0, st[v[0].index()]);
    assertEquals(4, st[v[1].index()]);
    for (NodeCursor nc = w.nodes(); nc.ok(); nc.next()) {
      int lower = 0;
      int higher = 0;
      for (NodeCursor mc = nc.node().neighbors(); mc.ok(); mc.next()) {
        lower += st[mc.node().index()] < st[nc.node().index()] ? 1 : 0;
        higher += st[mc.node().index()] > st[nc.node().index()] ? 1 : 0;
      }
      // Every node but v0 needs a lower neighbour, and every node but v1 a higher one.
      assertTrue(nc.node() == v[0] || lower > 0);
      assertTrue(nc.node() == v[1] || higher > 0);
    }
    assertEquals(5, NodeOrders.st(w).size());
  }

  @Test
  public void transitivity() {
    Graph g = graph(4, new int[]{0, 1, 1, 2, 2, 3});
    EdgeList added = new EdgeList();
    // The path 0 -> 1 -> 2 -> 3 gains 0 -> 2, 1 -> 3 and 0 -> 3, so 3 edges are added and there
    // are 6 in all.
    Transitivity.transitiveClosure(g, added);
    assertEquals(3, added.size());
    assertEquals(6, g.E());
    assertTrue(g.containsEdge(v[0], v[3]) && g.containsEdge(v[1], v[3]));
    // Reduction drops every edge implied by a longer path, leaving the three path edges.
    Transitivity.transitiveReduction(g);
    assertEquals(3, g.E());
    assertTrue(g.containsEdge(v[0], v[1]) && g.containsEdge(v[2], v[3]));
    assertFalse(g.containsEdge(v[0], v[2]));
  }

  @Test
  public void treeFragmentIsTreeOnlyWithOneEdgeLessThanNodes() {
    Graph g = graph(3, new int[] {0, 1, 1, 2, 2, 0});
    TreeFragment f = new TreeFragment();
    for (int i = 0; i < 3; i++) {
      f.addNode(v[i]);
    }
    Edge[] e = g.getEdgeArray();
    // Two triangle edges on three nodes make a tree; after the third edge and a parallel 0 -> 2,
    // four edges on three nodes do not.
    f.addEdge(e[0]);
    f.addEdge(e[1]);
    assertTrue(f.isTree());
    f.addEdge(e[2]);
    f.addEdge(g.createEdge(v[0], v[2]));
    assertFalse(f.isTree());
  }

  @Test
  public void unionFind() {
    UnionFind uf = new UnionFind();
    UnionFind.Element a = uf.makeSet("a");
    UnionFind.Element b = uf.makeSet("b");
    UnionFind.Element c = uf.makeSet("c");
    assertFalse(uf.connected(a, b));
    // union merges a and b, so find gives one representative for both, while c stays apart.
    uf.union(a, b);
    assertTrue(uf.connected(a, b));
    assertSame(uf.find(a), uf.find(b));
    assertNotSame(uf.find(a), uf.find(c));
    assertEquals("c", uf.getObject(c));
    // detachAll separates a and b again.
    uf.detachAll(Arrays.asList(new Object[]{a, b}));
    assertFalse(uf.connected(a, b));
  }
}
