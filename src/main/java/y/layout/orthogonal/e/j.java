package y.layout.orthogonal.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.orthogonal.dependency.CompactionLayouter;
import y.layout.orthogonal.dependency.Compactor;
import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * The compaction phase of the shared styles. Besides the grid coordinates it sets the node sizes:
 * node mode 0 (and 3) keeps each node's size, mode 1 gives all nodes one size; a node always
 * grows as far as its ports need. The data provider registered under {@link #yu} gives, per
 * node, the smallest gap in pixels between rows. With a dependency compactor (debug
 * compaction) the grid drawing is compacted once more through the dependency package.
 */
public class j extends y.layout.orthogonal.c.m {
  /** Key of a data provider: per node the smallest gap between rows (an int). */
  public static final Object yu = new Object() {
    // Gives the key a readable name when printed.
    public String toString() {
      return "j.yu";
    }
  };

  private boolean useCompactor;
  private short nodeMode;
  private short rowMode;
  private Compactor compactor;

  /** If true, the grid drawing is compacted with the dependency compactor when one is set. */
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

  /**
   * Compacts the grid drawing (nodes as horizontal bars through the columns of their edges,
   * edges as vertical lines) with the dependency compactor and takes its rows and columns.
   */
  private void compactGrid(OrthogonalRepresentation rep) {
    DefaultLayoutGraph lg = new DefaultLayoutGraph();
    int[][] adj = rep.adjacency();
    Map points = new HashMap();
    List order = new ArrayList();
    // One zero-size point per column used by v's alive edges, in ascending column order, chained
    // left to right into v's bar.
    for (int v = 0; v < rep.n; v++) {
      java.util.TreeSet cols = new java.util.TreeSet();
      for (int i = 0; i < adj[v].length; i++) {
        cols.add(new Integer(rep.col[adj[v][i]]));
      }
      Node last = null;
      for (Iterator it = cols.iterator(); it.hasNext(); ) {
        Integer c = (Integer) it.next();
        Node p = lg.createNode();
        lg.setSize(p, 0, 0);
        lg.setCenter(p, c.intValue(), rep.row[v]);
        // Keyed by node and column, so an edge finds both of its ends through its own column.
        points.put(v + "," + c, p);
        order.add(new int[]{v, c.intValue()});
        if (last != null) {
          lg.createEdge(last, p);
        }
        last = p;
      }
    }
    for (int e = 0; e < rep.m; e++) {
      if (rep.alive[e]) {
        lg.createEdge((Node) points.get(rep.src[e] + "," + rep.col[e]),
            (Node) points.get(rep.tgt[e] + "," + rep.col[e]));
      }
    }
    OrthogonalRepresentation grid = new OrthogonalRepresentation(lg);
    CompactionLayouter cl = new CompactionLayouter();
    cl.setGraph(grid);
    cl.setCompactor(compactor);
    NodeMap result = grid.getGraph().createNodeMap();
    cl.layout(result);
    // The dart graph keeps the nodes of lg first, in creation order, which is the order of the
    // list. So gn[k] belongs to order entry k.
    Node[] gn = grid.getGraph().getNodeArray();
    Map newCol = new HashMap();
    for (int k = 0; k < order.size(); k++) {
      int[] vc = (int[]) order.get(k);
      YPoint q = (YPoint) result.get(gn[k]);
      // Every point of v's bar writes v's row; the last one written wins.
      rep.row[vc[0]] = (int) q.getY();
      newCol.put(vc[0] + "," + vc[1], new Integer((int) q.getX()));
    }
    for (int e = 0; e < rep.m; e++) {
      if (rep.alive[e]) {
        // The new column is read from the point of the source end in the edge's old column.
        rep.col[e] = ((Integer) newCol.get(rep.src[e] + "," + rep.col[e])).intValue();
      }
    }
    bars(rep);
  }

  /** Runs the phase on the representation. */
  public void apply(OrthogonalRepresentation rep) {
    super.apply(rep);
    if (useCompactor && compactor != null && rep.n > 1) {
      compactGrid(rep);
    }
    DataProvider dp = rep.layoutGraph.getDataProvider(yu);
    if (dp != null) {
      for (NodeCursor nc = rep.layoutGraph.nodes(); nc.ok(); nc.next()) {
        // The largest provided gap wins, and a smaller one never lowers a clearance already set.
        rep.clearance = Math.max(rep.clearance, dp.getInt(nc.node()));
      }
    }
    double uw = 0, uh = 0;
    for (int v = 0; v < rep.n; v++) {
      if (rep.kind[v] == OrthogonalRepresentation.REAL) {
        // Widths only grow, to fit the ports; heights keep their values. The maxima are taken
        // after that growth.
        rep.width[v] = Math.max(rep.width[v], y.layout.orthogonal.c.e.needWidth(rep, v));
        uw = Math.max(uw, rep.width[v]);
        uh = Math.max(uh, rep.height[v]);
      }
    }
    // Every real node gets the largest width and the largest height, which may come from different
    // nodes.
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
