package y.layout;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YPointPath;

/**
 * Static helpers for layouts.
 */
public class LayoutTool {
  private LayoutTool() {
  }

  /** Reverses the bend order and swaps the source and target points of the edge layout. */
  public static void reverseEdgeLayout(EdgeLayout el) {
    int n = el.pointCount();
    // The bends are copied first because setPoint overwrites them in place, and the second half of
    // a reversal would otherwise read values already replaced.
    YPoint[] bends = new YPoint[n];
    for (int i = 0; i < n; i++) {
      bends[i] = el.getPoint(i);
    }
    for (int i = 0; i < n; i++) {
      el.setPoint(i, bends[n - 1 - i].x, bends[n - 1 - i].y);
    }
    YPoint sp = el.getSourcePoint();
    el.setSourcePoint(el.getTargetPoint());
    el.setTargetPoint(sp);
  }

  /**
   * Returns the absolute path of the edge, clipped at both node boxes enlarged by
   * <code>dist</code>. If the clipped path would be empty, the unclipped path is returned.
   */
  public static YPointPath getEdgeClippedOnBB(EdgeLayout el, NodeLayout src, NodeLayout tgt, double dist) {
    // pts holds the source port, the bends and the target port in absolute coordinates. Ports are
    // offsets from the node centers, e.g. x=10, width=20, source point x=3 gives 23.
    int n = el.pointCount() + 2;
    YPoint[] pts = new YPoint[n];
    pts[0] = new YPoint(src.getX() + src.getWidth() / 2 + el.getSourcePoint().x,
        src.getY() + src.getHeight() / 2 + el.getSourcePoint().y);
    for (int i = 0; i < n - 2; i++) {
      pts[i + 1] = el.getPoint(i);
    }
    pts[n - 1] = new YPoint(tgt.getX() + tgt.getWidth() / 2 + el.getTargetPoint().x,
        tgt.getY() + tgt.getHeight() / 2 + el.getTargetPoint().y);
    // Boxes are {minX, minY, maxX, maxY}, grown by dist on every side.
    double[] sb = {src.getX() - dist, src.getY() - dist, src.getX() + src.getWidth() + dist,
        src.getY() + src.getHeight() + dist};
    double[] tb = {tgt.getX() - dist, tgt.getY() - dist, tgt.getX() + tgt.getWidth() + dist,
        tgt.getY() + tgt.getHeight() + dist};

    // first segment that leaves the source box and the point where it leaves
    int first = -1;
    YPoint start = null;
    // If pts[i] already lies outside the box, the path starts there unclipped. Otherwise the cut
    // is where segment i leaves the box.
    for (int i = 0; i < n - 1 && first < 0; i++) {
      if (!inside(sb, pts[i])) {
        first = i;
        start = pts[i];
      } else if (!inside(sb, pts[i + 1])) {
        first = i;
        start = exitPoint(sb, pts[i], pts[i + 1]);
      }
    }
    // last segment that enters the target box and the point where it enters
    int last = -1;
    YPoint end = null;
    // This mirrors the source search from the other end. exitPoint gets the points swapped, so it
    // returns where the segment enters the target box.
    for (int i = n - 1; i > 0 && last < 0; i--) {
      if (!inside(tb, pts[i])) {
        last = i - 1;
        end = pts[i];
      } else if (!inside(tb, pts[i - 1])) {
        last = i - 1;
        end = exitPoint(tb, pts[i], pts[i - 1]);
      }
    }
    Vector path = new Vector();
    // The unclipped path is returned if no point leaves a box, if the boxes overlap so that first
    // > last, or if a single segment's clipped piece runs backwards.
    if (first < 0 || last < 0 || first > last || (first == last && !sameDirection(pts[first], pts[first + 1], start, end))) {
      for (int i = 0; i < n; i++) {
        path.add(pts[i]);
      }
      return new YPointPath(path);
    }
    path.add(start);
    for (int i = first + 1; i <= last; i++) {
      path.add(pts[i]);
    }
    path.add(end);
    return new YPointPath(path);
  }

  private static boolean sameDirection(YPoint a, YPoint b, YPoint p, YPoint q) {
    // A non-negative dot product means p→q points the same way as a→b.
    return (b.x - a.x) * (q.x - p.x) + (b.y - a.y) * (q.y - p.y) >= 0;
  }

  private static boolean inside(double[] box, YPoint p) {
    // Bounds are inclusive, so a point on the border counts as inside.
    return p.x >= box[0] && p.x <= box[2] && p.y >= box[1] && p.y <= box[3];
  }

  /** Returns the point where the segment from p (inside) to q (outside) leaves the box. */
  private static YPoint exitPoint(double[] box, YPoint p, YPoint q) {
    // t starts at 1, so the result never passes q. The smallest t over both axes is the first
    // border hit, e.g. p=(0,0), q=(10,0), maxX 4 gives t=0.4 and (4,0).
    double t = 1;
    double dx = q.x - p.x;
    double dy = q.y - p.y;
    if (dx > 0) {
      t = Math.min(t, (box[2] - p.x) / dx);
    } else if (dx < 0) {
      t = Math.min(t, (box[0] - p.x) / dx);
    }
    if (dy > 0) {
      t = Math.min(t, (box[3] - p.y) / dy);
    } else if (dy < 0) {
      t = Math.min(t, (box[1] - p.y) / dy);
    }
    return new YPoint(p.x + t * dx, p.y + t * dy);
  }

  /** Removes the bends of the edge and puts its ports at the node centers. */
  public static void resetPath(LayoutGraph graph, Edge e) {
    EdgeLayout el = graph.getLayout(e);
    el.clearPoints();
    // Offsets of (0,0) put both ports at the node centers.
    el.setSourcePoint(new YPoint(0, 0));
    el.setTargetPoint(new YPoint(0, 0));
  }

  /** Resets the path of every edge of the graph. */
  public static void resetPaths(LayoutGraph graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      resetPath(graph, ec.edge());
    }
  }

  /** Moves the nodes and the bends of the edges among them by (dx,dy). */
  public static void moveSubgraph(LayoutGraph graph, NodeCursor nc, double dx, double dy) {
    Set nodes = new HashSet();
    for (nc.toFirst(); nc.ok(); nc.next()) {
      Node v = nc.node();
      nodes.add(v);
      graph.setLocation(v, graph.getX(v) + dx, graph.getY(v) + dy);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Edges with only one end in the set keep their bends.
      if (nodes.contains(e.source()) && nodes.contains(e.target())) {
        EdgeLayout el = graph.getLayout(e);
        for (int i = 0; i < el.pointCount(); i++) {
          YPoint p = el.getPoint(i);
          el.setPoint(i, p.x + dx, p.y + dy);
        }
      }
    }
  }

  /** Returns a new rectangle around the nodes and the paths of the edges among them. */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nc) {
    Set nodes = new HashSet();
    // The extremes start inverted so that the first point replaces them.
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (nc.toFirst(); nc.ok(); nc.next()) {
      Node v = nc.node();
      nodes.add(v);
      minX = Math.min(minX, graph.getX(v));
      minY = Math.min(minY, graph.getY(v));
      maxX = Math.max(maxX, graph.getX(v) + graph.getWidth(v));
      maxY = Math.max(maxY, graph.getY(v) + graph.getHeight(v));
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (nodes.contains(e.source()) && nodes.contains(e.target())) {
        for (java.util.Iterator it = graph.getPathList(e).iterator(); it.hasNext();) {
          YPoint p = (YPoint) it.next();
          minX = Math.min(minX, p.x);
          minY = Math.min(minY, p.y);
          maxX = Math.max(maxX, p.x);
          maxY = Math.max(maxY, p.y);
        }
      }
    }
    // This only happens when the cursor is empty, because no edge can qualify without nodes. The
    // result is then an empty rectangle of size -1.
    if (minX > maxX) {
      return new Rectangle2D.Double(0, 0, -1, -1);
    }
    return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
  }
}
