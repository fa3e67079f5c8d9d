package y.view;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/** Sends mouse events to the canvas of a view, as the AWT would (view = world at zoom 1). */
public class MouseEvents {
  /** Sends a press, the drags through the given points and a release at the last point. */
  public static void drag(Graph2DView v, int mods, double[] xy) {
    send(v, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], mods);
    for (int i = 2; i < xy.length; i += 2) {
      send(v, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], mods);
    }
    send(v, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], 0);
  }

  /** Sends a press, a release and a click at the point. */
  public static void click(Graph2DView v, double x, double y) {
    send(v, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1_DOWN_MASK);
    send(v, MouseEvent.MOUSE_RELEASED, x, y, 0);
    send(v, MouseEvent.MOUSE_CLICKED, x, y, 0);
  }

  /** Sends one event at the world point. */
  public static void send(Graph2DView v, int id, double x, double y, int mods) {
    // World points are converted to view coordinates. dispatchEvent delivers the event to the
    // component directly, not through the event queue.
    JComponent c = v.getCanvasComponent();
    boolean button = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED
        || id == MouseEvent.MOUSE_CLICKED;
    // Only a click carries click count 1. Press, release and click report BUTTON1, while moves and
    // drags report NOBUTTON.
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, v.toViewCoordX(x),
        v.toViewCoordY(y), id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false,
        button ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON));
  }
}
