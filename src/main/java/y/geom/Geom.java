package y.geom;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import y.base.YCursor;
import y.base.YList;

/**
 * Geometric helpers.
 */
public class Geom {
  private Geom() {
  }

  /** Converts radians to degrees. */
  public static double toDegrees(double radians) {
    return radians * 180.0 / Math.PI;
  }

  /** Converts degrees to radians. */
  public static double toRadians(double degrees) {
    return degrees * Math.PI / 180.0;
  }

  /**
   * Returns the convex hull of a list of YPoints as a list of its corner points. It starts at the
   * point with the smallest x (and then smallest y) and goes on along the chain with the larger
   * y coordinates first, i.e. clockwise for y pointing up. Collinear and repeated points are
   * left out.
   */
  public static YList calcConvexHull(YList points) {
    List sorted = new ArrayList();
    for (YCursor c = points.cursor(); c.ok(); c.next()) {
      sorted.add(c.current());
    }
    // Sorts by YPoint.compareTo: x first, then y. A non-YPoint element throws ClassCastException.
    Collections.sort(sorted);
    List pts = new ArrayList();
    for (int i = 0; i < sorted.size(); i++) {
      // After sorting, equal points are adjacent, so comparing with the previous point removes all
      // repeats.
      if (i == 0 || !sorted.get(i).equals(sorted.get(i - 1))) {
        pts.add(sorted.get(i));
      }
    }
    YList hull = new YList();
    // Fewer than three distinct points are returned unchanged, in sorted order.
    if (pts.size() < 3) {
      hull.addAll(pts);
      return hull;
    }
    // Andrew's monotone chain; the hull comes out counterclockwise (y up) and is then reversed.
    YPoint[] h = new YPoint[2 * pts.size()];
    int k = 0;
    for (int i = 0; i < pts.size(); i++) {
      YPoint p = (YPoint) pts.get(i);
      // A cross product <= 0 removes right turns and collinear middle points alike.
      while (k >= 2 && cross(h[k - 2], h[k - 1], p) <= 0) {
        k--;
      }
      h[k++] = p;
    }
    // lower = k + 1 keeps the upper chain from removing points of the finished lower chain.
    for (int i = pts.size() - 2, lower = k + 1; i >= 0; i--) {
      YPoint p = (YPoint) pts.get(i);
      while (k >= lower && cross(h[k - 2], h[k - 1], p) <= 0) {
        k--;
      }
      h[k++] = p;
    }
    // The last point stored equals h[0] and is dropped.
    k--;
    // Reversal gives h[0], h[k-1], ..., h[1]. Example: the unit square comes out as
    // (0,0),(0,1),(1,1),(1,0).
    hull.add(h[0]);
    for (int i = k - 1; i > 0; i--) {
      hull.add(h[i]);
    }
    return hull;
  }

  private static double cross(YPoint o, YPoint a, YPoint b) {
    // Positive when o, a, b turn counterclockwise (y up), zero when collinear.
    return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
  }

  /**
   * Stores the union of a and b in dest (which may be a or b). A rectangle with a negative width
   * or height counts as empty.
   */
  public static void calcUnion(Rectangle2D a, Rectangle2D b, Rectangle2D dest) {
    // A zero width or height counts as non-empty, so a degenerate rectangle still widens the
    // union.
    boolean aEmpty = a.getWidth() < 0 || a.getHeight() < 0;
    boolean bEmpty = b.getWidth() < 0 || b.getHeight() < 0;
    if (aEmpty) {
      dest.setFrame(b);
    } else if (bEmpty) {
      dest.setFrame(a);
    } else {
      // All bounds are read before dest is written, so dest may be a or b.
      double x1 = Math.min(a.getMinX(), b.getMinX());
      double y1 = Math.min(a.getMinY(), b.getMinY());
      double x2 = Math.max(a.getMaxX(), b.getMaxX());
      double y2 = Math.max(a.getMaxY(), b.getMaxY());
      dest.setFrame(x1, y1, x2 - x1, y2 - y1);
    }
  }
}
