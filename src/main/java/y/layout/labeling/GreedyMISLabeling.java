package y.layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.layout.LabelCandidate;

/**
 * Greedy labeling: takes the candidates in order of falling score and keeps each one whose label
 * is still unplaced and whose box overlaps no box kept before (a greedy maximal independent set
 * of the candidate conflict graph). A label whose candidates all conflict gets its best one.
 */
public class GreedyMISLabeling extends AbstractLabelingAlgorithm {
  /** Creates the algorithm. */
  public GreedyMISLabeling() {
  }

  protected List chooseCandidates(List candidatesPerLabel) {
    List all = new ArrayList();
    // Scores are computed once, so the comparator sees fixed values and getScore is not called
    // again while sorting.
    final Map scores = new HashMap();
    Map labelOf = new HashMap();
    for (int i = 0; i < candidatesPerLabel.size(); i++) {
      List cands = (List) candidatesPerLabel.get(i);
      for (Iterator it = cands.iterator(); it.hasNext();) {
        LabelCandidate lc = (LabelCandidate) it.next();
        all.add(lc);
        scores.put(lc, new Double(getScore(lc)));
        labelOf.put(lc, new Integer(i));
      }
    }
    Collections.sort(all, new Comparator() {
      public int compare(Object o1, Object o2) {
        // Sorts by falling score. Collections.sort is stable, so equal scores keep their input
        // order, node labels before edge labels.
        return ((Double) scores.get(o2)).compareTo((Double) scores.get(o1));
      }
    });
    LabelCandidate[] chosen = new LabelCandidate[candidatesPerLabel.size()];
    List boxes = new ArrayList();
    for (Iterator it = all.iterator(); it.hasNext();) {
      LabelCandidate lc = (LabelCandidate) it.next();
      int label = ((Integer) labelOf.get(lc)).intValue();
      // This label already has a candidate.
      if (chosen[label] != null) {
        continue;
      }
      Rectangle2D r = new Rectangle2D.Double(lc.getX(), lc.getY(), lc.getWidth(), lc.getHeight());
      boolean free = true;
      for (Iterator bit = boxes.iterator(); bit.hasNext() && free;) {
        Rectangle2D b = (Rectangle2D) bit.next();
        Rectangle2D is = r.createIntersection(b);
        // Boxes that only touch are not a conflict.
        free = !(is.getWidth() > 0 && is.getHeight() > 0);
      }
      if (free) {
        chosen[label] = lc;
        boxes.add(r);
      }
    }
    List result = new ArrayList();
    for (int i = 0; i < chosen.length; i++) {
      // Fallback: this label's highest-scoring candidate, even though it overlaps a kept box. It
      // is not added to boxes. A label with an empty list gets nothing, so the result can be
      // shorter than the number of labels.
      if (chosen[i] == null) {
        List cands = (List) candidatesPerLabel.get(i);
        for (Iterator it = all.iterator(); it.hasNext() && chosen[i] == null;) {
          Object lc = it.next();
          if (cands.contains(lc)) {
            chosen[i] = (LabelCandidate) lc;
          }
        }
      }
      if (chosen[i] != null) {
        result.add(chosen[i]);
      }
    }
    return result;
  }
}
