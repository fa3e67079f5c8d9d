package y.layout.orthogonal.dependency;

import java.util.Vector;

import y.base.YCursor;
import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * Compactor by segment dependencies. The dependency graph gives the pairs of a horizontal and a
 * vertical segment that share a face and are not yet kept apart; each gets the separating
 * constraint that the current coordinates already keep. Then every segment moves to the
 * smallest coordinate its constraints allow, so the drawing shrinks but stays orthogonal and
 * free of overlaps.
 */
public class i implements Compactor {
  /** Compacts both segment lists. */
  public void compact(OrthogonalRepresentation rep, SegmentList horizontal, SegmentList vertical) {
    // Components are ordered on the initial coordinates before any dependency constraint is chosen
    // or applied.
    keepComponentsApart(rep, horizontal, vertical);
    DependencyGraph dg = new DependencyGraph(horizontal, vertical);
    dg.setGraph(rep);
    dg.initialize();
    for (YCursor c = dg.getDependencies().cursor(); c.ok(); c.next()) {
      Segment[] pair = (Segment[]) c.current();
      // A pair that already has a constraint keeps it, and no second separation is added.
      if (dg.hasConstraint(pair[0], pair[1])) {
        continue;
      }
      Vector options = dg.getSeparations(pair[0], pair[1]);
      Constraint chosen = null;
      // Takes the first option that the current coordinates already keep. Later satisfied options
      // are ignored.
      for (int k = 0; k < options.size() && chosen == null; k++) {
        Constraint o = (Constraint) options.elementAt(k);
        if (o.isSatisfied()) {
          chosen = o;
        }
      }
      // If no option is kept yet, the first one is used. An empty list adds nothing for this pair.
      if (chosen == null && !options.isEmpty()) {
        chosen = (Constraint) options.firstElement();
      }
      if (chosen != null) {
        chosen.apply();
      }
    }
    // Coordinates move only after all constraints are in place.
    horizontal.compactCoordinates();
    vertical.compactCoordinates();
  }

  /**
   * Parts of the drawing that are not connected share no face, so the dependencies do not keep
   * them apart: each two of them keep their order along an axis in which their boxes are apart in
   * the drawing, or, if their boxes meet, every two of their segments keep their order.
   */
  private static void keepComponentsApart(OrthogonalRepresentation rep, SegmentList h, SegmentList v) {
    y.base.Graph gr = rep.getGraph();
    y.base.NodeMap comp = gr.createNodeMap();
    // The k components are numbered 0 to k-1 in comp.
    int k = y.algo.GraphConnectivity.connectedComponents(gr, comp);
    SegmentList[] lists = {h, v};
    java.util.Set[][] segs = new java.util.Set[2][k];
    int[][] lo = new int[2][k], hi = new int[2][k];
    for (int a = 0; a < 2; a++) {
      for (int c = 0; c < k; c++) {
        segs[a][c] = new java.util.LinkedHashSet();
        // Every component has a node, so both bounds are set before they are read.
        lo[a][c] = Integer.MAX_VALUE;
        hi[a][c] = Integer.MIN_VALUE;
      }
    }
    for (y.base.NodeCursor nc = gr.nodes(); nc.ok(); nc.next()) {
      int c = comp.getInt(nc.node());
      for (int a = 0; a < 2; a++) {
        Segment s = lists[a].getSegment(nc.node());
        // The set drops repeats when nodes share a segment. Its insertion order fixes the order of
        // the constraints.
        segs[a][c].add(s);
        lo[a][c] = Math.min(lo[a][c], s.getInitialCoordinate());
        hi[a][c] = Math.max(hi[a][c], s.getInitialCoordinate());
      }
    }
    gr.disposeNodeMap(comp);
    for (int c = 0; c < k; c++) {
      for (int d = c + 1; d < k; d++) {
        boolean apart = false;
        for (int a = 0; a < 2 && !apart; a++) {
          // The test is strict: boxes that touch, e.g. hi 10 and lo 10, are not apart. Only the
          // first axis found apart gets ordered.
          apart = hi[a][c] < lo[a][d] || hi[a][d] < lo[a][c];
          if (apart) {
            order(lists[a], segs[a][c], segs[a][d]);
          }
        }
        // Runs only when the boxes meet on both axes. Then both lists get constraints.
        for (int a = 0; a < 2 && !apart; a++) {
          order(lists[a], segs[a][c], segs[a][d]);
        }
      }
    }
  }

  /** Every segment of one set that lies after one of the other keeps lying after it. */
  private static void order(SegmentList list, java.util.Set p, java.util.Set q) {
    for (java.util.Iterator x = p.iterator(); x.hasNext(); ) {
      Segment s = (Segment) x.next();
      for (java.util.Iterator y = q.iterator(); y.hasNext(); ) {
        Segment t = (Segment) y.next();
        // Equal coordinates get no constraint. The later segment is passed first.
        if (s.getInitialCoordinate() > t.getInitialCoordinate()) {
          list.addConstraint(s, t);
        } else if (s.getInitialCoordinate() < t.getInitialCoordinate()) {
          list.addConstraint(t, s);
        }
      }
    }
  }
}
