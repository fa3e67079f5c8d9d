package y.geom;

/**
 * An immutable point in the plane.
 */
public class YPoint implements Comparable {
  /** The x coordinate. */
  public final double x;
  /** The y coordinate. */
  public final double y;

  /** Creates the point (0,0). */
  public YPoint() {
    this(0, 0);
  }

  /** Creates the point (x,y). */
  public YPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /** Returns the x coordinate. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate. */
  public double getY() {
    return y;
  }

  /** Returns this point moved by (dx,dy). */
  public YPoint moveBy(double dx, double dy) {
    // Returns a new point; this point stays unchanged.
    return new YPoint(x + dx, y + dy);
  }

  /** Returns the sum of two points. */
  public static YPoint add(YPoint a, YPoint b) {
    return new YPoint(a.x + b.x, a.y + b.y);
  }

  /** Returns the Euclidean distance between (x1,y1) and (x2,y2). */
  public static double distance(double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /** Orders points by x, then by y; 0 iff both coordinates are equal. */
  public int compareTo(Object o) {
    YPoint p = (YPoint) o;
    // x decides first: (1,5) comes before (2,0). y only breaks ties.
    if (x != p.x) {
      return x < p.x ? -1 : 1;
    }
    if (y != p.y) {
      return y < p.y ? -1 : 1;
    }
    return 0;
  }

  public boolean equals(Object o) {
    if (!(o instanceof YPoint)) {
      return false;
    }
    YPoint p = (YPoint) o;
    return x == p.x && y == p.y;
  }

  public int hashCode() {
    // Mixes the bit patterns of both coordinates, so (1,2) and (2,1) usually hash differently.
    long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
    return (int) (bits ^ (bits >>> 32));
  }

  public String toString() {
    return "X: " + x + " Y: " + y;
  }
}
