package y.view;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A mouse interaction mode on a {@link Graph2DView}. The view hands the AWT mouse events of its
 * canvas to its active modes; a mode turns them into callbacks in world coordinates. A mode may
 * hand over to a child mode, which then gets every event until it gives control back.
 */
public class ViewMode implements MouseListener, MouseMotionListener {
  /** The view this mode works on; null while the mode is inactive. */
  protected Graph2DView view;

  /** The parent mode this mode returns control to, or null. */
  protected ViewMode parent;

  private ViewMode child;

  /** The last press event this mode received. */
  protected MouseEvent lastPressEvent;

  /** The last drag event this mode received. */
  protected MouseEvent lastDragEvent;

  /** Creates an inactive mode. */
  public ViewMode() {
  }

  /** Binds the mode to a view (null unbinds it). */
  public void setActiveView(Graph2DView view) {
    this.view = view;
  }

  /** Returns the graph of the view, or null. */
  public Graph2D getGraph2D() {
    return view == null ? null : view.getGraph2D();
  }

  /** Hit-tests the view's graph at the world point for items of every type. */
  public HitInfo getHitInfo(double x, double y) {
    return new HitInfo(view, x, y, false);
  }

  /** Returns the active child mode, or null. */
  public ViewMode getChild() {
    return child;
  }

  /**
   * Hands control to a child mode and replays the given press and drag events (either may be
   * null) to it.
   */
  public void setChild(ViewMode child, MouseEvent pressEvent, MouseEvent dragEvent) {
    this.child = child;
    if (child == null) {
      return;
    }
    child.parent = this;
    child.setActiveView(view);
    if (pressEvent != null) {
      child.mousePressed(pressEvent);
    }
    if (dragEvent != null && this.child == child) {
      child.mouseDragged(dragEvent);
    }
  }

  /** Gives control back to the parent mode, if any. */
  protected void reactivateParent() {
    if (parent != null && parent.child == this) {
      parent.child = null;
    }
  }

  /** Converts a view x to a world x. */
  protected double translateX(int x) {
    return view.toWorldCoordX(x);
  }

  /** Converts a view y to a world y. */
  protected double translateY(int y) {
    return view.toWorldCoordY(y);
  }

  // AWT events: forwarded to the child, or turned into world coordinate callbacks.

  public void mousePressed(MouseEvent e) {
    if (child != null) {
      child.mousePressed(e);
      return;
    }
    lastPressEvent = e;
    mousePressed(translateX(e.getX()), translateY(e.getY()));
  }

  public void mouseDragged(MouseEvent e) {
    if (child != null) {
      child.mouseDragged(e);
      return;
    }
    lastDragEvent = e;
    mouseDragged(translateX(e.getX()), translateY(e.getY()));
  }

  public void mouseReleased(MouseEvent e) {
    if (child != null) {
      child.mouseReleased(e);
      return;
    }
    mouseReleased(translateX(e.getX()), translateY(e.getY()));
  }

  public void mouseClicked(MouseEvent e) {
    if (child != null) {
      child.mouseClicked(e);
      return;
    }
    mouseClicked(translateX(e.getX()), translateY(e.getY()));
  }

  public void mouseMoved(MouseEvent e) {
    if (child != null) {
      child.mouseMoved(e);
      return;
    }
    mouseMoved(translateX(e.getX()), translateY(e.getY()));
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  // World coordinate callbacks; they do nothing here.

  /** Called when the mouse is pressed at the world point. */
  protected void mousePressed(double x, double y) {
  }

  /** Called when the mouse is dragged to the world point. */
  protected void mouseDragged(double x, double y) {
  }

  /** Called when the mouse is released at the world point. */
  protected void mouseReleased(double x, double y) {
  }

  /** Called when the mouse is clicked at the world point. */
  protected void mouseClicked(double x, double y) {
  }

  /** Called when the mouse is moved to the world point. */
  protected void mouseMoved(double x, double y) {
  }
}
