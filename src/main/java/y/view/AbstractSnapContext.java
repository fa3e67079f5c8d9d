package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import y.base.NodeCursor;
import y.geom.YPoint;

/**
 * Shared state for snapping during a drag: the view, the point where the drag started, the snap
 * distance, and the snap results picked for the current mouse position, which its drawable
 * shows.
 */
public abstract class AbstractSnapContext {
  private Graph2DView view;
  private YPoint initialCoordinates;
  /**
   * The default snap distance is 10.
   */
  private double snapDistance = 10;
  private final List results = new ArrayList();
  /**
   * The drawable reads results live, so it shows whatever processSnapResults added until
   * resetResults clears it.
   */
  private final Drawable drawable = new Drawable() {
    public void paint(Graphics2D g) {
      g.setColor(java.awt.Color.red);
      for (int i = 0; i < results.size(); i++) {
        ((SnapResult) results.get(i)).paint(g);
      }
    }

    public Rectangle getBounds() {
      // A width of -1 marks an empty rectangle; it is returned when no result has bounds.
      Rectangle r = new Rectangle(0, 0, -1, -1);
      for (int i = 0; i < results.size(); i++) {
        Rectangle b = ((SnapResult) results.get(i)).getBounds();
        if (b != null) {
          if (r.width < 0) {
            // Copying keeps add from changing a rectangle that a result returned.
            r = new Rectangle(b);
          } else {
            r.add(b);
          }
        }
      }
      return r;
    }
  };

  /** Creates a context for the view; the view may be null and set later. */
  protected AbstractSnapContext(Graph2DView view) {
    this.view = view;
  }

  /** Returns the view. */
  public Graph2DView getView() {
    return view;
  }

  /** Sets the view. */
  public void setView(Graph2DView view) {
    this.view = view;
  }

  /** Prepares for a new drag: drops the results of the last one. */
  public void initialize() {
    // Unlike cleanUp, this keeps the initial coordinates.
    resetResults();
  }

  /** Ends a drag: drops the results and the start point. */
  public void cleanUp() {
    resetResults();
    initialCoordinates = null;
  }

  /** Sets the point where the drag starts. */
  public void setInitialCoordinates(YPoint p) {
    initialCoordinates = p;
  }

  /** Returns the point where the drag started. */
  public YPoint getInitialCoordinates() {
    return initialCoordinates;
  }

  /** Returns the snap distance in view pixels. */
  public double getSnapDistance() {
    return snapDistance;
  }

  /** Adds to out every node of the view's graph that is not in moving. */
  protected void collectFixedNodes(Collection moving, List out) {
    Set m = new HashSet(moving);
    // This needs a non-null view; the constructor and setView allow null.
    for (NodeCursor nc = view.getGraph2D().nodes(); nc.ok(); nc.next()) {
      if (!m.contains(nc.node())) {
        out.add(nc.node());
      }
    }
  }

  /** Whether the realizer's box intersects the visible area of the view. */
  protected boolean intersectsView(NodeRealizer r) {
    Rectangle2D v = view.getVisibleRect2D();
    // Rectangle2D.intersects is false for a zero width or height, so the 1e-6 minimum lets flat or
    // empty realizers count.
    return v.intersects(r.getX(), r.getY(), Math.max(r.getWidth(), 1e-6),
        Math.max(r.getHeight(), 1e-6));
  }

  /** Drops the results picked for the last mouse position. */
  protected void resetResults() {
    results.clear();
  }

  /**
   * Picks the result of highest weight for each axis among snapResults, remembers them for the
   * drawable and returns the point with both axes adjusted.
   */
  protected YPoint processSnapResults(List snapResults, YPoint point) {
    SnapResult bestX = null;
    SnapResult bestY = null;
    for (int i = 0; i < snapResults.size(); i++) {
      SnapResult r = (SnapResult) snapResults.get(i);
      // Results with non-positive weight never snap.
      if (r.getWeight() <= 0) {
        continue;
      }
      if (r.isXAxis()) {
        // The strict comparison keeps the first of equally weighted results.
        if (bestX == null || r.getWeight() > bestX.getWeight()) {
          bestX = r;
        }
      } else if (bestY == null || r.getWeight() > bestY.getWeight()) {
        bestY = r;
      }
    }
    double x = point.x;
    double y = point.y;
    // An axis without a result keeps the mouse coordinate. For example, point (5, 7) with only an
    // x result at 10 gives (10, 7).
    if (bestX != null) {
      // Results are appended, not replaced, so resetResults must run between mouse positions or
      // earlier picks stay drawn.
      results.add(bestX);
      x = bestX.getCoordinate();
    }
    if (bestY != null) {
      results.add(bestY);
      y = bestY.getCoordinate();
    }
    return new YPoint(x, y);
  }

  /** Returns the drawable that shows the picked results. */
  public Drawable getDrawable() {
    return drawable;
  }

  /** Draws a line segment. */
  static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2) {
    g.draw(new Line2D.Double(x1, y1, x2, y2));
  }
}
