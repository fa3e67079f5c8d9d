package y.layout;

import java.util.ArrayList;

import y.geom.YPoint;

/**
 * A stand-alone edge layout: ports at the node centers and no bends by default.
 */
public class DefaultEdgeLayout implements EdgeLayout {
  /**
   * Ports are offsets from the node centers, so (0,0) is the center.
   */
  private YPoint sourcePoint;
  private YPoint targetPoint;
  private ArrayList points;

  /** Creates a straight edge between the node centers. */
  public DefaultEdgeLayout() {
    sourcePoint = new YPoint(0, 0);
    targetPoint = new YPoint(0, 0);
    points = new ArrayList();
  }

  /** Creates a copy of the ports and bends of the given layout. */
  public DefaultEdgeLayout(EdgeLayout copyFrom) {
    this();
    // The ports and bends reuse the YPoint objects returned by copyFrom. this() has already
    // created the bend list.
    sourcePoint = copyFrom.getSourcePoint();
    targetPoint = copyFrom.getTargetPoint();
    for (int i = 0; i < copyFrom.pointCount(); i++) {
      points.add(copyFrom.getPoint(i));
    }
  }

  public YPoint getSourcePoint() {
    return sourcePoint;
  }

  public YPoint getTargetPoint() {
    return targetPoint;
  }

  public void setSourcePoint(YPoint p) {
    sourcePoint = p;
  }

  public void setTargetPoint(YPoint p) {
    targetPoint = p;
  }

  public int pointCount() {
    return points.size();
  }

  public YPoint getPoint(int index) {
    return (YPoint) points.get(index);
  }

  public void setPoint(int index, double x, double y) {
    // The index must be below pointCount(), otherwise the ArrayList throws
    // IndexOutOfBoundsException.
    points.set(index, new YPoint(x, y));
  }

  public void addPoint(double x, double y) {
    points.add(new YPoint(x, y));
  }

  public void clearPoints() {
    points.clear();
  }
}
