package y.view;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Draws the node as a predefined geometric shape, optionally with a drop shadow.
 */
public class ShapeNodeRealizer extends NodeRealizer {
  /** Shape type: rectangle. */
  public static final byte RECT = 0;
  /** Shape type: rounded rectangle. */
  public static final byte ROUND_RECT = 1;
  /** Shape type: ellipse. */
  public static final byte ELLIPSE = 2;
  /** Shape type: parallelogram. */
  public static final byte PARALLELOGRAM = 3;
  /** Shape type: hexagon. */
  public static final byte HEXAGON = 4;
  /** Shape type: triangle. */
  public static final byte TRIANGLE = 5;
  /** Shape type: rectangle with a 3D border. */
  public static final byte RECT_3D = 6;
  /** Shape type: octagon. */
  public static final byte OCTAGON = 7;
  /** Shape type: diamond. */
  public static final byte DIAMOND = 8;
  /** Shape type: trapezoid, wide at the bottom. */
  public static final byte TRAPEZOID = 9;
  /** Shape type: trapezoid, wide at the top. */
  public static final byte TRAPEZOID_2 = 10;

  private byte shapeType = RECT;
  private Color dropShadowColor;
  private byte dropShadowOffsetX = 2;
  private byte dropShadowOffsetY = 2;

  /** Creates a rectangle realizer. */
  public ShapeNodeRealizer() {
  }

  /** Creates a realizer with the state of the given one. */
  public ShapeNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof ShapeNodeRealizer) {
      ShapeNodeRealizer s = (ShapeNodeRealizer) r;
      shapeType = s.shapeType;
      dropShadowColor = s.dropShadowColor;
      dropShadowOffsetX = s.dropShadowOffsetX;
      dropShadowOffsetY = s.dropShadowOffsetY;
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new ShapeNodeRealizer(r);
  }

  /** Sets the shape type (0 to 10; unknown values draw an ellipse). */
  public void setShapeType(byte type) {
    shapeType = type;
  }

  /** Returns the shape type. */
  public byte getShapeType() {
    return shapeType;
  }

  /** Sets the drop shadow colour; null means no shadow. */
  public void setDropShadowColor(Color c) {
    dropShadowColor = c;
  }

  /** Returns the drop shadow colour. */
  public Color getDropShadowColor() {
    return dropShadowColor;
  }

  /** Sets the horizontal shadow offset. */
  public void setDropShadowOffsetX(byte dx) {
    dropShadowOffsetX = dx;
  }

  /** Returns the horizontal shadow offset. */
  public byte getDropShadowOffsetX() {
    return dropShadowOffsetX;
  }

  /** Sets the vertical shadow offset. */
  public void setDropShadowOffsetY(byte dy) {
    dropShadowOffsetY = dy;
  }

  /** Returns the vertical shadow offset. */
  public byte getDropShadowOffsetY() {
    return dropShadowOffsetY;
  }

  /** Returns the node's shape. */
  public Shape getShape() {
    return createShape(shapeType, getX(), getY(), getWidth(), getHeight());
  }

  public boolean contains(double px, double py) {
    return getShape().contains(px, py);
  }

  protected void paintNode(Graphics2D g) {
    Shape s = getShape();
    if (dropShadowColor != null) {
      Color old = g.getColor();
      g.setColor(dropShadowColor);
      g.fill(AffineTransform.getTranslateInstance(dropShadowOffsetX, dropShadowOffsetY).createTransformedShape(s));
      g.setColor(old);
    }
    paintShape(this, s, g);
    if (isSelected()) {
      paintHotSpots(g);
    }
  }

  /** Fills and outlines a shape with the realizer's colours and line type. */
  static void paintShape(NodeRealizer r, Shape s, Graphics2D g) {
    Paint oldP = g.getPaint();
    Stroke oldS = g.getStroke();
    if (r.getFillColor() != null) {
      if (r.getFillColor2() != null) {
        g.setPaint(new GradientPaint((float) r.getX(), (float) r.getY(), r.getFillColor(),
            (float) (r.getX() + r.getWidth()), (float) (r.getY() + r.getHeight()), r.getFillColor2()));
      } else {
        g.setColor(r.getFillColor());
      }
      g.fill(s);
    }
    if (r.getLineColor() != null) {
      g.setColor(r.getLineColor());
      if (r.getLineType() != null) {
        g.setStroke(r.getLineType());
      }
      g.draw(s);
    }
    g.setPaint(oldP);
    g.setStroke(oldS);
  }

  /** Builds the shape of the given type in the box (x, y, w, h). */
  static Shape createShape(byte type, double x, double y, double w, double h) {
    switch (type) {
      case RECT:
      case RECT_3D:
        return new Rectangle2D.Double(x, y, w, h);
      case ROUND_RECT:
        return new RoundRectangle2D.Double(x, y, w, h, Math.min(w, 10), Math.min(h, 10));
      case PARALLELOGRAM:
        return polygon(new double[]{x + w / 4, y, x + w, y, x + 3 * w / 4, y + h, x, y + h});
      case HEXAGON:
        return polygon(new double[]{x + w / 4, y, x + 3 * w / 4, y, x + w, y + h / 2,
            x + 3 * w / 4, y + h, x + w / 4, y + h, x, y + h / 2});
      case TRIANGLE:
        return polygon(new double[]{x + w / 2, y, x + w, y + h, x, y + h});
      case OCTAGON:
        return polygon(new double[]{x + w / 4, y, x + 3 * w / 4, y, x + w, y + h / 4, x + w, y + 3 * h / 4,
            x + 3 * w / 4, y + h, x + w / 4, y + h, x, y + 3 * h / 4, x, y + h / 4});
      case DIAMOND:
        return polygon(new double[]{x + w / 2, y, x + w, y + h / 2, x + w / 2, y + h, x, y + h / 2});
      case TRAPEZOID:
        return polygon(new double[]{x + w / 4, y, x + 3 * w / 4, y, x + w, y + h, x, y + h});
      case TRAPEZOID_2:
        return polygon(new double[]{x, y, x + w, y, x + 3 * w / 4, y + h, x + w / 4, y + h});
      default:
        return new Ellipse2D.Double(x, y, w, h);
    }
  }

  private static Shape polygon(double[] c) {
    GeneralPath p = new GeneralPath();
    p.moveTo((float) c[0], (float) c[1]);
    for (int i = 2; i < c.length; i += 2) {
      p.lineTo((float) c[i], (float) c[i + 1]);
    }
    p.closePath();
    return p;
  }
}
