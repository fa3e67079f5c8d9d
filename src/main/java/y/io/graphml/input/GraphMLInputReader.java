/*
 * Reads a GraphML DOM document into a graph. parse checks the root element, and parseRoot
 * registers each key element's input handlers under their key scopes and sorts them. parseContents
 * then walks the graph, node, port and edge children in that order, recursing through parseGraph,
 * parseNode, parsePort and parseEdge. Each element gets a child parse context holding its key
 * scope and a CreationProperties lookup, and its data children are applied by handlers in passes
 * before the owner, before and after its children, and after the owner. Id maps shared across the
 * whole parse let edges and the resolver find nodes, ports and edges.
 */
package y.io.graphml.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import y.base.Edge;
import y.base.Graph;
import y.io.graphml.KeyScope;
import y.io.graphml.Port;

/**
 * Per-parse state (listener, id maps, handler lists) lives in instance fields that parse and
 * parseRoot overwrite, so two overlapping parses on one instance would share it.
 */
class GraphMLInputReader {

  /**
   * Creates a new reader for the given parser and graph element factory.
   */
  public GraphMLInputReader(GraphMLParser parser, GraphElementFactory graphElementFactory) {
    this.parser = parser;
    this.elementFactory = graphElementFactory;
  }

  void parse(GraphMLParseContext ctx, Document doc, Graph g)
   throws GraphMLParseException {
    // Looks up a listener in the caller's context, keyed by a lazily cached Class object, and
    // falls back to a fresh default instance when the context supplies none.
    listener = (b) ctx.lookup((parseListenerClass == null) ? (parseListenerClass = classForName("y.io.graphml.input.b")) : parseListenerClass);
    if (listener == null) {
      listener = new b();
    }
    try {
      // The same event object is passed to both beginDocument and endDocument.
      ParseEvent evt = new ParseEvent(this, ctx, doc.getDocumentElement());
      listener.beginDocument(evt);

      Element docElement = doc.getDocumentElement();
      if (docElement != null) {
        // Only a root element whose local name is graphml is parsed; any other root produces just
        // the begin and end document events.
        if ("graphml".equals(docElement.getLocalName())) {
          ChildParseContext root = new ChildParseContext(ctx);
          // The root element's namespace becomes the core namespace, which every later child
          // selection and data lookup uses to match graph, node, port, edge, key and data
          // elements.
          root.setDeserializationProperty("y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE", docElement.getNamespaceURI());
          parseRoot(docElement, root);
        }
      }
      listener.endDocument(evt);
    } finally {
      // Cleared in finally so the listener is not kept after the parse, even when a parse
      // exception escapes.
      listener = null;
    }
  }

  /**
   * Returns null when the property is missing or not a String, and callers then match only
   * elements without a namespace.
   */
  private static String getCoreNamespace(GraphMLParseContext ctx) {
    Object o = ctx.getDeserializationProperty("y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE");
    return o instanceof String ? (String) o : null;
  }

  ///////////////////////////////////////////////////////////////////////////
  // private parsing methods
  ///////////////////////////////////////////////////////////////////////////

  private void parseRoot(Element el, GraphMLParseContext outerContext)
   throws GraphMLParseException {
    // The id maps are created here and the resolver is registered on this context, so every nested
    // context can reach both through lookup.
    final ChildParseContext ctx = new ChildParseContext(outerContext);
    listener.beginRoot(new ParseEvent(this, ctx, el));
    nodesById = new HashMap();
    edgesById = new HashMap();
    portsByNode = new HashMap();
    ctx.setLookup((resolverClass == null) ? (resolverClass = classForName("y.io.graphml.input.GraphElementResolver")) : resolverClass, new GraphElementResolverImpl());
    // Sets the default edge directedness for the whole document; each graph element later
    // overrides it from its edgedefault attribute.
    ctx.setDeserializationProperty((directednessClass == null) ? (directednessClass = classForName("y.io.graphml.input.Directedness")) : directednessClass, Directedness.DIRECTED);
    // Only key elements that are direct children of the root are registered, so keys must be
    // declared at the graphml level.
    Collection keys = XPathUtils.selectChildElements(el, "key", getCoreNamespace(outerContext));
    //sort key handlers by scope
    handlersByScope = new HashMap();
    for (Iterator it = KeyScope.getValues().iterator(); it.hasNext();) {
      KeyScope s = (KeyScope) it.next();
      handlersByScope.put(s, new ArrayList());
    }
    // parse keys and put into proper containers
    for (Iterator it = keys.iterator(); it.hasNext();) {
      Element key = (Element) it.next();
      registerKey(key, ctx);
    }
    // sort registered handlers by precedence
    for (Iterator it = handlersByScope.values().iterator(); it.hasNext();) {
      List l = (List) it.next();
      // Sorting by precedence first and then registration index lets each apply pass simply filter
      // the list while still running handlers in a stable order.
      Collections.sort(l);
    }

    // use global key input handlers for global elements
    KeyScope scope = KeyScope.GRAPHML;//default
    Collection scopedHandlers = (Collection) handlersByScope.get(scope);
    //parse this root element with the given handlers
    ctx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", scope);
    // The graphml element gets all four passes, before owner, before children, during children and
    // after owner, using the GRAPHML scope handlers.
    applyBeforeOwner(ctx, el, scopedHandlers);
    parseContents(ctx, el, scopedHandlers);
    applyAfterOwner(ctx, el, scopedHandlers);
    // Clearing the node map ends node id resolution for this document; edgesById and portsByNode
    // are left as they are.
    nodesById.clear();
    listener.endRoot(new ParseEvent(this, ctx, el));
  }

  private void parseContents(GraphMLParseContext ctx, Element elem,
          Collection scopedHandlers) throws GraphMLParseException {

    // apply all data children
    applyBeforeChildren(ctx, elem, scopedHandlers);//handlers with precedence BEFORE_CHILDREN

    // evaluate graphs
    for (Iterator it = XPathUtils.selectChildElements(elem, "graph", getCoreNamespace(ctx)).iterator(); it.hasNext();) {
      Element child = (Element) it.next();
      parseGraph(child, ctx);
    }

    // evaluate nodes
    for (Iterator it = XPathUtils.selectChildElements(elem, "node", getCoreNamespace(ctx)).iterator(); it.hasNext();) {
      Element child = (Element) it.next();
      parseNode(child, ctx);
    }

    // evaluate ports
    for (Iterator it = XPathUtils.selectChildElements(elem, "port", getCoreNamespace(ctx)).iterator(); it.hasNext();) {
      Element child = (Element) it.next();
      parsePort(child, ctx);
    }

    // evaluate edges
    for (Iterator it = XPathUtils.selectChildElements(elem, "edge", getCoreNamespace(ctx)).iterator(); it.hasNext();) {
      Element child = (Element) it.next();
      parseEdge(child, ctx);
    }

    // apply data children
    applyDuringChildren(ctx, elem, scopedHandlers);//handlers with precedence AFTER_CHILDREN
  }

  private void applyBeforeOwner(GraphMLParseContext ctx, Element elem, Collection handlers) throws GraphMLParseException {
    //apply data before the owner is created
    for (Iterator it1 = handlers.iterator(); it1.hasNext();) {
      ScopedHandler sh = (ScopedHandler) it1.next();
      // Runs every handler whose precedence compares less than or equal to BEFORE_OWNER, so they
      // act before parseNode or parseEdge creates the element.
      if (sh.getHandler().getPrecedence().compareTo(ParsePrecedence.BEFORE_OWNER) > 0) {
        continue;//handler precedence is later than requested
      }
      applyHandler(sh, elem, ctx);
    }

  }

  private void applyBeforeChildren(GraphMLParseContext ctx, Element elem, Collection handlers) throws GraphMLParseException {
    //apply data before any children
    for (Iterator it1 = handlers.iterator(); it1.hasNext();) {
      ScopedHandler sh = (ScopedHandler) it1.next();
      // Uses identity comparison, so only handlers whose precedence is exactly BEFORE_CHILDREN run
      // here.
      if (sh.getHandler().getPrecedence() != ParsePrecedence.BEFORE_CHILDREN) {
        continue;//handler precedence is not equal to requested
      }
      applyHandler(sh, elem, ctx);
    }

  }

  private void applyDuringChildren(GraphMLParseContext ctx, Element elem, Collection handlers) throws GraphMLParseException {
    //apply data after all children
    for (Iterator it1 = handlers.iterator(); it1.hasNext();) {
      ScopedHandler sh = (ScopedHandler) it1.next();
      // Keeps handlers whose precedence compares above BEFORE_CHILDREN and at most AFTER_CHILDREN;
      // these run after every child element has been parsed.
      if (sh.getHandler().getPrecedence().compareTo(ParsePrecedence.BEFORE_CHILDREN) <= 0) {
        continue;//prec = before_...
      }
      if (sh.getHandler().getPrecedence().compareTo(ParsePrecedence.AFTER_CHILDREN) > 0) {
        continue;//prec = after_owner
      }
      applyHandler(sh, elem, ctx);
    }
  }

  private void applyAfterOwner(GraphMLParseContext ctx, Element elem, Collection handlers) throws GraphMLParseException {
    //apply data after the owner has been handled
    for (Iterator it1 = handlers.iterator(); it1.hasNext();) {
      ScopedHandler sh = (ScopedHandler) it1.next();
      // Runs handlers whose precedence compares at or above AFTER_OWNER. Callers invoke this last,
      // with the context that holds the created element.
      if (sh.getHandler().getPrecedence().compareTo(ParsePrecedence.AFTER_OWNER) < 0) {
        continue;
      }
      applyHandler(sh, elem, ctx);
    }
  }

  /**
   * Adds one ScopedHandler per input handler the parser returns for this key, either into the list
   * of the named scope or into the list of every scope when for is absent or names ALL.
   */
  private void registerKey(Element key, GraphMLParseContext ctx)
          throws GraphMLParseException {
    Attr keyIdAttr = key.getAttributeNode("id");
    if (keyIdAttr == null) {
      throw new GraphMLParseException("Missing id attribute for key element");
    }
    String keyId = keyIdAttr.getNodeValue();
    listener.beginKey(new ParseEvent(this, ctx, key));
    Attr forAttr = key.getAttributeNode("for");
    // The for value is upper-cased with a fixed locale so that, for example, for="node" becomes
    // NODE regardless of the default locale, whose casing rules could otherwise alter letters such
    // as i.
    KeyScope scope = forAttr == null ? KeyScope.ALL : KeyScope.valueOf(forAttr.getValue().toUpperCase(Locale.US));
    Collection handlers = parser.getInputHandlers(ctx, key);
    //handlers for current element scope 

    if (scope == KeyScope.ALL) {
      // register the handlers for every scope with the current ID (keyId)
      int i = 0;
      // For ALL the index keeps counting across scopes. With two handlers, the first scope visited
      // gets indices 0 and 1 and the next gets 2 and 3, and the visit order follows the HashMap.
      for (Iterator it = handlersByScope.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        Collection scopeHandlers = (Collection) entry.getValue();
        for (Iterator it1 = handlers.iterator(); it1.hasNext();) {
          InputHandler inputHandler = (InputHandler) it1.next();
          scopeHandlers.add(new ScopedHandler(inputHandler, keyId, i));
          i++;
        }
      }
    } else {
      Collection scopeHandlers = (Collection) handlersByScope.get(scope);
      // Indices restart at zero for each key, so handlers of different keys with equal precedence
      // compare as equal, and the stable Collections.sort keeps them in key declaration order.
      int i = 0;
      for (Iterator it2 = handlers.iterator(); it2.hasNext();) {
        InputHandler inputHandler = (InputHandler) it2.next();
        scopeHandlers.add(new ScopedHandler(inputHandler, keyId, i));
        i++;
      }
    }
    listener.endKey(new ParseEvent(this, ctx, key));
  }

  private void applyHandler(ScopedHandler scopedHandler, Node ownerNode, GraphMLParseContext ctx)
          throws GraphMLParseException {
    // Looks for a data element for the handler's key among the owner's direct children. When there
    // is none, the handler applies its default instead of parsing data.
    Element data = findDataElement((Element) ownerNode, scopedHandler.getKeyId(), ctx);
    if (data == null) {
      scopedHandler.getHandler().applyDefault(ctx);
    } else {
      listener.beginData(new ParseEvent(this, ctx, data));
      scopedHandler.getHandler().parseData(ctx, data);
      listener.endData(new ParseEvent(this, ctx, data));
    }
  }

  /**
   * Scans only the direct children and returns the first data element in the core namespace whose
   * key attribute equals keyId, so any later duplicates for the same key are ignored. The core
   * namespace is re-read from the context for every child.
   */
  static Element findDataElement(Element elem, String keyId, GraphMLParseContext ctx) {
    NodeList nl = elem.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      String ns = n.getNamespaceURI();
      String coreNs = getCoreNamespace(ctx);
      if (n.getNodeType() == Node.ELEMENT_NODE && "data".equals(n.getLocalName()) && (coreNs == null ? ns == null : coreNs.equals(ns))) {
        Element data = (Element) n;
        if (data.getAttribute("key").equals(keyId)) {
          return data;
        }
      }
    }
    return null;
  }

  protected void parseGraph(Element el, GraphMLParseContext outerContext)
   throws GraphMLParseException {
    Graph g;
    Collection stack = outerContext.getObjectStack();
    // When the object stack holds more than two entries, the graph is taken from the first object
    // on it, which is cast to a node. Otherwise the context's graph is used.
    if (stack.size() > 2) {
      g = ((y.base.Node) stack.iterator().next()).getGraph();
    } else {
      g = outerContext.getGraph();
    }
    // The new context carries the graph, and every node and port parsed inside it gets this
    // context as the outer context.
    ChildParseContext ctx = new ChildParseContext(outerContext, g);
    ctx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.GRAPH);
    CreationProperties ctxProps = new CreationProperties();
    ctx.setLookup((creationPropertiesClass == null) ? (creationPropertiesClass = classForName("y.io.graphml.input.CreationProperties")) : creationPropertiesClass, ctxProps);
    listener.beginGraph(new ParseEvent(this, ctx, el));
    //set default directedness
    String edgedefault = el.getAttribute("edgedefault");

    // An absent or empty edgedefault falls back to DIRECTED. Otherwise the value is upper-cased,
    // so edgedefault="undirected" maps to UNDIRECTED, and edges read it through the context.
    if (edgedefault != null && edgedefault.length() > 0) {
      ctx.setDeserializationProperty((directednessClass == null) ? (directednessClass = classForName("y.io.graphml.input.Directedness")) : directednessClass, Directedness.valueOf(edgedefault.toUpperCase(Locale.US)));
    } else {
      ctx.setDeserializationProperty((directednessClass == null) ? (directednessClass = classForName("y.io.graphml.input.Directedness")) : directednessClass, Directedness.DIRECTED);
    }
    //store the graph id in the context
    String graphId = null;
    Attr gid = el.getAttributeNode("id");
    if (gid != null) {
      graphId = gid.getNodeValue();
    }
    // The graph id is stored even when it is null, so a nested graph without an id does not see
    // the id of its enclosing graph.
    ctx.setDeserializationProperty("GraphId", graphId);
    getIdAcceptor(outerContext).storeId(ctx.getGraph(), graphId, ctx);

    //get graph handlers
    Collection scopedHandlers = (Collection) handlersByScope.get(KeyScope.GRAPH);
    applyBeforeOwner(ctx, el, scopedHandlers);
    parseContents(ctx, el, scopedHandlers);
    applyAfterOwner(ctx, el, scopedHandlers);

    listener.endGraph(new ParseEvent(this, ctx, el));
  }

  private GraphElementIdAcceptor getIdAcceptor(GraphMLParseContext ctx) {
    GraphElementIdAcceptor idAcceptor = (GraphElementIdAcceptor) ctx.lookup((idAcceptorClass == null) ? (idAcceptorClass = classForName("y.io.graphml.input.GraphElementIdAcceptor")) : idAcceptorClass);
    // Falls back to IdAcceptors.DEFAULT when the context provides no id acceptor.
    return idAcceptor != null ? idAcceptor : IdAcceptors.DEFAULT;
  }

  protected void parseNode(Element el, GraphMLParseContext outerContext)
   throws GraphMLParseException {
    // Node ids are required, because edges and the resolver find nodes only through nodesById.
    Attr ida = el.getAttributeNode("id");
    if (ida == null) {
      throw new GraphMLParseException("Missing id attribute for node element");
    }
    String nodeId = ida.getNodeValue();
    ChildParseContext ctx = new ChildParseContext(outerContext);
    ctx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.NODE);
    CreationProperties ctxProps = new CreationProperties();
    ctx.setLookup((creationPropertiesClass == null) ? (creationPropertiesClass = classForName("y.io.graphml.input.CreationProperties")) : creationPropertiesClass, ctxProps);
    listener.beginNode(new ParseEvent(this, ctx, el));
    //determine if group node
    if (!ctxProps.containsKey("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE")) {
      ctxProps.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE",
              XPathUtils.selectChildElements(el, "graph", getCoreNamespace(ctx)).size() > 0);
    }

    //get node handlers
    Collection scopedHandlers = (Collection) handlersByScope.get(KeyScope.NODE);
    //apply data that is needed before the node is created
    applyBeforeOwner(ctx, el, scopedHandlers);

    // A node id already in the map reuses the existing node, and storeId and the factory run only
    // the first time an id appears.
    y.base.Node n = (y.base.Node) nodesById.get(nodeId);
    if (n == null) {
      n = elementFactory.createNode(ctx);
      getIdAcceptor(ctx).storeId(n, nodeId, ctx);
      nodesById.put(nodeId, n);
    }
    // parse data and contents into created node
    ChildParseContext subctx = new ChildParseContext(outerContext, n);
    subctx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.NODE);
    subctx.setLookup((creationPropertiesClass == null) ? (creationPropertiesClass = classForName("y.io.graphml.input.CreationProperties")) : creationPropertiesClass, ctxProps);
    parseContents(subctx, el, scopedHandlers);
    applyAfterOwner(subctx, el, scopedHandlers);
    listener.endNode(new ParseEvent(this, subctx, el));
  }

  protected void parseEdge(Element el, GraphMLParseContext outerContext)
   throws GraphMLParseException {
    Attr ida = el.getAttributeNode("id");
    Attr source = el.getAttributeNode("source");
    Attr target = el.getAttributeNode("target");
    Attr directed = el.getAttributeNode("directed");
    Attr sourcePortAttr = el.getAttributeNode("sourceport");
    Attr targetPortAttr = el.getAttributeNode("targetport");


    // Directedness starts from the enclosing graph's edgedefault. A directed attribute of true or
    // false, in any case, overrides it, and any other value keeps the default.
    Directedness directedness = (Directedness) outerContext.getDeserializationProperty((directednessClass == null) ? (directednessClass = classForName("y.io.graphml.input.Directedness")) : directednessClass);
    if (directed != null) {
      if ("true".equalsIgnoreCase(directed.getNodeValue())) {
        directedness = Directedness.DIRECTED;
      }
      if ("false".equalsIgnoreCase(directed.getNodeValue())) {
        directedness = Directedness.UNDIRECTED;
      }
    }
    if (source == null) {
      throw new GraphMLParseException("Missing source node id attribute for key element");
    }
    String sourceNodeId = source.getNodeValue();
    if (target == null) {
      throw new GraphMLParseException("Missing target node id attribute for key element");
    }
    String targetNodeId = target.getNodeValue();
    String sourcePortId = sourcePortAttr == null ? null : sourcePortAttr.getNodeValue();
    String targetPortId = targetPortAttr == null ? null : targetPortAttr.getNodeValue();
    String edgeId = ida == null ? null : ida.getNodeValue();
    ChildParseContext ctx = new ChildParseContext(outerContext);
    ctx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.EDGE);
    CreationProperties ctxProps = new CreationProperties();
    ctxProps.put("y.io.graphml.input.CreationPropertyKeys.EDGE_DIRECTEDNESS", directedness);
    ctx.setLookup((creationPropertiesClass == null) ? (creationPropertiesClass = classForName("y.io.graphml.input.CreationProperties")) : creationPropertiesClass, ctxProps);
    listener.beginEdge(new ParseEvent(this, ctx, el));

    Collection scopedHandlers = (Collection) handlersByScope.get(KeyScope.EDGE);
    //apply data that is needed before the edge is created
    applyBeforeOwner(ctx, el, scopedHandlers);

    // nodesById spans the whole document until parseRoot clears it, so an edge can reference a
    // node declared earlier in any graph.
    y.base.Node sourceNode = (y.base.Node) nodesById.get(sourceNodeId);
    y.base.Node targetNode = (y.base.Node) nodesById.get(targetNodeId);

    if (sourceNode == null) {
      throw new GraphMLParseException("Source node id " + sourceNodeId + " not defined in this graph!");
    }
    if (targetNode == null) {
      throw new GraphMLParseException("Target node id " + targetNodeId + " not defined in this graph!");
    }

    Port sourcePort = null;
    // A named port must already be registered for that node by parsePort. A missing port map and
    // an unknown name both lead to the same exception.
    if (sourcePortId != null) {
      Map ports = (Map) portsByNode.get(sourceNode);
      if (ports != null) {
        sourcePort = (Port) ports.get(sourcePortId);
      }
      if (sourcePort == null) {
        throw new GraphMLParseException("Source port " + sourcePortId + " not defined at node!" + sourceNodeId);
      }
    }
    Port targetPort = null;

    if (targetPortId != null) {
      Map ports = (Map) portsByNode.get(targetNode);
      if (ports != null) {
        targetPort = (Port) ports.get(targetPortId);
      }
      if (targetPort == null) {
        throw new GraphMLParseException("Target port " + targetPortId + " not defined at node!" + targetNodeId);
      }
    }

    //retrieve or create edge

    Edge e = null;
    // Edges with an id are reused when the id repeats. Edges without an id are created every time,
    // passed to storeId with a null id and never stored in edgesById.
    if (edgeId != null) {
      e = (Edge) edgesById.get(edgeId);
    }
    if (e == null) {
      e = elementFactory.createEdge(ctx, sourceNode, sourcePort, targetNode, targetPort);
      getIdAcceptor(outerContext).storeId(e, edgeId, outerContext);
      if (edgeId != null) {
        edgesById.put(edgeId, e);
      }
    }
    // As in parseNode, the post-creation passes run in a context whose current object is the edge,
    // sharing the same CreationProperties.
    ChildParseContext subctx = new ChildParseContext(outerContext, e);
    subctx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.EDGE);
    subctx.setLookup((creationPropertiesClass == null) ? (creationPropertiesClass = classForName("y.io.graphml.input.CreationProperties")) : creationPropertiesClass, ctxProps);
    parseContents(subctx, el, scopedHandlers);
    applyAfterOwner(subctx, el, scopedHandlers);
    listener.endEdge(new ParseEvent(this, subctx, el));
  }

  protected void parsePort(Element el, GraphMLParseContext outerContext)
   throws GraphMLParseException {
    Attr nameAttr = el.getAttributeNode("name");
    if (nameAttr == null) {
      throw new GraphMLParseException("Port name not defined!");
    }
    String name = nameAttr.getValue();
    // Ports are keyed by their name attribute within one node; the name is also what an edge's
    // sourceport or targetport must match.
    ChildParseContext ctx = new ChildParseContext(outerContext, null);
    ctx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.PORT);
    CreationProperties ctxProps = new CreationProperties();
    ctx.setLookup((creationPropertiesClass == null) ? (creationPropertiesClass = classForName("y.io.graphml.input.CreationProperties")) : creationPropertiesClass, ctxProps);
    listener.beginPort(new ParseEvent(this, ctx, el));

    Collection scopedHandlers = (Collection) handlersByScope.get(KeyScope.PORT);
    applyBeforeOwner(ctx, el, scopedHandlers);

    // The owner is the current object of the outer context, so port elements are accepted only
    // inside a node element's contents; any other owner throws after the before-owner handlers
    // have already run.
    Object owner = outerContext.getCurrentObject();
    if (!(owner instanceof y.base.Node)) {
      throw new GraphMLParseException("Ports as port children are not supported!");
    }
    y.base.Node n = (y.base.Node) owner;
    Map ports = (Map) portsByNode.get(n);
    if (ports == null) {
      ports = new HashMap();
      portsByNode.put(n, ports);
    }
    Port port = (Port) ports.get(name);
    if (port == null) {
      // The factory may return null. Then nothing is stored, the later passes are skipped, and
      // endPort still fires with a context whose current object is null.
      port = elementFactory.createPort(ctx, n);
      if (port != null) {
        getIdAcceptor(outerContext).storeId(port, name, outerContext);
        ports.put(name, port);
      }
    }
    ChildParseContext subctx = new ChildParseContext(outerContext, port);
    if (port != null) {
      subctx.setDeserializationProperty("y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE", KeyScope.PORT);
      subctx.setLookup((creationPropertiesClass == null) ? (creationPropertiesClass = classForName("y.io.graphml.input.CreationProperties")) : creationPropertiesClass, ctxProps);
      parseContents(subctx, el, scopedHandlers);
      applyAfterOwner(subctx, el, scopedHandlers);
    }
    listener.endPort(new ParseEvent(this, subctx, el));
  }

  /**
   * Resolves classes used as lookup keys. A missing class is rethrown as NoClassDefFoundError,
   * which callers need not declare.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // member fields and types
  ///////////////////////////////////////////////////////////////////////////
  /**
   * The parser that drives the reading process.
   */
  private final GraphMLParser parser;
  /**
   * The registered key handlers, grouped by key scope.
   */
  private Map handlersByScope;
  /**
   * Used to restore nodes for edges.
   */
  private Map nodesById;
  /**
   * Used to resolve edges by their ids.
   */
  private Map edgesById;
  /**
   * Used to restore port children for sourceport="..."/targetport="..." edge attributes
   */
  private Map portsByNode;
  /**
   * The listener that gets notified on parse events.
   */
  private b listener;
  /**
   * Holds the factory object used to create the graph elements
   */
  private final GraphElementFactory elementFactory;
  /**
   * These fields cache Class objects filled lazily on first use through the null-check-and-assign
   * pattern used wherever a lookup key is needed.
   */
  static Class parseListenerClass;
  static Class resolverClass;
  static Class directednessClass;
  static Class creationPropertiesClass;
  static Class idAcceptorClass;

  /**
   * Pairs an input handler with the id of the key that produced it and its registration index, and
   * orders handlers by precedence first and index second.
   */
  private final class ScopedHandler implements Comparable {

    private final InputHandler handler;
    private final String keyId;
    private final int index;

    public InputHandler getHandler() {
      return handler;
    }

    public String getKeyId() {
      return keyId;
    }

    public int getIndex() {
      return index;
    }

    public ScopedHandler(InputHandler handler, String keyId, int index) {
      this.handler = handler;
      this.index = index;
      this.keyId = keyId;
    }

    public int compareTo(Object o) {
      if (handler.getPrecedence() == ((ScopedHandler) o).handler.getPrecedence()) {
        // With equal precedence the index difference decides the order; indices 0 and 2 give -2,
        // so the earlier registered handler sorts first.
        return index - ((ScopedHandler) o).getIndex();
      }
      return handler.getPrecedence().compareTo(((ScopedHandler) o).handler.getPrecedence());
    }
  }

  private class GraphElementResolverImpl implements GraphElementResolver {

    /**
     * Returns null for an id not seen yet, and for any id once parseRoot has cleared nodesById.
     */
    public y.base.Node resolveNode(GraphMLParseContext ctx, String nodeId) {
      return (y.base.Node) nodesById.get(nodeId);
    }

    public Graph resolveGraph(GraphMLParseContext ctx, String graphId) {
      // Returns the graph of the given context; the graphId argument does not affect the result.
      return ctx.getGraph();
    }

    public Port resolvePort(GraphMLParseContext ctx, String nodeId, String portId) {
      y.base.Node n = resolveNode(ctx, nodeId);
      // An unknown node or a node without registered ports has no port.
      Map ports = (Map) portsByNode.get(n);
      return ports == null ? null : (Port) ports.get(portId);
    }

    public Edge resolveEdge(GraphMLParseContext ctx, String edgeId) {
      // Only edges that were given an id can be found, since edges without one are never put into
      // edgesById.
      return (Edge) edgesById.get(edgeId);
    }
  }
}
