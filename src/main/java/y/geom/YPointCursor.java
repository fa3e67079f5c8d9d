package y.geom;

/**
 * A cursor over points.
 */
public interface YPointCursor {
  /** Returns whether the cursor points at a point. */
  boolean ok();

  /** Moves to the next point. */
  void next();

  /** Returns the current point. */
  YPoint point();
}
