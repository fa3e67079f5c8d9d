package y.layout;

/**
 * The box of one node: upper left corner and size.
 */
public interface NodeLayout {
  /** Returns the x-coordinate of the upper left corner. */
  double getX();

  /** Returns the y-coordinate of the upper left corner. */
  double getY();

  /** Returns the width of the node. */
  double getWidth();

  /** Returns the height of the node. */
  double getHeight();

  /** Sets the size of the node, keeping its upper left corner. */
  void setSize(double width, double height);

  /** Sets the upper left corner of the node. */
  void setLocation(double x, double y);
}
