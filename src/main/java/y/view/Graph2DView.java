package y.view;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import y.base.YCursor;

/**
 * A zoomable Swing view of a Graph2D. It maps world coordinates to view coordinates by
 * view = (world - viewPoint) * zoom, paints the graph's drawables, the graph through its
 * renderer and then its own drawables, and holds view modes and a grid setting.
 */
public class Graph2DView extends JComponent implements View {
  private Graph2D graph;
  private double zoom = 1;
  private double viewX;
  private double viewY;
  private Graph2DRenderer renderer = new DefaultGraph2DRenderer();
  private final List drawables = new ArrayList();
  private final List viewModes = new ArrayList();
  private boolean gridMode;
  private double gridResolution = 10;

  /** Creates a view of a new, empty graph. */
  public Graph2DView() {
    this(new Graph2D());
  }

  /** Creates a view of the given graph and registers it with the graph. */
  public Graph2DView(Graph2D graph) {
    // While the component has no size, viewSize falls back to this preferred size for all
    // coordinate math.
    setPreferredSize(new Dimension(640, 480));
    setBackground(Color.white);
    setOpaque(true);
    setGraph2D(graph);
  }

  /** Returns the graph shown. */
  public Graph2D getGraph2D() {
    return graph;
  }

  /** Shows another graph. */
  public void setGraph2D(Graph2D g) {
    // Unregisters from the previous graph so that graph no longer updates this view.
    if (graph != null) {
      graph.removeView(this);
    }
    graph = g;
    if (g != null) {
      g.registerView(this);
    }
    updateView();
  }

  /** Returns the component that paints and receives mouse events: the view itself. */
  public JComponent getCanvasComponent() {
    return this;
  }

  // view modes and grid

  /** Registers a view mode: it is bound to this view and gets the canvas's mouse events. */
  public void addViewMode(ViewMode mode) {
    viewModes.add(mode);
    mode.setActiveView(this);
    getCanvasComponent().addMouseListener(mode);
    getCanvasComponent().addMouseMotionListener(mode);
  }

  /** Returns the registered view modes. */
  public Iterator getViewModes() {
    // Returns an iterator over a copy, so callers may add modes while iterating.
    return new ArrayList(viewModes).iterator();
  }

  /** Whether the grid is on. */
  public boolean getGridMode() {
    return gridMode;
  }

  /** Turns the grid on or off. */
  public void setGridMode(boolean on) {
    gridMode = on;
  }

  /** Returns the grid spacing in world units. */
  public double getGridResolution() {
    return gridResolution;
  }

  /** Sets the grid spacing in world units. */
  public void setGridResolution(double r) {
    gridResolution = r;
  }

  // coordinates

  /** Returns the zoom factor. */
  public double getZoom() {
    return zoom;
  }

  /** Sets the zoom factor, keeping the world point at the view's centre. */
  public void setZoom(double z) {
    // A zero or negative zoom would break the division in the world conversions and flip the view.
    if (z <= 0) {
      throw new IllegalArgumentException("zoom " + z);
    }
    // The centre is read before the zoom changes. With a 640-wide view, viewX 0 and zoom 1, the
    // centre x is 320. At zoom 2, setCenter then sets viewX to 320 - 320 / 2 = 160.
    Point2D c = getCenter();
    zoom = z;
    setCenter(c.getX(), c.getY());
  }

  /** Sets the world point shown at the upper-left corner. */
  public void setViewPoint2D(double x, double y) {
    viewX = x;
    viewY = y;
    updateView();
  }

  private Dimension viewSize() {
    Dimension d = getSize();
    // Before layout the component reports 0 x 0, which would give a degenerate visible area.
    return d.width > 0 && d.height > 0 ? d : getPreferredSize();
  }

  /** Returns the world point shown at the centre. */
  public Point2D getCenter() {
    Dimension d = viewSize();
    return new Point2D.Double(viewX + d.width / 2.0 / zoom, viewY + d.height / 2.0 / zoom);
  }

  /** Scrolls so the world point (x, y) is shown at the centre. */
  public void setCenter(double x, double y) {
    Dimension d = viewSize();
    setViewPoint2D(x - d.width / 2.0 / zoom, y - d.height / 2.0 / zoom);
  }

  /** Returns the world area shown. */
  public Rectangle2D getVisibleRect2D() {
    Dimension d = viewSize();
    return new Rectangle2D.Double(viewX, viewY, d.width / zoom, d.height / zoom);
  }

  /** Converts a world x to a view x. */
  public int toViewCoordX(double x) {
    return (int) Math.round((x - viewX) * zoom);
  }

  /** Converts a world y to a view y. */
  public int toViewCoordY(double y) {
    return (int) Math.round((y - viewY) * zoom);
  }

  /** Converts a view x to a world x. */
  public double toWorldCoordX(int x) {
    return x / zoom + viewX;
  }

  /** Converts a view y to a world y. */
  public double toWorldCoordY(int y) {
    return y / zoom + viewY;
  }

  /** Returns the world-to-view transform. */
  public AffineTransform getTransform() {
    // Translate is applied to points first, then scale, matching view = (world - viewPoint) *
    // zoom.
    AffineTransform t = AffineTransform.getScaleInstance(zoom, zoom);
    t.translate(-viewX, -viewY);
    return t;
  }

  /**
   * Zooms and scrolls so the graph's bounding box, with a margin of 15 view pixels on each side,
   * fills the view; the zoom never exceeds 1. An empty graph changes nothing.
   */
  public void fitContent() {
    Rectangle bb = graph == null ? null : graph.getBoundingBox();
    // A negative width or height marks the bounding box of an empty graph.
    if (bb == null || bb.width < 0 || bb.height < 0) {
      return;
    }
    Dimension d = viewSize();
    // 30 is the two 15-pixel margins, and max(1, ...) avoids dividing by zero for a flat box. With
    // a 640 x 480 view and a 1000 x 200 box: zx = 610 / 1000 = 0.61, zy = 450 / 200 = 2.25, so the
    // zoom becomes 0.61.
    double zx = (d.width - 30) / Math.max(1.0, bb.width);
    double zy = (d.height - 30) / Math.max(1.0, bb.height);
    // Assigned directly rather than through setZoom, so the old centre is not kept. The result is
    // clamped to [0.01, 1].
    zoom = Math.max(0.01, Math.min(1, Math.min(zx, zy)));
    setCenter(bb.getCenterX(), bb.getCenterY());
  }

  // drawables

  /** Adds a drawable painted above the graph. */
  public void addDrawable(Drawable d) {
    drawables.add(d);
  }

  /** Removes a drawable. */
  public void removeDrawable(Drawable d) {
    drawables.remove(d);
  }

  /** Returns the view's drawables. */
  public Iterator getDrawables() {
    return new ArrayList(drawables).iterator();
  }

  // updates

  public void updateView() {
    repaint();
  }

  public void updateView(double x, double y, double w, double h) {
    int vx = toViewCoordX(x);
    int vy = toViewCoordY(y);
    // One extra pixel on each side covers rounding of the corner to whole pixels.
    repaint(vx - 1, vy - 1, (int) Math.ceil(w * zoom) + 2, (int) Math.ceil(h * zoom) + 2);
  }

  /** Repaints the given world area. */
  public void updateView(Rectangle2D r) {
    updateView(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /** Sets the mouse cursor of the canvas. */
  public void setViewCursor(Cursor c) {
    setCursor(c);
  }

  protected void paintComponent(Graphics g) {
    // Works on a copy so the world transform does not leak into Swing's Graphics; the copy is
    // disposed in finally.
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      if (isOpaque()) {
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
      }
      // The background is filled in view pixels first; everything after this line paints in world
      // coordinates.
      g2.transform(getTransform());
      if (graph != null) {
        // Paint order: graph drawables below the graph, the graph itself, then the view's own
        // drawables on top.
        for (YCursor c = graph.drawables(); c.ok(); c.next()) {
          ((Drawable) c.current()).paint(g2);
        }
        renderer.paint(g2, graph);
      }
      for (int i = 0; i < drawables.size(); i++) {
        ((Drawable) drawables.get(i)).paint(g2);
      }
    } finally {
      g2.dispose();
    }
  }
}
