package y.view;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Node;
import y.geom.YPoint;

/**
 * Snapping while nodes are moved: the borders of the moved nodes snap to the borders of the fixed
 * nodes in the visible area when they come within the snap distance.
 */
public class MoveSnapContext extends AbstractSnapContext {
  private boolean orthogonalMovement;
  private Collection movedNodes;
  private DataProvider nodeBounds;
  private List snapLines;

  /** Creates a context for the view; the view may be null and set later. */
  public MoveSnapContext(Graph2DView view) {
    super(view);
  }

  /** Specifies whether a move is restricted to the axis along which the mouse moved farther. */
  public void setUsingOrthogonalMovementConstraints(boolean enabled) {
    orthogonalMovement = enabled;
  }

  /**
   * Prepares a move that starts at start. nodeBounds maps each moved node to its
   * Rectangle2D.Double bounds at the start; movedBends and movedEdges are other moved items,
   * which take no part in node snapping.
   */
  public void initializeMove(YPoint start, Collection movedNodes, List movedBends, Set movedEdges,
      DataProvider nodeBounds) {
    setInitialCoordinates(start);
    initialize();
    this.movedNodes = movedNodes;
    this.nodeBounds = nodeBounds;
    // Snap lines are rebuilt on each call. Only fixed nodes that intersect the view add lines,
    // four per node. Orientation 0 lines are matched on y (top and bottom border), orientation 1
    // lines on x (left and right border).
    snapLines = new ArrayList();
    List fixed = new ArrayList();
    collectFixedNodes(movedNodes, fixed);
    for (Iterator it = fixed.iterator(); it.hasNext();) {
      NodeRealizer r = getView().getGraph2D().getRealizer((Node) it.next());
      if (intersectsView(r)) {
        double cx = r.getCenterX();
        double cy = r.getCenterY();
        snapLines.add(new SnapLine((byte) 0, (byte) 1, new YPoint(cx, r.getY()), null, 1));
        snapLines.add(new SnapLine((byte) 0, (byte) 2, new YPoint(cx, r.getY() + r.getHeight()), null, 1));
        snapLines.add(new SnapLine((byte) 1, (byte) 4, new YPoint(r.getX(), cy), null, 1));
        snapLines.add(new SnapLine((byte) 1, (byte) 8, new YPoint(r.getX() + r.getWidth(), cy), null, 1));
      }
    }
  }

  public void cleanUp() {
    super.cleanUp();
    movedNodes = null;
    nodeBounds = null;
    snapLines = null;
  }

  /**
   * Returns the mouse position adjusted so that the nearest border of a moved node within the
   * snap distance lies on a border line of a fixed node, separately for each axis.
   */
  public YPoint adjustMouseCoordinates(YPoint p) {
    resetResults();
    YPoint start = getInitialCoordinates();
    // Before initializeMove, or after cleanUp, the point passes unchanged.
    if (start == null || snapLines == null) {
      return p;
    }
    double x = p.x;
    double y = p.y;
    if (orthogonalMovement) {
      // On a tie the x movement is dropped and y is kept.
      if (Math.abs(x - start.x) > Math.abs(y - start.y)) {
        y = start.y;
      } else {
        x = start.x;
      }
    }
    double dx = x - start.x;
    double dy = y - start.y;
    // The snap distance is in screen units; dividing by the zoom gives graph units. For example,
    // 10 at zoom 2 is 5.
    double max = getSnapDistance() / getView().getZoom();
    List results = new ArrayList();
    for (Iterator it = movedNodes.iterator(); it.hasNext();) {
      Rectangle2D b = (Rectangle2D) nodeBounds.get(it.next());
      if (b == null) {
        continue;
      }
      // The candidate borders are the start bounds shifted by the current offset from the start.
      double[] xs = {b.getX() + dx, b.getMaxX() + dx};
      double[] ys = {b.getY() + dy, b.getMaxY() + dy};
      for (Iterator li = snapLines.iterator(); li.hasNext();) {
        SnapLine l = (SnapLine) li.next();
        boolean vertical = l.getOrientation() == 1;
        // With the orthogonal constraint, the axis held at its start gets no snap, so snapping
        // cannot pull it off.
        if (vertical && orthogonalMovement && dx == 0 || !vertical && orthogonalMovement && dy == 0) {
          continue;
        }
        double[] cs = vertical ? xs : ys;
        double lc = vertical ? l.getCoordinates().x : l.getCoordinates().y;
        for (int i = 0; i < cs.length; i++) {
          double delta = lc - cs[i];
          // The comparison is strict, so a border exactly the snap distance away does not snap.
          if (Math.abs(delta) < max) {
            results.add(SnapResult.createOrthogonalSnapResult(max - Math.abs(delta), l, vertical,
                (vertical ? x : y) + delta));
          }
        }
      }
    }
    return processSnapResults(results, new YPoint(x, y));
  }
}
