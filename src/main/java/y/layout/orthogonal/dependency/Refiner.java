package y.layout.orthogonal.dependency;

import java.util.Iterator;

import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * Restricts a compaction to one axis: the segments of the other axis get their initial
 * coordinates back.
 */
public class Refiner {
  /**
   * With MODE_BOTH neither list is restored.
   */
  private int mode = CompactionLayouter.MODE_BOTH;

  /** Sets the compaction mode (one of the CompactionLayouter modes). */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /** Adjusts the compacted coordinates to the mode. */
  public void refine(OrthogonalRepresentation rep, SegmentList horizontal, SegmentList vertical) {
    // The horizontal list holds x coordinates; it is restored unless horizontal compaction is in
    // effect.
    if (mode == CompactionLayouter.MODE_NONE || mode == CompactionLayouter.MODE_VERTICAL) {
      restore(horizontal);
    }
    if (mode == CompactionLayouter.MODE_NONE || mode == CompactionLayouter.MODE_HORIZONTAL) {
      restore(vertical);
    }
  }

  private static void restore(SegmentList list) {
    for (Iterator it = list.segments(); it.hasNext(); ) {
      Segment s = (Segment) it.next();
      // Goes back to the coordinate at creation, not to any later preprocessed value.
      s.setCoordinate(s.getInitialCoordinate());
    }
  }
}
