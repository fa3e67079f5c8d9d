package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Graph;
import y.base.Node;
import y.geom.YRectangle;
import y.layout.NodeLayout;
import y.view.hierarchy.AutoBoundsFeature;

/**
 * Holds the geometry and look of one node: box, colours, line type, labels, selection and layer.
 * Every geometry change goes through {@link #setFrame}, every geometry query through the four
 * getters, so subclasses can redirect them.
 */
public abstract class NodeRealizer implements NodeLayout {
  private double x;
  private double y;
  private double width = 30;
  private double height = 30;
  private Color fillColor = new Color(204, 204, 255);
  private Color fillColor2;
  private Color lineColor = Color.black;
  private LineType lineType = LineType.LINE_1;
  private boolean selected;
  private byte layer;
  private final List labels = new ArrayList();
  private Node node;

  /** Creates a 30 x 30 realizer at (0, 0) without labels. */
  public NodeRealizer() {
  }

  /** Creates a realizer with the state of the given one; labels are copied. */
  public NodeRealizer(NodeRealizer r) {
    // Geometry and style are read through the getters, so a template that redirects them is copied
    // as it appears. The node binding is not copied.
    x = r.getX();
    y = r.getY();
    width = r.getWidth();
    height = r.getHeight();
    fillColor = r.getFillColor();
    fillColor2 = r.getFillColor2();
    lineColor = r.getLineColor();
    lineType = r.getLineType();
    selected = r.isSelected();
    layer = r.getLayer();
    for (int i = 0; i < r.labelCount(); i++) {
      // Labels are copied, not shared, since addLabel rebinds a label to this realizer and a
      // shared label would leave the template.
      addLabel(r.getLabel(i).createCopy());
    }
  }

  /** Returns a realizer of this kind with the state of the given template. */
  public abstract NodeRealizer createCopy(NodeRealizer template);

  /** Returns a copy of this realizer. */
  public NodeRealizer createCopy() {
    return createCopy(this);
  }

  /** Paints the node itself, without labels. */
  protected abstract void paintNode(Graphics2D g);

  /** Binds the realizer to its node. */
  public void bindNode(Node node) {
    this.node = node;
  }

  /** Returns the bound node, or null. */
  public Node getNode() {
    return node;
  }

  /** Returns the graph of the bound node, if that is a Graph2D. */
  Graph2D getGraph2D() {
    Graph g = node == null ? null : node.getGraph();
    return g instanceof Graph2D ? (Graph2D) g : null;
  }

  // geometry

  /** Sets the whole box; a group with auto bounds fits its children, and its ancestors follow. */
  public void setFrame(double x, double y, double w, double h) {
    // The new box is stored before group fitting runs, so the fitting sees it. Fitting runs only
    // when the node is in a Graph2D with a hierarchy manager.
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
    Graph2D g = getGraph2D();
    if (g != null && g.getHierarchyManager() != null) {
      g.getHierarchyManager().fitGroupBounds(node);
    }
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  /** Returns the x of the centre. */
  public double getCenterX() {
    // The getters are used so that overrides apply here too.
    return getX() + getWidth() / 2;
  }

  /** Returns the y of the centre. */
  public double getCenterY() {
    return getY() + getHeight() / 2;
  }

  /** Moves the node so its centre is at (x, y). */
  public void setCenter(double cx, double cy) {
    // Width 30 with centre (50, 50) puts the corner at (35, 35).
    setFrame(cx - getWidth() / 2, cy - getHeight() / 2, getWidth(), getHeight());
  }

  /** Changes the size, keeping the upper-left corner. */
  public void setSize(double w, double h) {
    setFrame(getX(), getY(), w, h);
  }

  /** Moves the upper-left corner to (x, y). */
  public void setLocation(double nx, double ny) {
    setFrame(nx, ny, getWidth(), getHeight());
  }

  /** Changes the width. */
  public void setWidth(double w) {
    setSize(w, getHeight());
  }

  /** Changes the height. */
  public void setHeight(double h) {
    setSize(getWidth(), h);
  }

  /** Moves the node by (dx, dy). */
  public void moveBy(double dx, double dy) {
    setLocation(getX() + dx, getY() + dy);
  }

  /** Whether (px, py) lies inside the node shape; the box by default. */
  public boolean contains(double px, double py) {
    // Points on the border count as inside.
    return px >= getX() && px <= getX() + getWidth() && py >= getY() && py <= getY() + getHeight();
  }

  /** Whether the node box lies entirely inside the given box. */
  public boolean isInBox(double bx, double by, double w, double h) {
    return getX() >= bx && getY() >= by && getX() + getWidth() <= bx + w && getY() + getHeight() <= by + h;
  }

  /**
   * Grows r by the painted bounds (box and labels); a rect with negative size counts as empty. A
   * group with auto bounds fits its children first.
   */
  public void calcUnionRect(Rectangle2D r) {
    if (getAutoBoundsFeature() != null) {
      // Setting the unchanged box still triggers group fitting, so the union below uses the fitted
      // bounds.
      setFrame(getX(), getY(), getWidth(), getHeight());
    }
    union(r, getX(), getY(), getWidth(), getHeight());
    for (int i = 0; i < labelCount(); i++) {
      NodeLabel l = getLabel(i);
      // Hidden labels, and labels with neither text nor icon, do not grow the bounds.
      if (l.isVisible() && (l.getText().length() > 0 || l.getIcon() != null)) {
        YRectangle b = l.getBox();
        union(r, b.getX(), b.getY(), b.getWidth(), b.getHeight());
      }
    }
  }

  /** Grows r by the painted bounds when this realizer is on the given layer. */
  public void calcUnionRect(Rectangle2D r, byte layer) {
    if (getLayer() == layer) {
      calcUnionRect(r);
    }
  }

  /** Adds the box (x, y, w, h) to r; r with negative width or height is replaced. */
  static void union(Rectangle2D r, double x, double y, double w, double h) {
    // Negative size marks an empty start rect, which is replaced. A rect of size 0 counts as
    // filled, so its origin stays in the union.
    if (r.getWidth() < 0 || r.getHeight() < 0) {
      r.setFrame(x, y, w, h);
    } else {
      double x1 = Math.min(r.getX(), x);
      double y1 = Math.min(r.getY(), y);
      double x2 = Math.max(r.getX() + r.getWidth(), x + w);
      double y2 = Math.max(r.getY() + r.getHeight(), y + h);
      r.setFrame(x1, y1, x2 - x1, y2 - y1);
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

  // selection and visibility

  /** Whether the node is selected. */
  public boolean isSelected() {
    return selected;
  }

  /** Selects or deselects the node; a change is reported to the graph's selection listeners. */
  public void setSelected(boolean selected) {
    // No event fires when the state does not change, and none fires while the node is not in a
    // Graph2D.
    if (this.selected != selected) {
      this.selected = selected;
      Graph2D g = getGraph2D();
      if (g != null) {
        g.fireGraph2DSelectionEvent(node);
      }
    }
  }

  // labels

  /** Returns the number of labels. */
  public int labelCount() {
    return labels.size();
  }

  /** Returns the first label, creating an empty one if there is none. */
  public NodeLabel getLabel() {
    if (labelCount() == 0) {
      // This adds a label as a side effect, so labelCount() changes after the call.
      addLabel(createNodeLabel());
    }
    return getLabel(0);
  }

  /** Returns the label at index i. */
  public NodeLabel getLabel(int i) {
    return (NodeLabel) labels.get(i);
  }

  /** Adds a label and binds it to this realizer. */
  public void addLabel(NodeLabel label) {
    label.bindRealizer(this);
    labels.add(label);
  }

  /** Removes a label and unbinds it. */
  public void removeLabel(NodeLabel label) {
    // The label is unbound only if it belonged to this realizer.
    if (labels.remove(label)) {
      label.bindRealizer(null);
    }
  }

  /** Creates the kind of label this realizer uses. */
  public NodeLabel createNodeLabel() {
    return new NodeLabel();
  }

  /** Sets the text of the first label, creating it if needed. */
  public void setLabelText(String text) {
    getLabel().setText(text);
  }

  /** Returns the text of the first label, or "" if there is none. */
  public String getLabelText() {
    // Unlike getLabel(), reading the text never creates a label.
    return labelCount() == 0 ? "" : getLabel(0).getText();
  }

  // style

  /** Sets the fill colour; null means no fill. */
  public void setFillColor(Color c) {
    fillColor = c;
  }

  /** Returns the fill colour. */
  public Color getFillColor() {
    return fillColor;
  }

  /** Sets the second fill colour of a gradient; null means a plain fill. */
  public void setFillColor2(Color c) {
    fillColor2 = c;
  }

  /** Returns the second fill colour. */
  public Color getFillColor2() {
    return fillColor2;
  }

  /** Sets the outline colour; null means no outline. */
  public void setLineColor(Color c) {
    lineColor = c;
  }

  /** Returns the outline colour. */
  public Color getLineColor() {
    return lineColor;
  }

  /** Sets the outline style. */
  public void setLineType(LineType t) {
    lineType = t;
  }

  /** Returns the outline style. */
  public LineType getLineType() {
    return lineType;
  }

  /** Returns the auto-bounds feature, or null when the realizer has none. */
  public AutoBoundsFeature getAutoBoundsFeature() {
    // Null here means calcUnionRect skips group fitting.
    return null;
  }

  /** Returns the size limits, or null. */
  public SizeConstraintProvider getSizeConstraintProvider() {
    return null;
  }

  // painting

  /** Paints the node and its labels. */
  public void paint(Graphics2D g) {
    paintNode(g);
    paintText(g);
  }

  /** Paints the node cheaply: its box filled, no labels. */
  public void paintSloppy(Graphics2D g) {
    Color old = g.getColor();
    // Fill falls back to the line colour; with both null nothing is drawn. The old colour is
    // always restored.
    Color c = getFillColor() != null ? getFillColor() : getLineColor();
    if (c != null) {
      g.setColor(c);
      g.fill(new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight()));
    }
    g.setColor(old);
  }

  /** Paints the labels. */
  public void paintText(Graphics2D g) {
    for (int i = 0; i < labelCount(); i++) {
      getLabel(i).paint(g);
    }
  }

  /** Paints the eight selection handles at the corners and border middles of the box. */
  public void paintHotSpots(Graphics2D g) {
    Color old = g.getColor();
    g.setColor(Color.red);
    double[] xs = {getX(), getCenterX(), getX() + getWidth()};
    double[] ys = {getY(), getCenterY(), getY() + getHeight()};
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        // The centre cell is skipped, leaving eight 4 x 4 handles centred on the corners and
        // border middles.
        if (i != 1 || j != 1) {
          g.fill(new Rectangle2D.Double(xs[i] - 2, ys[j] - 2, 4, 4));
        }
      }
    }
    g.setColor(old);
  }

  /**
   * Returns the hot spot within 3 of (px, py): 0 top-left, 1 top, 2 top-right, 3 bottom-left,
   * 4 bottom, 5 bottom-right, 6 left, 7 right; -1 for none.
   */
  public byte hotSpotHit(double px, double py) {
    // Lines are tried left, centre, right, so in a node narrower than about 6 a point near several
    // lines takes the first.
    int i = Math.abs(px - getX()) <= 3 ? 0 : Math.abs(px - getCenterX()) <= 3 ? 1
        : Math.abs(px - getX() - getWidth()) <= 3 ? 2 : -1;
    int j = Math.abs(py - getY()) <= 3 ? 0 : Math.abs(py - getCenterY()) <= 3 ? 1
        : Math.abs(py - getY() - getHeight()) <= 3 ? 2 : -1;
    if (i < 0 || j < 0 || (i == 1 && j == 1)) {
      return -1;
    }
    // Row 0 gives i, row 2 gives 3 + i, and the middle row gives 6 or 7. For example, i 2 and j 2
    // give 5 (bottom-right), while i 2 and j 1 give 7 (right).
    return (byte) (j == 1 ? 6 + i / 2 : j / 2 * 3 + i);
  }
}
