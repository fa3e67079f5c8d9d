package y.layout.planar;

/**
 * A cursor over faces.
 */
public interface FaceCursor {
  /** Returns true while the cursor points at a face. */
  boolean ok();

  /** Moves to the next face. */
  void next();

  /** The current face. */
  Face face();
}
