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
  static DefaultLayoutGraph graph(int n, int[] edges) {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      g.setCenter(v[i], 100 * (i % 3), 100 * (i / 3));
    }
    for (int i = 0; i < edges.length; i += 2) {
      g.createEdge(v[edges[i]], v[edges[i + 1]]);
    }
    return g;
  }

  static int[] complete(int n) {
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

  static final int[] GRID3 = {0, 1, 1, 2, 3, 4, 4, 5, 6, 7, 7, 8, 0, 3, 3, 6, 1, 4, 4, 7, 2, 5, 5, 8};

  static double[][] points(LayoutGraph g, Edge e) {
    YList l = g.getPathList(e);
    double[][] p = new double[l.size()][];
    for (int i = 0; i < p.length; i++) {
      YPoint q = (YPoint) l.get(i);
      p[i] = new double[]{q.getX(), q.getY()};
    }
    return p;
  }

  static boolean inside(LayoutGraph g, Node v, double x, double y, double eps) {
    return x > g.getX(v) + eps && x < g.getX(v) + g.getWidth(v) - eps
        && y > g.getY(v) + eps && y < g.getY(v) + g.getHeight(v) - eps;
  }

  /** Checks job 1 and returns the number of proper crossings between edges. */
  static int check(LayoutGraph g, int grid) {
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      assertEquals(0, g.getCenterX(nodes[i]) % grid, 1e-6);
      assertEquals(0, g.getCenterY(nodes[i]) % grid, 1e-6);
      for (int j = i + 1; j < nodes.length; j++) {
        Node a = nodes[i], b = nodes[j];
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
      assertTrue(!inside(g, e.source(), p[0][0], p[0][1], -1e-6) == false);
      assertTrue(!inside(g, e.target(), p[p.length - 1][0], p[p.length - 1][1], -1e-6) == false);
      for (int i = 1; i < p.length; i++) {
        assertTrue("axis-parallel", p[i][0] == p[i - 1][0] || p[i][1] == p[i - 1][1]);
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
          boolean hit = x1 > g.getX(v) && x0 < g.getX(v) + g.getWidth(v)
              && y1 > g.getY(v) && y0 < g.getY(v) + g.getHeight(v);
          assertTrue("edge through node", !hit);
        }
      }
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

  static boolean properCross(double[] a, double[] b, double[] c, double[] d) {
    boolean ph = a[1] == b[1], qh = c[1] == d[1];
    if (ph == qh) {
      return false;
    }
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
    for (int style = 0; style <= 6; style++) {
      assertEquals("style " + style, 0, check(run(style, 4, complete(4)), 25));
      assertEquals("style " + style, 0, check(run(style, 9, GRID3), 25));
      int c = check(run(style, 5, complete(5)), 25);
      assertTrue("style " + style + " crossings " + c, c >= 1);
    }
  }
}
