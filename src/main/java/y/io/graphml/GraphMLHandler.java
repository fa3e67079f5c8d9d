package y.io.graphml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphElementFactory;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParser;
import y.io.graphml.output.GraphMLWriter;
import y.io.graphml.output.SerializationHandler;

/**
 * Reads and writes graphs as GraphML. Subclasses configure the parser and writer through the
 * protected hooks; the (de)serialization handlers added here are tried newest first.
 */
public class GraphMLHandler {
  private final List serializationHandlers = new ArrayList();
  private final List deserializationHandlers = new ArrayList();

  public GraphMLHandler() {
  }

  /** Adds a handler for writing items inside data elements. */
  public void addSerializationHandler(SerializationHandler h) {
    serializationHandlers.add(h);
  }

  /** Adds a handler for reading items inside data elements. */
  public void addDeserializationHandler(DeserializationHandler h) {
    deserializationHandlers.add(h);
  }

  /**
   * Writes the graph as GraphML (UTF-8) to the stream.
   */
  public void write(Graph g, OutputStream out) throws IOException {
    // The writer is flushed but not closed, so the caller keeps the stream open. Without the
    // flush, buffered characters would be lost.
    Writer w = new OutputStreamWriter(out, "UTF-8");
    write(g, w);
    w.flush();
  }

  /**
   * Writes the graph as GraphML to the writer.
   */
  public void write(Graph g, Writer out) throws IOException {
    // The writer already holds the added serialization handlers when the configure hooks run, so
    // the hooks can add more or override them.
    GraphMLWriter gw = createGraphMLWriter(g);
    configureLookup(g, gw);
    configureOutputHandlers(g, gw);
    configureSerializationProperties(g, gw);
    gw.write(out);
  }

  /**
   * Reads the GraphML document of the stream into the graph.
   */
  public void read(Graph g, InputStream in) throws IOException {
    // The parser gets the factory and deserialization handlers before the configure hooks run.
    GraphMLParser gp = createGraphMLParser(g);
    configureLookup(g, gp);
    configureInputHandlers(g, gp);
    configureDeserializationProperties(g, gp);
    gp.parse(in, g);
  }

  /** Creates the writer with the serialization handlers of this handler. */
  protected GraphMLWriter createGraphMLWriter(Graph g) {
    GraphMLWriter gw = new GraphMLWriter(g);
    for (Iterator it = serializationHandlers.iterator(); it.hasNext();) {
      gw.addSerializationHandler((SerializationHandler) it.next());
    }
    return gw;
  }

  /** Creates the parser with the element factory and deserialization handlers of this handler. */
  protected GraphMLParser createGraphMLParser(Graph g) {
    GraphMLParser gp = new GraphMLParser();
    gp.setGraphElementFactory(createGraphElementFactory(gp, g));
    for (Iterator it = deserializationHandlers.iterator(); it.hasNext();) {
      gp.addDeserializationHandler((DeserializationHandler) it.next());
    }
    return gp;
  }

  /**
   * Returns the factory for a plain graph: nodes and edges of the graph; ports of class Port.
   */
  protected GraphElementFactory createGraphElementFactory(GraphMLParser gp, final Graph g) {
    // The parse context and the ports are ignored. Edges connect only the nodes, and a port just
    // records its owner.
    return new GraphElementFactory() {
      public Node createNode(GraphMLParseContext ctx) {
        return g.createNode();
      }

      public Edge createEdge(GraphMLParseContext ctx, Node source, Port sourcePort, Node target, Port targetPort) {
        return g.createEdge(source, target);
      }

      public Port createPort(GraphMLParseContext ctx, Node owner) {
        return new Port(owner);
      }
    };
  }

  protected void configureLookup(Graph g, GraphMLWriter gw) {
  }

  protected void configureLookup(Graph g, GraphMLParser gp) {
  }

  protected void configureInputHandlers(Graph g, GraphMLParser gp) {
  }

  protected void configureOutputHandlers(Graph g, GraphMLWriter gw) {
  }

  protected void configureSerializationProperties(Graph g, GraphMLWriter gw) {
  }

  protected void configureDeserializationProperties(Graph g, GraphMLParser gp) {
  }

  /**
   * Returns whether the key definition applies to the scope: its <code>for</code> attribute names
   * the scope or "all", or is absent.
   */
  public static boolean matchesScope(Element keyDefinition, KeyScope scope) {
    Attr forAttr = keyDefinition.getAttributeNode("for");
    // A key with no for attribute applies to every scope.
    if (forAttr == null) {
      return true;
    }
    // Lowercasing with Locale.US makes "NODE" match NODE whatever the default locale.
    // KeyScope.toString lowercases the same way.
    String value = forAttr.getValue().toLowerCase(Locale.US);
    return "all".equals(value) || scope.toString().equals(value);
  }
}
