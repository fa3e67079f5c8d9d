/*
 * JUnit round trips of Graph2D through Graph2DGraphMLHandler. Each test builds a graph, writes it
 * to a UTF-8 string and reads that string into a new Graph2D. It then compares realizer types,
 * geometry, labels, hierarchy, tables or user data. The write and read helpers wrap the handler so
 * tests can inspect or rewrite the XML text between the two steps. Tests on groups and folders
 * attach a HierarchyManager to the target graph before reading, because their assertions query
 * that manager.
 */
package y.io.graphml.graph2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YInsets;
import y.geom.YPoint;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.ImageNodeRealizer;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.PolyLineEdgeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;
import y.view.tabular.TableGroupNodeRealizer;

public class Graph2DGraphMLHandlerTest {

  /**
   * Returns the full document as text so that tests can search or edit it with String methods.
   */
  static String write(Graph2D g) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Graph2DGraphMLHandler().write(g, out);
    return out.toString("UTF-8");
  }

  /**
   * Reads into the caller's graph, which may already carry a HierarchyManager, and returns that
   * graph for chaining.
   */
  static Graph2D read(String xml, Graph2D into) throws Exception {
    new Graph2DGraphMLHandler().read(into, new ByteArrayInputStream(xml.getBytes("UTF-8")));
    return into;
  }

  @Test
  public void writesAndReadsRealizersLabelsAndBends() throws Exception {
    // The configuration must be in the shared factory before node c is created and before the XML
    // is read back.
    GenericNodeRealizer.getFactory().addConfiguration("gmlConf", GenericNodeRealizer.getFactory().createDefaultConfigurationMap());
    Graph2D g = new Graph2D();
    // Node a stays a default rectangle; node b becomes an orange ellipse with a free label, a
    // label offset and a label configuration name.
    Node a = g.createNode(10, 10, 30, 20, "rect");
    Node b = g.createNode(100, 10, 40, 40, "oval");
    ((ShapeNodeRealizer) g.getRealizer(b)).setShapeType(ShapeNodeRealizer.ELLIPSE);
    g.getRealizer(b).setFillColor(Color.ORANGE);
    g.getRealizer(b).getLabel().setModel(NodeLabel.FREE);
    g.getRealizer(b).getLabel().setOffset(-7, 9);
    g.getRealizer(b).getLabel().setConfiguration("labelConf");
    GenericNodeRealizer gnr = new GenericNodeRealizer("gmlConf");
    gnr.setFrame(0, 100, 50, 25);
    // A null line color has to survive the round trip, and the per-node loop checks it with
    // assertEquals.
    gnr.setLineColor(null);
    gnr.setStyleProperty("style", "dashed");
    Node c = g.createNode(gnr);
    // The image exists only in memory; the read-back image is expected to be 8 pixels wide.
    ImageNodeRealizer inr = new ImageNodeRealizer();
    inr.setImage(new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB));
    inr.setFrame(200, 200, 8, 6);
    Node d = g.createNode(inr);
    Edge e = g.createEdge(a, b);
    // Edge a to b gets two bends, a label, a magenta line, a moved target point and a free label
    // parameter, and each is checked after reading.
    g.getRealizer(e).appendBend(50, 60);
    g.getRealizer(e).appendBend(70, 80);
    g.getRealizer(e).setLabelText("edge label");
    g.getRealizer(e).setLineColor(Color.MAGENTA);
    g.getRealizer(e).setTargetPoint(new YPoint(-4, 5));
    g.getRealizer(e).getLabel().setModel(EdgeLabel.FREE);
    g.getRealizer(e).getLabel().setModelParameter(new YPoint(6, -7));
    g.createEdge(c, d);

    Graph2D r = read(write(g), new Graph2D());
    assertEquals(4, r.N());
    assertEquals(2, r.E());
    Node[] on = g.getNodeArray();
    Node[] rn = r.getNodeArray();
    // Nodes are paired by index, which relies on the reader creating them in written order. Class,
    // bounds, colors and label text must match for all four.
    for (int i = 0; i < on.length; i++) {
      NodeRealizer o = g.getRealizer(on[i]);
      NodeRealizer nr = r.getRealizer(rn[i]);
      assertSame(o.getClass(), nr.getClass());
      assertEquals(o.getX(), nr.getX(), 1e-9);
      assertEquals(o.getY(), nr.getY(), 1e-9);
      assertEquals(o.getWidth(), nr.getWidth(), 1e-9);
      assertEquals(o.getHeight(), nr.getHeight(), 1e-9);
      assertEquals(o.getFillColor(), nr.getFillColor());
      assertEquals(o.getLineColor(), nr.getLineColor());
      assertEquals(o.getLabelText(), nr.getLabelText());
    }
    assertEquals(ShapeNodeRealizer.ELLIPSE, ((ShapeNodeRealizer) r.getRealizer(rn[1])).getShapeType());
    assertEquals(ShapeNodeRealizer.RECT, ((ShapeNodeRealizer) r.getRealizer(rn[0])).getShapeType());
    assertEquals(9, r.getRealizer(rn[1]).getLabel().getOffsetY(), 1e-9);
    assertEquals("labelConf", r.getRealizer(rn[1]).getLabel().getConfiguration());
    assertEquals("gmlConf", ((GenericNodeRealizer) r.getRealizer(rn[2])).getConfiguration());
    assertEquals("dashed", ((GenericNodeRealizer) r.getRealizer(rn[2])).getStyleProperty("style"));
    assertEquals(8, ((ImageNodeRealizer) r.getRealizer(rn[3])).getImage().getWidth(null));
    // The first read edge must still run from the first node to the second.
    Edge re = r.getEdgeArray()[0];
    assertEquals(rn[0], re.source());
    assertEquals(rn[1], re.target());
    EdgeRealizer er = r.getRealizer(re);
    assertTrue(er instanceof PolyLineEdgeRealizer);
    assertEquals(2, er.bendCount());
    assertEquals(70, er.getBend(1).getX(), 1e-9);
    assertEquals(80, er.getBend(1).getY(), 1e-9);
    assertEquals("edge label", er.getLabelText());
    assertEquals(Color.MAGENTA, er.getLineColor());
    assertEquals(new YPoint(-4, 5), er.getTargetPoint());
    assertEquals(new YPoint(6, -7), er.getLabel().getModelParameter());
    assertEquals(rn[3], r.getEdgeArray()[1].target());
  }

  @Test
  public void writesGroupsAndFoldersAsNestedGraphsAndReadsThemBack() throws Exception {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    // top stays at the root. grp is a group holding child and a folder, and the folder's inner
    // graph has a labeled node joined to a second node.
    Node top = g.createNode();
    Node grp = hm.createGroupNode(g);
    ((GroupNodeRealizer) g.getRealizer(grp)).setBorderInsets(new YInsets(1, 2, 3, 4));
    ((GroupNodeRealizer) g.getRealizer(grp)).setShapeType(ShapeNodeRealizer.ROUND_RECT);
    Node child = g.createNode();
    hm.setParentNode(child, grp);
    Node inGroupFolder = hm.createFolderNode(grp);
    Graph2D inner = (Graph2D) hm.getInnerGraph(inGroupFolder);
    Node i1 = inner.createNode(5, 5, "inner");
    inner.createEdge(i1, inner.createNode());
    g.createEdge(top, child);
    // The edge to the folder becomes an inter-edge whose real target is i1 inside the folder's
    // inner graph.
    hm.convertToInterEdge(g.createEdge(top, inGroupFolder), top, i1);
    String xml = write(g);
    // Both kinds of nested graph must be marked in the written XML.
    assertTrue(xml.indexOf("yfiles.foldertype=\"group\"") > 0);
    assertTrue(xml.indexOf("yfiles.foldertype=\"folder\"") > 0);

    Graph2D r = new Graph2D();
    HierarchyManager rhm = new HierarchyManager(r);
    read(xml, r);
    // The root graph has four nodes: top, the group, and the child and folder in either order,
    // which the loop below sorts out.
    Node[] n = r.getNodeArray();
    assertEquals(4, n.length);
    assertTrue(rhm.isNormalNode(n[0]));
    assertTrue(rhm.isGroupNode(n[1]));
    GroupNodeRealizer rgr = (GroupNodeRealizer) r.getRealizer(n[1]);
    assertEquals(ShapeNodeRealizer.ROUND_RECT, rgr.getShapeType());
    assertEquals(3, rgr.getBorderInsets().bottom, 0);
    assertEquals(null, rhm.getParentNode(n[1]));
    Node rchild = null;
    Node rfolder = null;
    for (int i = 2; i < 4; i++) {
      if (rhm.isFolderNode(n[i])) {
        rfolder = n[i];
      } else {
        rchild = n[i];
      }
    }
    assertEquals(n[1], rhm.getParentNode(rchild));
    assertEquals(n[1], rhm.getParentNode(rfolder));
    Graph2D rinner = (Graph2D) rhm.getInnerGraph(rfolder);
    assertEquals(2, rinner.N());
    assertEquals(1, rinner.E());
    assertEquals("inner", rinner.getLabelText(rinner.getNodeArray()[0]));
    // The root graph holds the edge to the child and the inter-edge to the folder; the inner edge
    // stays in the folder's own graph.
    assertEquals(2, r.E());
    assertEquals(rchild, r.getEdgeArray()[0].target());
    Edge rie = r.getEdgeArray()[1];
    assertEquals(rfolder, rie.target());
    assertTrue(rhm.isInterEdge(rie));
    assertEquals(rinner.getNodeArray()[0], rhm.getRealTarget(rie));
  }

  @Test
  public void sharedImageAndUserObjectAreWrittenOnceAsResources() throws Exception {
    Graph2D g = new Graph2D();
    // One image and one list are each shared by two realizers, so the writer is expected to emit a
    // single resource for each.
    BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
    // A distinct pixel value shows that the image data itself is restored, not just its size.
    img.setRGB(1, 1, 0xff112233);
    ArrayList userData = new ArrayList();
    userData.add("payload");
    // Creates image, generic, image, generic nodes, so indexes 0 and 2 are image nodes and indexes
    // 1 and 3 are generic ones.
    for (int i = 0; i < 2; i++) {
      ImageNodeRealizer inr = new ImageNodeRealizer();
      inr.setImage(img);
      g.createNode(inr);
      GenericNodeRealizer gnr = new GenericNodeRealizer();
      gnr.setUserData(userData);
      g.createNode(gnr);
    }
    String xml = write(g);
    // Splitting on the tag yields one more piece than there are occurrences, so three pieces mean
    // two Resource elements.
    assertEquals(2, xml.split("<Resource ").length - 1);

    Graph2D r = read(xml, new Graph2D());
    Node[] n = r.getNodeArray();
    BufferedImage back = (BufferedImage) ((ImageNodeRealizer) r.getRealizer(n[0])).getImage();
    assertEquals(4, back.getWidth());
    assertEquals(0xff112233, back.getRGB(1, 1));
    // assertSame checks that both realizers share one restored object rather than two equal
    // copies.
    assertSame(back, ((ImageNodeRealizer) r.getRealizer(n[2])).getImage());
    Object ud = ((GenericNodeRealizer) r.getRealizer(n[1])).getUserData();
    assertEquals(userData, ud);
    assertSame(ud, ((GenericNodeRealizer) r.getRealizer(n[3])).getUserData());
  }

  /** A user value of a class outside the plain value classes. */
  static class Note implements Serializable {
    String text = "note";
  }

  @Test
  public void embeddedResourcesReadBackOnlyForPlainValueClasses() throws Exception {
    Graph2D g = new Graph2D();
    GenericNodeRealizer gnr = new GenericNodeRealizer();
    HashMap userData = new HashMap();
    // A HashMap holding a list of an Integer and a Double plus a float array, together with a
    // Color style property, all expected back equal.
    userData.put("sizes", new ArrayList(Arrays.asList(new Object[] {Integer.valueOf(3), Double.valueOf(2.5)})));
    userData.put("dash", new float[] {1, 2});
    gnr.setUserData(userData);
    gnr.setStyleProperty("color", new Color(10, 20, 30));
    g.createNode(gnr);
    Graph2D rg = read(write(g), new Graph2D());
    GenericNodeRealizer r = (GenericNodeRealizer) rg.getRealizer(rg.firstNode());
    Map ud = (Map) r.getUserData();
    assertEquals(userData.get("sizes"), ud.get("sizes"));
    // Arrays' own equals compares identity, so Arrays.equals is needed to compare the float
    // array's contents.
    assertTrue(Arrays.equals((float[]) userData.get("dash"), (float[]) ud.get("dash")));
    assertEquals(new Color(10, 20, 30), r.getStyleProperty("color"));

    // The same realizer, still in g, now carries a Note. After the next round trip its user data
    // is expected to be null while the color property survives.
    gnr.setUserData(new Note());
    rg = read(write(g), new Graph2D());
    r = (GenericNodeRealizer) rg.getRealizer(rg.firstNode());
    assertEquals(null, r.getUserData());
    assertEquals(new Color(10, 20, 30), r.getStyleProperty("color"));
  }

  @Test
  public void unknownRealizerElementFallsBackToShapeNodeWithItsGeometry() throws Exception {
    Graph2D g = new Graph2D();
    g.createNode(new GenericNodeRealizer());
    g.getRealizer(g.getNodeArray()[0]).setFrame(1, 2, 3, 4);
    // Renaming every GenericNode occurrence makes the realizer element unknown to the reader. The
    // pattern has no regex metacharacters, so replaceAll acts literally.
    String xml = write(g).replaceAll("GenericNode", "FancyNode");
    Graph2D r = read(xml, new Graph2D());
    NodeRealizer nr = r.getRealizer(r.getNodeArray()[0]);
    assertSame(ShapeNodeRealizer.class, nr.getClass());
    // Geometry from setFrame(1, 2, 3, 4) must be kept: y of 2 and height of 4.
    assertEquals(2, nr.getY(), 0);
    assertEquals(4, nr.getHeight(), 0);
  }

  @Test
  public void tableRealizerKeepsItsRowsAndColumns() throws Exception {
    Graph2D g = new Graph2D();
    TableGroupNodeRealizer t = new TableGroupNodeRealizer();
    // Adds a row of height 80 and, under column 0, a nested column of width 25.
    t.getTable().addRow().setHeight(80);
    t.getTable().getColumn(0).addColumn().setWidth(25);
    g.createNode(t);
    Graph2D r = read(write(g), new Graph2D());
    TableGroupNodeRealizer.Table rt = ((TableGroupNodeRealizer) r.getRealizer(r.getNodeArray()[0])).getTable();
    // Two rows are expected, with the added row at index 1.
    assertEquals(2, rt.rowCount());
    assertEquals(80, rt.getRow(1).getHeight(), 0);
    assertEquals(1, rt.getColumn(0).columnCount());
    assertEquals(25, rt.getColumn(0).getColumn(0).getWidth(), 0);
    assertEquals(t.getWidth(), r.getRealizer(r.getNodeArray()[0]).getWidth(), 1e-9);
  }

  @Test
  public void readGroupKeepsItsBoundsWhenItsChildrenLieAwayFromTheOrigin() throws Exception {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    Node grp = hm.createGroupNode(g);
    Node child = g.createNode(300, 200, 40, 30, "c");
    hm.setParentNode(child, grp);
    // Auto bounds are switched off so setFrame can place the group at 250, 150, sized 140 by 120,
    // around the child at 300, 200. They are then switched on again so the written state has them
    // enabled.
    g.getRealizer(grp).getAutoBoundsFeature().setAutoBoundsEnabled(false);
    g.getRealizer(grp).setFrame(250, 150, 140, 120);
    g.getRealizer(grp).getAutoBoundsFeature().setAutoBoundsEnabled(true);
    Graph2D r = new Graph2D();
    // The manager only needs to exist on r while reading.
    new HierarchyManager(r);
    read(write(g), r);
    NodeRealizer w = g.getRealizer(grp);
    NodeRealizer rr = r.getRealizer(r.firstNode());
    // The read group must keep the written frame exactly, to within 1e-9.
    assertEquals(w.getX(), rr.getX(), 1e-9);
    assertEquals(w.getY(), rr.getY(), 1e-9);
    assertEquals(w.getWidth(), rr.getWidth(), 1e-9);
  }

  @Test
  public void closedGenericGroupKeepsItsClosedSize() throws Exception {
    Graph2D g = new Graph2D();
    GenericGroupNodeRealizer gr = new GenericGroupNodeRealizer();
    // A closed group sized 60 by 40 must read back at that size.
    gr.setClosedWidth(60);
    gr.setClosedHeight(40);
    gr.setGroupClosed(true);
    g.createNode(gr);
    String xml = write(g);
    Graph2D r = read(xml, new Graph2D());
    assertEquals(60, r.getRealizer(r.firstNode()).getWidth(), 0);
    assertEquals(40, r.getRealizer(r.firstNode()).getHeight(), 0);
    // Writing the read graph again must give exactly the same XML, so the second pass neither
    // loses nor adds state.
    assertEquals(xml, write(r));
  }
}
