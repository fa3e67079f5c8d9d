package y.geom;

/**
 * A width and a height.
 */
public class YDimension {
  /** The width. */
  public double width;
  /** The height. */
  public double height;

  /** Creates a dimension. */
  public YDimension(double width, double height) {
    // No check is made here. Negative and NaN values are stored as given.
    this.width = width;
    this.height = height;
  }

  /** Returns the width. */
  public double getWidth() {
    return width;
  }

  /** Returns the height. */
  public double getHeight() {
    return height;
  }

  public String toString() {
    return "W: " + width + " H: " + height;
  }
}
