package y.layout.orthogonal.e;

import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * Prepares the graph of the shared styles for embedding: self-loops and parallel edges are led
 * through bend nodes, so that the working graph is simple.
 */
public class r {
  /** Runs the phase on the representation. */
  public void apply(OrthogonalRepresentation rep) {
    rep.normalize();
  }
}
