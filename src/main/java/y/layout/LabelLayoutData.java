package y.layout;

import y.geom.YRectangle;

/**
 * A mutable label box with a preferred placement, exchanged with core layouters under the
 * {@link LabelLayoutKeys}.
 */
public class LabelLayoutData {
  private double x;
  private double y;
  private double width;
  private double height;
  private byte preferredPlacement;

  /** Creates a label box of the given size at (0,0). */
  public LabelLayoutData(double width, double height) {
    // Placement 0 means no preferred position and no side flags.
    this(width, height, (byte) 0);
  }

  /** Creates a label box of the given size and preferred placement at (0,0). */
  public LabelLayoutData(double width, double height, byte preferredPlacement) {
    this.width = width;
    this.height = height;
    this.preferredPlacement = preferredPlacement;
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

  /** Returns the box as a rectangle. */
  public YRectangle getBounds() {
    // Builds a new rectangle from the current fields on every call.
    return new YRectangle(x, y, width, height);
  }

  /** Sets the upper left corner of the box. */
  public void setLocation(double x, double y) {
    // x and y are the upper left corner of the box.
    this.x = x;
    this.y = y;
  }

  /** Sets the size of the box. */
  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public byte getPreferredPlacement() {
    return preferredPlacement;
  }

  public void setPreferredPlacement(byte preferredPlacement) {
    this.preferredPlacement = preferredPlacement;
  }
}
