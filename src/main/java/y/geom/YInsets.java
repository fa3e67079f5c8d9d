package y.geom;

import java.awt.Insets;

/**
 * The insets of a rectangle.
 */
public class YInsets {
  /** Inset at the top. */
  public double top;
  /** Inset at the left. */
  public double left;
  /** Inset at the bottom. */
  public double bottom;
  /** Inset at the right. */
  public double right;

  /** Creates insets. */
  public YInsets(double top, double left, double bottom, double right) {
    // The arguments come in the order top, left, bottom, right, as in the AWT Insets constructor.
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  /** Creates insets with the values of AWT insets. */
  public YInsets(Insets insets) {
    // The int fields of the AWT insets are widened to double without loss.
    this(insets.top, insets.left, insets.bottom, insets.right);
  }

  public String toString() {
    return "top: " + top + " left: " + left + " bottom: " + bottom + " right: " + right;
  }
}
