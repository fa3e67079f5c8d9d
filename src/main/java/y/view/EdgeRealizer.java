package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.Graph;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLayout;

/**
 * Holds the look of one edge: port offsets, bends, labels, colour, line type, selection and
 * layer. The path runs from the source node centre plus the source offset, through the bends, to
 * the target node centre plus the target offset; it is painted clipped at the node outlines.
 */
public abstract class EdgeRealizer implements EdgeLayout {
  /**
   * Null until bindEdge is called; while null, every path method treats the edge as having no
   * path.
   */
  private Edge edge;
  private YPoint sourcePoint = new YPoint(0, 0);
  private YPoint targetPoint = new YPoint(0, 0);
  private final List bendList = new ArrayList();
  private final List labels = new ArrayList();
  private Color lineColor = Color.black;
  private LineType lineType = LineType.LINE_1;
  private boolean selected;
  private byte layer;

  /** Creates a straight edge without bends or labels. */
  public EdgeRealizer() {
  }

  /** Creates a realizer with the state of the given one; bends and labels are copied. */
  public EdgeRealizer(EdgeRealizer r) {
    sourcePoint = r.sourcePoint;
    targetPoint = r.targetPoint;
    // Bends are rebuilt through appendBend so that each new Bend belongs to this realizer, not to
    // r.
    for (int i = 0; i < r.bendCount(); i++) {
      appendBend(r.getBend(i).getX(), r.getBend(i).getY());
    }
    for (int i = 0; i < r.labelCount(); i++) {
      // Each label copy is bound to this realizer by addLabel.
      addLabel(r.getLabel(i).createCopy());
    }
    lineColor = r.lineColor;
    lineType = r.lineType;
    selected = r.selected;
    layer = r.layer;
  }

  /** Returns a copy of this realizer. */
  public abstract EdgeRealizer createCopy();

  /** Binds the realizer to its edge. */
  public void bindEdge(Edge edge) {
    this.edge = edge;
  }

  /** Returns the bound edge, or null. */
  public Edge getEdge() {
    return edge;
  }

  Graph2D getGraph2D() {
    // Null when the edge is unbound or its graph is not a Graph2D.
    Graph g = edge == null ? null : edge.getGraph();
    return g instanceof Graph2D ? (Graph2D) g : null;
  }

  /** Marks the path as changed. The path is computed on demand, so there is nothing cached to drop. */
  public void setDirty() {
  }

  // bends

  /** Returns the number of bends. */
  public int bendCount() {
    return bendList.size();
  }

  /** Returns a cursor over the bends as they are now; the realizer may change while it is used. */
  public BendCursor bends() {
    // The cursor walks a snapshot array, so adding or removing bends during the walk does not
    // affect it.
    return new BendList.ArrayBendCursor(bendList.toArray());
  }

  /** Returns bend i; 0 is next to the source. */
  public Bend getBend(int i) {
    return (Bend) bendList.get(i);
  }

  /** Appends a bend at (x, y) next to the target. */
  public Bend appendBend(double x, double y) {
    Bend b = new Bend(this, x, y);
    bendList.add(b);
    return b;
  }

  /** Removes a bend. */
  public void removeBend(Bend b) {
    bendList.remove(b);
  }

  /** Removes all bends. */
  public void clearBends() {
    bendList.clear();
  }

  // EdgeLayout

  public YPoint getSourcePoint() {
    return sourcePoint;
  }

  public void setSourcePoint(YPoint p) {
    sourcePoint = p;
  }

  public YPoint getTargetPoint() {
    return targetPoint;
  }

  public void setTargetPoint(YPoint p) {
    targetPoint = p;
  }

  /**
   * Only bends count as layout points; the two end points are kept apart as offsets from the node
   * centres.
   */
  public int pointCount() {
    return bendCount();
  }

  /**
   * A new YPoint is returned, so changing it does not move the bend; use setPoint for that.
   */
  public YPoint getPoint(int i) {
    Bend b = getBend(i);
    return new YPoint(b.getX(), b.getY());
  }

  public void setPoint(int i, double x, double y) {
    getBend(i).setLocation(x, y);
  }

  public void addPoint(double x, double y) {
    appendBend(x, y);
  }

  public void clearPoints() {
    clearBends();
  }

  // path

  /** Returns the realizer of the source (end == 0) or target node, or null. */
  private NodeRealizer endRealizer(int end) {
    Graph2D g = getGraph2D();
    if (g == null) {
      return null;
    }
    // Any end other than 0 means the target.
    return g.getRealizer(end == 0 ? edge.source() : edge.target());
  }

  /** Returns the path as x,y pairs: source point, bends, target point; null while unbound. */
  double[] pathPoints() {
    NodeRealizer s = endRealizer(0);
    NodeRealizer t = endRealizer(1);
    if (s == null || t == null) {
      return null;
    }
    // Two doubles per bend plus four for the ends: 2 bends give 8 entries, with the target at
    // indexes 6 and 7.
    double[] pts = new double[2 * bendCount() + 4];
    pts[0] = s.getCenterX() + sourcePoint.getX();
    pts[1] = s.getCenterY() + sourcePoint.getY();
    for (int i = 0; i < bendCount(); i++) {
      pts[2 * i + 2] = getBend(i).getX();
      pts[2 * i + 3] = getBend(i).getY();
    }
    pts[pts.length - 2] = t.getCenterX() + targetPoint.getX();
    pts[pts.length - 1] = t.getCenterY() + targetPoint.getY();
    return pts;
  }

  /**
   * Returns the point where the segment from (ix, iy) inside the node to (ox, oy) leaves the node
   * outline, found by bisection on the realizer's contains test.
   */
  static double[] clip(NodeRealizer nr, double ix, double iy, double ox, double oy) {
    // There is no crossing to find when the inner point is outside the node or the outer point is
    // inside, so the inner point is returned as it is.
    if (!nr.contains(ix, iy) || nr.contains(ox, oy)) {
      return new double[]{ix, iy};
    }
    double lo = 0;
    double hi = 1;
    // Each step halves the interval while lo stays inside and hi outside. After 30 steps the error
    // is 2^-30 of the segment, under 1e-7 for a segment of length 100.
    for (int i = 0; i < 30; i++) {
      double mid = (lo + hi) / 2;
      if (nr.contains(ix + mid * (ox - ix), iy + mid * (oy - iy))) {
        lo = mid;
      } else {
        hi = mid;
      }
    }
    // Returning hi puts the point on or just outside the outline.
    return new double[]{ix + hi * (ox - ix), iy + hi * (oy - iy)};
  }

  /** Returns the painted path, clipped at the node outlines; empty while unbound. */
  public GeneralPath getPath() {
    GeneralPath path = new GeneralPath();
    double[] pts = pathPoints();
    if (pts == null) {
      return path;
    }
    int n = pts.length;
    // Each end is clipped towards its neighbour: the first bend or, without bends, the other end
    // point. Since n is at least 4, index n - 4 is always valid.
    double[] s = clip(endRealizer(0), pts[0], pts[1], pts[2], pts[3]);
    double[] t = clip(endRealizer(1), pts[n - 2], pts[n - 1], pts[n - 4], pts[n - 3]);
    path.moveTo((float) s[0], (float) s[1]);
    // Only the bends are walked; the two end points are replaced by their clipped points.
    for (int i = 2; i < n - 2; i += 2) {
      path.lineTo((float) pts[i], (float) pts[i + 1]);
    }
    path.lineTo((float) t[0], (float) t[1]);
    return path;
  }

  /** Whether (x, y) lies within 3 units of the path. */
  public boolean contains(double x, double y) {
    double[] pts = pathPoints();
    if (pts == null) {
      return false;
    }
    // This tests the unclipped path, so points inside a node near its centre also count. The
    // distance 3 itself counts as a hit.
    for (int i = 2; i < pts.length; i += 2) {
      if (Line2D.ptSegDist(pts[i - 2], pts[i - 1], pts[i], pts[i + 1], x, y) <= 3) {
        return true;
      }
    }
    return false;
  }

  /** Grows r by the path and the labels; a rect with negative size counts as empty. */
  public void calcUnionRect(Rectangle2D r) {
    double[] pts = pathPoints();
    if (pts == null) {
      return;
    }
    for (int i = 0; i < pts.length; i += 2) {
      NodeRealizer.union(r, pts[i], pts[i + 1], 0, 0);
    }
    for (int i = 0; i < labelCount(); i++) {
      EdgeLabel l = getLabel(i);
      // Hidden labels and labels with neither text nor icon do not grow the rectangle.
      if (l.isVisible() && (l.getText().length() > 0 || l.getIcon() != null)) {
        YRectangle b = l.getBox();
        NodeRealizer.union(r, b.getX(), b.getY(), b.getWidth(), b.getHeight());
      }
    }
  }

  /** Returns the layer. */
  public byte getLayer() {
    return layer;
  }

  /** Sets the layer. */
  public void setLayer(byte layer) {
    this.layer = layer;
  }

  // labels

  /** Returns the number of labels. */
  public int labelCount() {
    return labels.size();
  }

  /** Returns the first label, creating an empty one if there is none. */
  public EdgeLabel getLabel() {
    // Calling this adds a label when there is none; getLabelText avoids that side effect.
    if (labelCount() == 0) {
      addLabel(createEdgeLabel());
    }
    return getLabel(0);
  }

  /** Returns the label at index i. */
  public EdgeLabel getLabel(int i) {
    return (EdgeLabel) labels.get(i);
  }

  /** Adds a label and binds it to this realizer. */
  public void addLabel(EdgeLabel label) {
    label.bindRealizer(this);
    labels.add(label);
  }

  /** Removes a label and unbinds it. */
  public void removeLabel(EdgeLabel label) {
    // A label is unbound only if it was in this list, so a label of another realizer keeps its
    // binding.
    if (labels.remove(label)) {
      label.bindRealizer(null);
    }
  }

  /** Creates the kind of label this realizer uses. */
  public EdgeLabel createEdgeLabel() {
    return new EdgeLabel();
  }

  /** Sets the text of the first label, creating it if needed. */
  public void setLabelText(String text) {
    getLabel().setText(text);
  }

  /** Returns the text of the first label, or "" if there is none. */
  public String getLabelText() {
    return labelCount() == 0 ? "" : getLabel(0).getText();
  }

  // selection and style

  /** Whether the edge is selected. */
  public boolean isSelected() {
    return selected;
  }

  /** Selects or deselects the edge; a change is reported to the graph's selection listeners. */
  public void setSelected(boolean selected) {
    // An event fires only on a real change; an unbound edge changes without an event.
    if (this.selected != selected) {
      this.selected = selected;
      Graph2D g = getGraph2D();
      if (g != null) {
        g.fireGraph2DSelectionEvent(edge);
      }
    }
  }

  /** Sets the line colour. */
  public void setLineColor(Color c) {
    lineColor = c;
  }

  /** Returns the line colour. */
  public Color getLineColor() {
    return lineColor;
  }

  /** Sets the line style. */
  public void setLineType(LineType t) {
    lineType = t;
  }

  /** Returns the line style. */
  public LineType getLineType() {
    return lineType;
  }

  // painting

  /** Paints the path, the bends when selected, and the labels. */
  public void paint(Graphics2D g) {
    Color oldC = g.getColor();
    Stroke oldS = g.getStroke();
    // A null colour skips only the line; bends and labels are still painted.
    if (lineColor != null) {
      g.setColor(lineColor);
      // A selected edge gets a solid stroke 2 units wider than its line type, so width 1 becomes 3
      // and any dash pattern is dropped.
      g.setStroke(selected ? new BasicStroke(lineType.getLineWidth() + 2) : (Stroke) lineType);
      g.draw(getPath());
    }
    // Colour and stroke are restored before bends and labels, so they paint with the caller's
    // settings.
    g.setColor(oldC);
    g.setStroke(oldS);
    for (int i = 0; i < bendCount(); i++) {
      Bend b = getBend(i);
      // Every bend shows when the edge is selected; otherwise only bends that are selected
      // themselves.
      if (selected || b.isSelected()) {
        b.paint(g);
      }
    }
    for (int i = 0; i < labelCount(); i++) {
      getLabel(i).paint(g);
    }
  }

  /** Paints only the path, with a thin line. */
  public void paintSloppy(Graphics2D g) {
    if (lineColor == null) {
      return;
    }
    // Draws with the caller's current stroke.
    Color oldC = g.getColor();
    g.setColor(lineColor);
    g.draw(getPath());
    g.setColor(oldC);
  }
}
