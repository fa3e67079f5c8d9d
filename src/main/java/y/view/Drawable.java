package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something that can paint itself into a view.
 */
public interface Drawable {
  /** Paints this drawable in world coordinates. */
  void paint(Graphics2D g);

  /** Returns the bounds of what this drawable paints. */
  Rectangle getBounds();
}
