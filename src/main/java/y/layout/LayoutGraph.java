package y.layout;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;

/**
 * A graph that carries the geometry of its nodes, edges and labels. It serves as its own
 * {@link GraphLayout}.
 */
public abstract class LayoutGraph extends Graph implements GraphLayout {
  /** Halt flag read by layout loops; stays false. */
  public static boolean z;

  /** Creates an empty graph. */
  public LayoutGraph() {
    super();
  }

  /** Creates a copy of the subgraph that the given nodes induce. */
  public LayoutGraph(LayoutGraph g, YCursor nodes) {
    super(g, nodes);
  }

  /** Returns the layout of the node. */
  public abstract NodeLayout getLayout(Node node);

  /** Returns the layout of the edge. */
  public abstract EdgeLayout getLayout(Edge edge);

  /** Returns the label layouts of the node. */
  public abstract NodeLabelLayout[] getLabelLayout(Node node);

  /** Returns the label layouts of the edge. */
  public abstract EdgeLabelLayout[] getLabelLayout(Edge edge);

  /** Returns the node that owns the label. */
  public abstract Node getFeature(NodeLabelLayout label);

  /** Returns the edge that owns the label. */
  public abstract Edge getFeature(EdgeLabelLayout label);

  /**
   * Passing anything other than a Node throws ClassCastException. The same applies to the other
   * GraphLayout methods with their types.
   */
  public NodeLayout getNodeLayout(Object node) {
    return getLayout((Node) node);
  }

  public EdgeLayout getEdgeLayout(Object edge) {
    return getLayout((Edge) edge);
  }

  public NodeLabelLayout[] getNodeLabelLayout(Object node) {
    return getLabelLayout((Node) node);
  }

  public EdgeLabelLayout[] getEdgeLabelLayout(Object edge) {
    return getLabelLayout((Edge) edge);
  }

  /**
   * Returns the bounds of all nodes and edge paths, rounded outwards; (0,0,-1,-1) for an empty
   * graph.
   */
  public Rectangle getBoundingBox() {
    // The extreme seeds leave minX greater than maxX when there are no nodes and no edge points.
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      NodeLayout nl = getLayout(nc.node());
      minX = Math.min(minX, nl.getX());
      minY = Math.min(minY, nl.getY());
      maxX = Math.max(maxX, nl.getX() + nl.getWidth());
      maxY = Math.max(maxY, nl.getY() + nl.getHeight());
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      // Edges add their ports and bends. Labels are not included.
      for (Iterator it = getPathList(ec.edge()).iterator(); it.hasNext();) {
        YPoint p = (YPoint) it.next();
        minX = Math.min(minX, p.x);
        minY = Math.min(minY, p.y);
        maxX = Math.max(maxX, p.x);
        maxY = Math.max(maxY, p.y);
      }
    }
    if (minX > maxX) {
      return new Rectangle(0, 0, -1, -1);
    }
    // Rounding goes outward: minX 0.5 and maxX 10.2 give x 0 and width 11.
    int x = (int) Math.floor(minX);
    int y = (int) Math.floor(minY);
    return new Rectangle(x, y, (int) Math.ceil(maxX) - x, (int) Math.ceil(maxY) - y);
  }

  /** Returns the x-coordinate of the node's upper left corner. */
  public double getX(Node v) {
    return getLayout(v).getX();
  }

  /** Returns the y-coordinate of the node's upper left corner. */
  public double getY(Node v) {
    return getLayout(v).getY();
  }

  /** Returns the width of the node. */
  public double getWidth(Node v) {
    return getLayout(v).getWidth();
  }

  /** Returns the height of the node. */
  public double getHeight(Node v) {
    return getLayout(v).getHeight();
  }

  /** Returns the x-coordinate of the node's center. */
  public double getCenterX(Node v) {
    NodeLayout nl = getLayout(v);
    return nl.getX() + nl.getWidth() / 2;
  }

  /** Returns the y-coordinate of the node's center. */
  public double getCenterY(Node v) {
    NodeLayout nl = getLayout(v);
    return nl.getY() + nl.getHeight() / 2;
  }

  /** Returns the center of the node. */
  public YPoint getCenter(Node v) {
    return new YPoint(getCenterX(v), getCenterY(v));
  }

  /** Returns the upper left corner of the node. */
  public YPoint getLocation(Node v) {
    return new YPoint(getX(v), getY(v));
  }

  /** Returns the box of the node. */
  public YRectangle getRectangle(Node v) {
    return new YRectangle(getX(v), getY(v), getWidth(v), getHeight(v));
  }

  /** Moves the node so that its center lies at (x,y). */
  public void setCenter(Node v, double x, double y) {
    NodeLayout nl = getLayout(v);
    // A 30-wide node centered at x 50 gets its left edge at 35.
    nl.setLocation(x - nl.getWidth() / 2, y - nl.getHeight() / 2);
  }

  /** Moves the node so that its center lies at p. */
  public void setCenter(Node v, YPoint p) {
    setCenter(v, p.x, p.y);
  }

  /** Sets the size of the node, keeping its upper left corner. */
  public void setSize(Node v, double width, double height) {
    // Because the upper left corner is kept, the center moves with the new size.
    getLayout(v).setSize(width, height);
  }

  /** Moves the node's upper left corner to (x,y). */
  public void setLocation(Node v, double x, double y) {
    getLayout(v).setLocation(x, y);
  }

  /** Returns the source port relative to the source node's center. */
  public YPoint getSourcePointRel(Edge e) {
    return getLayout(e).getSourcePoint();
  }

  /** Returns the target port relative to the target node's center. */
  public YPoint getTargetPointRel(Edge e) {
    return getLayout(e).getTargetPoint();
  }

  /** Sets the source port relative to the source node's center. */
  public void setSourcePointRel(Edge e, YPoint p) {
    getLayout(e).setSourcePoint(p);
  }

  /** Sets the target port relative to the target node's center. */
  public void setTargetPointRel(Edge e, YPoint p) {
    getLayout(e).setTargetPoint(p);
  }

  /** Returns the absolute source port. */
  public YPoint getSourcePointAbs(Edge e) {
    YPoint p = getLayout(e).getSourcePoint();
    Node s = e.source();
    return new YPoint(getCenterX(s) + p.x, getCenterY(s) + p.y);
  }

  /** Returns the absolute target port. */
  public YPoint getTargetPointAbs(Edge e) {
    YPoint p = getLayout(e).getTargetPoint();
    Node t = e.target();
    return new YPoint(getCenterX(t) + p.x, getCenterY(t) + p.y);
  }

  /** Sets the source port from an absolute point. */
  public void setSourcePointAbs(Edge e, YPoint p) {
    Node s = e.source();
    // Only the offset from the current center is stored, so moving the node later moves the port
    // with it.
    getLayout(e).setSourcePoint(new YPoint(p.x - getCenterX(s), p.y - getCenterY(s)));
  }

  /** Sets the target port from an absolute point. */
  public void setTargetPointAbs(Edge e, YPoint p) {
    Node t = e.target();
    getLayout(e).setTargetPoint(new YPoint(p.x - getCenterX(t), p.y - getCenterY(t)));
  }

  /** Returns the bends of the edge. */
  public YPointPath getPoints(Edge e) {
    // Contains the bends only, without the ports.
    return new YPointPath(getPointList(e));
  }

  /** Replaces the bends of the edge. */
  public void setPoints(Edge e, YPointPath path) {
    EdgeLayout el = getLayout(e);
    // Earlier bends are discarded before the new ones are added.
    el.clearPoints();
    for (YPointCursor pc = path.points(); pc.ok(); pc.next()) {
      YPoint p = pc.point();
      el.addPoint(p.x, p.y);
    }
  }

  /** Replaces the bends of the edge by the YPoints of the list. */
  public void setPoints(Edge e, YList points) {
    EdgeLayout el = getLayout(e);
    el.clearPoints();
    for (Iterator it = points.iterator(); it.hasNext();) {
      YPoint p = (YPoint) it.next();
      el.addPoint(p.x, p.y);
    }
  }

  /** Returns a new list of the bends of the edge. */
  public YList getPointList(Edge e) {
    EdgeLayout el = getLayout(e);
    YList list = new YList();
    for (int i = 0; i < el.pointCount(); i++) {
      list.add(el.getPoint(i));
    }
    return list;
  }

  /** Returns a new list of the absolute source port, the bends and the absolute target port. */
  public YList getPathList(Edge e) {
    YList list = getPointList(e);
    // The resulting order is source port, bends, target port.
    list.addFirst(getSourcePointAbs(e));
    list.addLast(getTargetPointAbs(e));
    return list;
  }

  /**
   * Sets the whole path of the edge: the first and last points are the absolute ports, the
   * points between them the bends.
   */
  public void setPath(Edge e, YList path) {
    List points = path;
    int n = points.size();
    // Rejected before anything changes, so the edge keeps its old path.
    if (n < 2) {
      throw new IllegalArgumentException("A path needs at least two points");
    }
    // Both ends are absolute and are converted to offsets from the node centers. A two-point path
    // leaves no bends.
    setSourcePointAbs(e, (YPoint) points.get(0));
    setTargetPointAbs(e, (YPoint) points.get(n - 1));
    EdgeLayout el = getLayout(e);
    el.clearPoints();
    int i = 0;
    for (Iterator it = points.iterator(); it.hasNext(); i++) {
      YPoint p = (YPoint) it.next();
      // The first and last points are the ports and are not added as bends.
      if (i > 0 && i < n - 1) {
        el.addPoint(p.x, p.y);
      }
    }
  }
}
