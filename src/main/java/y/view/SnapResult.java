package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

/**
 * One snapping candidate: a weight, a visual (a {@link SnapLine} or a {@link Drawable}) and the
 * coordinate the snapped axis is set to.
 */
public class SnapResult {
  /** The result that snaps nothing; its weight is 0. */
  public static final SnapResult NULL_RESULT = new SnapResult(0, null, true, 0);

  private final double weight;
  private final Object visual;
  private final boolean xAxis;
  private final double coordinate;

  private SnapResult(double weight, Object visual, boolean xAxis, double coordinate) {
    this.weight = weight;
    this.visual = visual;
    this.xAxis = xAxis;
    this.coordinate = coordinate;
  }

  /**
   * Creates a result that sets one axis to the coordinate: the x axis when xAxis holds, else the
   * y axis. The visual is a SnapLine, a Drawable or null.
   */
  public static SnapResult createOrthogonalSnapResult(double weight, Object visual, boolean xAxis,
      double coordinate) {
    return new SnapResult(weight, visual, xAxis, coordinate);
  }

  /** Returns the weight; a higher weight is a better snap. */
  public double getWeight() {
    return weight;
  }

  /** Whether the result snaps the x coordinate (else the y coordinate). */
  public boolean isXAxis() {
    return xAxis;
  }

  /** Returns the coordinate the snapped axis is set to. */
  public double getCoordinate() {
    return coordinate;
  }

  /** Paints the visual; a snap line is drawn along its extent, at most 50 units each way. */
  void paint(Graphics2D g) {
    if (visual instanceof Drawable) {
      ((Drawable) visual).paint(g);
    } else if (visual instanceof SnapLine) {
      Line2D l = line((SnapLine) visual);
      AbstractSnapContext.drawLine(g, l.getX1(), l.getY1(), l.getX2(), l.getY2());
    }
  }

  /** Returns the bounds of the visual, or null. */
  Rectangle getBounds() {
    if (visual instanceof Drawable) {
      return ((Drawable) visual).getBounds();
    } else if (visual instanceof SnapLine) {
      Rectangle r = line((SnapLine) visual).getBounds();
      r.grow(2, 2);
      return r;
    }
    return null;
  }

  private static Line2D line(SnapLine l) {
    double x = l.getCoordinates().x;
    double y = l.getCoordinates().y;
    if (l.getOrientation() == 0) {
      return new Line2D.Double(Math.max(l.getFrom(), x - 50), y, Math.min(l.getTo(), x + 50), y);
    }
    return new Line2D.Double(x, Math.max(l.getFrom(), y - 50), x, Math.min(l.getTo(), y + 50));
  }
}
