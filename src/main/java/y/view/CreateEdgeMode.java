package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import y.base.Node;

/**
 * Creates an edge by dragging from a source node to a target node. The edge gets a copy of the
 * graph's default edge realizer as it was when the drag started; a line from the source to the
 * mouse is drawn while dragging.
 */
public class CreateEdgeMode extends ViewMode {
  private Node source;
  private EdgeRealizer realizer;
  private double sx;
  private double sy;
  private double mx;
  private double my;
  private final Drawable preview = new Drawable() {
    public void paint(Graphics2D g) {
      g.setColor(realizer != null && realizer.getLineColor() != null
          ? realizer.getLineColor() : java.awt.Color.black);
      g.draw(new Line2D.Double(sx, sy, mx, my));
    }

    public Rectangle getBounds() {
      return new Line2D.Double(sx, sy, mx, my).getBounds();
    }
  };

  /** Creates the mode. */
  public CreateEdgeMode() {
  }

  /** Whether an edge may start at the node when the press is at (x, y). */
  protected boolean acceptSourceNode(Node source, double x, double y) {
    return true;
  }

  protected void mousePressed(double x, double y) {
    Node n = getHitInfo(x, y).getHitNode();
    if (n == null || !acceptSourceNode(n, x, y)) {
      // A press that misses a node, or on a rejected node, ends the mode at once and returns
      // control to the parent mode.
      cancel();
      return;
    }
    source = n;
    // The copy is taken at the press, so later changes to the default realizer do not reach this
    // edge.
    realizer = getGraph2D().getDefaultEdgeRealizer().createCopy();
    NodeRealizer nr = getGraph2D().getRealizer(n);
    // The preview starts at the source node's centre, not at the press point.
    sx = nr.getCenterX();
    sy = nr.getCenterY();
    mx = x;
    my = y;
    view.addDrawable(preview);
  }

  protected void mouseDragged(double x, double y) {
    if (source != null) {
      mx = x;
      my = y;
      // Each drag step repaints the view so the preview follows the mouse.
      view.updateView();
    }
  }

  protected void mouseReleased(double x, double y) {
    if (source != null) {
      Node target = getHitInfo(x, y).getHitNode();
      if (target != null) {
        // A release over the source node itself creates a self-loop; a release over empty space
        // creates nothing.
        getGraph2D().createEdge(source, target, realizer);
      }
    }
    // cancel runs on every release, removing the preview and resetting the state.
    cancel();
  }

  private void cancel() {
    // The state is cleared and the parent reactivated even without a view.
    if (view != null) {
      view.removeDrawable(preview);
      view.getGraph2D().updateViews();
    }
    source = null;
    realizer = null;
    reactivateParent();
  }
}
