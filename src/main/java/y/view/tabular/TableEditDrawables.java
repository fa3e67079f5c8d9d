package y.view.tabular;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import y.view.Drawable;

/**
 * Visual feedback for the table editors.
 */
public class TableEditDrawables {
  private TableEditDrawables() {
  }

  /**
   * A holder whose content can be swapped while it stays registered with a view. Painting and
   * bounds go to the content; an empty slot paints nothing.
   */
  public static class DrawableSlot implements Drawable {
    /**
     * Null means empty. Paint and bounds then report nothing.
     */
    private Drawable drawable;

    /** Creates an empty slot. */
    public DrawableSlot() {
    }

    /** Sets the content; null empties the slot. */
    public void setDrawable(Drawable drawable) {
      this.drawable = drawable;
    }

    /** Returns the content, or null. */
    public Drawable getDrawable() {
      return drawable;
    }

    public void paint(Graphics2D g) {
      if (drawable != null) {
        drawable.paint(g);
      }
    }

    public Rectangle getBounds() {
      // A negative width and height mark the bounds as empty instead of a real 0 x 0 area at the
      // origin.
      return drawable == null ? new Rectangle(0, 0, -1, -1) : drawable.getBounds();
    }
  }

  /**
   * A preview of a row or column at its target place: a translucent box with its header band
   * (left for a row, top for a column) drawn darker.
   */
  public static class MoveDrawable extends Rectangle2D.Double implements Drawable {
    private static final Color FILL = new Color(100, 100, 255, 64);
    private static final Color HEADER = new Color(100, 100, 255, 128);
    private boolean rowMovement = true;
    private double inset;

    /** Creates an empty preview of a row. */
    public MoveDrawable() {
    }

    /** Specifies whether a row (true) or a column (false) is shown. */
    public void setRowMovement(boolean rowMovement) {
      this.rowMovement = rowMovement;
    }

    /** Whether a row (true) or a column (false) is shown. */
    public boolean isRowMovement() {
      return rowMovement;
    }

    /** Sets the size of the header band. */
    public void setInset(double inset) {
      this.inset = inset;
    }

    public void paint(Graphics2D g) {
      g.setColor(FILL);
      g.fill(this);
      g.setColor(HEADER);
      if (rowMovement) {
        // The band is clamped to the box, so an inset larger than the preview does not paint
        // outside it. For example, inset 30 on a box 20 wide gives a band 20 wide.
        g.fill(new Rectangle2D.Double(x, y, Math.min(inset, width), height));
      } else {
        g.fill(new Rectangle2D.Double(x, y, width, Math.min(inset, height)));
      }
      // The outline is drawn last, over both fills.
      g.setColor(Color.darkGray);
      g.draw(this);
    }
  }
}
