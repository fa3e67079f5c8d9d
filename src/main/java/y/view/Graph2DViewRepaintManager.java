package y.view;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Repaints only the areas covered by the drawables registered with it: their old and new bounds.
 */
public class Graph2DViewRepaintManager {
  private final Graph2DView view;
  private final List drawables = new ArrayList();
  private final Map lastBounds = new HashMap();

  /** Creates a manager for the view. */
  public Graph2DViewRepaintManager(Graph2DView view) {
    this.view = view;
  }

  /** Registers a drawable. */
  public void add(Drawable d) {
    if (!drawables.contains(d)) {
      drawables.add(d);
      // Stores a copy, so later changes to the rectangle returned by getBounds cannot alter the
      // remembered bounds.
      lastBounds.put(d, copy(d.getBounds()));
    }
  }

  /** Repaints the union of the old and new bounds of every registered drawable. */
  public void update() {
    Rectangle dirty = null;
    for (int i = 0; i < drawables.size(); i++) {
      Drawable d = (Drawable) drawables.get(i);
      Rectangle now = copy(d.getBounds());
      // put returns the previous bounds. Repainting both old and new bounds clears the area a
      // drawable has left.
      Rectangle old = (Rectangle) lastBounds.put(d, now);
      dirty = add(add(dirty, old), now);
    }
    if (dirty != null) {
      view.updateView(dirty);
    }
  }

  private static Rectangle copy(Rectangle r) {
    return r == null ? null : new Rectangle(r);
  }

  private static Rectangle add(Rectangle acc, Rectangle r) {
    // Null or negative-size bounds add nothing. If every drawable is empty, no repaint happens.
    if (r == null || r.width < 0 || r.height < 0) {
      return acc;
    }
    if (acc == null) {
      // Copies so that acc.add does not grow a rectangle stored in lastBounds.
      return new Rectangle(r);
    }
    acc.add(r);
    return acc;
  }
}
