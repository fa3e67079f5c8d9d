package y.view;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.NodeCursor;
import y.geom.YPoint;
import y.util.Maps;

/**
 * Moves the selected nodes and bends while the mouse is dragged. With snapping on, the mouse
 * position is adjusted by a {@link MoveSnapContext} first.
 */
public class MoveSelectionMode extends ViewMode {
  private ViewContainer container;
  private boolean snappingEnabled;
  private MoveSnapContext snapContext;
  private double startX;
  private double startY;
  private double lastX;
  private double lastY;
  private boolean moving;

  /** Creates the mode. */
  public MoveSelectionMode() {
  }

  /** Creates the mode for the view container; its current view is used when none is set. */
  public MoveSelectionMode(ViewContainer container) {
    this.container = container;
  }

  public void setActiveView(Graph2DView view) {
    // With no view given, the container's current view is used, so a mode built with a container
    // works without an explicit view.
    if (view == null && container != null) {
      view = container.getCurrentView();
    }
    super.setActiveView(view);
  }

  /** Specifies whether the moved point snaps to the other nodes. */
  public void setSnappingEnabled(boolean snappingEnabled) {
    this.snappingEnabled = snappingEnabled;
  }

  /** Returns the snap context, created on first use. */
  public MoveSnapContext getSnapContext() {
    if (snapContext == null) {
      snapContext = new MoveSnapContext(view);
    }
    return snapContext;
  }

  protected void mousePressed(double x, double y) {
    // The view may still be unset at press time; this picks up the container's current view so
    // that view and getGraph2D() are usable below.
    if (view == null && container != null) {
      setActiveView(null);
    }
    // Start and last both begin at the press point, so the first drag step is measured from there.
    startX = lastX = x;
    startY = lastY = y;
    moving = true;
    if (snappingEnabled) {
      Graph2D g = getGraph2D();
      List nodes = new ArrayList();
      Map bounds = new HashMap();
      for (NodeCursor nc = g.selectedNodes(); nc.ok(); nc.next()) {
        NodeRealizer r = g.getRealizer(nc.node());
        nodes.add(nc.node());
        // The bounds are copied at press time. The snap context measures every offset from these
        // start bounds, while the live nodes move during the drag.
        bounds.put(nc.node(), new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
      }
      MoveSnapContext sc = getSnapContext();
      sc.setView(view);
      sc.initializeMove(new YPoint(x, y), nodes, Collections.EMPTY_LIST, Collections.EMPTY_SET, Maps.createNodeMap(bounds));
      view.addDrawable(sc.getDrawable());
    }
  }

  protected void mouseDragged(double x, double y) {
    if (!moving) {
      return;
    }
    // Steps are taken between adjusted points, not raw mouse points, so snapped steps add up to
    // the snapped offset from the start.
    YPoint p = adjust(x, y);
    double dx = p.x - lastX;
    double dy = p.y - lastY;
    lastX = p.x;
    lastY = p.y;
    Graph2D g = getGraph2D();
    g.moveNodes(g.selectedNodes(), dx, dy);
    g.moveBends(g.selectedBends(), dx, dy);
    selectionOnMove(dx, dy, lastX - startX, lastY - startY);
    getGraph2D().updateViews();
  }

  protected void mouseReleased(double x, double y) {
    // A release without a matching press only hands control back.
    if (!moving) {
      reactivateParent();
      return;
    }
    moving = false;
    YPoint p = adjust(x, y);
    double dx = p.x - lastX;
    double dy = p.y - lastY;
    lastX = p.x;
    lastY = p.y;
    if (snappingEnabled) {
      view.removeDrawable(getSnapContext().getDrawable());
      getSnapContext().cleanUp();
    }
    // This last step has not been applied to the graph yet. selectionMovedAction applies it, so an
    // override that skips super leaves the final step unmoved.
    selectionMovedAction(lastX - startX, lastY - startY, dx, dy);
    getGraph2D().updateViews();
    reactivateParent();
  }

  private YPoint adjust(double x, double y) {
    if (snappingEnabled) {
      return getSnapContext().adjustMouseCoordinates(new YPoint(x, y));
    }
    return new YPoint(x, y);
  }

  /**
   * Called after each drag step: the selected nodes and bends have already been moved by
   * (dx, dy). cumDx and cumDy are the distances from the start of the drag. Does nothing here.
   */
  protected void selectionOnMove(double dx, double dy, double cumDx, double cumDy) {
  }

  /**
   * Called once when the mouse is released: completes the move with the last step (dx, dy).
   * cumDx and cumDy are the distances from the start of the drag.
   */
  protected void selectionMovedAction(double cumDx, double cumDy, double dx, double dy) {
    // A zero last step moves nothing.
    if (dx != 0 || dy != 0) {
      Graph2D g = getGraph2D();
      g.moveNodes(g.selectedNodes(), dx, dy);
      g.moveBends(g.selectedBends(), dx, dy);
    }
  }
}
