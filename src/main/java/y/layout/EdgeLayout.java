package y.layout;

import y.geom.YPoint;

/**
 * Ports and bends of one edge. The ports are relative to the centers of their nodes,
 * the bends are absolute.
 */
public interface EdgeLayout {
  /** Returns the source port, relative to the source node's center. */
  YPoint getSourcePoint();

  /** Returns the target port, relative to the target node's center. */
  YPoint getTargetPoint();

  /** Sets the source port, relative to the source node's center. */
  void setSourcePoint(YPoint p);

  /** Sets the target port, relative to the target node's center. */
  void setTargetPoint(YPoint p);

  /** Returns the number of bends. */
  int pointCount();

  /** Returns the bend at the given index. */
  YPoint getPoint(int index);

  /** Moves the bend at the given index. */
  void setPoint(int index, double x, double y);

  /** Appends a bend. */
  void addPoint(double x, double y);

  /** Removes all bends. */
  void clearPoints();
}
