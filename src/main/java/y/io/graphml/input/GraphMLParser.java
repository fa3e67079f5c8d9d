package y.io.graphml.input;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import y.base.Graph;

/**
 * Reads a GraphML document into a graph: builds a namespace-aware DOM and walks it with
 * the input handlers of the registered providers. Objects inside data elements are read
 * by the deserialization handlers, the most recently added first.
 */
public class GraphMLParser {
  /**
   * Input handler providers, asked in registration order for each key definition.
   */
  private final List providers = new ArrayList();
  /**
   * Tried from the end, so the most recently added handler gets the first chance.
   */
  private final List deserializationHandlers = new ArrayList();
  private final Map lookups = new HashMap();
  private final Map properties = new HashMap();
  /**
   * The root context returns this dispatcher for b.class, ignoring any lookup registered under
   * that key.
   */
  private final b parseEventHandler = new b();
  private GraphElementFactory elementFactory;

  public GraphMLParser() {
  }

  /** Sets the factory that creates the graph elements. */
  public void setGraphElementFactory(GraphElementFactory factory) {
    this.elementFactory = factory;
  }

  /** Adds a provider of input handlers. */
  public void addInputHandlerProvider(InputHandlerProvider p) {
    providers.add(p);
  }

  /** Adds a deserialization handler; later handlers are tried first. */
  public void addDeserializationHandler(DeserializationHandler h) {
    deserializationHandlers.add(h);
  }

  /** Registers a lookup value for the whole read. */
  public void setLookup(Class key, Object value) {
    lookups.put(key, value);
  }

  /** Sets a deserialization property for the whole read. */
  public void setDeserializationProperty(Object key, Object value) {
    properties.put(key, value);
  }

  /** Returns the dispatcher of parse events. */
  public b getParseEventHandler() {
    return parseEventHandler;
  }

  /**
   * Asks every provider, in registration order, for handlers of the key definition;
   * all providers see the same event.
   */
  Collection getInputHandlers(GraphMLParseContext ctx, Element keyDefinition) throws GraphMLParseException {
    // One event is shared, so the handlers of every provider are collected together; an empty
    // collection means no provider took the key.
    QueryInputHandlersEvent ev = new QueryInputHandlersEvent(keyDefinition);
    for (Iterator it = providers.iterator(); it.hasNext();) {
      ((InputHandlerProvider) it.next()).onQueryInputHandler(ev);
    }
    return ev.getInputHandlers();
  }

  /**
   * Reads the GraphML document of the stream into the graph.
   */
  public void parse(InputStream in, Graph g) throws IOException {
    Document doc;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Namespace-aware parsing lets handlers match GraphML elements by namespace URI rather than
      // by prefix.
      dbf.setNamespaceAware(true);
      dbf.setValidating(false);
      dbf.setExpandEntityReferences(false);
      // If the parser does not support a feature, setFeature throws ParserConfigurationException,
      // reported below as a GraphMLParseException.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      // I/O failures while reading the stream pass through as plain IOException, unwrapped.
      doc = db.parse(in);
    } catch (ParserConfigurationException e) {
      throw new GraphMLParseException("Could not create XML parser: " + e.getMessage(), e);
    } catch (SAXException e) {
      throw new GraphMLParseException("Malformed XML: " + e.getMessage(), e);
    }
    parse(doc, g);
  }

  /**
   * Reads the GraphML document into the graph.
   */
  public void parse(Document doc, Graph g) throws GraphMLParseException {
    // A new reader and root context for each call, using the handlers, lookups and properties
    // registered at call time.
    new GraphMLInputReader(this, elementFactory).parse(new RootContext(g), doc, g);
  }

  private class RootContext implements GraphMLParseContext {
    private final Graph graph;

    RootContext(Graph graph) {
      this.graph = graph;
    }

    public Object lookup(Class key) {
      if (key == b.class) {
        return parseEventHandler;
      }
      return lookups.get(key);
    }

    public Object getDeserializationProperty(Object key) {
      return properties.get(key);
    }

    public Graph getGraph() {
      return graph;
    }

    public Object getCurrentObject() {
      return graph;
    }

    public Collection getObjectStack() {
      // Only the graph, because the root context has no enclosing objects.
      return Collections.singletonList(graph);
    }

    public Object deserialize(GraphMLParseContext ctx, org.w3c.dom.Node xmlNode, Class targetType) throws GraphMLParseException {
      // Newest handler first; the first one that marks its event handled supplies the result.
      for (int i = deserializationHandlers.size() - 1; i >= 0; i--) {
        // Each handler gets a fresh event, so nothing set by a handler that declined reaches the
        // next one.
        DeserializationEvent ev = new DeserializationEvent(GraphMLParser.this, ctx, xmlNode, targetType);
        ((DeserializationHandler) deserializationHandlers.get(i)).onHandleDeserialization(ev);
        if (ev.isHandled()) {
          return ev.getResult();
        }
      }
      // Null when no handler takes the node; callers cannot tell this apart from a handled null
      // result.
      return null;
    }
  }
}
