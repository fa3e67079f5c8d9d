package y.layout.planar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import y.base.Edge;
import y.base.EdgeMap;
import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * Takes the planar embedding from the current drawing (the sketch).
 * <p>
 * Edge crossings of the drawing become crossing nodes; the cyclic order of the edges around each
 * node is the order of their first segments by angle. The outer face is the face around the
 * drawing. If the drawing gives no valid planar embedding (for example when nodes share one
 * place), the combinatorial embedder takes over.
 */
public class DrawingEmbedder {
  private EdgeMap noLayoutEdgeMap;
  private boolean keepBends;

  /**
   * Sets the map that receives, for each edge, Boolean.TRUE if its drawing gives no direction to
   * embed it by (the edge is then placed freely), and Boolean.FALSE otherwise.
   */
  public void setNoLayoutEdgeMap(EdgeMap map) {
    noLayoutEdgeMap = map;
  }

  /** If true, the bends of the drawing become bend nodes of the embedding. */
  public void setKeepBends(boolean b) {
    keepBends = b;
  }

  /** Embeds the working graph of the representation as its sketch says. */
  public void embed(OrthogonalRepresentation rep) {
    rep.normalize();
    if (keepBends) {
      // splitEdge appends edges, so only the edges present before the loop are visited, and the
      // while loop follows each edge's chain of new parts. Paths are flat x, y pairs; more than
      // four values means at least one bend.
      int m0 = rep.m;
      for (int k = 0; k < m0; k++) {
        int e = k;
        while (rep.alive[e] && rep.path[e] != null && rep.path[e].length > 4) {
          double[] p = rep.path[e];
          // Splits at the first bend, and the new edge from rot[d][0] takes the rest. For a path
          // of three points (six values), e keeps start and bend, e2 gets bend and end, and the
          // loop stops.
          int d = rep.splitEdge(e, OrthogonalRepresentation.BEND, p[2], p[3]);
          int e2 = rep.rot[d][0];
          rep.path[e] = new double[]{p[0], p[1], p[2], p[3]};
          double[] rest = new double[p.length - 2];
          System.arraycopy(p, 2, rest, 0, rest.length);
          rep.path[e2] = rest;
          e = e2;
        }
      }
    }
    // Crossing nodes are added before the angle sort so that their rotations get sorted too.
    insertCrossings(rep);
    rep.splitParallel();
    // Sized after all splits; edges added later by the fallback embedder lie beyond its length.
    boolean[] degenerate = new boolean[rep.m];
    for (int v = 0; v < rep.n; v++) {
      sortByAngle(rep, v, degenerate);
    }
    rep.computeFaces();
    if (!isPlanarEmbedding(rep)) {
      CombinatorialEmbedder ce = new CombinatorialEmbedder();
      // Fixed seed, so the same drawing always falls back to the same embedding.
      ce.setUseRandomization(false);
      ce.embed(rep);
    } else {
      // The outer face is the one with the largest absolute shoelace sum (twice its area); a unit
      // square gives 2. On a tie the first face is kept.
      double best = -1;
      for (int f = 0; f < rep.faceCount; f++) {
        int[] darts = rep.faceDarts(f);
        double a = 0;
        for (int i = 0; i < darts.length; i++) {
          int u = rep.dartSource(darts[i]), w = rep.dartTarget(darts[i]);
          a += rep.px[u] * rep.py[w] - rep.px[w] * rep.py[u];
        }
        if (Math.abs(a) > best) {
          best = Math.abs(a);
          rep.outerDart = darts[0];
        }
      }
    }
    if (noLayoutEdgeMap != null) {
      for (int i = 0; i < rep.edges.size(); i++) {
        Edge e = (Edge) rep.edges.get(i);
        int[] c = (int[]) rep.chains.get(e);
        boolean free = false;
        // Chain entries past the array's length count as not degenerate.
        for (int j = 1; j < c.length; j++) {
          free |= c[j] < degenerate.length && degenerate[c[j]];
        }
        noLayoutEdgeMap.set(e, free ? Boolean.TRUE : Boolean.FALSE);
      }
      rep.noLayout = new java.util.HashMap();
      for (int i = 0; i < rep.edges.size(); i++) {
        Object e = rep.edges.get(i);
        rep.noLayout.put(e, noLayoutEdgeMap.get(e));
      }
    }
  }

  /** Turns every proper crossing of two edge paths into a crossing node. */
  private static void insertCrossings(OrthogonalRepresentation rep) {
    // Only the original edges are tested; each crossing node takes the intersection point as its
    // position.
    int m0 = rep.m;
    List[] at = new List[m0];
    for (int a = 0; a < m0; a++) {
      if (!rep.alive[a] || rep.path[a] == null) {
        continue;
      }
      for (int b = a + 1; b < m0; b++) {
        if (!rep.alive[b] || rep.path[b] == null) {
          continue;
        }
        double[] p = rep.path[a], q = rep.path[b];
        for (int i = 0; i + 3 < p.length; i += 2) {
          for (int j = 0; j + 3 < q.length; j += 2) {
            // The position along an edge is its segment number plus the parameter, so a crossing
            // at t = 0.25 in the segment starting at p[4] gets 2.25, and sorting orders crossings
            // along the edge.
            double[] x = cross(p[i], p[i + 1], p[i + 2], p[i + 3], q[j], q[j + 1], q[j + 2], q[j + 3]);
            if (x != null) {
              int d = rep.addNode(OrthogonalRepresentation.CROSSING, null, 0, 0);
              rep.px[d] = x[0];
              rep.py[d] = x[1];
              add(at, a, i / 2 + x[2], d);
              add(at, b, j / 2 + x[3], d);
            }
          }
        }
      }
    }
    for (int a = 0; a < m0; a++) {
      if (at[a] == null) {
        continue;
      }
      Collections.sort(at[a], new java.util.Comparator() {
        public int compare(Object x, Object y) {
          return Double.compare(((double[]) x)[0], ((double[]) y)[0]);
        }
      });
      // Splits from the last crossing backward: path[a] keeps the front part, so the segment
      // numbers of the remaining crossings stay valid.
      for (int i = at[a].size() - 1; i >= 0; i--) {
        double[] c = (double[]) at[a].get(i);
        int d = (int) c[1];
        double[] p = rep.path[a];
        int seg = (int) Math.floor(c[0]);
        double[] pt = new double[]{rep.px[d], rep.py[d], 2 * seg + 2};
        double[][] parts = OrthogonalRepresentation.splitPath(p, pt);
        rep.splitEdge(a, d);
        int e2 = rep.rot[d][rep.deg[d] - 2];
        rep.path[a] = parts[0];
        rep.path[e2] = parts[1];
      }
    }
  }

  private static void add(List[] at, int e, double pos, int d) {
    if (at[e] == null) {
      at[e] = new ArrayList();
    }
    at[e].add(new double[]{pos, d});
  }

  private static double[] cross(double ax, double ay, double bx, double by,
                                double cx, double cy, double dx, double dy) {
    double d1 = orient(cx, cy, dx, dy, ax, ay);
    double d2 = orient(cx, cy, dx, dy, bx, by);
    double d3 = orient(ax, ay, bx, by, cx, cy);
    double d4 = orient(ax, ay, bx, by, dx, dy);
    // Only proper crossings count; a touching end point, a shared node or collinear segments give
    // a zero orientation and are skipped.
    if (d1 * d2 >= 0 || d3 * d4 >= 0) {
      return null;
    }
    // t and u are the parameters on ab and cd. For c = (0,0), d = (2,0), a = (1,1), b = (1,-1): d1
    // = 2, d2 = -2, t = 0.5, point (1,0).
    double t = d1 / (d1 - d2);
    double u = d3 / (d3 - d4);
    return new double[]{ax + t * (bx - ax), ay + t * (by - ay), t, u};
  }

  private static double orient(double ax, double ay, double bx, double by, double cx, double cy) {
    return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
  }

  /**
   * Sorts the rotation of v by the angle of each edge's first segment, counter-clockwise on the
   * screen, the orientation in which the drawing step reads rotations.
   */
  private static void sortByAngle(OrthogonalRepresentation rep, int v, boolean[] degenerate) {
    int k = rep.deg[v];
    final double[] ang = new double[k];
    Integer[] idx = new Integer[k];
    for (int i = 0; i < k; i++) {
      int e = rep.rot[v][i];
      idx[i] = new Integer(i);
      double[] p = rep.path[e];
      // An edge with no path counts as the straight line between its end nodes.
      if (p == null) {
        p = new double[]{rep.px[rep.src[e]], rep.py[rep.src[e]], rep.px[rep.tgt[e]], rep.py[rep.tgt[e]]};
      }
      double dx = 0, dy = 0;
      if (rep.src[e] == v) {
        // The first point that differs from v's end gives the direction; for an edge that ends at
        // v, the path is read from its end.
        for (int j = 2; j < p.length && dx == 0 && dy == 0; j += 2) {
          dx = p[j] - p[0];
          dy = p[j + 1] - p[1];
        }
      } else {
        int l = p.length;
        for (int j = l - 4; j >= 0 && dx == 0 && dy == 0; j -= 2) {
          dx = p[j] - p[l - 2];
          dy = p[j + 1] - p[l - 1];
        }
      }
      // Every point equals v's end, so there is no direction: the angle falls back to atan2(0, 0)
      // = 0 and the edge is marked for the no-layout map.
      if (dx == 0 && dy == 0) {
        degenerate[e] = true;
      }
      ang[i] = Math.atan2(dy, dx);
    }
    java.util.Arrays.sort(idx, new java.util.Comparator() {
      public int compare(Object a, Object b) {
        // Sorted by descending mathematical angle, which is counter-clockwise on a screen whose y
        // grows downward.
        return Double.compare(ang[((Integer) b).intValue()], ang[((Integer) a).intValue()]);
      }
    });
    int[] r = new int[k + 1];
    for (int i = 0; i < k; i++) {
      r[i] = rep.rot[v][idx[i].intValue()];
    }
    rep.rot[v] = r;
  }

  /** Euler's formula per component: the rotation system is a planar embedding. */
  private static boolean isPlanarEmbedding(OrthogonalRepresentation rep) {
    int[][] adj = rep.adjacency();
    int[] comp = new int[rep.n];
    java.util.Arrays.fill(comp, -1);
    int withEdges = 0, isolated = 0, edges = 0;
    for (int v = 0; v < rep.n; v++) {
      if (comp[v] >= 0) {
        continue;
      }
      if (adj[v].length == 0) {
        isolated++;
        comp[v] = v;
        continue;
      }
      withEdges++;
      // Nodes are marked before they are pushed, so the stack never holds more than n entries.
      int[] stack = new int[rep.n];
      int sp = 0;
      stack[sp++] = v;
      comp[v] = v;
      while (sp > 0) {
        int u = stack[--sp];
        for (int i = 0; i < adj[u].length; i++) {
          int w = rep.other(adj[u][i], u);
          if (comp[w] < 0) {
            comp[w] = v;
            stack[sp++] = w;
          }
        }
      }
    }
    for (int e = 0; e < rep.m; e++) {
      if (rep.alive[e]) {
        edges++;
      }
    }
    // Each component with edges must give V - E + F = 2, counting its own outer face, and each
    // isolated node adds 1 with no face; a lone triangle gives 3 - 3 + 2 = 2.
    return rep.n - edges + rep.faceCount == 2 * withEdges + isolated;
  }
}
