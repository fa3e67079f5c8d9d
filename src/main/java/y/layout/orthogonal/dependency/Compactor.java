package y.layout.orthogonal.dependency;

import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * Computes the final coordinates of the segments of an orthogonal representation.
 */
public interface Compactor {
  /** Gives every segment of both lists its final coordinate. */
  void compact(OrthogonalRepresentation rep, SegmentList horizontal, SegmentList vertical);
}
