package y.view;

import y.base.Edge;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.NodeLayout;

/**
 * A label that belongs to an EdgeRealizer. It is placed by model (0 two positions, 1 centred,
 * 2 six positions, 3 three centred, 4 free, 5 centre slider, 6 side slider) and position
 * (10 head, 11 tail, 12 centre, 13 shead, 14 thead, 15 stail, 16 ttail, 17 scentr, 18 tcentr,
 * 99 anywhere). "s" positions lie left of the edge direction, "t" positions right of it.
 */
public class EdgeLabel extends YLabel implements EdgeLabelLayout {
  /** Model code: free offset. */
  public static final byte FREE = 4;
  /** Model code: centred on the edge. */
  public static final byte CENTERED = 1;
  /** Position code: centre. */
  public static final byte CENTER = 12;

  private EdgeRealizer realizer;
  /**
   * The default distance from the path is 2.
   */
  private double distance = 2;
  private double offsetX;
  private double offsetY;
  private byte preferredPlacement;

  /** Creates an unbound label with empty text, centred on the edge. */
  public EdgeLabel() {
    this("");
  }

  /** Creates an unbound label with the given text, centred on the edge. */
  public EdgeLabel(String text) {
    setText(text);
    setModel(CENTERED);
    setPosition(CENTER);
  }

  /** Creates a copy of the label, unbound. */
  public EdgeLabel createCopy() {
    EdgeLabel l = new EdgeLabel();
    // The YLabel values are adopted, then the EdgeLabel fields are copied. The realizer is not
    // copied, so the copy is unbound.
    l.adoptValues(this);
    l.distance = distance;
    l.offsetX = offsetX;
    l.offsetY = offsetY;
    l.preferredPlacement = preferredPlacement;
    return l;
  }

  /** Binds the label to a realizer; null unbinds it. */
  public void bindRealizer(EdgeRealizer r) {
    realizer = r;
  }

  /** Returns the realizer, or null. */
  public EdgeRealizer getRealizer() {
    return realizer;
  }

  /** Returns the edge of the realizer, or null. */
  public Edge getEdge() {
    return realizer == null ? null : realizer.getEdge();
  }

  Graph2D getGraph2D() {
    return realizer == null ? null : realizer.getGraph2D();
  }

  double getReferenceX() {
    double[] pts = points();
    // The reference point is the start of the path, the source end; it is 0 while unbound.
    return pts == null ? 0 : pts[0];
  }

  double getReferenceY() {
    double[] pts = points();
    return pts == null ? 0 : pts[1];
  }

  /** The path as x,y pairs from source to target, or null while unbound. */
  private double[] points() {
    return realizer == null ? null : realizer.pathPoints();
  }

  /** Sets the distance from the edge path. */
  public void setDistance(double d) {
    distance = d;
  }

  /** Returns the distance from the edge path. */
  public double getDistance() {
    return distance;
  }

  /** Returns the preferred placement bits; 0 means anywhere. */
  public byte getPreferredPlacement() {
    return preferredPlacement;
  }

  protected YPoint calcLocation() {
    double[] pts = points();
    if (pts == null) {
      // An unbound label uses the free offset as an absolute location, whatever the model.
      return new YPoint(offsetX, offsetY);
    }
    return place(getModelParameter(), getWidth(), getHeight(), distance, pts);
  }

  /** Returns the model parameter: a YPoint offset for the free model, else the position as Byte. */
  public Object getModelParameter() {
    if (getModel() == FREE) {
      return new YPoint(offsetX, offsetY);
    }
    return Byte.valueOf(getPosition());
  }

  /** Sets the model parameter: a YPoint sets the free offset, a Byte the position. */
  public void setModelParameter(Object p) {
    // Other types are ignored. A YPoint also sets the offset under other models, where it takes
    // effect once the model is FREE.
    if (p instanceof YPoint) {
      offsetX = ((YPoint) p).getX();
      offsetY = ((YPoint) p).getY();
    } else if (p instanceof Byte) {
      setPosition(((Byte) p).byteValue());
    }
  }

  /** Returns the parameter of this label's model that puts the label's corner closest to (x, y), or null while unbound. */
  public Object getBestModelParameterForLocation(double x, double y) {
    double[] pts = points();
    if (pts == null) {
      return null;
    }
    if (getModel() == FREE) {
      // The free parameter is (x, y)'s offset from the path start. For example, start (100, 50)
      // and (x, y) = (110, 40) give (10, -10).
      return new YPoint(x - pts[0], y - pts[1]);
    }
    return best(getModel(), x, y, getWidth(), getHeight(), distance, pts);
  }

  /** Returns a label model that places labels the way this label's model does. */
  public EdgeLabelModel getLabelModel() {
    // The model and distance are captured now; later setDistance calls do not change the returned
    // model.
    return new Model(getModel(), distance);
  }

  /**
   * Order matters: the first position is the model's default parameter, and best keeps the
   * earliest position on ties. Models 2, 4 and 6 and unknown codes get the six side positions.
   */
  static byte[] positions(byte model) {
    switch (model) {
      case 0:
        return new byte[]{17, 18};
      case CENTERED:
        return new byte[]{12};
      case 3:
      case 5:
        return new byte[]{10, 11, 12};
      default:
        return new byte[]{13, 14, 15, 16, 17, 18};
    }
  }

  static Object best(byte model, double x, double y, double w, double h, double d, double[] pts) {
    byte[] ps = positions(model);
    Object best = null;
    double bestDist = Double.MAX_VALUE;
    for (int i = 0; i < ps.length; i++) {
      Byte p = Byte.valueOf(ps[i]);
      YPoint q = place(p, w, h, d, pts);
      // place returns the label's upper-left corner, so (x, y) is compared as a corner.
      double dist = Math.hypot(q.getX() - x, q.getY() - y);
      // If every distance is NaN, no position wins and null is returned.
      if (dist < bestDist) {
        bestDist = dist;
        best = p;
      }
    }
    return best;
  }

  /**
   * Computes the upper-left corner of a w x h label on the path pts (x,y pairs). A YPoint
   * parameter is an offset from the path start; a Byte is a position code.
   */
  static YPoint place(Object param, double w, double h, double d, double[] pts) {
    if (param instanceof YPoint) {
      return new YPoint(pts[0] + ((YPoint) param).getX(), pts[1] + ((YPoint) param).getY());
    }
    // Any other parameter type is placed as the centre.
    int pos = param instanceof Byte ? ((Byte) param).intValue() : CENTER;
    double ratio = 0.5;
    int side = 0;
    // ratio is the fraction of the path length from the source end; side -1 is left and 1 is
    // right. Codes 12, 99 and unknown codes sit on the path at the middle.
    switch (pos) {
      case 10: ratio = 0.85; break;
      case 11: ratio = 0.15; break;
      case 13: ratio = 0.85; side = -1; break;
      case 14: ratio = 0.85; side = 1; break;
      case 15: ratio = 0.15; side = -1; break;
      case 16: ratio = 0.15; side = 1; break;
      case 17: side = -1; break;
      case 18: side = 1; break;
      default: break;
    }
    double len = 0;
    // This is the polyline length; a path of one point has length 0 and puts the label at that
    // point.
    for (int i = 2; i < pts.length; i += 2) {
      len += Math.hypot(pts[i] - pts[i - 2], pts[i + 1] - pts[i - 1]);
    }
    double target = len * ratio;
    double px = pts[0];
    double py = pts[1];
    // If every segment has zero length, the direction stays +x.
    double dx = 1;
    double dy = 0;
    for (int i = 2; i < pts.length; i += 2) {
      double sx = pts[i] - pts[i - 2];
      double sy = pts[i + 1] - pts[i - 1];
      double sl = Math.hypot(sx, sy);
      // A zero-length segment keeps the previous direction.
      if (sl > 0) {
        dx = sx / sl;
        dy = sy / sl;
      }
      // The last segment takes any rest, and min(1, ...) clamps to its end. For example, path
      // (0,0), (10,0), (10,20) has length 30; ratio 0.85 gives target 25.5, which leaves 15.5
      // after the first segment, so t = 0.775 and the point is (10, 15.5).
      if (target <= sl || i == pts.length - 2) {
        double t = sl > 0 ? Math.min(1, target / sl) : 0;
        px = pts[i - 2] + t * sx;
        py = pts[i - 1] + t * sy;
        break;
      }
      target -= sl;
    }
    if (side != 0) {
      // left of the direction (dx, dy) is (dy, -dx) in screen coordinates
      double shift = d + Math.abs(dx) * h / 2 + Math.abs(dy) * w / 2;
      px += side * -dy * shift;
      py += side * dx * shift;
    }
    // The label is centred on the computed point, and its upper-left corner is returned.
    return new YPoint(px - w / 2, py - h / 2);
  }

  /** Builds the path of an edge layout between two node layouts as x,y pairs. */
  static double[] points(EdgeLayout el, NodeLayout s, NodeLayout t) {
    // The array holds the source point, pointCount bends and the target point, each as an x, y
    // pair.
    double[] pts = new double[2 * el.pointCount() + 4];
    // Source and target points are offsets from the node centres.
    pts[0] = s.getX() + s.getWidth() / 2 + el.getSourcePoint().getX();
    pts[1] = s.getY() + s.getHeight() / 2 + el.getSourcePoint().getY();
    for (int i = 0; i < el.pointCount(); i++) {
      pts[2 * i + 2] = el.getPoint(i).getX();
      pts[2 * i + 3] = el.getPoint(i).getY();
    }
    pts[pts.length - 2] = t.getX() + t.getWidth() / 2 + el.getTargetPoint().getX();
    pts[pts.length - 1] = t.getY() + t.getHeight() / 2 + el.getTargetPoint().getY();
    return pts;
  }

  /** An edge label model over the model and position codes. */
  static final class Model implements EdgeLabelModel {
    private final byte model;
    private final double distance;

    Model(byte model, double distance) {
      this.model = model;
      this.distance = distance;
    }

    public Object getDefaultParameter() {
      // The default is the model's first listed position, or a zero offset for the free model.
      return model == FREE ? (Object) new YPoint(0, 0) : Byte.valueOf(positions(model)[0]);
    }

    public YPoint getLabelPlacement(YDimension size, EdgeLayout el, NodeLayout s, NodeLayout t, Object param) {
      return place(param, size.getWidth(), size.getHeight(), distance, points(el, s, t));
    }

    public Object createModelParameter(YRectangle box, EdgeLayout el, NodeLayout s, NodeLayout t) {
      double[] pts = points(el, s, t);
      if (model == FREE) {
        // The free parameter is the box corner's offset from the path start.
        return new YPoint(box.getX() - pts[0], box.getY() - pts[1]);
      }
      return best(model, box.getX(), box.getY(), box.getWidth(), box.getHeight(), distance, pts);
    }

    public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout el, NodeLayout s, NodeLayout t) {
      YList list = new YList();
      YRectangle box = label.getBox();
      if (model == FREE) {
        // The free model offers one candidate: the label's current box with its current parameter.
        list.add(new EdgeLabelCandidate(new YPoint(box.getX(), box.getY()), box, label.getModelParameter(), label));
        return list;
      }
      byte[] ps = positions(model);
      for (int i = 0; i < ps.length; i++) {
        Byte p = Byte.valueOf(ps[i]);
        // Each listed position gives one candidate placed by the box's width and height.
        list.add(new EdgeLabelCandidate(getLabelPlacement(box, el, s, t, p), box, p, label));
      }
      return list;
    }
  }
}
