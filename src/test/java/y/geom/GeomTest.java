/*
 * Checks Geom and vector helpers on small inputs whose results are traced by hand.
 */
package y.geom;

import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.YList;

public class GeomTest {
  @Test
  public void convexHullStartsLeftAndRunsAlongTheLargerY() {
    YList pts = new YList();
    pts.add(new YPoint(2, 2));
    pts.add(new YPoint(0, 0));
    pts.add(new YPoint(4, 0));
    pts.add(new YPoint(4, 4));
    pts.add(new YPoint(0, 4));
    pts.add(new YPoint(0, 2));
    pts.add(new YPoint(4, 4));
    YList hull = Geom.calcConvexHull(pts);
    // The inner point (2, 2), the border point (0, 2) and the duplicate (4, 4) drop out, and the
    // hull starts at (0, 0) and goes to (0, 4) next.
    assertEquals("[X: 0.0 Y: 0.0, X: 0.0 Y: 4.0, X: 4.0 Y: 4.0, X: 4.0 Y: 0.0]", hull.toString());
  }

  @Test
  public void unionTreatsNegativeSizeAsEmpty() {
    Rectangle2D r = new Rectangle2D.Double(0, 0, -1, -1);
    // A rectangle with negative size counts as empty, so the union is just (5, 5, 2, 2); r is both
    // input and output.
    Geom.calcUnion(r, new Rectangle2D.Double(5, 5, 2, 2), r);
    assertEquals(new Rectangle2D.Double(5, 5, 2, 2), r);
    Geom.calcUnion(r, new Rectangle2D.Double(0, 6, 1, 4), r);
    // Adding (0, 6, 1, 4) stretches x to 0..7 and y to 5..10, giving (0, 5, 7, 5).
    assertEquals(new Rectangle2D.Double(0, 5, 7, 5), r);
  }

  @Test
  public void unitVectorOfZeroVectorIsZeroAndPathSegments() {
    assertEquals(0, YVector.getNormal(new YVector(0, 0)).length(), 0);
    YVector n = YVector.getNormal(new YVector(3, 0));
    n.scale(3);
    // (3, 0) normalises to (1, 0), which scaled by 3 is (3, 0) and added to (1, 0) gives (4, 0).
    assertEquals(new YPoint(4, 0), YVector.add(new YPoint(1, 0), n));
    java.util.Vector v = new java.util.Vector();
    v.add(new YPoint(0, 0));
    v.add(new YPoint(3, 4));
    YPointPath p = new YPointPath(v);
    // Two points make one segment, of length 5 from (0, 0) to (3, 4), and there is no segment at
    // index 1.
    assertEquals(5, p.getLineSegment(0).length(), 1e-9);
    assertNull(p.getLineSegment(1));
  }
}
