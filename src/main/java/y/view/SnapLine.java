package y.view;

import y.geom.YPoint;

/**
 * A horizontal or vertical line that moved or resized geometry can snap to. Orientation 0 is a
 * horizontal line (fixed y), orientation 1 a vertical line (fixed x). The snap type names the
 * border that snaps to it: 1 top, 2 bottom, 4 left, 8 right.
 */
public class SnapLine {
  private final byte orientation;
  private final byte snapType;
  private final YPoint coordinates;
  private final double from;
  private final double to;

  /** Creates an unbounded line through the given point. */
  public SnapLine(byte orientation, byte snapType, YPoint coordinates, Object tag, double weight) {
    this(orientation, snapType, coordinates, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
        tag, weight);
  }

  /**
   * Creates a line through the given point that extends from from to to along its direction. Tag
   * and weight are not kept: nothing reads them.
   */
  public SnapLine(byte orientation, byte snapType, YPoint coordinates, double from, double to,
      Object tag, double weight) {
    this.orientation = orientation;
    this.snapType = snapType;
    this.coordinates = coordinates;
    this.from = from;
    this.to = to;
  }

  /** Returns 0 for a horizontal line, 1 for a vertical line. */
  public byte getOrientation() {
    return orientation;
  }

  /** Returns the snap type: 1 top, 2 bottom, 4 left, 8 right. */
  public byte getSnapType() {
    return snapType;
  }

  /** Returns a point on the line. */
  public YPoint getCoordinates() {
    return coordinates;
  }

  /** Returns where the line starts along its direction. */
  public double getFrom() {
    return from;
  }

  /** Returns where the line ends along its direction. */
  public double getTo() {
    return to;
  }
}
