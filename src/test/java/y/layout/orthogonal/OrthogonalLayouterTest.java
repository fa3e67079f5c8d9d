/*
 * Provides shared fixtures and geometric checks for orthogonal layouts, plus tests of
 * OrthogonalLayouter's options. graph and complete build small inputs, and run applies a layout
 * style. check verifies grid placement, non-overlap, orthogonality and node avoidance, and returns
 * the number of edge crossings; several tests then compare those counts or node sizes. order and
 * sameCycle compare the cyclic order of edges around each node before and after a sketch-based
 * layout. The group, pipeline and embedder tests reuse graph, complete, points and properCross.
 */
package y.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;

public class OrthogonalLayouterTest {

  /** Graph with n nodes of size 30x30 and the given edges (pairs of indices). */
  public static DefaultLayoutGraph graph(int n, int[] edges) {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      // Nodes fill rows of three, 100 apart: node i sits at column i % 3 and row i / 3, so node 4
      // is centred at (100, 100).
      g.setCenter(v[i], 100 * (i % 3), 100 * (i / 3));
    }
    // edges holds index pairs, so its length must be even, and each pair becomes one directed
    // edge.
    for (int i = 0; i < edges.length; i += 2) {
      g.createEdge(v[edges[i]], v[edges[i + 1]]);
    }
    return g;
  }

  /**
   * Returns the index pairs of the complete graph on n nodes, each unordered pair once with the
   * smaller index first. n(n-1)/2 pairs need n(n-1) ints, for example 12 ints for n = 4.
   */
  public static int[] complete(int n) {
    int[] e = new int[n * (n - 1)];
    int k = 0;
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        e[k++] = i;
        e[k++] = j;
      }
    }
    return e;
  }

  /**
   * The 3x3 grid graph in the placement of graph(9, ...), listing the six row edges first and then
   * the six column edges; it is planar.
   */
  static final int[] GRID3 = {0, 1, 1, 2, 3, 4, 4, 5, 6, 7, 7, 8, 0, 3, 3, 6, 1, 4, 4, 7, 2, 5, 5, 8};

  /**
   * Copies an edge's path into {x, y} pairs in list order; check treats the first and last pairs
   * as the ends at the source and target.
   */
  static double[][] points(LayoutGraph g, Edge e) {
    YList l = g.getPathList(e);
    double[][] p = new double[l.size()][];
    for (int i = 0; i < p.length; i++) {
      YPoint q = (YPoint) l.get(i);
      p[i] = new double[]{q.getX(), q.getY()};
    }
    return p;
  }

  /**
   * True when (x, y) lies strictly inside v's box shrunk by eps on every side. A negative eps
   * widens the box instead, so a point on the border counts as inside.
   */
  static boolean inside(LayoutGraph g, Node v, double x, double y, double eps) {
    return x > g.getX(v) + eps && x < g.getX(v) + g.getWidth(v) - eps
        && y > g.getY(v) + eps && y < g.getY(v) + g.getHeight(v) - eps;
  }

  /**
   * Checks that nodes are centred on grid points and do not overlap, and that every edge ends at
   * its nodes, is axis-parallel with bends on grid points and passes through no other node;
   * returns the number of proper crossings between edges.
   */
  static int check(LayoutGraph g, int grid) {
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      // The 1e-6 tolerance absorbs floating-point noise in the remainder; with grid 25, a centre
      // at 75 passes and one at 80 fails.
      assertEquals(0, g.getCenterX(nodes[i]) % grid, 1e-6);
      assertEquals(0, g.getCenterY(nodes[i]) % grid, 1e-6);
    }
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        Node a = nodes[i], b = nodes[j];
        // Boxes that merely touch count as apart, since the comparisons use <=.
        boolean apart = g.getX(a) + g.getWidth(a) <= g.getX(b) || g.getX(b) + g.getWidth(b) <= g.getX(a)
            || g.getY(a) + g.getHeight(a) <= g.getY(b) || g.getY(b) + g.getHeight(b) <= g.getY(a);
        assertTrue("nodes overlap", apart);
      }
    }
    int crossings = 0;
    Edge[] edges = g.getEdgeArray();
    for (int k = 0; k < edges.length; k++) {
      Edge e = edges[k];
      double[][] p = points(g, e);
      // With eps -1e-6 the box is widened slightly, so this asserts that the path starts on or
      // within the source node; the next assertion does the same for the target end.
      assertTrue(!inside(g, e.source(), p[0][0], p[0][1], -1e-6) == false);
      assertTrue(!inside(g, e.target(), p[p.length - 1][0], p[p.length - 1][1], -1e-6) == false);
      for (int i = 1; i < p.length; i++) {
        // Exact equality is required, so a segment that is off-axis by any amount fails.
        assertTrue("axis-parallel", p[i][0] == p[i - 1][0] || p[i][1] == p[i - 1][1]);
        // Only the inner points, which are the bends, must lie on the grid; the end points may sit
        // anywhere on the node border.
        if (i < p.length - 1) {
          assertEquals(0, p[i][0] % grid, 1e-6);
          assertEquals(0, p[i][1] % grid, 1e-6);
        }
        for (int s = 0; s < nodes.length; s++) {
          Node v = nodes[s];
          if (v == e.source() || v == e.target()) {
            continue;
          }
          double x0 = Math.min(p[i][0], p[i - 1][0]), x1 = Math.max(p[i][0], p[i - 1][0]);
          double y0 = Math.min(p[i][1], p[i - 1][1]), y1 = Math.max(p[i][1], p[i - 1][1]);
          // Overlap with the node's open box: touching its border is allowed, entering its
          // interior is not.
          boolean hit = x1 > g.getX(v) && x0 < g.getX(v) + g.getWidth(v)
              && y1 > g.getY(v) && y0 < g.getY(v) + g.getHeight(v);
          assertTrue("edge through node", !hit);
        }
      }
      // Each pair of edges is compared once. Segments of the same edge are never compared with
      // each other, so a self-crossing path adds nothing to the count.
      for (int k2 = k + 1; k2 < edges.length; k2++) {
        double[][] q = points(g, edges[k2]);
        for (int i = 1; i < p.length; i++) {
          for (int j = 1; j < q.length; j++) {
            if (properCross(p[i - 1], p[i], q[j - 1], q[j])) {
              crossings++;
            }
          }
        }
      }
    }
    return crossings;
  }

  /**
   * Counts only a horizontal and a vertical segment that meet at an interior point of both;
   * parallel or collinear pairs, shared end points and T-junctions return false. For example,
   * (0,0)-(10,0) against (5,-5)-(5,5) gives y = 0 and x = 5, and 0 < 5 < 10 and -5 < 0 < 5 both
   * hold, so the result is true.
   */
  public static boolean properCross(double[] a, double[] b, double[] c, double[] d) {
    boolean ph = a[1] == b[1], qh = c[1] == d[1];
    if (ph == qh) {
      return false;
    }
    // Swapping the arguments makes the first segment the horizontal one, so the test below has
    // only one case to handle.
    if (!ph) {
      return properCross(c, d, a, b);
    }
    double y = a[1], x = c[0];
    return Math.min(a[0], b[0]) < x && x < Math.max(a[0], b[0])
        && Math.min(c[1], d[1]) < y && y < Math.max(c[1], d[1]);
  }

  static LayoutGraph run(int style, int n, int[] edges) {
    DefaultLayoutGraph g = graph(n, edges);
    OrthogonalLayouter ol = new OrthogonalLayouter();
    ol.setLayoutStyle(style);
    ol.doLayout(g);
    return g;
  }

  @Test
  public void allStylesPlanarAndK5() {
    // Styles are looped by their numeric values 0 to 6. K4 and the 3x3 grid are planar and must be
    // drawn without crossings; K5 is not planar, so at least one crossing must remain.
    for (int style = 0; style <= 6; style++) {
      assertEquals("style " + style, 0, check(run(style, 4, complete(4)), 25));
      assertEquals("style " + style, 0, check(run(style, 9, GRID3), 25));
      int c = check(run(style, 5, complete(5)), 25);
      assertTrue("style " + style + " crossings " + c, c >= 1);
    }
  }

  @Test
  public void normalTreeOnTree() {
    int[] tree = {0, 1, 0, 2, 0, 3, 1, 4, 1, 5, 3, 6};
    assertEquals(0, check(run(OrthogonalLayouter.NORMAL_TREE_STYLE, 7, tree), 25));
    // a self-loop inside a tree part, and a K4 with trees hanging off two of its nodes
    check(run(OrthogonalLayouter.NORMAL_TREE_STYLE, 4, new int[]{0, 1, 1, 2, 1, 3, 2, 2}), 25);
    // For this graph and the self-loop graph above, the returned crossing count is discarded; only
    // check's own assertions must hold.
    check(run(OrthogonalLayouter.NORMAL_TREE_STYLE, 9, new int[]{0, 1, 0, 2, 0, 3, 1, 2, 1, 3, 2, 3,
        0, 4, 0, 5, 5, 6, 3, 7, 3, 8}), 25);
  }

  @Test
  public void styleShowsInNodeSizes() {
    // Node 0 has degree 6, nodes 1 and 2 have degree 2 through edge 1-2, and nodes 3 to 6 have
    // degree 1.
    int[] star = {0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 1, 2};
    LayoutGraph g = run(OrthogonalLayouter.UNIFORM_STYLE, 7, star);
    Node[] v = g.getNodeArray();
    for (int i = 1; i < v.length; i++) {
      // Under the uniform style, every node must match node 0's size exactly.
      assertEquals(g.getWidth(v[0]), g.getWidth(v[i]), 0);
      assertEquals(g.getHeight(v[0]), g.getHeight(v[i]), 0);
    }
    g = run(OrthogonalLayouter.BOX_STYLE, 7, star);
    v = g.getNodeArray();
    // Under the box style, the hub is taller than leaf 3, and degree-2 node 1 is at least as tall
    // as leaf 3.
    assertTrue(g.getHeight(v[0]) > g.getHeight(v[3]));
    assertTrue(g.getHeight(v[1]) >= g.getHeight(v[3]));
    g = run(OrthogonalLayouter.MIXED_STYLE, 7, star);
    v = g.getNodeArray();
    // Under the mixed style, the hub grows while a degree-1 node keeps its 30x30 input size.
    assertTrue(g.getHeight(v[0]) > 30);
    assertEquals(30, g.getHeight(v[3]), 0);
    assertEquals(30, g.getWidth(v[3]), 0);
  }

  /** Edges around v in clockwise order, by the angle of their end points at v. */
  static String order(LayoutGraph g, Node v, Node[] all) {
    // The map is keyed by angle, so values come out sorted by increasing atan2; because y grows
    // downward here, that order is clockwise on screen. Two edges leaving at the same angle share
    // a key, and only the later one is kept.
    java.util.TreeMap m = new java.util.TreeMap();
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      double[][] p = points(g, e);
      // q is the next point along the edge after the port at v, and a is that port, whichever end
      // of the edge v is.
      double[] q = e.source() == v ? p[1] : p[p.length - 2];
      double[] a = e.source() == v ? p[0] : p[p.length - 1];
      // direction away from the node: the port, or the first bend if the port is the centre
      double dx = a[0] - g.getCenterX(v), dy = a[1] - g.getCenterY(v);
      if (dx == 0 && dy == 0) {
        dx = q[0] - a[0];
        dy = q[1] - a[1];
      }
      // The value is the opposite node's position in all, so the result reads like [3, 0, 2, 1]
      // and does not depend on edge identity.
      m.put(new Double(Math.atan2(dy, dx)), new Integer(java.util.Arrays.asList(all).indexOf(e.opposite(v))));
    }
    String s = m.values().toString();
    return s;
  }

  /**
   * True when b is a rotation of a; for example, [3, 0, 2, 1] and [2, 1, 3, 0] match at r = 2. The
   * brackets are stripped and the entries split on ", ", and b must have at least as many entries
   * as a.
   */
  static boolean sameCycle(String a, String b) {
    String[] x = a.substring(1, a.length() - 1).split(", ");
    String[] y = b.substring(1, b.length() - 1).split(", ");
    for (int r = 0; r < x.length; r++) {
      boolean ok = true;
      for (int i = 0; i < x.length; i++) {
        ok &= x[(i + r) % x.length].equals(y[i]);
      }
      if (ok) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void sketchKeepsEmbedding() {
    for (int style = 0; style <= 6; style++) {
      // Builds a wheel: spokes from hub 4 to nodes 0 to 3 are created first, then the rim edges
      // 0-2, 2-1, 1-3 and 3-0.
      DefaultLayoutGraph g = graph(5, new int[]{4, 0, 4, 1, 4, 2, 4, 3, 0, 2, 2, 1, 1, 3, 3, 0});
      Node[] v = g.getNodeArray();
      // centre 4, neighbours clockwise 0 (east), 2 (south), 1 (west), 3 (north)
      g.setCenter(v[4], 0, 0);
      g.setCenter(v[0], 200, 0);
      g.setCenter(v[2], 0, 200);
      g.setCenter(v[1], -200, 0);
      g.setCenter(v[3], 0, -200);
      // Indices 4 to 7 pick the rim edges in creation order. Each gets a bend at the outer corner
      // between its ends, so the sketch has no crossings.
      g.getLayout(g.getEdgeArray()[4]).addPoint(200, 200);
      g.getLayout(g.getEdgeArray()[5]).addPoint(-200, 200);
      g.getLayout(g.getEdgeArray()[6]).addPoint(-200, -200);
      g.getLayout(g.getEdgeArray()[7]).addPoint(200, -200);
      // Before layout, the hub reads [3, 0, 2, 1]: north at angle -pi/2, east at 0, south at pi/2
      // and west at pi.
      String[] before = new String[5];
      for (int i = 0; i < 5; i++) {
        before[i] = order(g, v[i], v);
      }
      OrthogonalLayouter ol = new OrthogonalLayouter();
      ol.setLayoutStyle(style);
      // sameCycle below accepts any rotation of the recorded order, so ports may shift round a
      // node as long as the cyclic order of neighbours is kept.
      ol.setUseSketchDrawing(true);
      ol.doLayout(g);
      assertEquals(0, check(g, 25));
      for (int i = 0; i < 5; i++) {
        assertTrue(before[i] + " " + order(g, v[i], v), sameCycle(before[i], order(g, v[i], v)));
      }
    }
  }

  @Test
  public void dependencyCompactionAndLengthReduction() {
    // k = 0: debug compaction through the dependency package; 1: length reduction; 2: neither
    for (int k = 0; k < 3; k++) {
      DefaultLayoutGraph g = graph(9, GRID3);
      OrthogonalLayouter ol = new OrthogonalLayouter();
      ol.setDebugCompaction(k == 0);
      ol.setUseLengthReduction(k == 1);
      ol.doLayout(g);
      assertEquals(0, check(g, 25));
      // Collects the distinct centre y values, that is, the number of rows the nodes occupy.
      java.util.Set ys = new java.util.HashSet();
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        ys.add(new Double(g.getCenterY(nc.node())));
      }
      // without length reduction every node has its own row
      assertTrue(k == 2 ? ys.size() == 9 : ys.size() < 9);
    }
  }

  /**
   * Counts control points, which are the bends, over all edges of K_n. Randomization is turned off
   * so that runs differing only in the perceived-bends flag can be compared.
   */
  static int bends(int n, boolean perceived) {
    DefaultLayoutGraph g = graph(n, complete(n));
    OrthogonalLayouter ol = new OrthogonalLayouter();
    ol.setUseRandomization(false);
    ol.setPerceivedBendsOptimizationEnabled(perceived);
    ol.doLayout(g);
    int b = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      b += g.getLayout(ec.edge()).pointCount();
    }
    return b;
  }

  @Test
  public void perceivedBendsOptimizationPlacesPortsWhereEdgesArrive() {
    // K5 must need strictly fewer bends with the perceived-bends optimization than without it.
    assertTrue(bends(5, true) < bends(5, false));
  }

  @Test
  public void integratedEdgeLabelSitsBesideItsEdge() {
    // also on an edge of a tree part, which the tree layouter draws
    for (int k = 0; k < 2; k++) {
    // Edge index 4 is the fifth edge created, which is 6-7 in the grid graph and 1-5 in the tree.
    DefaultLayoutGraph g = k == 0 ? graph(9, GRID3) : graph(7, new int[]{0, 1, 0, 2, 0, 3, 1, 4, 1, 5, 3, 6});
    Edge e = g.getEdgeArray()[4];
    y.layout.EdgeLabelLayoutImpl label = new y.layout.EdgeLabelLayoutImpl();
    y.layout.FreeEdgeLabelModel model = new y.layout.FreeEdgeLabelModel();
    label.setEdgeLabelModel(model);
    // A 20x10 label box; the gap computation below relies on these sizes.
    label.setBox(new y.geom.YRectangle(0, 0, 20, 10));
    label.setModelParameter(model.getDefaultParameter());
    g.setLabelLayout(e, new y.layout.EdgeLabelLayout[]{label});
    OrthogonalLayouter ol = new OrthogonalLayouter();
    ol.setLayoutStyle(k == 0 ? OrthogonalLayouter.NORMAL_STYLE : OrthogonalLayouter.NORMAL_TREE_STYLE);
    ol.setIntegratedEdgeLabelingEnabled(true);
    ol.doLayout(g);
    assertEquals(0, check(g, 25));
    // Resolves the label's position after layout from its model parameter; the returned point is
    // used as the box's upper-left corner.
    YPoint at = model.getLabelPlacement(label.getBox(), g.getLayout(e), g.getLayout(e.source()),
        g.getLayout(e.target()), label.getModelParameter());
    double[][] p = points(g, e);
    double best = Double.MAX_VALUE;
    for (int i = 1; i < p.length; i++) {
      // gap between the label box and the segment
      double dx = Math.max(0, Math.max(Math.min(p[i][0], p[i - 1][0]) - (at.getX() + 20), at.getX() - Math.max(p[i][0], p[i - 1][0])));
      double dy = Math.max(0, Math.max(Math.min(p[i][1], p[i - 1][1]) - (at.getY() + 10), at.getY() - Math.max(p[i][1], p[i - 1][1])));
      best = Math.min(best, Math.max(dx, dy));
    }
    // The nearest segment must lie beside the label, neither touching or overlapping it (gap 0)
    // nor more than 3 away.
    assertTrue("gap " + best, best > 0 && best <= 3);
    }
  }
}
