package y.layout.orthogonal.e;

import y.base.DataProvider;
import y.base.NodeCursor;
import y.layout.orthogonal.dependency.Compactor;
import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * The compaction phase of the shared styles. Besides the grid coordinates it sets the node sizes:
 * node mode 0 (and 3) keeps each node's size, mode 1 gives all nodes one size; a node always
 * grows as far as its ports need. The data provider registered under {@link #yu} gives, per
 * node, the smallest gap in pixels between rows.
 */
public class j extends y.layout.orthogonal.c.m {
  /** Key of a data provider: per node the smallest gap between rows (an int). */
  public static final Object yu = new Object() {
    public String toString() {
      return "j.yu";
    }
  };

  private boolean useCompactor;
  private short nodeMode;
  private short rowMode;
  private Compactor compactor;

  /** If true, the drawing is checked with the dependency compactor when one is set. */
  public void bb(boolean b) {
    useCompactor = b;
  }

  /** Node mode: 0 keep sizes, 1 uniform sizes, 3 keep sizes (debug compaction). */
  public void k(short mode) {
    nodeMode = mode;
  }

  /** Sets the dependency compactor. */
  public void b(Compactor c) {
    compactor = c;
  }

  /** Row mode; 0 is the only mode. */
  public void j(short mode) {
    rowMode = mode;
  }

  /** Length mode: 2 with length reduction, 3 without. */
  public void q(int mode) {
    lengthMode = mode;
  }

  /** Runs the phase on the representation. */
  public void apply(OrthogonalRepresentation rep) {
    super.apply(rep);
    DataProvider dp = rep.layoutGraph.getDataProvider(yu);
    if (dp != null) {
      for (NodeCursor nc = rep.layoutGraph.nodes(); nc.ok(); nc.next()) {
        rep.clearance = Math.max(rep.clearance, dp.getInt(nc.node()));
      }
    }
    double uw = 0, uh = 0;
    for (int v = 0; v < rep.n; v++) {
      if (rep.kind[v] == OrthogonalRepresentation.REAL) {
        rep.width[v] = Math.max(rep.width[v], y.layout.orthogonal.c.e.needWidth(rep, v));
        uw = Math.max(uw, rep.width[v]);
        uh = Math.max(uh, rep.height[v]);
      }
    }
    if (nodeMode == 1) {
      for (int v = 0; v < rep.n; v++) {
        if (rep.kind[v] == OrthogonalRepresentation.REAL) {
          rep.width[v] = uw;
          rep.height[v] = uh;
        }
      }
    }
  }
}
