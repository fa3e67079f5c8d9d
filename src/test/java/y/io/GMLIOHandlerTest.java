/*
 * Writes Graph2D graphs to GML in memory, reads them into fresh graphs and checks that geometry,
 * colours, labels, bends and images come back unchanged, along with group and folder hierarchies.
 * roundTrip does a plain write and read with a new handler each way. The hierarchy tests repeat
 * these steps by hand so that a HierarchyManager can be attached to the target graph first and
 * queried after the read. Nodes and edges are matched by position, so the tests rely on the read
 * keeping creation order.
 */
package y.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YInsets;
import y.geom.YPoint;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.ImageNodeRealizer;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

public class GMLIOHandlerTest {

  /**
   * Serialises g into a byte buffer and parses it into an empty Graph2D.
   */
  static Graph2D roundTrip(Graph2D g) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GMLIOHandler().write(g, out);
    Graph2D result = new Graph2D();
    new GMLIOHandler().read(result, new ByteArrayInputStream(out.toByteArray()));
    return result;
  }

  @Test
  public void writesAndReadsGraphWithShapesColoursLabelsAndBends() throws Exception {
    Graph2D g = new Graph2D();
    Node a = g.createNode(10, 20, 30, 40, "A");
    Node b = g.createNode(100, 50, 60, 20, "B");
    Node c = g.createNode(200, 80, 25, 25, "C");
    ((ShapeNodeRealizer) g.getRealizer(a)).setShapeType(ShapeNodeRealizer.ELLIPSE);
    ((ShapeNodeRealizer) g.getRealizer(b)).setShapeType(ShapeNodeRealizer.DIAMOND);
    g.getRealizer(a).setFillColor(Color.RED);
    // A colour with alpha 40 checks that transparency survives the round trip.
    g.getRealizer(b).setFillColor(new Color(10, 20, 30, 40));
    g.getRealizer(c).setLineColor(Color.BLUE);
    // A free label with offset (3, -4) on c is checked after reading.
    g.getRealizer(c).getLabel().setModel(NodeLabel.FREE);
    g.getRealizer(c).getLabel().setOffset(3, -4);
    Edge e1 = g.createEdge(a, b);
    g.getRealizer(e1).appendBend(50, 70);
    g.getRealizer(e1).appendBend(60, 80);
    g.getRealizer(e1).setLabelText("e1");
    // The source point (2, -3) is stored as given and compared after reading.
    g.getRealizer(e1).setSourcePoint(new YPoint(2, -3));
    g.getRealizer(e1).getLabel().setModel(EdgeLabel.FREE);
    g.getRealizer(e1).getLabel().setModelParameter(new YPoint(6, -7));
    g.createEdge(b, c);
    // A real 3x2 PNG file backs the image URL so the image node can be read back; the file is
    // deleted when the JVM exits.
    File png = File.createTempFile("gml", ".png");
    png.deleteOnExit();
    ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
    ImageNodeRealizer inr = new ImageNodeRealizer();
    inr.setImageURL(png.toURI().toURL());
    inr.setAlphaImageUsed(true);
    g.createNode(inr);

    Graph2D r = roundTrip(g);
    // The read graph holds three shape nodes plus the image node, and two edges.
    assertEquals(4, r.N());
    assertEquals(2, r.E());
    Node[] n = r.getNodeArray();
    // Compares the three shape nodes by position, so the read must keep node order; the cast also
    // covers c, which kept the realizer createNode gave it.
    for (int i = 0; i < 3; i++) {
      NodeRealizer o = g.getRealizer(g.getNodeArray()[i]);
      NodeRealizer nr = r.getRealizer(n[i]);
      assertEquals(o.getCenterX(), nr.getCenterX(), 1e-9);
      assertEquals(o.getCenterY(), nr.getCenterY(), 1e-9);
      assertEquals(o.getWidth(), nr.getWidth(), 1e-9);
      assertEquals(o.getHeight(), nr.getHeight(), 1e-9);
      assertEquals(o.getFillColor(), nr.getFillColor());
      assertEquals(o.getLineColor(), nr.getLineColor());
      assertEquals(o.getLabelText(), nr.getLabelText());
      assertEquals(((ShapeNodeRealizer) o).getShapeType(), ((ShapeNodeRealizer) nr).getShapeType());
    }
    NodeLabel free = r.getRealizer(n[2]).getLabel();
    assertEquals(NodeLabel.FREE, free.getModel());
    assertEquals(3, free.getOffsetX(), 1e-9);
    assertEquals(-4, free.getOffsetY(), 1e-9);
    // Edges come back in written order, the first being a -> b with its two bends, its label and
    // the free label parameter.
    EdgeCursor ec = r.edges();
    Edge f1 = ec.edge();
    assertEquals(n[0], f1.source());
    assertEquals(n[1], f1.target());
    EdgeRealizer er = r.getRealizer(f1);
    assertEquals(2, er.bendCount());
    assertEquals(50, er.getBend(0).getX(), 1e-9);
    assertEquals(80, er.getBend(1).getY(), 1e-9);
    assertEquals("e1", er.getLabelText());
    assertEquals(new YPoint(2, -3), er.getSourcePoint());
    assertEquals(new YPoint(6, -7), er.getLabel().getModelParameter());
    ImageNodeRealizer rinr = (ImageNodeRealizer) r.getRealizer(n[3]);
    assertEquals(png.toURI().toURL(), rinr.getImageURL());
    assertTrue(rinr.isAlphaImageUsed());
    // The second edge, b -> c, was written without bends.
    ec.next();
    assertEquals(n[2], ec.edge().target());
    assertEquals(0, r.getRealizer(ec.edge()).bendCount());
  }

  @Test
  public void writesAndReadsGroupsFoldersAndInterEdges() throws Exception {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    // Creates a group holding c1 and c2, then a folder whose inner graph holds i1 -> i2.
    Node grp = hm.createGroupNode(g);
    Node c1 = g.createNode();
    Node c2 = g.createNode();
    hm.setParentNode(c1, grp);
    hm.setParentNode(c2, grp);
    Node folder = hm.createFolderNode(g);
    Graph2D inner = (Graph2D) hm.getInnerGraph(folder);
    Node i1 = inner.createNode();
    Node i2 = inner.createNode();
    inner.createEdge(i1, i2);
    Edge ie = g.createEdge(c1, folder);
    // The edge drawn from c1 to the folder is converted so that its real target is i2 inside the
    // folder.
    hm.convertToInterEdge(ie, c1, i2);
    ((GroupNodeRealizer) g.getRealizer(grp)).setBorderInsets(new YInsets(1, 2, 3, 4));
    ((GroupNodeRealizer) g.getRealizer(grp)).setConsiderNodeLabelSize(true);

    Graph2D r = new Graph2D();
    HierarchyManager rhm = new HierarchyManager(r);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GMLIOHandler().write(g, out);
    new GMLIOHandler().read(r, new ByteArrayInputStream(out.toByteArray()));

    // There are four nodes in creation order: group, c1, c2 and folder; i1 and i2 stay in the
    // folder's inner graph.
    Node[] n = r.getNodeArray();
    assertEquals(4, n.length);
    assertTrue(rhm.isGroupNode(n[0]));
    YInsets bi = ((GroupNodeRealizer) r.getRealizer(n[0])).getBorderInsets();
    // YInsets(1, 2, 3, 4) reads back as top 1, left 2, bottom 3 and right 4.
    assertEquals("top", 1, bi.top, 0);
    assertEquals("left", 2, bi.left, 0);
    assertEquals("bottom", 3, bi.bottom, 0);
    assertEquals("right", 4, bi.right, 0);
    assertTrue(((GroupNodeRealizer) r.getRealizer(n[0])).isConsiderNodeLabelSize());
    assertEquals(n[0], rhm.getParentNode(n[1]));
    assertEquals(n[0], rhm.getParentNode(n[2]));
    assertTrue(rhm.isFolderNode(n[3]));
    Graph2D rinner = (Graph2D) rhm.getInnerGraph(n[3]);
    assertEquals(2, rinner.N());
    assertEquals(1, rinner.E());
    // The only edge of r is the inter-edge, whose real ends are c1's copy and the second inner
    // node, i2's copy.
    assertEquals(1, r.E());
    Edge rie = r.edges().edge();
    assertTrue(rhm.isInterEdge(rie));
    assertEquals(n[1], rhm.getRealSource(rie));
    assertEquals(rinner.getNodeArray()[1], rhm.getRealTarget(rie));
  }

  @Test
  public void groupKeepsTheBoundsReadEvenWhereAChildTouchesItsBorder() throws Exception {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node grp = hm.createGroupNode(g);
    Node child = g.createNode(100, 100, 40, 30, "c");
    hm.setParentNode(child, grp);
    // The frame (80, 85, 60, 50) is set with auto bounds off, and auto bounds are then switched
    // back on, so the written group carries bounds chosen by hand.
    g.getRealizer(grp).getAutoBoundsFeature().setAutoBoundsEnabled(false);
    g.getRealizer(grp).setFrame(80, 85, 60, 50);
    g.getRealizer(grp).getAutoBoundsFeature().setAutoBoundsEnabled(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GMLIOHandler().write(g, out);
    Graph2D r = new Graph2D();
    HierarchyManager rhm = new HierarchyManager(r);
    new GMLIOHandler().read(r, new ByteArrayInputStream(out.toByteArray()));
    // With only two nodes, the group is the first node if that node is a group and the second
    // otherwise, so its position after reading is not assumed.
    Node rg = r.getNodeArray()[rhm.isGroupNode(r.firstNode()) ? 0 : 1];
    NodeRealizer rr = r.getRealizer(rg);
    // The written bounds must come back exactly, even with auto bounds enabled.
    assertEquals(80, rr.getX(), 1e-9);
    assertEquals(85, rr.getY(), 1e-9);
    assertEquals(60, rr.getWidth(), 1e-9);
    assertEquals(50, rr.getHeight(), 1e-9);
  }

  @Test
  public void closedGroupIsReadBackAsClosedFolder() throws Exception {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node f = hm.createGroupNode(g);
    hm.setParentNode(g.createNode(), f);
    // Closing the group turns it into a folder, which must read back as a folder whose realizer
    // reports the group as closed.
    hm.closeGroup(f);
    Graph2D r = new Graph2D();
    HierarchyManager rhm = new HierarchyManager(r);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GMLIOHandler().write(g, out);
    new GMLIOHandler().read(r, new ByteArrayInputStream(out.toByteArray()));
    assertTrue(rhm.isFolderNode(r.firstNode()));
    assertTrue(((GroupNodeRealizer) r.getRealizer(r.firstNode())).isGroupClosed());
  }
}
