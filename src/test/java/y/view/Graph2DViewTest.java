/*
 * Paints a Graph2DView into an offscreen image and checks pixel colors at world points mapped with
 * toViewCoordX/Y. It covers zoom and centering, fitContent, and the order in which group nodes,
 * their children and edges are drawn. The paint helper renders into a fresh 400x300 ARGB image,
 * the same size as the view, so view coordinates are image pixels.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.view.hierarchy.HierarchyManager;

public class Graph2DViewTest {

  @Test
  public void viewPaintsNodesAtTheirViewCoordinatesAndFitsContent() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(100, 100);
    Node b = g.createNode(300, 200);
    g.getRealizer(a).setFillColor(Color.red);
    g.getRealizer(b).setFillColor(Color.blue);
    g.createEdge(a, b);
    Graph2DView view = new Graph2DView(g);
    assertSame(view, g.getCurrentView());
    view.setSize(400, 300);
    // With zoom 2 and center (200,175) in a 400x300 view, x maps to (100-200)*2+200 = 0 and y to
    // (100-175)*2+150 = 0, so a's center lands on the top-left pixel.
    view.setZoom(2);
    view.setCenter(200, 175);
    int ax = view.toViewCoordX(g.getCenterX(a));
    int ay = view.toViewCoordY(g.getCenterY(a));
    assertEquals(0, ax);
    assertEquals(0, ay);
    assertEquals(100, view.toWorldCoordX(ax), 1e-9);
    // Pixel (20,20) is 10 world units from a's center at zoom 2, which is inside a's red fill.
    assertEquals(Color.red.getRGB(), paint(view).getRGB(ax + 20, ay + 20));

    view.fitContent();
    Rectangle bb = g.getBoundingBox();
    // fitContent is expected to shrink the zoom to at most 1 and bring the whole bounding box into
    // the 400x300 area.
    assertTrue(view.getZoom() <= 1);
    assertTrue(view.toViewCoordX(bb.x) >= 0 && view.toViewCoordX(bb.x + bb.width) <= 400);
    assertTrue(view.toViewCoordY(bb.y) >= 0 && view.toViewCoordY(bb.y + bb.height) <= 300);
    BufferedImage img = paint(view);
    assertEquals(Color.red.getRGB(), img.getRGB(view.toViewCoordX(100), view.toViewCoordY(100)));
    assertEquals(Color.blue.getRGB(), img.getRGB(view.toViewCoordX(300), view.toViewCoordY(200)));
    // The image is not prefilled, so white between the nodes must come from the view's own
    // background.
    assertEquals(Color.white.getRGB(), img.getRGB(view.toViewCoordX(300), view.toViewCoordY(100)));
  }

  @Test
  public void groupCreatedAfterItsChildrenIsPaintedUnderThemAndTheirEdge() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node a = g.createNode(100, 100);
    Node b = g.createNode(300, 100);
    g.getRealizer(a).setFillColor(Color.red);
    Edge e = g.createEdge(a, b);
    // The group is created after its children and would come later in node order, yet the checks
    // below expect a's fill and the edge to show over the group.
    Node group = hm.createGroupNode(g);
    hm.setParentNode(a, group);
    hm.setParentNode(b, group);
    g.getRealizer(group).setFrame(50, 50, 300, 100);
    Graph2DView view = new Graph2DView(g);
    view.setSize(400, 300);
    view.setCenter(200, 150);
    BufferedImage img = paint(view);
    assertEquals(Color.red.getRGB(), img.getRGB(view.toViewCoordX(100), view.toViewCoordY(100)));
    // World (200,100) is halfway along the straight edge from a (100,100) to b (300,100).
    assertEquals(g.getRealizer(e).getLineColor().getRGB(), img.getRGB(view.toViewCoordX(200), view.toViewCoordY(100)));
  }

  @Test
  public void edgeEnteringAGroupLiesOverTheGroupFill() {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node out = g.createNode(100, 20, 40, 20, "");
    Node in = g.createNode(100, 120, 40, 20, "");
    g.getRealizer(in).setFillColor(Color.red);
    Node group = hm.createGroupNode(g);
    hm.setParentNode(in, group);
    Edge e = g.createEdge(out, in);
    Graph2DView view = new Graph2DView(g);
    view.setSize(400, 300);
    view.setCenter(200, 150);
    BufferedImage img = paint(view);
    int edge = g.getRealizer(e).getLineColor().getRGB();
    assertEquals(edge, img.getRGB(view.toViewCoordX(100), view.toViewCoordY(100)));
    // in's box is [80,120] x [110,130], so (100,105) is just above it, inside the group, where the
    // edge is expected to cover the group fill.
    assertEquals(edge, img.getRGB(view.toViewCoordX(100), view.toViewCoordY(105)));
    // (90,140) lies below in's box, inside the group around it, so the group's fill shows there.
    assertEquals(g.getRealizer(group).getFillColor().getRGB(), img.getRGB(view.toViewCoordX(90), view.toViewCoordY(140)));
    assertEquals(Color.red.getRGB(), img.getRGB(view.toViewCoordX(90), view.toViewCoordY(120)));
  }

  /**
   * The image starts fully transparent, so any color read from it was painted by the view.
   */
  private static BufferedImage paint(Graph2DView view) {
    BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    view.paint(g);
    g.dispose();
    return img;
  }
}
