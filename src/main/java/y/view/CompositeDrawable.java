package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Paints its children in order; its bounds are the union of theirs.
 */
public class CompositeDrawable implements Drawable {
  private final List drawables = new ArrayList();

  /** Creates an empty composite. */
  public CompositeDrawable() {
  }

  /** Adds a child; null is ignored. */
  public void addDrawable(Drawable d) {
    if (d != null) {
      drawables.add(d);
    }
  }

  public void paint(Graphics2D g) {
    // Children paint in the order added, so later ones lie on top.
    for (int i = 0; i < drawables.size(); i++) {
      ((Drawable) drawables.get(i)).paint(g);
    }
  }

  public Rectangle getBounds() {
    Rectangle r = null;
    for (int i = 0; i < drawables.size(); i++) {
      Rectangle b = ((Drawable) drawables.get(i)).getBounds();
      // Children without bounds add nothing; if none have bounds, the empty rectangle (0, 0, -1,
      // -1) is returned.
      if (b == null) {
        continue;
      }
      if (r == null) {
        // Copying keeps add from changing a child's rectangle.
        r = new Rectangle(b);
      } else {
        r.add(b);
      }
    }
    return r == null ? new Rectangle(0, 0, -1, -1) : r;
  }
}
