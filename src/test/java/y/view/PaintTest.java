/*
 * Renders a ShapeDrawable, a GenericNodeRealizer with a ShadowNodePainter, and edge paths run
 * through BridgeCalculator into images, then checks pixel colors. image() prefills white, so every
 * untouched pixel compares equal to Color.white, and at() reads colors with alpha so transparency
 * would show up as a mismatch. Bridges are checked by where a later path has a gap around a
 * crossing, and arcs by counting quadratic segments.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;

public class PaintTest {

  static BufferedImage image(int w, int h) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, w, h);
    g.dispose();
    return img;
  }

  static Color at(BufferedImage img, int x, int y) {
    return new Color(img.getRGB(x, y), true);
  }

  @Test
  public void shapeDrawableShadowPainterAndGenericRealizerPaintWhereExpected() {
    BufferedImage img = image(200, 200);
    Graphics2D g = img.createGraphics();
    // The first color fills the rectangle and the second draws its outline, as the pixel checks at
    // the center and at the left edge show.
    ShapeDrawable sd = new ShapeDrawable(new Rectangle(10, 10, 30, 30), Color.red, Color.green);
    sd.setStroke(new BasicStroke(3));
    sd.paint(g);
    assertEquals(Color.red, at(img, 25, 25));
    assertEquals(Color.green, at(img, 10, 25));
    // For a stroke of width 3, bounds are expected to grow by 3 on each side: 10-3 = 7 and 30+6 =
    // 36.
    assertEquals(new Rectangle(7, 7, 36, 36), sd.getBounds());

    // The default configuration's painter is wrapped in a shadow painter and registered as
    // "shadowed"; the factory comes from a static call, so this registration is not local to the
    // test.
    Map impl = GenericNodeRealizer.getFactory().createDefaultConfigurationMap();
    ShadowNodePainter shadow = new ShadowNodePainter((GenericNodeRealizer.Painter) impl.get(GenericNodeRealizer.Painter.class));
    shadow.setShadowDistance(6, 6);
    impl.put(GenericNodeRealizer.Painter.class, shadow);
    GenericNodeRealizer.getFactory().addConfiguration("shadowed", impl);
    GenericNodeRealizer r = new GenericNodeRealizer("shadowed");
    // far from the origin, drawn at (60, 60) of the image
    r.setFrame(5000, 5000, 40, 40);
    // Shifting by -4940 maps world 5000 to image 60, so the node covers [60,100] in both axes.
    g.translate(-4940, -4940);
    r.setFillColor(Color.blue);
    // With no line color, the pixels around the node can only be fill, shadow or background.
    r.setLineColor(null);
    r.setSelected(true);
    r.paint(g);
    g.dispose();
    assertTrue(r.isSelected());
    assertEquals(Color.blue, at(img, 80, 80));
    // x 103 lies past the node's right edge at 100 but within the 6-unit shadow offset, so the
    // expected result is a gray darker than white.
    Color s = at(img, 103, 80);
    assertTrue(s.getRed() < 235 && s.getRed() == s.getGreen() && s.getGreen() == s.getBlue());
    // y 55 lies above the node, and the shadow is offset down and right, so this pixel stays
    // white.
    assertEquals(Color.white, at(img, 80, 55));
    assertTrue(r.contains(5039, 5039));
    // x 5041 lies past the right edge at 5040.
    assertFalse(r.contains(5041, 5020));
  }

  @Test
  public void bridgeCalculatorPutsABridgeWhereTwoEdgesCross() {
    Graph2D graph = new Graph2D();
    Node w = graph.createNode(10, 100);
    Node e = graph.createNode(190, 100);
    Node n = graph.createNode(100, 10);
    Node s = graph.createNode(100, 190);
    Edge horizontal = graph.createEdge(w, e);
    Edge vertical = graph.createEdge(n, s);
    // Runs every crossing style from the gap style to the arc style, each with a fresh calculator,
    // so crossings seen for one style cannot affect the next.
    for (short style = BridgeCalculator.CROSSING_STYLE_GAP; style <= BridgeCalculator.CROSSING_STYLE_ARC; style++) {
      BridgeCalculator bc = new BridgeCalculator();
      bc.setCrossingStyle(style);
      bc.setScope(0, 0, 200, 200);
      BufferedImage img = image(200, 200);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.black);
      int quads = 0;
      for (int i = 0; i < 2; i++) {
        Edge edge = i == 0 ? horizontal : vertical;
        // Paths are passed in order; the horizontal one is drawn unbroken, and the vertical one is
        // bridged where it crosses a path passed earlier.
        PathIterator pi = bc.insertBridges(graph.getRealizer(edge).getPath().getPathIterator(null));
        GeneralPath p = new GeneralPath();
        for (; !pi.isDone(); pi.next()) {
          float[] c = new float[6];
          int type = pi.currentSegment(c);
          // Counts curve segments; only the arc style is expected to produce any.
          quads += type == PathIterator.SEG_QUADTO ? 1 : 0;
          if (type == PathIterator.SEG_MOVETO) {
            p.moveTo(c[0], c[1]);
          } else if (type == PathIterator.SEG_LINETO) {
            p.lineTo(c[0], c[1]);
          } else if (type == PathIterator.SEG_QUADTO) {
            p.quadTo(c[0], c[1], c[2], c[3]);
          }
        }
        g.draw(p);
      }
      g.dispose();
      // The crossing point belongs to the unbroken horizontal edge, and (100,60) is on the
      // vertical edge far from the crossing.
      assertEquals(Color.black, at(img, 100, 100));
      assertEquals(Color.black, at(img, 100, 60));
      // the later (vertical) edge is interrupted just above and below the crossing
      assertEquals(Color.white, at(img, 100, 97));
      assertEquals(Color.white, at(img, 100, 103));
      assertEquals(style == BridgeCalculator.CROSSING_STYLE_ARC, quads > 0);
    }
  }

  @Test
  public void shapeDrawableFillsWithItsPaint() {
    BufferedImage img = image(100, 20);
    Graphics2D g = img.createGraphics();
    // The gradient runs from red at x 10 to blue at x 90 and does not repeat, so x 2 is pure red
    // and x 97 pure blue.
    new ShapeDrawable(new Rectangle(0, 0, 100, 20), Color.green,
        new GradientPaint(10, 0, Color.red, 90, 0, Color.blue), null, null).paint(g);
    g.dispose();
    assertEquals(Color.red, at(img, 2, 10));
    assertEquals(Color.blue, at(img, 97, 10));
  }

  @Test
  public void bridgeCalculatorBridgesACrossingInAScopeAwayFromTheOrigin() {
    BridgeCalculator bc = new BridgeCalculator();
    // The scope starts at (1000,1000), and the graphics are shifted by the same amount, so the
    // crossing at world (1100,1100) lands on image pixel (100,100).
    bc.setScope(1000, 1000, 200, 200);
    BufferedImage img = image(200, 200);
    Graphics2D g = img.createGraphics();
    g.translate(-1000, -1000);
    g.setColor(Color.black);
    for (int i = 0; i < 2; i++) {
      Line2D line = i == 0 ? new Line2D.Double(1010, 1100, 1190, 1100) : new Line2D.Double(1100, 1010, 1100, 1190);
      GeneralPath p = new GeneralPath();
      p.append(bc.insertBridges(line.getPathIterator(null)), false);
      g.draw(p);
    }
    g.dispose();
    assertEquals(Color.black, at(img, 100, 60));
    // Three pixels above the crossing, the vertical line is expected to have its gap, showing that
    // the bridge works in a scope away from the origin.
    assertEquals(Color.white, at(img, 100, 97));
  }
}
