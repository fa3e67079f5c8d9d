package y.view;

import y.base.Graph;
import y.base.Node;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

/**
 * A label that belongs to a NodeRealizer. It is placed by model (0 corners, 1 internal,
 * 2 sandwich, 3 sides, 4 free, 5 eight positions, 6 edge opposite) and position
 * (internal 100 c, 101 b, 102 t, 115 l, 116 r, 117 tl, 118 tr, 119 bl, 120 br; external 104 nw,
 * 105 ne, 106 se, 107 sw, 108 n, 109 s, 110 e, 111 w).
 */
public class NodeLabel extends YLabel implements NodeLabelLayout {
  /** Model code: corners. */
  public static final byte CORNERS = 0;
  /** Model code: inside the node. */
  public static final byte INTERNAL = 1;
  /** Model code: above or below. */
  public static final byte SANDWICH = 2;
  /** Model code: the four sides. */
  public static final byte SIDES = 3;
  /** Model code: free offset. */
  public static final byte FREE = 4;
  /** Position code: centre. */
  public static final byte CENTER = 100;

  private NodeRealizer realizer;
  /**
   * The default gap to the node border is 4.
   */
  private double distance = 4;
  private double offsetX;
  private double offsetY;

  /** Creates an unbound label with empty text, centred inside the node. */
  public NodeLabel() {
    this("");
  }

  /** Creates an unbound label with the given text, centred inside the node. */
  public NodeLabel(String text) {
    setText(text);
    setModel(INTERNAL);
    setPosition(CENTER);
  }

  /** Creates a copy of the label, unbound. */
  public NodeLabel createCopy() {
    NodeLabel l = new NodeLabel();
    l.adoptValues(this);
    l.distance = distance;
    l.offsetX = offsetX;
    l.offsetY = offsetY;
    return l;
  }

  /** Binds the label to a realizer; null unbinds it. */
  public void bindRealizer(NodeRealizer r) {
    realizer = r;
  }

  /** Returns the realizer, or null. */
  public NodeRealizer getRealizer() {
    return realizer;
  }

  /** Returns the node of the realizer, or null. */
  public Node getNode() {
    return realizer == null ? null : realizer.getNode();
  }

  /**
   * Null when the label is unbound or the node's graph is not a Graph2D.
   */
  Graph2D getGraph2D() {
    Node n = getNode();
    Graph g = n == null ? null : n.getGraph();
    return g instanceof Graph2D ? (Graph2D) g : null;
  }

  double getReferenceX() {
    return realizer == null ? 0 : realizer.getX();
  }

  double getReferenceY() {
    return realizer == null ? 0 : realizer.getY();
  }

  /** Sets the offset from the realizer's upper-left corner, used by the free model. */
  public void setOffset(double dx, double dy) {
    offsetX = dx;
    offsetY = dy;
  }

  /** Sets the distance from the node border. */
  public void setDistance(double d) {
    distance = d;
  }

  /** Returns the distance from the node border. */
  public double getDistance() {
    return distance;
  }

  public double getContentWidth() {
    byte p = getAutoSizePolicy();
    // Policies 1 and 3 take the width from the node, less 4 and clamped at 0. Width 30 gives 26;
    // width 3 gives 0.
    if (realizer != null && (p == 1 || p == 3)) {
      return Math.max(0, realizer.getWidth() - 4);
    }
    return super.getContentWidth();
  }

  public double getContentHeight() {
    byte p = getAutoSizePolicy();
    if (realizer != null && (p == 2 || p == 3)) {
      return Math.max(0, realizer.getHeight() - 4);
    }
    return super.getContentHeight();
  }

  protected YPoint calcLocation() {
    if (realizer == null) {
      // An unbound label is placed at its offset alone, measured from (0, 0).
      return new YPoint(offsetX, offsetY);
    }
    return place(getModel(), getModelParameter(), getWidth(), getHeight(), distance,
        realizer.getX(), realizer.getY(), realizer.getWidth(), realizer.getHeight());
  }

  /** Returns the model parameter: a YPoint offset for the free model, else the position as Byte. */
  public Object getModelParameter() {
    if (getModel() == FREE) {
      return new YPoint(offsetX, offsetY);
    }
    return Byte.valueOf(getPosition());
  }

  /** Sets the model parameter: a YPoint sets the offset, a Byte the position. */
  public void setModelParameter(Object p) {
    // A parameter of any other type, including null, changes nothing.
    if (p instanceof YPoint) {
      setOffset(((YPoint) p).getX(), ((YPoint) p).getY());
    } else if (p instanceof Byte) {
      setPosition(((Byte) p).byteValue());
    }
  }

  /** Returns a label model that places labels the way this label's model does. */
  public NodeLabelModel getLabelModel() {
    // The model takes the model code and distance as they are now; later changes to this label do
    // not reach it.
    return new Model(getModel(), distance);
  }

  /** Returns the positions the given model offers. */
  static byte[] positions(byte model) {
    // The first entry of each list is the default position. Models without their own list, FREE
    // among them, get the eight external positions.
    switch (model) {
      case INTERNAL:
        return new byte[]{100, 101, 102, 115, 116, 117, 118, 119, 120};
      case CORNERS:
        return new byte[]{104, 105, 106, 107};
      case SANDWICH:
        return new byte[]{108, 109};
      case SIDES:
        return new byte[]{108, 109, 110, 111};
      default:
        return new byte[]{104, 105, 106, 107, 108, 109, 110, 111};
    }
  }

  /**
   * Computes the upper-left corner of a w x h label on the node box (nx, ny, nw, nh). A YPoint
   * parameter is an offset from the box corner; a Byte is a position code.
   */
  static YPoint place(byte model, Object param, double w, double h, double d,
      double nx, double ny, double nw, double nh) {
    // A YPoint parameter ignores the model and the position code.
    if (param instanceof YPoint) {
      return new YPoint(nx + ((YPoint) param).getX(), ny + ((YPoint) param).getY());
    }
    // A null or non-Byte parameter counts as the centre.
    int pos = param instanceof Byte ? ((Byte) param).intValue() : CENTER;
    // -1 outside before, 0 inside start, 1 centre, 2 inside end, 3 outside after
    int hx = 1;
    int vy = 1;
    // A position code not listed keeps the centre on both axes.
    switch (pos) {
      case 101: vy = 2; break;
      case 102: vy = 0; break;
      case 115: hx = 0; break;
      case 116: hx = 2; break;
      case 117: hx = 0; vy = 0; break;
      case 118: hx = 2; vy = 0; break;
      case 119: hx = 0; vy = 2; break;
      case 120: hx = 2; vy = 2; break;
      case 104: hx = -1; vy = -1; break;
      case 105: hx = 3; vy = -1; break;
      case 106: hx = 3; vy = 3; break;
      case 107: hx = -1; vy = 3; break;
      case 108: vy = -1; break;
      case 109: vy = 3; break;
      case 110: hx = 3; break;
      case 111: hx = -1; break;
      default: break;
    }
    return new YPoint(coord(hx, nx, nw, w, d), coord(vy, ny, nh, h, d));
  }

  private static double coord(int code, double start, double len, double size, double d) {
    switch (code) {
      // For node x 0, width 30, label width 20 and d 4: code -1 gives -24, 0 gives 4, 1 gives 5, 2
      // gives 6, 3 gives 34.
      case -1: return start - size - d;
      case 0: return start + d;
      case 2: return start + len - size - d;
      case 3: return start + len + d;
      default: return start + (len - size) / 2;
    }
  }

  /** A node label model over the model and position codes. */
  static final class Model implements NodeLabelModel {
    private final byte model;
    private final double distance;

    Model(byte model, double distance) {
      this.model = model;
      this.distance = distance;
    }

    public Object getDefaultParameter() {
      return model == FREE ? (Object) new YPoint(0, 0) : Byte.valueOf(positions(model)[0]);
    }

    public YPoint getLabelPlacement(YDimension size, NodeLayout n, Object param) {
      return place(model, param, size.getWidth(), size.getHeight(), distance, n.getX(), n.getY(), n.getWidth(), n.getHeight());
    }

    /**
     * Picks the position whose placed corner is nearest the box corner. Ties keep the earlier
     * entry, so the order in positions() matters.
     */
    public Object createModelParameter(YRectangle box, NodeLayout n) {
      if (model == FREE) {
        return new YPoint(box.getX() - n.getX(), box.getY() - n.getY());
      }
      byte[] ps = positions(model);
      Object best = null;
      double bestDist = Double.MAX_VALUE;
      for (int i = 0; i < ps.length; i++) {
        Byte p = Byte.valueOf(ps[i]);
        YPoint q = getLabelPlacement(box, n, p);
        // Only the upper-left corners are compared; the box size takes part only through the
        // placement.
        double dist = Math.hypot(q.getX() - box.getX(), q.getY() - box.getY());
        if (dist < bestDist) {
          bestDist = dist;
          best = p;
        }
      }
      return best;
    }

    public YList getLabelCandidates(NodeLabelLayout label, NodeLayout n) {
      YList list = new YList();
      YRectangle box = label.getBox();
      if (model == FREE) {
        // The free model offers only the current box as its candidate.
        list.add(new NodeLabelCandidate(new YPoint(box.getX(), box.getY()), box, label.getModelParameter(), label));
        return list;
      }
      byte[] ps = positions(model);
      for (int i = 0; i < ps.length; i++) {
        Byte p = Byte.valueOf(ps[i]);
        // There is one candidate per position of the model, all with the label's current size.
        list.add(new NodeLabelCandidate(getLabelPlacement(box, n, p), box, p, label));
      }
      return list;
    }
  }
}
