package y.layout.orthogonal.dependency;

import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * Computes an initial placement of the segments of an orthogonal representation.
 */
public interface Preprocessor {
  /** Gives every segment of both lists an initial coordinate. */
  void preprocess(OrthogonalRepresentation rep, SegmentList horizontal, SegmentList vertical);
}
