package y.geom;

/**
 * A mutable vector in the plane.
 */
public class YVector {
  private double dx;
  private double dy;

  /** Creates the vector (dx,dy). */
  public YVector(double dx, double dy) {
    this.dx = dx;
    this.dy = dy;
  }

  /** Creates a copy of v. */
  public YVector(YVector v) {
    // Copies the components, so later changes to v do not reach the copy.
    this(v.dx, v.dy);
  }

  /** Adds v to this vector. */
  public void add(YVector v) {
    dx += v.dx;
    dy += v.dy;
  }

  /** Scales this vector by f. */
  public void scale(double f) {
    dx *= f;
    dy *= f;
  }

  /** Returns the length. */
  public double length() {
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Returns the unit vector v/length in the direction of v. The zero vector has no direction; it
   * stays the zero vector.
   */
  public static YVector getNormal(YVector v) {
    double l = v.length();
    // Without this check 0/0 would give NaN components.
    if (l == 0) {
      return new YVector(0, 0);
    }
    // For example (3,4) has length 5 and becomes (0.6,0.8).
    return new YVector(v.dx / l, v.dy / l);
  }

  /** Returns the sum of two vectors. */
  public static YVector add(YVector a, YVector b) {
    return new YVector(a.dx + b.dx, a.dy + b.dy);
  }

  /** Returns p moved by v. */
  public static YPoint add(YPoint p, YVector v) {
    return new YPoint(p.x + v.dx, p.y + v.dy);
  }

  public String toString() {
    return "dx: " + dx + " dy: " + dy;
  }
}
