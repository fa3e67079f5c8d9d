/*
 * JUnit tests that feed GML text through GMLIOHandler and check the realizers, labels, hierarchy
 * and style values it builds; the text is either hand written or produced by GMLIOHandler.write.
 * Each test builds its own Graph2D. Several tests register a GenericNodeRealizer configuration in
 * the shared factory before reading or writing, because the GML names that configuration by
 * string. Point3 supplies an Externalizable value so that the ExternalizableStringConverter round
 * trip and binary style properties can be compared with equals. Round-trip tests write to a byte
 * array and read that same array into a fresh graph.
 */
package y.io.gml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;

import javax.imageio.ImageIO;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YInsets;
import y.io.GMLIOHandler;
import y.view.EdgeLabel;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.ImageNodeRealizer;
import y.view.NodeLabel;
import y.view.ProxyShapeNodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

public class GMLParsersTest {

  /** An Externalizable value for style properties and the string converter. */
  public static class Point3 implements Externalizable {
    /**
     * Compared field by field in equals, and written in x, y, z order by writeExternal;
     * readExternal must read them back in that same order.
     */
    int x, y, z;

    /**
     * Externalizable deserialization creates the object through this public no-argument
     * constructor before readExternal fills the fields, so it must stay public.
     */
    public Point3() {
    }

    Point3(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
    }

    /**
     * Writes three ints, twelve bytes of payload, in exactly the order readExternal reads them.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(x);
      out.writeInt(y);
      out.writeInt(z);
    }

    public void readExternal(ObjectInput in) throws IOException {
      x = in.readInt();
      y = in.readInt();
      z = in.readInt();
    }

    /**
     * Value equality lets assertEquals compare a freshly deserialized Point3 with a new instance.
     */
    public boolean equals(Object o) {
      return o instanceof Point3 && ((Point3) o).x == x && ((Point3) o).y == y && ((Point3) o).z == z;
    }

    /**
     * Consistent with equals; for (1, 2, 3) it gives 1 + 62 + 2883 = 2946.
     */
    public int hashCode() {
      return x + 31 * y + 961 * z;
    }
  }

  @Test
  public void readsHandWrittenGraphicsAndLabels() throws Exception {
    // A real 7 by 5 PNG on disk gives the image node a loadable URL and a known width.
    File png = File.createTempFile("node", ".png");
    png.deleteOnExit();
    ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", png);
    // The configuration has to exist in the factory before reading, because node 2 refers to it
    // only by name.
    GenericNodeRealizer.getFactory().addConfiguration("handConf", GenericNodeRealizer.getFactory().createDefaultConfigurationMap());
    // The converter's string form of Point3(1, 2, 3) is embedded as binaryValue, so reading must
    // run the converter in reverse to yield an equal Point3.
    String binary = ExternalizableStringConverter.getInstance().convertToString(new Point3(1, 2, 3));
    // The Creator line and the # comment line come before the graph list and must be skipped. Node
    // 1 has an image, so it becomes an ImageNodeRealizer, and node 2 becomes a
    // GenericNodeRealizer. The &quot; entities in the label text are expected back as plain quote
    // characters.
    String gml = "Creator \"hand\"\n# a comment\ngraph [\n"
        + " node [ id 1 graphics [ x 50.0 y 60.0 image \"" + png.toURI() + "\" alphaImage 1 ] ]\n"
        + " node [ id 2 graphics [ x 10 y 10 w 40 h 30 customconfiguration \"handConf\" fill \"#00FF00\"\n"
        + "   styleproperties [ property [ name \"p1\" valueClass \"java.lang.String\" value \"v1\" ]\n"
        + "                     property [ name \"p2\" binaryValue \"" + binary + "\" ] ] ]\n"
        + "   LabelGraphics [ text \"Hi &quot;there&quot;\" fontSize 14 fontStyle \"bold\" fontName \"Serif\" anchor \"t\" color \"#0000FF\" ] ]\n"
        + " node [ id 3 graphics [ type \"hexagon\" ] LabelGraphics [ text \"out\" model \"sides\" anchor \"n\" ] ]\n"
        + " edge [ source 1 target 2 LabelGraphics [ text \"lbl\" model \"six_pos\" position \"thead\" ] ]\n"
        + "]\n";
    Graph2D g = new Graph2D();
    new GMLIOHandler().read(g, new StringReader(gml));
    Node[] n = g.getNodeArray();
    assertEquals(3, n.length);

    // With no w in the graphics list, the width is expected to come from the 7 pixel wide image,
    // while x 50 sets the center.
    ImageNodeRealizer inr = (ImageNodeRealizer) g.getRealizer(n[0]);
    assertEquals(png.toURI().toURL(), inr.getImageURL());
    assertTrue(inr.isAlphaImageUsed());
    assertEquals(7, inr.getWidth(), 0);
    assertEquals(50, inr.getCenterX(), 0);

    // fill #00FF00 must read back equal to Color.GREEN, and p1 comes back as a String through its
    // valueClass.
    GenericNodeRealizer gnr = (GenericNodeRealizer) g.getRealizer(n[1]);
    assertEquals("handConf", gnr.getConfiguration());
    assertEquals(Color.GREEN, gnr.getFillColor());
    assertEquals("v1", gnr.getStyleProperty("p1"));
    assertEquals(new Point3(1, 2, 3), gnr.getStyleProperty("p2"));
    NodeLabel nl = gnr.getLabel();
    assertEquals("Hi \"there\"", nl.getText());
    assertEquals(new Font("Serif", Font.BOLD, 14), nl.getFont());
    assertEquals(Color.BLUE, nl.getTextColor());
    // Anchor t is expected to map to the internal model at position 102.
    assertEquals(NodeLabel.INTERNAL, nl.getModel());
    assertEquals(102, nl.getPosition());

    // Node 3 gives no x, yet its center is expected at 100; model sides with anchor n is expected
    // to give position 108.
    NodeLabel out = g.getRealizer(n[2]).getLabel();
    assertEquals(NodeLabel.SIDES, out.getModel());
    assertEquals(108, out.getPosition());
    assertEquals(100, g.getRealizer(n[2]).getCenterX(), 0);

    // The six_pos model with position thead is expected to read back as model 2 at position 14.
    Edge e = g.edges().edge();
    EdgeLabel el = g.getRealizer(e).getLabel();
    assertEquals("lbl", el.getText());
    assertEquals(2, el.getModel());
    assertEquals(14, el.getPosition());
  }

  @Test
  public void xgmlReadsLikeItsGmlText() throws Exception {
    // The same two-node, one-edge graph is written once as GML and once as XGML sections, and both
    // readers must give equal geometry and labels.
    String gml = "graph [ node [ id 0 label \"a\" graphics [ x 5.5 y 6 w 10 h 12 type \"diamond\" ] ]"
        + " node [ id 1 graphics [ x 30 y 40 ] ] edge [ source 0 target 1 ] ]";
    String xgml = "<?xml version=\"1.0\"?><section name=\"xgml\"><section name=\"graph\">"
        + "<section name=\"node\"><attribute key=\"id\" type=\"int\">0</attribute>"
        + "<attribute key=\"label\" type=\"String\">a</attribute><section name=\"graphics\">"
        + "<attribute key=\"x\" type=\"double\">5.5</attribute><attribute key=\"y\" type=\"double\">6</attribute>"
        + "<attribute key=\"w\" type=\"double\">10</attribute><attribute key=\"h\" type=\"double\">12</attribute>"
        + "<attribute key=\"type\" type=\"String\">diamond</attribute></section></section>"
        + "<section name=\"node\"><attribute key=\"id\" type=\"int\">1</attribute><section name=\"graphics\">"
        + "<attribute key=\"x\" type=\"double\">30</attribute><attribute key=\"y\" type=\"double\">40</attribute></section></section>"
        + "<section name=\"edge\"><attribute key=\"source\" type=\"int\">0</attribute>"
        + "<attribute key=\"target\" type=\"int\">1</attribute></section></section></section>";
    Graph2D fromGml = new Graph2D();
    new GMLIOHandler().read(fromGml, new StringReader(gml));
    Graph2D fromXgml = new Graph2D();
    // readXGML takes a byte stream, so the XML is encoded as UTF-8 bytes first.
    new GMLIOHandler().readXGML(fromXgml, new ByteArrayInputStream(xgml.getBytes("UTF-8")));
    assertEquals(fromGml.N(), fromXgml.N());
    assertEquals(1, fromXgml.E());
    // Nodes are paired by array index, which relies on both readers creating nodes in document
    // order.
    for (int i = 0; i < 2; i++) {
      Node a = fromGml.getNodeArray()[i];
      Node b = fromXgml.getNodeArray()[i];
      assertEquals(fromGml.getCenterX(a), fromXgml.getCenterX(b), 0);
      assertEquals(fromGml.getCenterY(a), fromXgml.getCenterY(b), 0);
      assertEquals(fromGml.getWidth(a), fromXgml.getWidth(b), 0);
      assertEquals(fromGml.getHeight(a), fromXgml.getHeight(b), 0);
      assertEquals(fromGml.getLabelText(a), fromXgml.getLabelText(b));
    }
    // Confirms that the label actually arrived, since two missing labels would also pass the loop.
    assertEquals("a", fromXgml.getLabelText(fromXgml.getNodeArray()[0]));
  }

  @Test
  public void externalizableValueTurnsIntoStringAndBack() {
    ExternalizableStringConverter c = ExternalizableStringConverter.getInstance();
    Point3 p = new Point3(4, -5, 6);
    assertEquals(p, c.convertToObject(c.convertToString(p)));
    try {
      // A plain String is not Externalizable, so conversion is expected to fail with
      // IllegalArgumentException.
      c.convertToString("not externalizable");
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      // Valid Base64 of six arbitrary bytes; the converter is expected to reject it with
      // IllegalArgumentException rather than return a value.
      c.convertToObject(y.io.graphml.Base64.encode(new byte[]{1, 2, 3, 4, 5, 6}));
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void tokenizerRefusesUnbalancedLists() {
    try {
      // The graph list opened here is never closed, and the error message is expected to name that
      // list.
      new GMLIOHandler().read(new Graph2D(), new StringReader("graph [ node [ id 1 ]"));
      fail();
    } catch (IOException expected) {
      assertTrue(expected.getMessage().indexOf("graph") >= 0);
    }
  }

  @Test
  public void relativeLabelIconWithoutGraphUrlLeavesLabelWithoutIcon() throws Exception {
    Graph2D g = new Graph2D();
    // Without a graphUrl the relative icon path has no base to resolve against; the label must
    // still get its text and its font size of 17.
    new GMLIOHandler().read(g, new StringReader(
        "graph [ node [ id 1 LabelGraphics [ text \"t\" icon \"icons/a.png\" fontSize 17 ] ] ]"));
    NodeLabel nl = g.getRealizer(g.firstNode()).getLabel();
    assertEquals("t", nl.getText());
    assertEquals(null, nl.getIcon());
    assertEquals(17, nl.getFont().getSize());
  }

  @Test
  public void unloadableGraphUrlGivesPlainNode() throws Exception {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    // The graphUrl file does not exist, so the node must stay a normal node, not a folder, and
    // keep its label.
    new GMLIOHandler().read(g, new StringReader("graph [ node [ id 1 label \"f\" graphUrl \"/no/such/file.gml\" ] ]"));
    assertEquals(1, g.N());
    assertTrue(hm.isNormalNode(g.getNodeArray()[0]));
    assertEquals("f", g.getLabelText(g.getNodeArray()[0]));
  }

  @Test
  public void proxyRealizerIsWrittenAsItsDelegate() throws Exception {
    GenericNodeRealizer.getFactory().addConfiguration("proxyConf", GenericNodeRealizer.getFactory().createDefaultConfigurationMap());
    Graph2D g = new Graph2D();
    // The proxy holds a shape realizer and a generic one, with the generic one at index 1 as its
    // delegate. After the round trip, only that delegate's type and configuration are expected.
    ProxyShapeNodeRealizer p = new ProxyShapeNodeRealizer();
    p.addRealizer(new ShapeNodeRealizer());
    p.addRealizer(new GenericNodeRealizer("proxyConf"));
    p.setRealizerDelegate(p.getRealizer(1));
    g.createNode(p);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GMLIOHandler().write(g, out);
    Graph2D back = new Graph2D();
    new GMLIOHandler().read(back, new ByteArrayInputStream(out.toByteArray()));
    assertEquals("proxyConf", ((GenericNodeRealizer) back.getRealizer(back.getNodeArray()[0])).getConfiguration());
  }

  @Test
  public void genericGroupRealizerStylePropertiesAndLabelStyleRoundTrip() throws Exception {
    GenericNodeRealizer.getFactory().addConfiguration("rtConf", GenericNodeRealizer.getFactory().createDefaultConfigurationMap());
    Graph2D g = new Graph2D();
    // Sets group, style, user data and label properties that the GML writer must carry and the
    // reader must restore. The byte values for auto size policy and vertical text position are
    // compared as raw numbers.
    GenericGroupNodeRealizer r = new GenericGroupNodeRealizer();
    r.setConfiguration("rtConf");
    r.setClosedWidth(77);
    r.setMinimalInsets(new YInsets(1, 2, 3, 4));
    r.setStyleProperty("p", new Point3(7, 8, 9));
    r.setStyleProperty("s", "str");
    r.setUserData(Integer.valueOf(42));
    r.setLabelText("lab");
    r.getLabel().setUnderlinedTextEnabled(true);
    r.getLabel().setAutoSizePolicy((byte) 4);
    r.getLabel().setContentSize(50, 20);
    r.getLabel().setUserData("lud");
    r.getLabel().setVerticalTextPosition((byte) 1);
    g.createNode(r);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GMLIOHandler().write(g, out);
    Graph2D back = new Graph2D();
    new GMLIOHandler().read(back, new ByteArrayInputStream(out.toByteArray()));
    GenericGroupNodeRealizer b = (GenericGroupNodeRealizer) back.getRealizer(back.getNodeArray()[0]);
    assertEquals("rtConf", b.getConfiguration());
    assertEquals(77, b.getClosedWidth(), 0);
    // The third YInsets argument, 3, is expected back as the bottom inset.
    assertEquals(3, b.getMinimalInsets().bottom, 0);
    assertEquals(new Point3(7, 8, 9), b.getStyleProperty("p"));
    assertEquals("str", b.getStyleProperty("s"));
    assertEquals(Integer.valueOf(42), b.getUserData());
    NodeLabel l = b.getLabel();
    assertEquals("lab", l.getText());
    assertTrue(l.isUnderlinedTextEnabled());
    assertEquals(4, l.getAutoSizePolicy());
    assertEquals(50, l.getContentWidth(), 0);
    assertEquals("lud", l.getUserData());
    assertEquals(1, l.getVerticalTextPosition());
  }

  @Test
  public void interEdgeWithUnknownPathStaysNormalEdge() throws Exception {
    Graph2D g = new Graph2D();
    HierarchyManager hm = new HierarchyManager(g);
    // The interedge's targetPath names a node path that does not exist, so the reader is expected
    // to leave edge 0 a normal edge.
    new GMLIOHandler().read(g, new StringReader("graph [ hierarchic 1 node [ id 0 ] node [ id 1 ] edge [ id 0 source 0 target 1 ]"
        + " interedge [ sourcePath \"0\" targetPath \"7:0\" representative 0 ] ]"));
    assertFalse(hm.isInterEdge(g.firstEdge()));
    // Writing the graph afterwards must complete without throwing.
    new GMLIOHandler().write(g, new ByteArrayOutputStream());
  }
}
