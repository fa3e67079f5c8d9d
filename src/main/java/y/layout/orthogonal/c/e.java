package y.layout.orthogonal.c;

import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * The node size phase: turns the grid points of the nodes into node boxes.
 * <p>
 * Modes: 0 box (every node a box whose size follows its degree), 1 mixed (nodes of degree at most
 * four keep their size, the others are boxes), 2 fixed mixed and 3 fixed box (every node keeps its
 * size). A node always grows as far as its ports need: the edges meet the top and bottom sides one
 * grid apart (and at most one edge each meets the west and east sides).
 */
public abstract class e {
  /** The mode, 0 to 3. */
  protected short mode;

  /** Runs the phase on the representation. */
  public void apply(OrthogonalRepresentation rep) {
    // Only input nodes are sized; all other node kinds keep their width and height.
    int g = rep.grid;
    for (int v = 0; v < rep.n; v++) {
      if (rep.kind[v] != OrthogonalRepresentation.REAL) {
        continue;
      }
      int[] ports = ports(rep, v);
      // Only input edges count; augmentation edges do not enlarge a node.
      int deg = ports[0] + ports[1];
      double need = needWidth(rep, v);
      double w = rep.width[v], h = rep.height[v];
      // Modes 2 and 3 never make boxes, so there the node keeps its size apart from the width its
      // ports need.
      boolean box = mode == 0 || (mode == 1 && deg > 4);
      if (box) {
        // Integer halving: degree 0 to 2 gives 1 grid, 5 gives 3 grids. Mode 0 sets the size
        // outright, mode 1 only grows it.
        double side = g * Math.max(1, (deg + 1) / 2);
        w = mode == 0 ? side : Math.max(side, w);
        h = mode == 0 ? side : Math.max(side, h);
      }
      // The width never ends below need, in any mode.
      rep.width[v] = Math.max(w, need);
      rep.height[v] = h;
    }
  }

  /** Number of input edge pieces that meet v from above (index 0) and from below (index 1). */
  public static int[] ports(OrthogonalRepresentation rep, int v) {
    int[] r = new int[2];
    for (int i = 0; i < rep.deg[v]; i++) {
      int e = rep.rot[v][i];
      if (rep.origEdge[e] != null) {
        int w = rep.other(e, v);
        r[rep.stNumber[w] < rep.stNumber[v] ? 0 : 1]++;
      }
    }
    return r;
  }

  /** The smallest width whose grid points take the ports of v on its top and bottom sides. */
  public static double needWidth(OrthogonalRepresentation rep, int v) {
    int[][] p = sides(rep, v);
    // Example: k = 3 gives 2.5 grids, k = 4 gives 4.5 grids, and k = 0 or 1 gives 0.5 grids.
    int k = Math.max(p[0].length, p[1].length);
    // ports run from -(k-1)/2 to ceil((k-1)/2) grid steps around the centre, inside the box
    return 2 * (k / 2) * rep.grid + rep.grid / 2.0;
  }

  /**
   * The input edge pieces at v by the side of the node they meet: {top, bottom, west, east}, top
   * and bottom sorted by column. Pieces from above meet the top, pieces from below the bottom;
   * only the leftmost piece of a side whose column lies left of the node's middle may instead
   * meet the west side along the node's centre line (and the rightmost one the east side), taken
   * from the side with more pieces. Such a piece passes no other piece of the node.
   */
  public static int[][] sides(final OrthogonalRepresentation rep, int v) {
    int[] t = new int[rep.deg[v]], b = new int[rep.deg[v]];
    int nt = 0, nb = 0;
    for (int i = 0; i < rep.deg[v]; i++) {
      int e = rep.rot[v][i];
      if (rep.origEdge[e] != null) {
        if (rep.stNumber[rep.other(e, v)] < rep.stNumber[v]) {
          t[nt++] = e;
        } else {
          b[nb++] = e;
        }
      }
    }
    t = sorted(rep, t, nt);
    b = sorted(rep, b, nb);
    double mid = center(rep, v);
    int west = -1, east = -1;
    // A side qualifies only through its first piece after sorting. In a tie the top side gives the
    // west piece.
    boolean wt = nt > 0 && rep.col[t[0]] < mid, wb = nb > 0 && rep.col[b[0]] < mid;
    if (wt && (!wb || nt >= nb)) {
      west = t[0];
      // nt is only decremented here; the piece leaves the top array through without(). The lowered
      // count decides the east tie.
      nt--;
    } else if (wb) {
      west = b[0];
      nb--;
    }
    // The checks use the full array lengths. A piece left of mid cannot also pass the east test.
    boolean et = t.length > 0 && rep.col[t[t.length - 1]] > mid;
    boolean eb = b.length > 0 && rep.col[b[b.length - 1]] > mid;
    // In a tie the bottom side gives the east piece, with the counts already lowered by the west
    // choice.
    if (eb && (!et || nb >= nt)) {
      east = b[b.length - 1];
    } else if (et) {
      east = t[t.length - 1];
    }
    return new int[][]{without(t, west, east), without(b, west, east),
        west < 0 ? new int[0] : new int[]{west}, east < 0 ? new int[0] : new int[]{east}};
  }

  /**
   * The column of the centre of v: a column where an edge from above and one from below meet
   * (they then pass straight through), else the middle of the node's columns.
   */
  public static double center(OrthogonalRepresentation rep, int v) {
    for (int i = 0; i < rep.deg[v]; i++) {
      int e = rep.rot[v][i];
      // The pair search is over input edges in rotation order; the first pair that shares a column
      // wins.
      for (int k = i + 1; k < rep.deg[v] && rep.origEdge[e] != null; k++) {
        int f = rep.rot[v][k];
        if (rep.origEdge[f] != null && rep.col[e] == rep.col[f]) {
          return rep.col[e];
        }
      }
    }
    // For an odd span the centre lies half-way between columns.
    return (rep.left[v] + rep.right[v]) / 2.0;
  }

  private static int[] sorted(final OrthogonalRepresentation rep, int[] a, int n) {
    Integer[] x = new Integer[n];
    for (int i = 0; i < n; i++) {
      x[i] = new Integer(a[i]);
    }
    // Arrays.sort on objects is stable, so pieces in one column keep their rotation order.
    java.util.Arrays.sort(x, new java.util.Comparator() {
      public int compare(Object p, Object q) {
        return rep.col[((Integer) p).intValue()] - rep.col[((Integer) q).intValue()];
      }
    });
    int[] r = new int[n];
    for (int i = 0; i < n; i++) {
      r[i] = x[i].intValue();
    }
    return r;
  }

  /**
   * Removes every occurrence. -1 never matches, because edge indices are non-negative.
   */
  private static int[] without(int[] a, int x, int y) {
    int k = 0;
    for (int i = 0; i < a.length; i++) {
      if (a[i] != x && a[i] != y) {
        k++;
      }
    }
    int[] r = new int[k];
    k = 0;
    for (int i = 0; i < a.length; i++) {
      if (a[i] != x && a[i] != y) {
        r[k++] = a[i];
      }
    }
    return r;
  }
}
