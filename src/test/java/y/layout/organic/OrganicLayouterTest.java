/*
 * Checks OrganicLayouter in deterministic mode, mostly on the 12-node grid built by grid(). Each
 * test configures one or more layouters, runs doLayout and compares centers, edge lengths and node
 * boxes before and after or between runs. The areas covered are overlaps, edge length,
 * reproducibility, sphere of action, initial placement, gravity, the duration cap, the tree
 * beautifier and group policies.
 */
package y.layout.organic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupingKeys;

import org.junit.Test;

public class OrganicLayouterTest {
  /** A 3x4 grid with two diagonals: connected, not a tree. */
  static Node[] grid(LayoutGraph g) {
    // Nodes are 30 x 30 at scattered start points ((41i) mod 97, (67i) mod 89); node 3, for
    // example, starts at (26, 23). There are nine row edges (i mod 4 < 3), eight column edges (i <
    // 8) and two diagonals, 19 edges in all.
    Node[] v = new Node[12];
    for (int i = 0; i < 12; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      g.setLocation(v[i], (i * 41) % 97, (i * 67) % 89);
    }
    for (int i = 0; i < 12; i++) {
      if (i % 4 < 3) {
        g.createEdge(v[i], v[i + 1]);
      }
      if (i < 8) {
        g.createEdge(v[i], v[i + 4]);
      }
    }
    g.createEdge(v[0], v[5]);
    g.createEdge(v[6], v[11]);
    return v;
  }

  static OrganicLayouter layouter() {
    OrganicLayouter ol = new OrganicLayouter();
    // Deterministic mode makes two runs on identically built graphs comparable coordinate by
    // coordinate.
    ol.setActivateDeterministicMode(true);
    return ol;
  }

  static void assertNoOverlaps(LayoutGraph g) {
    for (NodeCursor a = g.nodes(); a.ok(); a.next()) {
      for (NodeCursor b = g.nodes(); b.ok(); b.next()) {
        Node u = a.node();
        Node w = b.node();
        // Visits each unordered pair once by node index and applies the same side-by-side rule
        // with a slack of 1e-6.
        if (u.index() < w.index()) {
          boolean apart = g.getX(u) + g.getWidth(u) <= g.getX(w) + 1e-6
              || g.getX(w) + g.getWidth(w) <= g.getX(u) + 1e-6
              || g.getY(u) + g.getHeight(u) <= g.getY(w) + 1e-6
              || g.getY(w) + g.getHeight(w) <= g.getY(u) + 1e-6;
          assertTrue("overlap " + u + " " + w, apart);
        }
      }
    }
  }

  static double dist(LayoutGraph g, Node a, Node b) {
    return Math.hypot(g.getCenterX(a) - g.getCenterX(b), g.getCenterY(a) - g.getCenterY(b));
  }

  static double meanEdgeLength(LayoutGraph g) {
    // Mean distance between edge end centers. A graph with no edges gives 0 / 0, which is NaN.
    double sum = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      sum += dist(g, ec.edge().source(), ec.edge().target());
    }
    return sum / g.edgeCount();
  }

  static double[] centers(LayoutGraph g) {
    // Flattened as [x0, y0, x1, y1, ...] by node index, so arrays from two identically built
    // graphs line up entry by entry.
    double[] c = new double[2 * g.nodeCount()];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      c[2 * nc.node().index()] = g.getCenterX(nc.node());
      c[2 * nc.node().index() + 1] = g.getCenterY(nc.node());
    }
    return c;
  }

  @Test
  public void connectedGraphIsSpreadAndDeterministic() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = grid(g);
    layouter().doLayout(g);
    assertNoOverlaps(g);
    double adjacent = meanEdgeLength(g);
    double other = 0;
    int n = 0;
    for (int i = 0; i < 12; i++) {
      for (int j = i + 1; j < 12; j++) {
        // Only pairs with no edge in either direction count toward the non-adjacent average.
        if (v[i].getEdgeTo(v[j]) == null && v[j].getEdgeTo(v[i]) == null) {
          other += dist(g, v[i], v[j]);
          n++;
        }
      }
    }
    // Adjacent nodes must lie closer on average than non-adjacent ones.
    assertTrue(adjacent < other / n);
    // A second, identical graph laid out separately must reproduce every center within 1e-9.
    DefaultLayoutGraph h = new DefaultLayoutGraph();
    grid(h);
    layouter().doLayout(h);
    double[] a = centers(g);
    double[] b = centers(h);
    for (int i = 0; i < a.length; i++) {
      assertEquals(a[i], b[i], 1e-9);
    }
  }

  @Test
  public void preferredEdgeLengthAndExponentsReachTheDrawing() {
    double[] mean = new double[4];
    // Run 0 is the baseline with length 60, run 1 uses length 200, and runs 2 and 3 raise
    // repulsion and attraction to 2.
    for (int k = 0; k < 4; k++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      grid(g);
      OrganicLayouter ol = layouter();
      ol.setPreferredEdgeLength(k == 1 ? 200 : 60);
      if (k == 2) {
        ol.setRepulsion(2);
      }
      if (k == 3) {
        ol.setAttraction(2);
      }
      ol.doLayout(g);
      assertNoOverlaps(g);
      mean[k] = meanEdgeLength(g);
    }
    // A preferred length of 200 must stretch the mean edge length to more than 1.5 times the
    // baseline. The exponents only have to change it measurably.
    assertTrue(mean[1] > 1.5 * mean[0]);
    assertTrue(Math.abs(mean[2] - mean[0]) > 1e-3);
    assertTrue(Math.abs(mean[3] - mean[0]) > 1e-3);
  }

  @Test
  public void onlySelectedNodesMove() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = grid(g);
    NodeMap sel = g.createNodeMap();
    // Only the first grid row, nodes 0 to 3, is selected. AS_IS starts from the sketch, so every
    // unselected node must keep its center exactly while at least one selected node moves.
    for (int i = 0; i < 4; i++) {
      sel.setBool(v[i], true);
    }
    g.addDataProvider(OrganicLayouter.SPHERE_OF_ACTION_NODES, sel);
    double[] before = centers(g);
    OrganicLayouter ol = layouter();
    ol.setSphereOfAction(OrganicLayouter.ONLY_SELECTION);
    ol.setInitialPlacement(OrganicLayouter.AS_IS);
    ol.doLayout(g);
    double[] after = centers(g);
    int moved = 0;
    for (int i = 0; i < 12; i++) {
      boolean same = Math.abs(before[2 * i] - after[2 * i]) < 1e-6 && Math.abs(before[2 * i + 1] - after[2 * i + 1]) < 1e-6;
      if (i >= 4) {
        assertTrue("unselected node " + i + " moved", same);
      } else if (!same) {
        moved++;
      }
    }
    assertTrue(moved > 0);
  }

  @Test
  public void mainlySelectionPullsInTheUnselectedNeighbours() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node center = g.createNode();
    g.setSize(center, 30, 30);
    NodeMap sel = g.createNodeMap();
    sel.setBool(center, true);
    // four unselected leaves, 600 away from the selected center in all four directions
    int[][] at = {{600, 0}, {0, 600}, {-600, 0}, {0, -600}};
    Node[] leaves = new Node[4];
    for (int i = 0; i < 4; i++) {
      leaves[i] = g.createNode();
      g.setSize(leaves[i], 30, 30);
      g.setLocation(leaves[i], at[i][0], at[i][1]);
      g.createEdge(center, leaves[i]);
    }
    g.addDataProvider(OrganicLayouter.SPHERE_OF_ACTION_NODES, sel);
    OrganicLayouter ol = layouter();
    ol.setSphereOfAction(OrganicLayouter.MAINLY_SELECTION);
    ol.setInitialPlacement(OrganicLayouter.AS_IS);
    ol.doLayout(g);
    for (int i = 0; i < 4; i++) {
      assertTrue("leaf " + i + " at " + dist(g, center, leaves[i]), dist(g, center, leaves[i]) < 250);
    }
  }

  @Test
  public void initialPlacementDecidesWhetherTheSketchMatters() {
    // Each placement runs twice. Run 0 keeps grid()'s scattered sketch, and run 1 moves the nodes
    // onto a 4 x 3 lattice with spacing 300.
    byte[] placements = {OrganicLayouter.ZERO, OrganicLayouter.AS_IS, OrganicLayouter.RANDOM};
    for (int k = 0; k < placements.length; k++) {
      double[][] result = new double[2][];
      for (int run = 0; run < 2; run++) {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node[] v = grid(g);
        if (run == 1) {
          for (int i = 0; i < 12; i++) {
            g.setLocation(v[i], 300 * (i % 4), 300 * (i / 4));
          }
        }
        OrganicLayouter ol = layouter();
        ol.setInitialPlacement(placements[k]);
        ol.doLayout(g);
        assertNoOverlaps(g);
        result[run] = centers(g);
      }
      // Sum of absolute differences over all center coordinates of the two runs.
      double diff = 0;
      for (int i = 0; i < result[0].length; i++) {
        diff += Math.abs(result[0][i] - result[1][i]);
      }
      // only an as-is start depends on where the nodes were
      assertEquals(placements[k] == OrganicLayouter.AS_IS, diff > 1e-3);
    }
  }

  @Test
  public void gravityPullsTheNodesTogether() {
    double[] spread = new double[2];
    for (int k = 0; k < 2; k++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = grid(g);
      // An extra leaf with no set location hangs off node 11. The spread is the sum of distances
      // from each node to the centroid, and gravity 2 must give a smaller spread than gravity 0.
      Node far = g.createNode();
      g.setSize(far, 30, 30);
      g.createEdge(v[11], far);
      OrganicLayouter ol = layouter();
      ol.setGravityFactor(k == 0 ? 0 : 2);
      ol.doLayout(g);
      double cx = 0;
      double cy = 0;
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        cx += g.getCenterX(nc.node()) / g.nodeCount();
        cy += g.getCenterY(nc.node()) / g.nodeCount();
      }
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        spread[k] += Math.hypot(g.getCenterX(nc.node()) - cx, g.getCenterY(nc.node()) - cy);
      }
    }
    assertTrue(spread[1] < spread[0]);
  }

  @Test
  public void maximumDurationStopsTheRun() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = new Node[400];
    // 400 nodes with no size set, and two edges from each node i > 0, one of them to node i / 2.
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      if (i > 0) {
        g.createEdge(v[i], v[(i * 7) % i]);
        g.createEdge(v[i], v[i / 2]);
      }
    }
    OrganicLayouter ol = layouter();
    // A very high iteration factor combined with a 50 ms cap. Wall-clock time must stay under one
    // second.
    ol.setIterationFactor(1000);
    ol.setMaximumDuration(50);
    long start = System.currentTimeMillis();
    ol.doLayout(g);
    // the same run without the limit takes seconds
    assertTrue(System.currentTimeMillis() - start < 1000);
  }

  @Test
  public void treeBeautifierFansOutTheHangingTrees() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = grid(g);
    // two trees hang off corner 0 and one off corner 11
    Node[] t = new Node[7];
    // Trees t0 (with t1 and t2) and t3 hang off corner 0, and t4 (with t5 and t6) hangs off corner
    // 11. The edge t6 -> t4 points toward the tree's root.
    for (int i = 0; i < t.length; i++) {
      t[i] = g.createNode();
      g.setSize(t[i], 30, 30);
    }
    g.createEdge(v[0], t[0]);
    g.createEdge(t[0], t[1]);
    g.createEdge(t[0], t[2]);
    g.createEdge(v[0], t[3]);
    g.createEdge(v[11], t[4]);
    g.createEdge(t[4], t[5]);
    g.createEdge(t[6], t[4]);
    OrganicLayouter ol = layouter();
    ol.setActivateTreeBeautifier(true);
    ol.doLayout(g);
    assertNoOverlaps(g);
    // The beautifier must neither add nor remove nodes: 12 grid nodes plus 7 tree nodes.
    assertEquals(19, g.nodeCount());
    // the fan of corner 0 points away from the grid: its nodes lie farther from the grid's
    // center than corner 0 itself
    double cx = 0;
    double cy = 0;
    for (int i = 0; i < 12; i++) {
      cx += g.getCenterX(v[i]) / 12;
      cy += g.getCenterY(v[i]) / 12;
    }
    // r0 is corner 0's distance from the grid centroid. Each of t0 to t3 must lie farther out.
    double r0 = Math.hypot(g.getCenterX(v[0]) - cx, g.getCenterY(v[0]) - cy);
    for (int i = 0; i < 4; i++) {
      assertTrue(Math.hypot(g.getCenterX(t[i]) - cx, g.getCenterY(t[i]) - cy) > r0);
    }
    // grandchildren lie on the second ring, farther out than their parent
    assertTrue(dist(g, v[0], t[1]) > dist(g, v[0], t[0]));
    assertTrue(dist(g, v[11], t[5]) > dist(g, v[11], t[4]));
  }

  @Test
  public void treeBeautifierFansKeepClearOfTheOtherNodes() {
    // Nine nodes of assorted sizes. The edges include the cycle 3 -> 6 -> 8 -> 3, and the layout
    // must still leave no overlaps.
    int[][] sizes = {{19, 13}, {38, 16}, {46, 19}, {18, 45}, {33, 47}, {20, 45}, {41, 24}, {17, 18}, {27, 41}};
    int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {2, 4}, {3, 5}, {3, 6}, {1, 7}, {6, 8}, {8, 3}, {2, 7}};
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = new Node[sizes.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], sizes[i][0], sizes[i][1]);
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(v[edges[i][0]], v[edges[i][1]]);
    }
    OrganicLayouter ol = layouter();
    ol.setActivateTreeBeautifier(true);
    ol.doLayout(g);
    assertNoOverlaps(g);
  }

  @Test
  public void groupNodePoliciesAreHonoured() {
    // Each policy runs on a fresh grid with a 200 x 200 group at (-10, -10) that holds nodes 0, 1
    // and 4.
    byte[] policies = {OrganicLayouter.LAYOUT_GROUPS_POLICY, OrganicLayouter.FIXED_GROUPS_POLICY,
        OrganicLayouter.IGNORE_GROUPS_POLICY};
    for (int k = 0; k < policies.length; k++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = grid(g);
      Node group = g.createNode();
      g.setLocation(group, -10, -10);
      g.setSize(group, 200, 200);
      NodeMap isGroup = g.createNodeMap();
      NodeMap id = g.createNodeMap();
      NodeMap parentId = g.createNodeMap();
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        id.set(nc.node(), nc.node());
      }
      isGroup.setBool(group, true);
      Node[] inner = {v[0], v[1], v[4]};
      for (int i = 0; i < inner.length; i++) {
        parentId.set(inner[i], group);
      }
      g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
      g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, id);
      g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentId);
      // Offsets between the inner nodes are recorded before the layout. Under the fixed policy
      // they must survive unchanged.
      double dx = g.getX(v[1]) - g.getX(v[0]);
      double dy = g.getY(v[4]) - g.getY(v[0]);
      OrganicLayouter ol = layouter();
      ol.setGroupNodePolicy(policies[k]);
      ol.doLayout(g);
      if (policies[k] == OrganicLayouter.FIXED_GROUPS_POLICY) {
        // the group moves as a rigid body
        assertEquals(dx, g.getX(v[1]) - g.getX(v[0]), 1e-6);
        assertEquals(dy, g.getY(v[4]) - g.getY(v[0]), 1e-6);
      }
      // Under every policy the group's box must cover each inner node's 30 x 30 box.
      for (int i = 0; i < inner.length; i++) {
        assertTrue(g.getX(group) <= g.getX(inner[i]) + 1e-6);
        assertTrue(g.getY(group) <= g.getY(inner[i]) + 1e-6);
        assertTrue(g.getX(group) + g.getWidth(group) >= g.getX(inner[i]) + 30 - 1e-6);
        assertTrue(g.getY(group) + g.getHeight(group) >= g.getY(inner[i]) + 30 - 1e-6);
      }
    }
  }
}
