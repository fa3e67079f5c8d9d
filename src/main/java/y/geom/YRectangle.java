package y.geom;

/**
 * An axis-parallel rectangle, given by its upper-left corner and its size.
 */
public class YRectangle extends YDimension {
  /** The x coordinate of the upper-left corner. */
  public double x;
  /** The y coordinate of the upper-left corner. */
  public double y;

  /** Creates a rectangle. */
  public YRectangle(double x, double y, double width, double height) {
    super(width, height);
    this.x = x;
    this.y = y;
  }

  /** Creates a rectangle at the given location with the given size. */
  public YRectangle(YPoint location, YDimension size) {
    this(location.x, location.y, size.width, size.height);
  }

  /** Returns the x coordinate of the upper-left corner. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate of the upper-left corner. */
  public double getY() {
    return y;
  }

  /** Returns the upper-left corner. */
  public YPoint getLocation() {
    // A new point on each call; moving it leaves this rectangle where it is.
    return new YPoint(x, y);
  }

  /** Returns whether the point lies inside or on the border of this rectangle. */
  public boolean contains(double px, double py) {
    // Borders count as inside, so the rectangle (0,0,10,5) contains (10,5). With a negative width
    // or height no point passes both bounds.
    return px >= x && py >= y && px <= x + width && py <= y + height;
  }

  /** Returns whether the point lies inside or on the border of this rectangle. */
  public boolean contains(YPoint p) {
    return contains(p.x, p.y);
  }

  /** Two rectangles are equal when their location and size are. */
  public boolean equals(Object o) {
    if (!(o instanceof YRectangle)) {
      return false;
    }
    YRectangle r = (YRectangle) o;
    // Exact double comparison, so a rectangle holding NaN is never equal, not even to itself.
    return r.x == x && r.y == y && r.width == width && r.height == height;
  }

  public int hashCode() {
    return Double.valueOf(x).hashCode() ^ 31 * Double.valueOf(y).hashCode()
        ^ 17 * Double.valueOf(width).hashCode() ^ 7 * Double.valueOf(height).hashCode();
  }

  public String toString() {
    return "X: " + x + " Y: " + y + " W: " + width + " H: " + height;
  }
}
