/*
 * Writes a graph as GraphML into an in-memory DirectXmlWriter and hands the text to the Writer
 * only at the end, so a failing handler leaves the Writer untouched. Each write asks the providers
 * once for handlers and scopes, writes one key per handler, then walks the graph recursively; the
 * shared Context holds the graph and object being written, which handlers read. Nodes and edges
 * draw ids from one counter, and edges name their ends by those ids.
 */
package y.io.graphml.output;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.io.graphml.KeyScope;

/**
 * Writes a graph as GraphML: the key definitions of the output handlers, then the graph with its
 * nodes, nested graphs of group and folder nodes (through the HierarchySupport lookup) and edges
 * (an inter-edge with its real ends inside folders),
 * each with the data of its handlers. Items inside data are written by the serialization handlers,
 * the most recently added first.
 */
public class GraphMLWriter {
  /** The GraphML core namespace. */
  public static final String GRAPHML_NS = "http://graphml.graphdrawing.org/xmlns";

  private final Graph graph;
  private final List providers = new ArrayList();
  private final List serializationHandlers = new ArrayList();
  private final Map lookups = new HashMap();
  private final Map properties = new HashMap();
  private final WriteEventHandler writeEventHandler = new WriteEventHandler();

  private Context ctx;
  /**
   * handlers, handlerScopes and handlerIds are parallel lists: index i holds a handler, its scope
   * and its key id "d" plus i.
   */
  private List handlers;
  private List handlerScopes;
  private List handlerIds;
  /**
   * Maps each written node and edge to its id; its size is the next number, so nodes and edges
   * share one sequence.
   */
  private Map ids;
  /**
   * Read from the lookups on each write; null means a flat graph with no nested graphs and no real
   * ends.
   */
  private HierarchySupport hierarchy;

  /**
   * Creates a writer for the graph.
   */
  public GraphMLWriter(Graph graph) {
    this.graph = graph;
  }

  public void setLookup(Class key, Object value) {
    lookups.put(key, value);
  }

  public void addOutputHandlerProvider(OutputHandlerProvider p) {
    providers.add(p);
  }

  public void setSerializationProperty(Object key, Object value) {
    properties.put(key, value);
  }

  /** Adds a serialization handler; later handlers are tried first. */
  public void addSerializationHandler(SerializationHandler h) {
    serializationHandlers.add(h);
  }

  /** Returns the dispatcher of write events. */
  public WriteEventHandler getWriteEventHandler() {
    return writeEventHandler;
  }

  /**
   * Writes the graph as a GraphML document.
   */
  public void write(Writer out) throws IOException {
    DirectXmlWriter xw = new DirectXmlWriter();
    ctx = new Context(xw);
    ids = new HashMap();
    hierarchy = (HierarchySupport) lookups.get(HierarchySupport.class);
    QueryOutputHandlersEvent query = new QueryOutputHandlersEvent(ctx);
    for (Iterator it = providers.iterator(); it.hasNext();) {
      ((OutputHandlerProvider) it.next()).onQueryOutputHandler(query);
    }
    handlers = query.getHandlers();
    handlerScopes = query.getScopes();
    handlerIds = new ArrayList();
    // Set before the key definitions so handlers see the top graph as current while writing key
    // content and graphml-scope data.
    ctx.graph = graph;
    ctx.current = graph;
    xw.writeStartElement("graphml", GRAPHML_NS);
    for (int i = 0; i < handlers.size(); i++) {
      OutputHandler h = (OutputHandler) handlers.get(i);
      String id = "d" + i;
      handlerIds.add(id);
      xw.writeStartElement("key", GRAPHML_NS).writeAttribute("id", id);
      boolean hasFor = false;
      for (Iterator it = h.getKeyDefinitionAttributes().iterator(); it.hasNext();) {
        GraphMLXmlAttribute a = (GraphMLXmlAttribute) it.next();
        hasFor |= "for".equals(a.getName());
        xw.writeAttribute(a.getName(), a.getValue());
      }
      if (!hasFor) {
        xw.writeAttribute("for", handlerScopes.get(i).toString());
      }
      h.writeKeyDefinitionContent(ctx);
      xw.writeEndElement();
    }
    writeData(KeyScope.GRAPHML, false);
    writeGraph(graph, "G");
    writeData(KeyScope.GRAPHML, true);
    xw.writeEndElement();
    out.write(xw.toString());
    out.flush();
  }

  private void writeGraph(Graph g, String id) throws GraphMLWriteException {
    Graph oldGraph = ctx.graph;
    Object oldCurrent = ctx.current;
    ctx.graph = g;
    ctx.current = g;
    ctx.getWriter().writeStartElement("graph", GRAPHML_NS).writeAttribute("id", id)
        .writeAttribute("edgedefault", "directed");
    writeData(KeyScope.GRAPH, false);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      Node parent = hierarchy == null ? null : hierarchy.getParentNode(n);
      // A node whose parent lies in this same graph is skipped here, since it is written inside
      // its parent's nested graph.
      if (parent == null || parent.getGraph() != g) {
        writeNode(n);
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      writeEdge(ec.edge());
    }
    // Restored because writing nodes and edges moved the current object away from the graph.
    ctx.current = g;
    writeData(KeyScope.GRAPH, true);
    ctx.getWriter().writeEndElement();
    ctx.graph = oldGraph;
    ctx.current = oldCurrent;
  }

  private void writeNode(Node n) throws GraphMLWriteException {
    ctx.current = n;
    // Numbered from the ids written so far: after two nodes and one edge this node gets n3.
    String id = "n" + ids.size();
    ids.put(n, id);
    ctx.getWriter().writeStartElement("node", GRAPHML_NS).writeAttribute("id", id);
    // Fired after the start tag opens and before any data, so listeners can still add attributes
    // to the node element.
    writeEventHandler.fireNodeWriting(new WriteEvent(this, ctx));
    writeData(KeyScope.NODE, false);
    if (hierarchy != null && hierarchy.isNested(n)) {
      Graph inner = hierarchy.getInnerGraph(n);
      if (inner != null) {
        // The nested graph's id is the node id plus a colon, so node n0 holds graph n0:.
        writeGraph(inner, id + ":");
      } else {
        // Without a separate inner graph the children live in the node's own graph; those whose
        // parent is this node are written here, each possibly nesting again.
        Graph g = n.getGraph();
        ctx.getWriter().writeStartElement("graph", GRAPHML_NS).writeAttribute("id", id + ":")
            .writeAttribute("edgedefault", "directed");
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          if (hierarchy.getParentNode(nc.node()) == n) {
            writeNode(nc.node());
          }
        }
        ctx.getWriter().writeEndElement();
      }
      // Reset after the nested graph so the after-children data belongs to this node.
      ctx.current = n;
    }
    writeData(KeyScope.NODE, true);
    ctx.getWriter().writeEndElement();
  }

  private void writeEdge(Edge e) throws GraphMLWriteException {
    ctx.current = e;
    String id = "e" + ids.size();
    ids.put(e, id);
    // With hierarchy support the ids of the real ends are used, so an inter-edge points at the
    // node inside the folder.
    ctx.getWriter().writeStartElement("edge", GRAPHML_NS).writeAttribute("id", id)
        .writeAttribute("source", (String) ids.get(hierarchy == null ? e.source() : hierarchy.getRealSource(e)))
        .writeAttribute("target", (String) ids.get(hierarchy == null ? e.target() : hierarchy.getRealTarget(e)));
    writeData(KeyScope.EDGE, false);
    writeData(KeyScope.EDGE, true);
    ctx.getWriter().writeEndElement();
  }

  /**
   * Writes the data of every handler of the scope (or of ALL) whose precedence is after the
   * children (<code>after</code>) or not.
   */
  private void writeData(KeyScope scope, boolean after) throws GraphMLWriteException {
    for (int i = 0; i < handlers.size(); i++) {
      Object s = handlerScopes.get(i);
      OutputHandler h = (OutputHandler) handlers.get(i);
      // A handler is skipped unless its scope matches or is ALL and its pass matches:
      // AFTER_CHILDREN handlers go in the after pass, DEFAULT and BEFORE_CHILDREN ones in the
      // before pass, ahead of a node's nested graph.
      if ((s != scope && s != KeyScope.ALL) || (h.getPrecedence() == WritePrecedence.AFTER_CHILDREN) != after) {
        continue;
      }
      // No data element at all is written when the current object has the default value.
      if (h.isDefaultValue(ctx)) {
        continue;
      }
      XmlWriter xw = ctx.getWriter();
      xw.writeStartElement("data", GRAPHML_NS).writeAttribute("key", (String) handlerIds.get(i));
      for (Iterator it = h.getDataTagAttributes().iterator(); it.hasNext();) {
        GraphMLXmlAttribute a = (GraphMLXmlAttribute) it.next();
        xw.writeAttribute(a.getName(), a.getValue());
      }
      h.writeValue(ctx);
      xw.writeEndElement();
    }
  }

  private class Context implements GraphMLWriteContext {
    private final XmlWriter writer;
    Graph graph;
    Object current;

    Context(XmlWriter writer) {
      this.writer = writer;
    }

    public XmlWriter getWriter() {
      return writer;
    }

    public Object lookup(Class key) {
      return lookups.get(key);
    }

    public Graph getGraph() {
      return graph;
    }

    public Object getCurrentObject() {
      return current;
    }

    public Object getSerializationProperty(Object key) {
      return properties.get(key);
    }

    public void serialize(Object item) throws GraphMLWriteException {
      // Tries handlers from the last added to the first, each with a fresh event, and stops at the
      // first that marks it handled; with no handler or none handling, it throws.
      for (int i = serializationHandlers.size() - 1; i >= 0; i--) {
        SerializationEvent ev = new SerializationEvent(GraphMLWriter.this, this, item);
        ((SerializationHandler) serializationHandlers.get(i)).onHandleSerialization(ev);
        if (ev.isHandled()) {
          return;
        }
      }
      throw new SerializationNotSupportedException("No serialization handler for " + item, null);
    }
  }
}
