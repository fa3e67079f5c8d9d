/*
 * JUnit tests that check how realizers place labels, receive layout results and copy themselves.
 * Each test builds its own realizer or Graph2D and changes one setting at a time. Later steps see
 * the state left by earlier ones, such as the model and offset switched on the same label.
 */
package y.view;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.view.hierarchy.GroupNodeRealizer;

public class RealizerRulesTest {

  @Test
  public void nodeLabelsFollowModelPositionAndDistance() {
    ShapeNodeRealizer r = new ShapeNodeRealizer();
    r.setFrame(100, 100, 60, 40);
    NodeLabel l = r.getLabel();
    l.setText("x");
    l.setDistance(5);
    l.setPosition((byte) 102);
    YRectangle b = l.getBox();
    // Box top 105 is the frame top 100 plus the distance 5, and the box centre 130 is the frame
    // centre, 100 + 60 / 2.
    assertEquals(105, b.getY(), 1e-9);
    assertEquals(130, b.getX() + b.getWidth() / 2, 1e-9);
    l.setModel((byte) 5);
    l.setPosition((byte) 110);
    // Under model 5 the box starts at 165, which is the frame's right edge 160 plus the distance
    // 5.
    assertEquals(165, l.getBox().getX(), 1e-9);
    l.setModel(NodeLabel.FREE);
    l.setOffset(-20, 7);
    // With the free model the offset is measured from the frame corner: 100 + (-20) = 80.
    assertEquals(80, l.getBox().getX(), 1e-9);
    assertEquals(-20, l.getOffsetX(), 1e-9);
    l.setAutoSizePolicy((byte) 1);
    // Policy 1 makes the label as wide as the node, 60.
    assertEquals(60, l.getWidth(), 1e-9);
    // the label model places a candidate where the label itself sits
    l.setModel(NodeLabel.INTERNAL);
    l.setPosition((byte) 119);
    Object p = l.getLabelModel().createModelParameter(l.getBox(), r);
    assertEquals(Byte.valueOf((byte) 119), p);
  }

  @Test
  public void edgeLabelTakesTheBestParameterForALocation() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(0, 0);
    Node b = g.createNode(200, 0);
    Edge e = g.createEdge(a, b);
    EdgeLabel l = g.getRealizer(e).getLabel();
    l.setText("lbl");
    // The default placement centres the label at x 100, midway between the node centres 0 and 200.
    assertEquals(100, l.getBox().getX() + l.getBox().getWidth() / 2, 1e-9);
    l.setModel((byte) 2);
    // below the edge near the source is "ttail" (right of the direction, near the tail)
    Object p = l.getBestModelParameterForLocation(20, 10);
    assertEquals(Byte.valueOf((byte) 16), p);
    l.setModelParameter(p);
    // Applying the chosen parameter puts the label below the edge and left of the midpoint, toward
    // the source.
    assertTrue(l.getBox().getY() > 0);
    assertTrue(l.getBox().getX() < 100);
    l.setModel(EdgeLabel.FREE);
    l.setModelParameter(l.getBestModelParameterForLocation(50, -30));
    // The free model yields a parameter that places the label exactly at the requested point.
    assertEquals(new YPoint(50, -30), l.getLocation());
  }

  @Test
  public void layoutExecutorWritesIntoRealizersAndClipsPorts() {
    Graph2D g = new Graph2D();
    final Node a = g.createNode(0, 0);
    final Node b = g.createNode(0, 0);
    Edge e = g.createEdge(a, b);
    Graph2DLayoutExecutor ex = new Graph2DLayoutExecutor();
    // This clips the edge ends at the node borders after the layout, which the two port assertions
    // check.
    ex.setPortIntersectionCalculatorEnabled(true);
    ex.doLayout(g, new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }
      public void doLayout(LayoutGraph graph) {
        // The layouter moves only b, so a stays at the origin.
        graph.setCenter(b, 100, 0);
      }
    });
    assertEquals(100, g.getCenterX(b), 1e-9);
    // Ports are relative to the node centres. a's port at +15 and b's at -15 sit on the facing
    // borders, half a node width from each centre.
    assertEquals(15, g.getRealizer(e).getSourcePoint().getX(), 1e-6);
    assertEquals(-15, g.getRealizer(e).getTargetPoint().getX(), 1e-6);
  }

  @Test
  public void copiesKeepTheirKindAndProxiesTheirCentre() {
    ShapeNodeRealizer template = new ShapeNodeRealizer();
    template.setFrame(10, 20, 30, 40);
    // The copy takes the template's frame but keeps the class of the realizer it was called on.
    NodeRealizer c = new GroupNodeRealizer().createCopy(template);
    assertTrue(c instanceof GroupNodeRealizer);
    assertEquals(20, c.getY(), 0);
    ProxyShapeNodeRealizer p = new ProxyShapeNodeRealizer(template);
    ShapeNodeRealizer other = new ShapeNodeRealizer();
    other.setSize(10, 10);
    // Switching the delegate keeps the proxy's centre at 25 (template x 10 + 30 / 2), while the
    // size now comes from the new delegate.
    p.setRealizerDelegate(other);
    assertEquals(25, p.getCenterX(), 1e-9);
    assertEquals(10, p.getWidth(), 1e-9);
    // Both delegates stay registered: the template and other.
    assertEquals(2, p.realizerCount());
  }
}
