package y.layout;

import java.util.Iterator;

import y.base.YList;
import y.geom.YPoint;

/**
 * Picks the candidate that lies closest to a given location.
 */
public class LabelCandidateChooser {
  /**
   * Not instantiable; only the static method is used.
   */
  private LabelCandidateChooser() {
  }

  /**
   * Returns the candidate whose upper left corner is closest to <code>location</code>,
   * or null for an empty list.
   */
  public static LabelCandidate choose(YList candidates, YPoint location) {
    LabelCandidate best = null;
    double bestDist = Double.MAX_VALUE;
    for (Iterator it = candidates.iterator(); it.hasNext();) {
      LabelCandidate lc = (LabelCandidate) it.next();
      double dx = lc.getX() - location.x;
      double dy = lc.getY() - location.y;
      double d = dx * dx + dy * dy;
      // Squared distances keep the same order as true distances. The strict comparison keeps the
      // first of equally close candidates.
      if (d < bestDist) {
        bestDist = d;
        best = lc;
      }
    }
    return best;
  }
}
