package y.view;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * A path whose segments can be edited in place: a doubly linked list of segments, each a
 * PathIterator segment type with its coordinates.
 */
public class MutableGeneralPath {
  private Segment first;
  private Segment last;
  private int size;

  /** Creates an empty path. */
  public MutableGeneralPath() {
  }

  /** One segment of the path. */
  public static final class Segment {
    private final int type;
    private final double[] coords;
    Segment prev;
    Segment next;

    Segment(int type, double[] coords) {
      this.type = type;
      this.coords = coords;
    }

    /** Returns the next segment, or null at the end. */
    public Segment next() {
      return next;
    }

    /** Returns the PathIterator.SEG_* type. */
    public int getType() {
      return type;
    }

    /** Copies the coordinates into c the way PathIterator does and returns the type. */
    public int currentSegment(double[] c) {
      // Only this segment's values are copied (2, 4, 6, or none for a close); the rest of c keeps
      // what it held.
      System.arraycopy(coords, 0, c, 0, coords.length);
      return type;
    }
  }

  /** Removes all segments. */
  public void clear() {
    first = null;
    last = null;
    size = 0;
  }

  /** Returns the first segment, or null when the path is empty. */
  public Segment firstSegment() {
    return first;
  }

  /** Appends all segments of the iterator. */
  public void append(PathIterator pi) {
    double[] c = new double[6];
    for (; !pi.isDone(); pi.next()) {
      int type = pi.currentSegment(c);
      // c is reused for every segment, so each segment keeps its own copy trimmed to its
      // coordinate count.
      insert(type, copy(c, count(type)), null);
    }
  }

  private static int count(int type) {
    switch (type) {
      case PathIterator.SEG_MOVETO:
      case PathIterator.SEG_LINETO:
        return 2;
      case PathIterator.SEG_QUADTO:
        return 4;
      case PathIterator.SEG_CUBICTO:
        return 6;
      default:
        // SEG_CLOSE, and any other type, carries no coordinates.
        return 0;
    }
  }

  private static double[] copy(double[] c, int n) {
    double[] r = new double[n];
    System.arraycopy(c, 0, r, 0, n);
    return r;
  }

  /** Inserts a segment before 'before', or at the end when before is null. */
  private Segment insert(int type, double[] coords, Segment before) {
    Segment s = new Segment(type, coords);
    // A null before appends at the end. A non-null before must be a segment of this path, or the
    // first and last links go wrong.
    if (before == null) {
      s.prev = last;
      if (last != null) {
        last.next = s;
      } else {
        first = s;
      }
      last = s;
    } else {
      s.next = before;
      s.prev = before.prev;
      if (before.prev != null) {
        before.prev.next = s;
      } else {
        first = s;
      }
      before.prev = s;
    }
    // size must match the linked segments, because getPathIterator sizes its array from it.
    size++;
    return s;
  }

  /** Inserts a move before the given segment. */
  public void moveTo(double x, double y, Segment before) {
    insert(PathIterator.SEG_MOVETO, new double[]{x, y}, before);
  }

  /** Inserts a line before the given segment. */
  public void lineTo(double x, double y, Segment before) {
    insert(PathIterator.SEG_LINETO, new double[]{x, y}, before);
  }

  /** Inserts a quadratic curve before the given segment. */
  public void quadTo(double cx, double cy, double x, double y, Segment before) {
    insert(PathIterator.SEG_QUADTO, new double[]{cx, cy, x, y}, before);
  }

  /** Returns an iterator over the segments as they are now, transformed by at (null for none). */
  public PathIterator getPathIterator(final AffineTransform at) {
    // The segment order is captured now. Segments inserted or cleared later do not show in this
    // iterator.
    final Segment[] segs = new Segment[size];
    int i = 0;
    for (Segment s = first; s != null; s = s.next) {
      segs[i++] = s;
    }
    return new PathIterator() {
      private int pos;

      public int getWindingRule() {
        // The winding rule is always non-zero.
        return WIND_NON_ZERO;
      }

      public boolean isDone() {
        return pos >= segs.length;
      }

      public void next() {
        pos++;
      }

      public int currentSegment(float[] c) {
        // A fresh six-slot buffer means unused slots go out as 0. c must hold six floats.
        double[] d = new double[6];
        int type = currentSegment(d);
        for (int j = 0; j < 6; j++) {
          c[j] = (float) d[j];
        }
        return type;
      }

      public int currentSegment(double[] c) {
        Segment s = segs[pos];
        s.currentSegment(c);
        if (at != null) {
          // The segment's points are transformed in place in c. A close segment has no points and
          // is left as is.
          at.transform(c, 0, c, 0, s.coords.length / 2);
        }
        return s.type;
      }
    };
  }
}
