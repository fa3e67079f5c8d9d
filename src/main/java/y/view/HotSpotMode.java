package y.view;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.util.Maps;

/**
 * Resizes the selected nodes while a hot spot of one of them is dragged: the border or corner at
 * that hot spot ({@link NodeRealizer#hotSpotHit}) follows the mouse. With snapping on, the mouse
 * position is adjusted by a {@link HotSpotSnapContext} first.
 */
public class HotSpotMode extends ViewMode {
  private boolean snappingEnabled;
  private HotSpotSnapContext snapContext;
  private byte hotSpot;
  private YPoint start;
  private Map bounds;

  /** Creates the mode. */
  public HotSpotMode() {
  }

  /** Specifies whether the dragged hot spot snaps to the sizes and borders of the other nodes. */
  public void setSnappingEnabled(boolean snappingEnabled) {
    this.snappingEnabled = snappingEnabled;
  }

  /** Returns the snap context, created on first use. */
  public HotSpotSnapContext getSnapContext() {
    if (snapContext == null) {
      snapContext = new HotSpotSnapContext(view);
    }
    return snapContext;
  }

  protected void mousePressed(double x, double y) {
    // Only the hot spots of selected nodes can be hit; a miss hands control back to the parent
    // mode.
    Node hit = new HitInfo(view, x, y, true, HitInfo.HOTSPOT).getHitHotSpotNode();
    if (hit == null) {
      reactivateParent();
      return;
    }
    Graph2D g = getGraph2D();
    hotSpot = g.getRealizer(hit).hotSpotHit(x, y);
    start = new YPoint(x, y);
    // The boxes of all selected nodes are captured at press time. Every drag applies the total
    // offset to these start boxes, so drags do not accumulate.
    bounds = new HashMap();
    for (NodeCursor nc = g.selectedNodes(); nc.ok(); nc.next()) {
      NodeRealizer r = g.getRealizer(nc.node());
      bounds.put(nc.node(), new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
    }
    if (snappingEnabled) {
      HotSpotSnapContext sc = getSnapContext();
      sc.setView(view);
      sc.initializeResize(start, bounds.keySet(), Maps.createNodeMap(bounds));
      view.addDrawable(sc.getDrawable());
    }
  }

  protected void mouseDragged(double x, double y) {
    if (start != null) {
      resize(x, y);
      getGraph2D().updateViews();
    }
  }

  protected void mouseReleased(double x, double y) {
    if (start != null) {
      resize(x, y);
      // The snap drawable and state are cleared only at the end of a resize that actually started.
      if (snappingEnabled) {
        view.removeDrawable(getSnapContext().getDrawable());
        getSnapContext().cleanUp();
      }
      start = null;
      getGraph2D().updateViews();
    }
    reactivateParent();
  }

  /** Sets the boxes of the resized nodes for the mouse at (x, y). */
  private void resize(double x, double y) {
    YPoint p = new YPoint(x, y);
    if (snappingEnabled) {
      // Snapping adjusts the mouse position before the offset is taken, so all nodes move by the
      // snapped offset.
      p = getSnapContext().adjustMouseCoordinates(p, hotSpot, false, false);
    }
    double dx = p.x - start.x;
    double dy = p.y - start.y;
    for (Iterator it = bounds.keySet().iterator(); it.hasNext();) {
      Node n = (Node) it.next();
      Rectangle2D.Double b = (Rectangle2D.Double) bounds.get(n);
      // Left border moves for 0, 3, 6; right for 2, 5, 7; top for 0 to 2; bottom for 3 to 5. With
      // hot spot 2, dx 20, dy -10, a box x 0 w 100 becomes x 0 w 120, and its top rises by 10.
      double x1 = b.x + (hotSpot == 0 || hotSpot == 3 || hotSpot == 6 ? dx : 0);
      double x2 = b.x + b.width + (hotSpot == 2 || hotSpot == 5 || hotSpot == 7 ? dx : 0);
      double y1 = b.y + (hotSpot <= 2 ? dy : 0);
      double y2 = b.y + b.height + (hotSpot >= 3 && hotSpot <= 5 ? dy : 0);
      // min and abs flip the box when a border is dragged past the opposite one, instead of giving
      // a negative size.
      getGraph2D().getRealizer(n).setFrame(Math.min(x1, x2), Math.min(y1, y2),
          Math.abs(x2 - x1), Math.abs(y2 - y1));
    }
  }
}
