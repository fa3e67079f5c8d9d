package y.geom;

import java.util.List;

/**
 * A polyline through a sequence of points.
 */
public class YPointPath {
  private final YPoint[] points;

  /** Creates a path through the points of the list (YPoint elements). */
  public YPointPath(List points) {
    // The points are copied into an array, so later changes to the list do not affect the path. An
    // element that is not a YPoint makes toArray throw ArrayStoreException.
    this.points = (YPoint[]) points.toArray(new YPoint[points.size()]);
  }

  /** Returns a cursor over the points. */
  public YPointCursor points() {
    return new YPointCursor() {
      int i;

      public boolean ok() {
        return i < points.length;
      }

      public void next() {
        i++;
      }

      public YPoint point() {
        // Past the end this throws ArrayIndexOutOfBoundsException, so check ok() first.
        return points[i];
      }
    };
  }

  /** Returns the number of points. */
  public int length() {
    return points.length;
  }

  /** Returns the i-th segment (between point i and point i+1), or null if there is none. */
  public LineSegment getLineSegment(int i) {
    // A path of n points has n-1 segments, with i ranging from 0 to n-2.
    if (i < 0 || i + 1 >= points.length) {
      return null;
    }
    return new LineSegment(points[i], points[i + 1]);
  }
}
