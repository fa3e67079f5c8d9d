package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import y.base.Edge;

/**
 * One control point of an edge path.
 */
public class Bend {
  private final EdgeRealizer realizer;
  private double x;
  private double y;
  private boolean selected;

  /** Creates a bend of the given realizer at (x, y). */
  public Bend(EdgeRealizer realizer, double x, double y) {
    this.realizer = realizer;
    this.x = x;
    this.y = y;
  }

  /** Returns the edge of this bend's realizer, or null while it is unbound. */
  public Edge getEdge() {
    // A null realizer means the bend is unbound.
    return realizer == null ? null : realizer.getEdge();
  }

  /** Returns the x coordinate. */
  public double getX() {
    return x;
  }

  /** Returns the y coordinate. */
  public double getY() {
    return y;
  }

  /** Moves the bend to (x, y). */
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
    if (realizer != null) {
      // The realizer is told that its path changed; this is skipped while unbound.
      realizer.setDirty();
    }
  }

  /** Moves the bend by (dx, dy). */
  public void moveBy(double dx, double dy) {
    setLocation(x + dx, y + dy);
  }

  /** Whether the bend is selected. */
  public boolean isSelected() {
    return selected;
  }

  /** Selects or deselects the bend; a change is reported to the graph's selection listeners. */
  public void setSelected(boolean selected) {
    // An unchanged state fires no event, so repeated calls stay quiet.
    if (this.selected != selected) {
      this.selected = selected;
      // The event is fired only when the realizer belongs to a Graph2D.
      Graph2D g = realizer == null ? null : realizer.getGraph2D();
      if (g != null) {
        g.fireGraph2DSelectionEvent(this);
      }
    }
  }

  /** Whether the bend lies in the given box. */
  public boolean isInBox(double bx, double by, double w, double h) {
    // The box edges are inclusive; a negative w or h never contains the bend.
    return x >= bx && x <= bx + w && y >= by && y <= by + h;
  }

  /** Whether (px, py) hits the bend's handle (3 units around it). */
  public boolean contains(double px, double py) {
    // The hit area is 7 x 7 around the bend, larger than the painted 4 x 4 square.
    return Math.abs(px - x) <= 3 && Math.abs(py - y) <= 3;
  }

  /** Paints the bend as a small square handle. */
  public void paint(Graphics2D g) {
    Color old = g.getColor();
    g.setColor(selected ? Color.red : Color.black);
    g.fill(new Rectangle2D.Double(x - 2, y - 2, 4, 4));
    // The colour is restored so the caller's Graphics state is unchanged.
    g.setColor(old);
  }
}
