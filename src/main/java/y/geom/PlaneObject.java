package y.geom;

/**
 * An object with a place in the plane.
 */
public interface PlaneObject {
  /** Returns the smallest rectangle that holds the object. */
  YRectangle getBoundingBox();
}
