package y.geom;

/**
 * A segment between two points.
 */
public class LineSegment {
  private final YPoint p1;
  private final YPoint p2;

  /** Creates the segment from p1 to p2. */
  public LineSegment(YPoint p1, YPoint p2) {
    // The points are kept by reference. YPoint is immutable, so the segment cannot change later.
    this.p1 = p1;
    this.p2 = p2;
  }

  /** Returns the first end point. */
  public YPoint getFirstEndPoint() {
    return p1;
  }

  /** Returns the second end point. */
  public YPoint getSecondEndPoint() {
    return p2;
  }

  /** Returns the length. */
  public double length() {
    // Euclidean length: from (0,0) to (3,4) it is 5.
    return YPoint.distance(p1.x, p1.y, p2.x, p2.y);
  }

  public String toString() {
    return "[" + p1 + "]-[" + p2 + "]";
  }
}
