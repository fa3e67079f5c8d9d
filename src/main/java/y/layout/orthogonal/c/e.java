package y.layout.orthogonal.c;

import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * The node size phase: turns the grid points of the nodes into node boxes.
 * <p>
 * Modes: 0 box (every node a box whose size follows its degree), 1 mixed (nodes of degree at most
 * four keep their size, the others are boxes), 2 fixed mixed and 3 fixed box (every node keeps its
 * size). A node always grows as far as its ports need: the edges meet the top and bottom sides one
 * grid apart.
 */
public abstract class e {
  /** The mode, 0 to 3. */
  protected short mode;

  /** Runs the phase on the representation. */
  public void apply(OrthogonalRepresentation rep) {
    int g = rep.grid;
    for (int v = 0; v < rep.n; v++) {
      if (rep.kind[v] != OrthogonalRepresentation.REAL) {
        continue;
      }
      int[] ports = ports(rep, v);
      int deg = ports[0] + ports[1];
      double need = needWidth(rep, v);
      double w = rep.width[v], h = rep.height[v];
      boolean box = mode == 0 || (mode == 1 && deg > 4);
      if (box) {
        double side = g * Math.max(1, (deg + 1) / 2);
        w = mode == 0 ? side : Math.max(side, w);
        h = mode == 0 ? side : Math.max(side, h);
      }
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

  /** The smallest width whose grid points take the ports of v on either side. */
  public static double needWidth(OrthogonalRepresentation rep, int v) {
    int[] p = ports(rep, v);
    int k = Math.max(p[0], p[1]);
    return (k | 1) * rep.grid;
  }
}
