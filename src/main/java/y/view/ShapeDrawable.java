package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * A {@link Drawable} implementation that fills and/or outlines a shape.
 */
public class ShapeDrawable implements Drawable {
  
  private Shape shape;
  private Color fillColor;
  private Color lineColor;
  private Stroke stroke;
  private Paint paint;
  private Rectangle bounds;
  
  /**
   * Initializes a new instance of this class.
   * 
   * @param shape the shape to use when painting this item
   * @param fillColor the color to use when filling
   */
  public ShapeDrawable(Shape shape, Color fillColor) {
    // This instance draws no outline.
    this(shape, fillColor, null);
  }
  
  /**
   * Initializes a new instance of this class without a {@link Paint} and
   * without a {@link Stroke}.
   * 
   * @param shape the shape to use when painting this item
   * @param fillColor the color to use when filling
   * @param lineColor the color to use when outlining
   */
  public ShapeDrawable(Shape shape, Color fillColor, Color lineColor) {
    this(shape, fillColor, null, lineColor, null);
  }
  
  /**
   * Initializes a new instance of this class with an optional {@link Paint}
   * and an optional {@link Stroke}.
   * 
   * @param shape the shape to use when painting this item
   * @param fillColor the color to use when filling, or null for no filling
   * @param paint the paint to use when filling, used only when a fill color is
   *          specified
   * @param lineColor the color to use when outlining, or null for no outlining
   * @param stroke the stroke to use when outlining, used only when a line color
   *          is specified; when null the current stroke of the context is used
   */
  public ShapeDrawable(Shape shape, Color fillColor, Paint paint,
      Color lineColor, Stroke stroke) {
    // The shape must be set before the stroke, because updateBounds reads the shape, and it must
    // not be null. While the stroke is still unset, the bounds are the raw shape bounds; setStroke
    // below recomputes them.
    setShape(shape);
    setFillColor(fillColor);
    setPaint(paint);
    setLineColor(lineColor);
    setStroke(stroke);
  }
  
  /**
   * Retrieves the bounding box of this drawable item.
   * 
   * @see #updateBounds()
   */
  public Rectangle getBounds() {
    // Returns the stored rectangle itself, so changes to it last until the bounds are next
    // recomputed.
    return bounds;
  }
  
  /**
   * Paints this drawable item to the given Graphics2D context. Before it
   * returns, this operation restores the paint, color and stroke of the
   * context.
   */
  public void paint(Graphics2D gfx) {
    Paint oldPaint = gfx.getPaint();
    Color oldColor = gfx.getColor();
    Stroke oldStroke = gfx.getStroke();
    // The finally block restores the context even when fill or draw throws.
    try {
      if (fillColor != null) {
        gfx.setPaint(paint != null ? paint : fillColor);
        gfx.fill(shape);
      }
      if(lineColor != null) {
        gfx.setColor(lineColor);
        if (stroke != oldStroke) {
          // A null stroke leaves the context's current stroke in place.
          if(stroke != null) {
            gfx.setStroke(stroke);
          }
        }
        gfx.draw(shape);
      }
    } finally {
      gfx.setPaint(oldPaint);
      gfx.setColor(oldColor);
      gfx.setStroke(oldStroke);
    }
  }
  
  /**
   * Retrieves the shape to draw.
   */
  public Shape getShape() {
    return shape;
  }
  
  /**
   * Sets the shape to draw.
   */
  public void setShape(Shape shape) {
    bounds = shape.getBounds();
    this.shape = shape;
    updateBounds();
  }
  
  /**
   * Determines the bounding box for this drawable, taking the current stroke
   * into account.
   * 
   * @see Drawable#getBounds()
   */
  public void updateBounds() {
    // Grows the bounds by a full line width on each side, more than the half width a stroke
    // reaches past the outline. A width of 2.5 gives lw 3, so a 10x10 shape at 0,0 becomes 16x16
    // at -3,-3.
    if (stroke instanceof BasicStroke) {
      //Fast Path
      int lw = (int) Math.ceil(((BasicStroke) stroke).getLineWidth());
      bounds = shape.getBounds();
      bounds.x -= lw;
      bounds.y -= lw;
      bounds.width += 2 * lw;
      bounds.height += 2 * lw;
    } else if (stroke != null) {
      // For other strokes, the bounds come from the exact stroked outline, which costs more.
      bounds = stroke.createStrokedShape(shape).getBounds();
    } else {
      bounds = shape.getBounds();
    }
  }
  
  /**
   * Retrieves the filling color of this item.
   */
  public Color getFillColor() {
    return fillColor;
  }
  
  /**
   * Sets the color that will be used to fill the shape, or <code>null</code>
   * if no filling should take place at all.
   */
  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
  }
  
  /**
   * Retrieves the color of the outline.
   */
  public Color getLineColor() {
    return lineColor;
  }
  
  /**
   * Sets the color that will be used to outline the shape, or <code>null</code>
   * if no outlining shall be performed at all.
   */
  public void setLineColor(Color lineColor) {
    this.lineColor = lineColor;
  }
  
  /**
   * Retrieves the stroke that is used to outline the shape.
   */
  public Stroke getStroke() {
    return stroke;
  }
  
  /**
   * Sets the stroke to use when outlining the shape.
   */
  public void setStroke(Stroke stroke) {
    this.stroke = stroke;
    // The bounds follow the stroke even when lineColor is null and no outline is drawn. The color
    // and paint setters never change the bounds.
    updateBounds();
  }
  
  /**
   * Retrieves the paint used when filling the shape.
   */
  public Paint getPaint() {
    return paint;
  }
  
  /**
   * Sets the paint used when filling the shape.
   */
  public void setPaint(Paint paint) {
    this.paint = paint;
  }
}
