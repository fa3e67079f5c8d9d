package y.layout.planar;

import y.base.EdgeCursor;
import y.base.EdgeList;

/**
 * A face of a planar embedding: the darts along its boundary, in order.
 */
public class Face {
  private final EdgeList darts;

  /** Creates a face with the given boundary darts. */
  public Face(EdgeList darts) {
    // The list is kept, not copied, so later changes to it show in the face.
    this.darts = darts;
  }

  /** The boundary darts in order. */
  public EdgeCursor edges() {
    return darts.edges();
  }
}
