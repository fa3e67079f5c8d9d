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
    DependencyGraph dg = new DependencyGraph(horizontal, vertical);
    dg.setGraph(rep);
    dg.initialize();
    for (YCursor c = dg.getDependencies().cursor(); c.ok(); c.next()) {
      Segment[] pair = (Segment[]) c.current();
      if (dg.hasConstraint(pair[0], pair[1])) {
        continue;
      }
      Vector options = dg.getSeparations(pair[0], pair[1]);
      Constraint chosen = null;
      for (int k = 0; k < options.size() && chosen == null; k++) {
        Constraint o = (Constraint) options.elementAt(k);
        if (o.isSatisfied()) {
          chosen = o;
        }
      }
      if (chosen == null && !options.isEmpty()) {
        chosen = (Constraint) options.firstElement();
      }
      if (chosen != null) {
        chosen.apply();
      }
    }
    horizontal.compactCoordinates();
    vertical.compactCoordinates();
  }
}
