package y.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import y.util.GraphCopier;

/**
 * A directed graph of {@link Node}s and {@link Edge}s. Nodes and edges have dense indices in the
 * order of their cursors. The graph offers node and edge maps, a registry of data providers,
 * temporary hiding of elements, and sends {@link GraphEvent}s to its listeners.
 */
public class Graph implements GraphInterface {
  /** Counter, only ever incremented by callers. */
  public static int z;

  private Node firstNode;
  private Node lastNode;
  private int nodeCount;
  private Edge firstEdge;
  private Edge lastEdge;
  private int edgeCount;
  boolean nodeIndicesDirty;
  boolean edgeIndicesDirty;
  private final List listeners = new ArrayList();
  private final Map dataProviders = new LinkedHashMap();
  private GraphCopier.CopyFactory copyFactory;

  /** Creates an empty graph. */
  public Graph() {
  }

  /**
   * Creates a graph holding a copy of the subgraph of g induced by the nodes of the cursor. The
   * copy is made with g's copy factory.
   */
  public Graph(Graph g, YCursor nodes) {
    // The source graph's copy factory is used, not this graph's.
    copyInduced(g, nodes, g.getGraphCopyFactory());
  }

  // ---------------------------------------------------------------- queries

  /** Returns the number of nodes. */
  public int N() {
    return nodeCount;
  }

  /** Returns the number of nodes. */
  public int nodeCount() {
    return nodeCount;
  }

  /** Returns the number of edges. */
  public int E() {
    return edgeCount;
  }

  /** Returns the number of edges. */
  public int edgeCount() {
    return edgeCount;
  }

  /** Returns whether the graph has no nodes. */
  public boolean isEmpty() {
    return nodeCount == 0;
  }

  /** Returns a cursor over all nodes in index order; it survives the removal of its current node. */
  public NodeCursor nodes() {
    return new GraphNodeCursor();
  }

  /** Returns a cursor over all edges in index order; it survives the removal of its current edge. */
  public EdgeCursor edges() {
    return new GraphEdgeCursor();
  }

  /** Returns the first node, or null. */
  public Node firstNode() {
    return firstNode;
  }

  /** Returns the first edge, or null. */
  public Edge firstEdge() {
    return firstEdge;
  }

  /** Returns a new array of all nodes, at their indices. */
  public Node[] getNodeArray() {
    Node[] a = new Node[nodeCount];
    int i = 0;
    for (Node v = firstNode; v != null; v = v.succ) {
      a[i++] = v;
    }
    return a;
  }

  /** Returns a new array of all edges, at their indices. */
  public Edge[] getEdgeArray() {
    Edge[] a = new Edge[edgeCount];
    int i = 0;
    for (Edge e = firstEdge; e != null; e = e.succ) {
      a[i++] = e;
    }
    return a;
  }

  /** Returns whether v is a visible node of this graph. */
  public boolean contains(Node v) {
    // Hidden elements keep their graph field, so the hidden flag has to be checked as well.
    return v != null && v.graph == this && !v.hidden;
  }

  /** Returns whether e is a visible edge of this graph. */
  public boolean contains(Edge e) {
    return e != null && e.graph == this && !e.hidden;
  }

  /** Returns whether there is an edge from s to t. */
  public boolean containsEdge(Node s, Node t) {
    return s.getEdgeTo(t) != null;
  }

  // ---------------------------------------------------------------- structure

  /** Creates a new node and fires event type 0. */
  public Node createNode() {
    Node v = new Node(this);
    fire(0, v);
    return v;
  }

  /** Creates a new edge from s to t at the end of the adjacency lists and fires event type 1. */
  public Edge createEdge(Node s, Node t) {
    return createEdge(s, null, t, null, 0, 0);
  }

  /**
   * Creates an edge from s to t and fires event type 1. In the out-list of s the edge is placed
   * after sRef (sRel 0) or before it (sRel 1); a null reference stands for the end (0) or the
   * front (1). tRef and tRel place it in the in-list of t the same way.
   */
  public Edge createEdge(Node s, Edge sRef, Node t, Edge tRef, int sRel, int tRel) {
    // The Edge constructor throws for ends that are outside the graph or hidden, before any event
    // fires.
    Edge e = new Edge(this, s, sRef, t, tRef, sRel, tRel);
    fire(1, e);
    return e;
  }

  /** Removes v and all its edges; fires type 5 per edge and then type 3. */
  public void removeNode(Node v) {
    checkNode(v);
    // Out-edges go before in-edges, each with its own type 5 event. A self-loop leaves both lists
    // in the first loop.
    while (v.firstOut != null) {
      removeEdge(v.firstOut);
    }
    while (v.firstIn != null) {
      removeEdge(v.firstIn);
    }
    unlinkNode(v);
    // A null graph marks the node as removed, which reInsertNode requires.
    v.graph = null;
    fire(3, v);
  }

  /** Removes e; fires event type 5. */
  public void removeEdge(Edge e) {
    // Hidden edges count as not in the graph and must be unhidden before removal.
    if (e.graph != this || e.hidden) {
      throw new IllegalArgumentException("edge not in graph: " + e);
    }
    unlinkEdge(e);
    e.graph = null;
    fire(5, e);
  }

  /** Puts a removed node back into this graph; fires event type 6. */
  public void reInsertNode(Node v) {
    if (v.graph != null) {
      throw new IllegalArgumentException("node is still in a graph");
    }
    v.hidden = false;
    // Adjacency is reset because the node's edges were removed with it. They come back only
    // through reInsertEdge.
    v.firstOut = v.lastOut = v.firstIn = v.lastIn = null;
    v.inDegree = v.outDegree = 0;
    appendNode(v);
    fire(6, v);
  }

  /** Puts a removed edge back into this graph, between its old ends; fires event type 7. */
  public void reInsertEdge(Edge e) {
    if (e.graph != null) {
      throw new IllegalArgumentException("edge is still in a graph");
    }
    // Both old ends must be visible in this graph before the edge returns.
    if (!contains(e.source) || !contains(e.target)) {
      throw new IllegalArgumentException("end node not in graph");
    }
    e.hidden = false;
    appendEdge(e, null, null, 0, 0);
    fire(7, e);
  }

  /** Gives e new end nodes; fires type 8 before and type 9 after the change. */
  public void changeEdge(Edge e, Node newSource, Node newTarget) {
    changeEdge(e, newSource, null, 0, newTarget, null, 0);
  }

  /**
   * Gives e new end nodes s and t and places it relative to sRef and tRef as
   * {@link #createEdge(Node, Edge, Node, Edge, int, int)} does; fires type 8 before and type 9
   * after the change. The edge and the new ends may be hidden.
   */
  public void changeEdge(Edge e, Node s, Edge sRef, int sRel, Node t, Edge tRef, int tRel) {
    // Ownership is checked on the graph field only, which hidden elements keep.
    if (e == null || e.graph != this || s == null || s.graph != this || t == null || t.graph != this) {
      throw new IllegalArgumentException("edge or node not in graph");
    }
    if (e.hidden) {
      // a hidden edge is in no adjacency list; it only gets its new ends (layouters reattach
      // hidden edges before unhiding them)
      e.source = s;
      e.target = t;
      return;
    }
    // Type 8 fires while e is still linked at its old ends, so listeners can read them.
    fire(8, e);
    e.source.unlinkOut(e);
    e.target.unlinkIn(e);
    e.source = s;
    e.target = t;
    // A reference equal to e itself is meaningless once e is unlinked, so it falls back to the end
    // (rel 0) or the front (rel 1).
    s.linkOut(e, sRef == e ? null : sRef, sRel);
    t.linkIn(e, tRef == e ? null : tRef, tRel);
    fire(9, e);
  }

  /** Swaps source and target of e; fires type 8 before and type 9 after the change. */
  public void reverseEdge(Edge e) {
    changeEdge(e, e.target, null, 0, e.source, null, 0);
  }

  /**
   * Moves the given nodes, with the edges among them, into the target graph. Edges to nodes that
   * stay are removed first. Fires type 11 on this graph and then type 10 on the target, each with
   * a list of the moved nodes.
   */
  public void moveSubGraph(NodeList nodes, Graph target) {
    // Used to test the far end of each edge. Nodes not in the list count as staying.
    Set set = new HashSet(nodes);
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      checkNode(v);
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        // Edges to a staying node are removed, with type 5 events, before anything moves.
        if (!set.contains(ec.edge().opposite(v))) {
          removeEdge(ec.edge());
        }
      }
    }
    List inner = new ArrayList();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      // Only out-edges are collected, so each inner edge, self-loops included, is taken once.
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        inner.add(ec.edge());
      }
    }
    for (int i = 0; i < inner.size(); i++) {
      // Inner edges leave only the edge list. Their adjacency links stay valid because both ends
      // move too.
      unlinkEdgeFromList((Edge) inner.get(i));
    }
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      unlinkNodeFromList(v);
      // Moved nodes take the target's next indices, in the order of the list.
      target.appendNodeToList(v);
    }
    for (int i = 0; i < inner.size(); i++) {
      // Edges enter the target's edge list in the order they were collected.
      target.appendEdgeToList((Edge) inner.get(i));
    }
    // Each event gets its own copy of the moved nodes.
    fire(11, new NodeList(nodes.iterator()));
    target.fire(10, new NodeList(nodes.iterator()));
  }

  /** Removes all nodes and edges. */
  public void clear() {
    // Edges go first and from the tail. Removing the last element never marks indices stale, and
    // removeNode then finds no edges left.
    while (lastEdge != null) {
      removeEdge(lastEdge);
    }
    while (lastNode != null) {
      removeNode(lastNode);
    }
  }

  /** Takes v and its edges out of the graph temporarily; see {@link #unhide(Node)}. */
  public void hide(Node v) {
    checkNode(v);
    // Incident edges are hidden first. Unhiding the node later does not bring them back.
    while (v.firstOut != null) {
      hide(v.firstOut);
    }
    while (v.firstIn != null) {
      hide(v.firstIn);
    }
    unlinkNodeFromList(v);
    // The node keeps this graph with the hidden flag set, so contains() rejects it while unhide()
    // can still tell it belongs here.
    v.graph = this;
    v.hidden = true;
  }

  /** Takes e out of the graph temporarily; see {@link #unhide(Edge)}. */
  public void hide(Edge e) {
    // Only visible edges can be hidden, so hiding an edge twice throws.
    if (!contains(e)) {
      throw new IllegalArgumentException("edge not in graph: " + e);
    }
    unlinkEdge(e);
    e.graph = this;
    e.hidden = true;
  }

  /** Puts a hidden node back (at the end); its edges stay hidden until unhidden themselves. */
  public void unhide(Node v) {
    if (v.graph != this || !v.hidden) {
      throw new IllegalArgumentException("node not hidden in this graph");
    }
    v.hidden = false;
    // The node returns at the end of the list with index N()-1, not with its old index.
    appendNodeToList(v);
  }

  /** Puts a hidden edge back (at the ends of the lists); both end nodes must be visible. */
  public void unhide(Edge e) {
    if (e.graph != this || !e.hidden) {
      throw new IllegalArgumentException("edge not hidden in this graph");
    }
    if (!contains(e.source) || !contains(e.target)) {
      throw new IllegalArgumentException("end node not visible");
    }
    e.hidden = false;
    appendEdge(e, null, null, 0, 0);
  }

  /** Sorts the in-lists and out-lists of all nodes; a null comparator leaves that side as it is. */
  public void sortEdges(Comparator inComparator, Comparator outComparator) {
    // Hidden nodes are not in the list, so their edge order stays as it is.
    for (Node v = firstNode; v != null; v = v.succ) {
      if (inComparator != null) {
        v.sortInEdges(inComparator);
      }
      if (outComparator != null) {
        v.sortOutEdges(outComparator);
      }
    }
  }

  // ---------------------------------------------------------------- maps and data providers

  /** Creates a map that binds values of any type to the nodes of this graph. */
  public NodeMap createNodeMap() {
    return new HashDataMap();
  }

  /** Creates a map that binds values of any type to the edges of this graph. */
  public EdgeMap createEdgeMap() {
    return new HashDataMap();
  }

  /** Releases a map made by {@link #createNodeMap()}. */
  public void disposeNodeMap(NodeMap m) {
    // Only maps made by this graph's factory methods are cleared. Other implementations are left
    // untouched.
    if (m instanceof HashDataMap) {
      ((HashDataMap) m).values.clear();
    }
  }

  /** Releases a map made by {@link #createEdgeMap()}. */
  public void disposeEdgeMap(EdgeMap m) {
    if (m instanceof HashDataMap) {
      ((HashDataMap) m).values.clear();
    }
  }

  /** Returns the data provider registered for the key, or null. */
  public DataProvider getDataProvider(Object key) {
    return (DataProvider) dataProviders.get(key);
  }

  /** Registers a data provider for the key, replacing an earlier one. */
  public void addDataProvider(Object key, DataProvider dp) {
    // Keys keep registration order, and replacing a provider keeps the key's first position.
    dataProviders.put(key, dp);
  }

  /** Removes the data provider registered for the key. */
  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }

  /** Returns all keys with a registered data provider. */
  public Object[] getDataProviderKeys() {
    return dataProviders.keySet().toArray();
  }

  /** Returns an iterator over the nodes. */
  public Iterator nodeObjects() {
    return new CursorIterator(nodes());
  }

  /** Returns an iterator over the edges. */
  public Iterator edgeObjects() {
    return new CursorIterator(edges());
  }

  /** Returns the source of an edge. */
  public Object getSource(Object edge) {
    return ((Edge) edge).source;
  }

  /** Returns the target of an edge. */
  public Object getTarget(Object edge) {
    return ((Edge) edge).target;
  }

  // ---------------------------------------------------------------- events

  /** Adds a listener for graph events. */
  public void addGraphListener(GraphListener l) {
    listeners.add(l);
  }

  /** Removes a listener for graph events. */
  public void removeGraphListener(GraphListener l) {
    listeners.remove(l);
  }

  /** Returns whether at least one listener is registered. */
  public boolean hasListeners() {
    return !listeners.isEmpty();
  }

  /** Delivers an event to all listeners. */
  protected void fireGraphEvent(GraphEvent e) {
    // Listeners are copied first, so a listener may add or remove listeners while the event is
    // delivered.
    Object[] ls = listeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      ((GraphListener) ls[i]).onGraphEvent(e);
    }
  }

  /** Opens an event bracket (event type 12); listeners count the nesting. */
  public void firePreEvent() {
    fire(12, null);
  }

  /** Closes an event bracket (event type 13). */
  public void firePostEvent() {
    fire(13, null);
  }

  private void fire(int type, Object data) {
    // No event object is built when nobody listens.
    if (!listeners.isEmpty()) {
      fireGraphEvent(new GraphEvent(this, (byte) type, data));
    }
  }

  // ---------------------------------------------------------------- copying

  /** Returns a copy of this graph, made with the graph copy factory. */
  public Graph createCopy() {
    Graph copy = createGraph();
    copy.copyInduced(this, nodes(), getGraphCopyFactory());
    return copy;
  }

  /** Returns a new empty graph of the same kind. */
  public Graph createGraph() {
    return new Graph();
  }

  /** Creates the factory that copies this graph's elements. */
  protected GraphCopier.CopyFactory createGraphCopyFactory() {
    return new DefaultCopyFactory();
  }

  /** Returns the current copy factory. */
  public GraphCopier.CopyFactory getGraphCopyFactory() {
    // Created lazily through the overridable factory method, then cached until it is replaced.
    if (copyFactory == null) {
      copyFactory = createGraphCopyFactory();
    }
    return copyFactory;
  }

  /** Sets the copy factory. */
  public void setGraphCopyFactory(GraphCopier.CopyFactory f) {
    copyFactory = f;
  }

  /** Copies the subgraph of g induced by the cursor's nodes into this graph. */
  private void copyInduced(Graph g, YCursor nc, GraphCopier.CopyFactory f) {
    Map nodeMap = new HashMap();
    Map edgeMap = new HashMap();
    // preCopyGraphData runs before the copy holds any element, and postCopyGraphData runs after
    // all elements exist, with both maps.
    f.preCopyGraphData(g, this);
    // The cursor is reset first, so a partly advanced cursor still copies all its nodes.
    for (nc.toFirst(); nc.ok(); nc.next()) {
      Node v = (Node) nc.current();
      nodeMap.put(v, f.copyNode(this, v));
    }
    // Edges are copied in g's edge order, and only those with both ends among the copied nodes.
    // The maps take each original to its copy.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node s = (Node) nodeMap.get(e.source);
      Node t = (Node) nodeMap.get(e.target);
      if (s != null && t != null) {
        edgeMap.put(e, f.copyEdge(this, s, t, e));
      }
    }
    f.postCopyGraphData(g, this, nodeMap, edgeMap);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("Graph: N=" + nodeCount + " E=" + edgeCount + "\n");
    for (Node v = firstNode; v != null; v = v.succ) {
      sb.append(v.index()).append(':');
      for (Edge e = v.firstOut; e != null; e = e.nextOut) {
        // index() may renumber stale indices while the string is built.
        sb.append(' ').append(e.target.index());
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------- internals

  private void checkNode(Node v) {
    if (v.graph != this || v.hidden) {
      throw new IllegalArgumentException("node not in graph: " + v);
    }
  }

  /** Appends a new or reinserted node; called by the Node constructor. */
  void appendNode(Node v) {
    v.hidden = false;
    appendNodeToList(v);
  }

  private void appendNodeToList(Node v) {
    v.graph = this;
    v.succ = null;
    v.pred = lastNode;
    if (lastNode != null) {
      lastNode.succ = v;
    } else {
      firstNode = v;
    }
    lastNode = v;
    // The new last element gets the count before the increment, which is correct even while other
    // indices are stale.
    v.index = nodeCount++;
  }

  /** Unlinks v from the node list; v keeps its links so a cursor can move on. */
  private void unlinkNodeFromList(Node v) {
    if (v.pred != null) {
      v.pred.succ = v.succ;
    } else {
      firstNode = v.succ;
    }
    if (v.succ != null) {
      v.succ.pred = v.pred;
      // Only elements after v shift, so removing the tail keeps every index valid. Example:
      // removing 0 from 0,1,2 leaves 1,2, which renumber to 0,1.
      nodeIndicesDirty = true;
    } else {
      lastNode = v.pred;
    }
    nodeCount--;
  }

  private void unlinkNode(Node v) {
    unlinkNodeFromList(v);
  }

  /** Links a new, reinserted or unhidden edge into the edge list and the adjacency lists. */
  void appendEdge(Edge e, Edge sRef, Edge tRef, int sRel, int tRel) {
    e.source.linkOut(e, sRef, sRel);
    e.target.linkIn(e, tRef, tRel);
    appendEdgeToList(e);
  }

  private void appendEdgeToList(Edge e) {
    e.graph = this;
    e.succ = null;
    e.pred = lastEdge;
    if (lastEdge != null) {
      lastEdge.succ = e;
    } else {
      firstEdge = e;
    }
    lastEdge = e;
    e.index = edgeCount++;
  }

  private void unlinkEdgeFromList(Edge e) {
    if (e.pred != null) {
      e.pred.succ = e.succ;
    } else {
      firstEdge = e.succ;
    }
    if (e.succ != null) {
      e.succ.pred = e.pred;
      // As for nodes, only a removal before the tail makes indices stale.
      edgeIndicesDirty = true;
    } else {
      lastEdge = e.pred;
    }
    edgeCount--;
  }

  private void unlinkEdge(Edge e) {
    e.source.unlinkOut(e);
    e.target.unlinkIn(e);
    unlinkEdgeFromList(e);
  }

  /**
   * Reassigns 0..N()-1 in list order and clears the stale flag.
   */
  void renumberNodes() {
    int i = 0;
    for (Node v = firstNode; v != null; v = v.succ) {
      v.index = i++;
    }
    nodeIndicesDirty = false;
  }

  void renumberEdges() {
    int i = 0;
    for (Edge e = firstEdge; e != null; e = e.succ) {
      e.index = i++;
    }
    edgeIndicesDirty = false;
  }

  /** Node cursor over the node list; it survives the removal of its current node. */
  private class GraphNodeCursor implements NodeCursor {
    Node cur = firstNode;

    public boolean ok() {
      return cur != null;
    }

    public void next() {
      if (cur != null) {
        cur = cur.succ;
      }
    }

    public void prev() {
      if (cur != null) {
        cur = cur.pred;
      }
    }

    public void toFirst() {
      cur = firstNode;
    }

    public void toLast() {
      cur = lastNode;
    }

    public int size() {
      return nodeCount;
    }

    public Object current() {
      return cur;
    }

    public Node node() {
      return cur;
    }
  }

  /** Edge cursor over the edge list; it survives the removal of its current edge. */
  private class GraphEdgeCursor implements EdgeCursor {
    Edge cur = firstEdge;

    public boolean ok() {
      return cur != null;
    }

    public void next() {
      if (cur != null) {
        cur = cur.succ;
      }
    }

    public void prev() {
      if (cur != null) {
        cur = cur.pred;
      }
    }

    public void toFirst() {
      cur = firstEdge;
    }

    public void toLast() {
      cur = lastEdge;
    }

    public int size() {
      return edgeCount;
    }

    public Object current() {
      return cur;
    }

    public Edge edge() {
      return cur;
    }
  }

  /** Iterator over the elements of a cursor. */
  private static class CursorIterator implements Iterator {
    final YCursor c;

    CursorIterator(YCursor c) {
      this.c = c;
    }

    public boolean hasNext() {
      return c.ok();
    }

    public Object next() {
      // Throws once the cursor is exhausted, as Iterator requires.
      if (!c.ok()) {
        throw new NoSuchElementException();
      }
      Object o = c.current();
      c.next();
      return o;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /** Node and edge map backed by a hash map; missing values read as null, 0 or false. */
  private static class HashDataMap implements NodeMap, EdgeMap {
    final Map values = new HashMap();

    public Object get(Object key) {
      return values.get(key);
    }

    /**
     * Typed getters expect a Number, or a Boolean for getBool. A value of another type throws
     * ClassCastException.
     */
    public int getInt(Object key) {
      Object o = values.get(key);
      return o == null ? 0 : ((Number) o).intValue();
    }

    public double getDouble(Object key) {
      Object o = values.get(key);
      return o == null ? 0 : ((Number) o).doubleValue();
    }

    public boolean getBool(Object key) {
      Object o = values.get(key);
      return o != null && ((Boolean) o).booleanValue();
    }

    public void set(Object key, Object value) {
      values.put(key, value);
    }

    public void setInt(Object key, int value) {
      values.put(key, Integer.valueOf(value));
    }

    public void setDouble(Object key, double value) {
      values.put(key, Double.valueOf(value));
    }

    public void setBool(Object key, boolean value) {
      values.put(key, Boolean.valueOf(value));
    }
  }

  /** Copies nodes and edges plainly, without data. */
  private static class DefaultCopyFactory implements GraphCopier.CopyFactory {
    public Node copyNode(Graph target, Node original) {
      return target.createNode();
    }

    public Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge original) {
      return target.createEdge(newSource, newTarget);
    }

    public Graph createGraph() {
      return new Graph();
    }

    public void preCopyGraphData(Graph original, Graph copy) {
    }

    public void postCopyGraphData(Graph original, Graph copy, Map nodeMap, Map edgeMap) {
    }
  }
}
