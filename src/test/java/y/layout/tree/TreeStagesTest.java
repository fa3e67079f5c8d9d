/*
 * Runs the other tree layouts on small graphs built with TreeLayouterTest.build and checks the
 * results geometrically. These are BalloonLayouter, TreeReductionStage wrapping a core layouter,
 * and ARTreeLayouter inside TreeComponentLayouter. Each test builds a fresh graph, configures one
 * layouter and runs doLayout once per configuration. It then asserts on node boxes, angles between
 * centers, edge counts or edge paths, and most tests also call the shared assertNoOverlaps.
 */
package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static y.layout.tree.TreeLayouterTest.TREE;
import static y.layout.tree.TreeLayouterTest.assertNoOverlaps;
import static y.layout.tree.TreeLayouterTest.build;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.CanonicMultiStageLayouter;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;

import org.junit.Test;

public class TreeStagesTest {
  /**
   * Direction from the center of from to the center of to, in radians within (-π, π], as
   * Math.atan2 returns it.
   */
  private static double angle(LayoutGraph g, Node from, Node to) {
    return Math.atan2(g.getCenterY(to) - g.getCenterY(from), g.getCenterX(to) - g.getCenterX(from));
  }

  @Test
  public void balloonPlacesChildrenAroundTheirParent() {
    byte[] orders = {BalloonLayouter.CHILD_ORDERING_POLICY_COMPACT, BalloonLayouter.CHILD_ORDERING_POLICY_SYMMETRIC};
    byte[] roots = {BalloonLayouter.DIRECTED_ROOT, BalloonLayouter.CENTER_ROOT, BalloonLayouter.WEIGHTED_CENTER_ROOT};
    // Six runs, one for each pairing of child ordering policy and root node policy, all on TREE.
    for (int i = 0; i < orders.length; i++) {
      for (int j = 0; j < roots.length; j++) {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node[] v = build(g, 8, TREE);
        BalloonLayouter bl = new BalloonLayouter();
        bl.setChildOrderingPolicy(orders[i]);
        bl.setRootNodePolicy(roots[j]);
        bl.doLayout(g);
        assertNoOverlaps(g);
        // every child lies at least the minimal edge length away from its parent
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
          Node s = ec.edge().source();
          Node t = ec.edge().target();
          // Distance between the two node centers, which must reach getMinimalEdgeLength for every
          // edge.
          double d = Math.hypot(g.getCenterX(s) - g.getCenterX(t), g.getCenterY(s) - g.getCenterY(t));
          assertTrue(d >= bl.getMinimalEdgeLength());
        }
      }
    }
  }

  @Test
  public void balloonFromSketchKeepsTheOrderAroundTheRoot() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = build(g, 5, new int[][] {{0, 1}, {0, 2}, {0, 3}, {0, 4}});
    // The root sits at the origin with its children 100 away on the axes. Seen from the root,
    // atan2 gives child 1 the angle 0, child 2 -π/2, child 3 π and child 4 π/2.
    g.setCenter(v[0], 0, 0);
    g.setCenter(v[1], 100, 0);
    g.setCenter(v[2], 0, -100);
    g.setCenter(v[3], -100, 0);
    g.setCenter(v[4], 0, 100);
    BalloonLayouter bl = new BalloonLayouter();
    bl.setFromSketchModeEnabled(true);
    bl.doLayout(g);
    assertNoOverlaps(g);
    // the cyclic order of the children around the root is the sketch's: 1, 4, 3, 2 by rising angle
    int[] cyclic = {1, 4, 3, 2};
    int turns = 0;
    for (int k = 0; k < 4; k++) {
      double a = angle(g, v[0], v[cyclic[k]]);
      double b = angle(g, v[0], v[cyclic[(k + 1) % 4]]);
      // Counts the steps where the next child's angle is lower. Traced on the sketch: 0 to π/2 to
      // π rise, π to -π/2 drops, and -π/2 to 0 rises, so there is one drop. Any rotation of the
      // same cyclic order also gives exactly one drop, while the reversed order gives three.
      turns += b < a ? 1 : 0;
    }
    assertEquals(1, turns);
  }

  @Test
  public void balloonOrdersManyChildrenWhoseWeightsFormAChain() {
    // 40 leaves whose areas rise by 600 (below the weight tolerance of 1000, so only neighbours
    // tie) while their widths fall, so that the angle sum orders neighbours against their weights
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node root = g.createNode();
    java.util.Random random = new java.util.Random(5);
    // this shuffle of the children is one on which the array sort finds the broken order
    int[] order = new int[40];
    for (int i = 0; i < order.length; i++) {
      int j = random.nextInt(i + 1);
      order[i] = order[j];
      order[j] = i;
    }
    for (int k = 0; k < order.length; k++) {
      int i = order[k];
      Node v = g.createNode();
      double w = 400 - 5 * i;
      // Child i is 400 - 5i wide and (900 + 600i)/w high, so its area is 900 + 600i. Child 0 is
      // 400 by 2.25 with area 900, and child 39 is 205 wide with area 24300. Children are created
      // in shuffled order, so node order does not follow weight order.
      g.setSize(v, w, (900 + 600 * i) / w);
      g.createEdge(root, v);
    }
    BalloonLayouter bl = new BalloonLayouter();
    bl.doLayout(g);
    // Only non-overlap is asserted, besides the run finishing without an exception.
    assertNoOverlaps(g);
  }

  @Test
  public void treeReductionRoutesTheNonTreeEdges() {
    // Edges 1→3, 1→4 and 3→4 close the cycle 1-3-4, and 0→2, 2→5 and 5→0 close the cycle 0-2-5, so
    // the graph is no tree.
    int[][] edges = {{0, 1}, {0, 2}, {1, 3}, {1, 4}, {2, 5}, {3, 4}, {5, 0}};
    for (int r = 0; r < 2; r++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      build(g, 6, edges);
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        // Every edge first gets one bend at (500, 500), so an edge whose path nothing replaced
        // would still show it.
        g.getLayout(ec.edge()).addPoint(500, 500);
      }
      final TreeReductionStage stage = new TreeReductionStage();
      TreeLayouter tl = new TreeLayouter();
      tl.setLayoutStyle(TreeLayouter.ORTHOGONAL_STYLE);
      stage.setCoreLayouter(tl);
      // A one-element array lets the anonymous router count, since it may only capture a final
      // local.
      final int[] routed = new int[1];
      if (r == 0) {
        // In run 0 the stage's own straight-line router handles the non-tree edges. In run 1 the
        // stage marks them under the key routeMe and hands them to a router that counts them.
        stage.setNonTreeEdgeRouter(stage.createStraightlineRouter());
      } else {
        stage.setNonTreeEdgeSelectionKey("routeMe");
        stage.setNonTreeEdgeRouter(new Layouter() {
          public boolean canLayout(LayoutGraph graph) {
            return true;
          }

          public void doLayout(LayoutGraph graph) {
            DataProvider dp = graph.getDataProvider("routeMe");
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
              // Only edges the stage marked in routeMe are counted, and they are made straight by
              // dropping all their bends.
              if (dp.getBool(ec.edge())) {
                routed[0]++;
                graph.getLayout(ec.edge()).clearPoints();
              }
            }
          }
        });
      }
      stage.doLayout(g);
      assertNoOverlaps(g);
      assertEquals(7, g.edgeCount());
      // a spanning tree of 6 nodes has 5 edges, so 2 edges are not in the tree
      int straight = 0;
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        // An edge still holding its single bend at x 500 would mean neither the core nor the
        // router replaced its path.
        boolean old = g.getLayout(ec.edge()).pointCount() == 1 && g.getLayout(ec.edge()).getPoint(0).x == 500;
        assertTrue(!old);
        straight += g.getLayout(ec.edge()).pointCount() == 0 ? 1 : 0;
      }
      // The two non-tree edges end without bends in both modes, so at least two straight edges are
      // expected; tree edges may be straight as well.
      assertTrue(straight >= 2);
      if (r == 1) {
        assertEquals(2, routed[0]);
        // The test expects the stage to remove its selection provider after the run, so routeMe is
        // gone from the graph.
        assertEquals(null, g.getDataProvider("routeMe"));
      }
    }
  }

  @Test
  public void treeReductionLaysOutAGraphOfSeveralComponents() {
    // two components, each with a cycle: 0..3 and 4..7
    int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {4, 5}, {5, 6}, {6, 7}, {7, 4}};
    CanonicMultiStageLayouter[] cores = {new TreeLayouter(), new BalloonLayouter()};
    for (int c = 0; c < cores.length; c++) {
      // the cores lay out one tree only, without their own splitting into components
      cores[c].enableOnlyCore();
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = build(g, 8, edges);
      TreeReductionStage stage = new TreeReductionStage();
      stage.setCoreLayouter(cores[c]);
      stage.setNonTreeEdgeRouter(stage.createStraightlineRouter());
      stage.doLayout(g);
      assertNoOverlaps(g);
      // the graph keeps its own edges and no joining edge
      assertEquals(edges.length, g.edgeCount());
      for (int i = 0; i < edges.length; i++) {
        assertTrue(v[edges[i][0]].getEdgeTo(v[edges[i][1]]) != null);
      }
    }
  }

  @Test
  public void arTreeLayouterPutsTheRootInTheUpperLeftCorner() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    int[][] edges = new int[12][];
    for (int i = 0; i < 12; i++) {
      // Edges 0 to 5 run from root 0 to nodes 1 to 6, and edges 6 to 11 run from node i-5 to node
      // i+1, such as 1 → 7 and 6 → 12. The root thus has six children with one child each.
      edges[i] = new int[] {i < 6 ? 0 : (i - 5), i + 1};
    }
    Node[] v = build(g, 13, edges);
    ARTreeLayouter ar = new ARTreeLayouter();
    ar.setRootPlacement(ARTreeLayouter.PLACEMENT_CORNER_TOP);
    ar.setVerticalSpace(10);
    ar.setHorizontalSpace(10);
    ar.setBendDistance(20);
    ar.enableOnlyCore();
    TreeComponentLayouter tcl = new TreeComponentLayouter(ar);
    tcl.doLayout(g);
    assertNoOverlaps(g);
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      minX = Math.min(minX, g.getX(nc.node()));
      minY = Math.min(minY, g.getY(nc.node()));
      maxX = Math.max(maxX, g.getX(nc.node()) + g.getWidth(nc.node()));
      maxY = Math.max(maxY, g.getY(nc.node()) + g.getHeight(nc.node()));
    }
    // The root's top-left corner must equal the minimum x and the minimum y over all node boxes.
    assertEquals(minX, g.getX(v[0]), 1e-6);
    assertEquals(minY, g.getY(v[0]), 1e-6);
    // six children of the root go into rows, so the drawing is far from a single line
    assertTrue((maxX - minX) / (maxY - minY) < 3 && (maxY - minY) / (maxX - minX) < 3);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      y.base.YList path = g.getPathList(ec.edge());
      for (int i = 1; i < path.size(); i++) {
        y.geom.YPoint p = (y.geom.YPoint) path.get(i - 1);
        y.geom.YPoint q = (y.geom.YPoint) path.get(i);
        // Every edge segment must be horizontal or vertical within 1e-6.
        assertTrue(Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
      }
    }
  }

  @Test
  public void treeComponentLayouterTurnsTreesAwayFromTheRest() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // a square cycle 0-1-2-3 whose corner 0 carries the tree 4..7
    Node[] v = build(g, 8, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 4}, {4, 5}, {4, 6}, {6, 7}});
    // The cycle nodes start on the corners of a 100 by 100 square, while the tree nodes 4 to 7
    // keep their scattered start positions from build.
    g.setCenter(v[0], 0, 0);
    g.setCenter(v[1], 0, 100);
    g.setCenter(v[2], 100, 100);
    g.setCenter(v[3], 100, 0);
    ARTreeLayouter ar = new ARTreeLayouter();
    ar.enableOnlyCore();
    TreeComponentLayouter tcl = new TreeComponentLayouter(ar);
    tcl.setOrientationOptimizationActive(true);
    tcl.doLayout(g);
    assertNoOverlaps(g);
    // Cycle nodes 0 and 2 must keep their sketch centers, so orientation optimization has to leave
    // the non-tree part where it was drawn.
    assertEquals(0, g.getCenterX(v[0]), 1e-6);
    assertEquals(0, g.getCenterY(v[0]), 1e-6);
    assertEquals(100, g.getCenterX(v[2]), 1e-6);
    Edge e = v[0].firstOutEdge();
    assertTrue(e != null);
  }
}
