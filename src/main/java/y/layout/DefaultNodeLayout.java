package y.layout;

/**
 * A stand-alone node layout.
 */
public class DefaultNodeLayout implements NodeLayout {
  /**
   * x and y are the upper left corner.
   */
  private double x;
  private double y;
  private double width;
  private double height;

  /** Creates a layout at (0,0) with size 30x30. */
  public DefaultNodeLayout() {
    this.width = 30;
    this.height = 30;
  }

  /** Creates a copy of the given layout. */
  public DefaultNodeLayout(NodeLayout copyFrom) {
    // Values are copied, so later changes to copyFrom do not affect this layout.
    this.x = copyFrom.getX();
    this.y = copyFrom.getY();
    this.width = copyFrom.getWidth();
    this.height = copyFrom.getHeight();
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }
}
