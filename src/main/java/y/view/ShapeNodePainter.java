package y.view;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Paints the realizer's box as a rectangle with fill and outline, then its labels.
 */
public class ShapeNodePainter implements GenericNodeRealizer.Painter, GenericNodeRealizer.ContainsTest {
  /** Creates a painter of rectangles. */
  public ShapeNodePainter() {
  }

  public void paint(NodeRealizer context, Graphics2D g) {
    ShapeNodeRealizer.paintShape(context, ShapeNodeRealizer.createShape(ShapeNodeRealizer.RECT, context.getX(), context.getY(),
        context.getWidth(), context.getHeight()), g);
    if (context.isSelected()) {
      context.paintHotSpots(g);
    }
    context.paintText(g);
  }

  public void paintSloppy(NodeRealizer context, Graphics2D g) {
    Color old = g.getColor();
    Color c = context.getFillColor() != null ? context.getFillColor() : context.getLineColor();
    if (c != null) {
      g.setColor(c);
      g.fill(ShapeNodeRealizer.createShape(ShapeNodeRealizer.RECT, context.getX(), context.getY(), context.getWidth(), context.getHeight()));
    }
    g.setColor(old);
  }

  public boolean contains(NodeRealizer context, double x, double y) {
    return ShapeNodeRealizer.createShape(ShapeNodeRealizer.RECT, context.getX(), context.getY(), context.getWidth(),
        context.getHeight()).contains(x, y);
  }
}
