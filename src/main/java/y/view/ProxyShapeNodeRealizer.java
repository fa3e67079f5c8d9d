package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Node;
import y.view.hierarchy.AutoBoundsFeature;

/**
 * Holds several realizers and delegates everything to the active one, the delegate. Switching
 * the delegate keeps the node's centre.
 */
public class ProxyShapeNodeRealizer extends NodeRealizer {
  private final List realizers = new ArrayList();
  private NodeRealizer delegate;

  /** Creates a proxy with no realizers. */
  public ProxyShapeNodeRealizer() {
  }

  /** Creates a proxy with the state of the given realizer: a proxy's realizers are copied, any other realizer becomes the delegate's copy. */
  public ProxyShapeNodeRealizer(NodeRealizer r) {
    if (r instanceof ProxyShapeNodeRealizer) {
      ProxyShapeNodeRealizer p = (ProxyShapeNodeRealizer) r;
      for (int i = 0; i < p.realizerCount(); i++) {
        NodeRealizer c = p.getRealizer(i).createCopy();
        addRealizer(c);
        if (p.getRealizer(i) == p.delegate) {
          delegate = c;
        }
      }
    } else {
      NodeRealizer c = r.createCopy();
      addRealizer(c);
      delegate = c;
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new ProxyShapeNodeRealizer(r);
  }

  /** Adds a realizer; the first one becomes the delegate. */
  public void addRealizer(NodeRealizer r) {
    realizers.add(r);
    r.bindNode(getNode());
    if (delegate == null) {
      delegate = r;
    }
  }

  /** Returns the number of realizers. */
  public int realizerCount() {
    return realizers.size();
  }

  /** Returns realizer i. */
  public NodeRealizer getRealizer(int i) {
    return (NodeRealizer) realizers.get(i);
  }

  /** Replaces realizer i; if it was the delegate, the new one becomes the delegate. */
  public void setRealizer(int i, NodeRealizer r) {
    NodeRealizer old = (NodeRealizer) realizers.set(i, r);
    r.bindNode(getNode());
    if (old == delegate) {
      delegate = r;
    }
  }

  /** Returns the active realizer. */
  public NodeRealizer getRealizerDelegate() {
    return delegate;
  }

  /** Makes r the active realizer (adding it if needed), centred where the node was. */
  public void setRealizerDelegate(NodeRealizer r) {
    if (!realizers.contains(r)) {
      addRealizer(r);
    }
    if (delegate != null && delegate != r) {
      r.setCenter(delegate.getCenterX(), delegate.getCenterY());
    }
    delegate = r;
    r.bindNode(getNode());
  }

  public void bindNode(Node node) {
    super.bindNode(node);
    for (int i = 0; i < realizers.size(); i++) {
      getRealizer(i).bindNode(node);
    }
  }

  private NodeRealizer activeRealizer() {
    if (delegate == null) {
      addRealizer(new ShapeNodeRealizer());
    }
    return delegate;
  }

  public void setFrame(double x, double y, double w, double h) {
    activeRealizer().setFrame(x, y, w, h);
  }

  public double getX() {
    return activeRealizer().getX();
  }

  public double getY() {
    return activeRealizer().getY();
  }

  public double getWidth() {
    return activeRealizer().getWidth();
  }

  public double getHeight() {
    return activeRealizer().getHeight();
  }

  public boolean contains(double x, double y) {
    return activeRealizer().contains(x, y);
  }

  public void calcUnionRect(Rectangle2D r) {
    activeRealizer().calcUnionRect(r);
  }

  public boolean isSelected() {
    return activeRealizer().isSelected();
  }

  public void setSelected(boolean selected) {
    activeRealizer().setSelected(selected);
  }

  public byte getLayer() {
    return activeRealizer().getLayer();
  }

  public void setLayer(byte layer) {
    activeRealizer().setLayer(layer);
  }

  public int labelCount() {
    return activeRealizer().labelCount();
  }

  public NodeLabel getLabel(int i) {
    return activeRealizer().getLabel(i);
  }

  public void addLabel(NodeLabel label) {
    activeRealizer().addLabel(label);
  }

  public void removeLabel(NodeLabel label) {
    activeRealizer().removeLabel(label);
  }

  public void setFillColor(Color c) {
    activeRealizer().setFillColor(c);
  }

  public Color getFillColor() {
    return activeRealizer().getFillColor();
  }

  public void setFillColor2(Color c) {
    activeRealizer().setFillColor2(c);
  }

  public Color getFillColor2() {
    return activeRealizer().getFillColor2();
  }

  public void setLineColor(Color c) {
    activeRealizer().setLineColor(c);
  }

  public Color getLineColor() {
    return activeRealizer().getLineColor();
  }

  public void setLineType(LineType t) {
    activeRealizer().setLineType(t);
  }

  public LineType getLineType() {
    return activeRealizer().getLineType();
  }

  public AutoBoundsFeature getAutoBoundsFeature() {
    return activeRealizer().getAutoBoundsFeature();
  }

  public SizeConstraintProvider getSizeConstraintProvider() {
    return activeRealizer().getSizeConstraintProvider();
  }

  public void paint(Graphics2D g) {
    activeRealizer().paint(g);
  }

  public void paintSloppy(Graphics2D g) {
    activeRealizer().paintSloppy(g);
  }

  protected void paintNode(Graphics2D g) {
    activeRealizer().paintNode(g);
  }
}
