/*
 * JUnit tests of GraphMLHandler that parse one GraphML document containing typed keys, a key
 * default, a port, directed and undirected edges and a repeated edge id. RecordingHandler adds an
 * input handler provider after the standard ones, so every key definition gets a handler. That
 * handler stores each parsed or default value in a map keyed by attribute name and owning object.
 * The tests look values up by name plus the element's string form. Two further tests corrupt DOC
 * with string replacements and check which parse errors are raised.
 */
package y.io.graphml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.input.CreationProperties;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.GraphMLParser;
import y.io.graphml.input.InputHandler;
import y.io.graphml.input.InputHandlerProvider;
import y.io.graphml.input.ParsePrecedence;
import y.io.graphml.input.QueryInputHandlersEvent;

public class GraphMLHandlerTest {

  /** Records, per key name, the value each element gets: its data text or the key's default. */
  static class RecordingHandler extends GraphMLHandler {
    /**
     * Filled during read. Each key is the attr.name, a colon and the string form of the current
     * object; for a port it is the owner node's index followed by p.
     */
    final Map values = new HashMap();

    protected void configureInputHandlers(Graph g, GraphMLParser gp) {
      super.configureInputHandlers(g, gp);
      gp.addInputHandlerProvider(new InputHandlerProvider() {
        public void onQueryInputHandler(QueryInputHandlersEvent ev) {
          // Runs once per key definition; the name and default are read from the key element here
          // and captured by the handler below.
          final Element key = ev.getKeyDefinition();
          final String name = key.getAttribute("attr.name");
          org.w3c.dom.NodeList defaults = key.getElementsByTagNameNS("*", "default");
          // Null when the key has no default element, in which case applyDefault records nothing.
          final String dflt = defaults.getLength() > 0 ? defaults.item(0).getTextContent() : null;
          ev.addInputHandler(new InputHandler() {
            public ParsePrecedence getPrecedence() {
              return ParsePrecedence.DEFAULT;
            }

            public void parseData(GraphMLParseContext ctx, org.w3c.dom.Node data) {
              record(ctx, data.getTextContent());
            }

            public void applyDefault(GraphMLParseContext ctx) {
              if (dflt != null) {
                record(ctx, dflt);
              }
            }

            void record(GraphMLParseContext ctx, String value) {
              Object co = ctx.getCurrentObject();
              if (co instanceof Edge) {
                // Edge values get the directedness creation property appended, so 2.5 on edge e1
                // under edgedefault undirected is stored as 2.5/UNDIRECTED.
                value += "/" + ((CreationProperties) ctx.lookup(CreationProperties.class)).get("y.io.graphml.input.CreationPropertyKeys.EDGE_DIRECTEDNESS");
              }
              // A port on node a, index 0, with side north ends up under side:0p.
              values.put(name + ":" + (co instanceof Port ? ((Node) ((Port) co).getOwner()).index() + "p" : String.valueOf(co)), value);
            }
          });
        }
      });
    }
  }

  /**
   * Key k3 has no for attribute and is used on the graph itself. The third edge reuses id e1 and
   * carries no data; because k1 has no default, it records nothing over e1's weight.
   */
  static final String DOC = "<?xml version=\"1.0\"?>\n<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\">\n"
      + " <key id=\"k0\" for=\"node\" attr.name=\"color\"><default>yellow</default></key>\n"
      + " <key id=\"k1\" for=\"edge\" attr.name=\"weight\"/>\n"
      + " <key id=\"k2\" for=\"port\" attr.name=\"side\"/>\n"
      + " <key id=\"k3\" attr.name=\"note\"/>\n"
      + " <graph id=\"G\" edgedefault=\"undirected\">\n"
      + "  <data key=\"k3\">graph note</data>\n"
      + "  <node id=\"a\"><data key=\"k0\">red</data><port name=\"p1\"><data key=\"k2\">north</data></port></node>\n"
      + "  <node id=\"b\"/>\n"
      + "  <edge id=\"e1\" source=\"a\" target=\"b\" sourceport=\"p1\"><data key=\"k1\">2.5</data></edge>\n"
      + "  <edge id=\"e2\" source=\"b\" target=\"a\" directed=\"true\"><data key=\"k1\">1</data></edge>\n"
      + "  <edge id=\"e1\" source=\"a\" target=\"b\"/>\n"
      + " </graph>\n</graphml>\n";

  @Test
  public void readsKeysDefaultsPortsAndEdgeIds() throws Exception {
    Graph g = new Graph();
    RecordingHandler h = new RecordingHandler();
    h.read(g, new ByteArrayInputStream(DOC.getBytes("UTF-8")));
    assertEquals(2, g.N());
    assertEquals("a repeated edge id names the same edge", 2, g.E());
    Node[] n = g.getNodeArray();
    Edge[] e = g.getEdgeArray();
    assertEquals(n[0], e[0].source());
    assertEquals(n[0], e[1].target());
    assertEquals("red", h.values.get("color:" + n[0]));
    // Node b has no data for k0, so its value comes from applyDefault with yellow.
    assertEquals("yellow", h.values.get("color:" + n[1]));
    assertEquals("north", h.values.get("side:0p"));
    assertEquals("2.5/UNDIRECTED", h.values.get("weight:" + e[0]));
    assertEquals("1/DIRECTED", h.values.get("weight:" + e[1]));
    assertEquals("graph note", h.values.get("note:" + g));
  }

  @Test
  public void refusesEdgeWithUnknownSource() throws Exception {
    // Points edge e2's source at an id that no node has; the error message must name that id.
    String doc = DOC.replace("source=\"b\" target=\"a\"", "source=\"zz\" target=\"a\"");
    try {
      new GraphMLHandler().read(new Graph(), new ByteArrayInputStream(doc.getBytes("UTF-8")));
      fail();
    } catch (GraphMLParseException expected) {
      assertTrue(expected.getMessage().indexOf("zz") >= 0);
    }
  }

  @Test
  public void refusesUndefinedPortAndMissingTarget() throws Exception {
    // sourceport names a port that node a does not define.
    String doc = DOC.replace("sourceport=\"p1\"", "sourceport=\"p9\"");
    try {
      new GraphMLHandler().read(new Graph(), new ByteArrayInputStream(doc.getBytes("UTF-8")));
      fail();
    } catch (GraphMLParseException expected) {
      assertTrue(expected.getMessage().indexOf("p9") >= 0);
    }
    // Drops the target attribute of edge e2; the error message must mention target.
    doc = DOC.replace("source=\"b\" target=\"a\"", "source=\"b\"");
    try {
      new GraphMLHandler().read(new Graph(), new ByteArrayInputStream(doc.getBytes("UTF-8")));
      fail();
    } catch (GraphMLParseException expected) {
      assertTrue(expected.getMessage().indexOf("target") >= 0);
    }
  }
}
