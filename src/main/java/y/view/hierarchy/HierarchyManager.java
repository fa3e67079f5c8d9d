package y.view.hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YInsets;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

/**
 * Manages nested graphs. A group node's children live in the same graph as the group; a folder
 * node owns a separate inner graph that holds its content. Edges whose real end lies inside a
 * folder are inter-edges: they end at the folder and remember their real ends. Kind and
 * inter-edge changes are reported to HierarchyListeners just before they happen, so listeners
 * can record the old state; regroupings are reported after, with the old parent as context.
 * Graph events of the inner graphs are passed on to the hierarchy listeners that also listen
 * for graph events (as the undo manager does on the root graph), so they see every graph.
 */
public class HierarchyManager {
  /**
   * This is a static map shared by all managers, so every access locks on it.
   */
  private static final Map instances = new WeakHashMap();

  private final Graph root;
  private DefaultHierarchyGraphFactory graphFactory = new DefaultHierarchyGraphFactory();
  private final Set groups = new HashSet();
  /**
   * folders maps a folder to its inner graph and anchors maps it back; both must change together.
   */
  private final Map folders = new HashMap();
  private final Map anchors = new HashMap();
  /**
   * parents maps a node to its group; interEdges maps an edge to {realSource, realTarget}.
   */
  private final Map parents = new HashMap();
  private final Map interEdges = new HashMap();
  private final List listeners = new ArrayList();
  /**
   * Ensures each inner graph gets only one forwarding listener.
   */
  private final Set forwarding = new HashSet();
  /**
   * Guards fitGroupBounds against re-entry while a group's frame is being set.
   */
  private boolean fitting;

  /** Creates the manager of the given root graph and registers it with the graph. */
  public HierarchyManager(Graph root) {
    this.root = root;
    register(root);
  }

  private void register(Graph g) {
    synchronized (instances) {
      instances.put(g, this);
    }
    if (g instanceof Graph2D) {
      ((Graph2D) g).setHierarchyManager(this);
    }
    // The root's events reach listeners directly, so only inner graphs get a forwarding listener.
    if (g != root && forwarding.add(g)) {
      g.addGraphListener(new GraphListener() {
        public void onGraphEvent(GraphEvent e) {
          // Only graphs still anchored to a folder forward events; a released inner graph keeps
          // its listener but goes silent.
          if (anchors.containsKey(e.getGraph())) {
            // The snapshot keeps this loop intact if listeners are added during dispatch.
            Object[] ls = listeners.toArray();
            for (int i = 0; i < ls.length; i++) {
              if (ls[i] instanceof GraphListener) {
                ((GraphListener) ls[i]).onGraphEvent(e);
              }
            }
          }
        }
      });
    }
  }

  /** Returns the manager of a root or inner graph, or null when the graph has none. */
  public static HierarchyManager getInstance(Graph g) {
    if (g instanceof Graph2D && ((Graph2D) g).getHierarchyManager() != null) {
      return ((Graph2D) g).getHierarchyManager();
    }
    synchronized (instances) {
      return g == null ? null : (HierarchyManager) instances.get(g);
    }
  }

  /** Returns the factory of inner graphs and group/folder realizers. */
  public DefaultHierarchyGraphFactory getGraphFactory() {
    return graphFactory;
  }

  // listeners

  /** Adds a listener. */
  public void addHierarchyListener(HierarchyListener l) {
    listeners.add(l);
  }

  private void fire(int type, Object data, Graph g, Object context) {
    HierarchyEvent e = new HierarchyEvent(this, type, data, g, context);
    // The live list is indexed, so a listener added during dispatch also receives this event.
    for (int i = 0; i < listeners.size(); i++) {
      ((HierarchyListener) listeners.get(i)).hierarchyChange(e);
    }
  }

  // queries

  /** Whether n is a group node; false for null. */
  public boolean isGroupNode(Node n) {
    return n != null && groups.contains(n);
  }

  /** Whether n is a folder node; false for null. */
  public boolean isFolderNode(Node n) {
    return n != null && folders.containsKey(n);
  }

  /** Whether n is a normal node. */
  public boolean isNormalNode(Node n) {
    return !isGroupNode(n) && !isFolderNode(n);
  }

  /**
   * Returns the group node n belongs to in its own graph, or null for a top-level node. A hidden
   * node (or group) keeps its parent, so layouts that hide partitions still see the hierarchy.
   */
  public Node getParentNode(Node n) {
    Node p = (Node) parents.get(n);
    // A parent recorded in another graph counts as none. When either node has no graph (hidden),
    // the recorded parent is still returned.
    if (p == null || n.getGraph() != null && p.getGraph() != null && p.getGraph() != n.getGraph()) {
      return null;
    }
    return p;
  }

  /**
   * Returns the children of a group node; for a folder node the top-level nodes of its inner
   * graph; for null the top-level nodes of the root graph.
   */
  public NodeCursor getChildren(Node n) {
    Graph g;
    Node parent;
    if (n == null) {
      g = root;
      parent = null;
    } else if (isFolderNode(n)) {
      g = getInnerGraph(n);
      parent = null;
    } else {
      g = n.getGraph();
      parent = n;
    }
    // The result is a snapshot, so parents may change while it is iterated.
    NodeList result = new NodeList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (getParentNode(nc.node()) == parent) {
        result.add(nc.node());
      }
    }
    return result.nodes();
  }

  /** Whether ancestor contains n, directly or deeper, across folder boundaries. */
  public boolean isAncestor(Node ancestor, Node n) {
    for (Node p = up(n); p != null; p = up(p)) {
      if (p == ancestor) {
        return true;
      }
    }
    return false;
  }

  private Node up(Node n) {
    Node p = getParentNode(n);
    // A top-level node climbs to the folder anchoring its graph. At root level the result is null,
    // since the root has no anchor.
    return p != null ? p : n.getGraph() == null ? null : getAnchorNode(n.getGraph());
  }

  /** Returns the inner graph of a folder node, or null. */
  public Graph getInnerGraph(Node folder) {
    return (Graph) folders.get(folder);
  }

  /** Returns the folder node owning an inner graph, or null for the root graph. */
  public Node getAnchorNode(Graph g) {
    return (Node) anchors.get(g);
  }

  /** Returns the graph of the folder node owning g, or null for the root graph. */
  public Graph getParentGraph(Graph g) {
    Node a = getAnchorNode(g);
    return a == null ? null : a.getGraph();
  }

  /** Returns the innermost graph that contains both graphs, directly or through folders. */
  public Graph getNearestCommonAncestor(Graph g1, Graph g2) {
    Set chain = new HashSet();
    for (Graph g = g1; g != null; g = getParentGraph(g)) {
      chain.add(g);
    }
    for (Graph g = g2; g != null; g = getParentGraph(g)) {
      if (chain.contains(g)) {
        return g;
      }
    }
    // Reached only when the two chains share no graph.
    return root;
  }

  // creating and converting nodes

  private Node create(Graph g, NodeRealizer r) {
    return g instanceof Graph2D ? ((Graph2D) g).createNode(r) : g.createNode();
  }

  /** Creates a group node in g with a copy of the factory's group realizer. */
  public Node createGroupNode(Graph g) {
    Node n = create(g, graphFactory.createGroupNodeRealizer());
    // Fired before the node is marked as a group, so listeners still see its previous kind.
    fire(HierarchyEvent.NODE_KIND_CHANGED, n, g, null);
    groups.add(n);
    return n;
  }

  /** Creates a group node inside parent (a group, a folder, or null for the root graph). */
  public Node createGroupNode(Node parent) {
    Node n = createGroupNode(graphOf(parent));
    // For a folder parent, the inner graph already places the node, so no parent entry is
    // recorded.
    if (parent != null && !isFolderNode(parent)) {
      setParentNode(n, parent);
    }
    return n;
  }

  /** Creates a folder node in g with a copy of the factory's folder realizer and an empty inner graph. */
  public Node createFolderNode(Graph g) {
    Node n = create(g, graphFactory.createFolderNodeRealizer());
    fire(HierarchyEvent.NODE_KIND_CHANGED, n, g, null);
    Graph inner = graphFactory.createGraph(g);
    folders.put(n, inner);
    anchors.put(inner, n);
    register(inner);
    return n;
  }

  /** Creates a folder node inside parent (a group, a folder, or null for the root graph). */
  public Node createFolderNode(Node parent) {
    Node n = createFolderNode(graphOf(parent));
    if (parent != null && !isFolderNode(parent)) {
      setParentNode(n, parent);
    }
    return n;
  }

  private Graph graphOf(Node parent) {
    if (parent == null) {
      return root;
    }
    return isFolderNode(parent) ? getInnerGraph(parent) : parent.getGraph();
  }

  /** Makes n a folder node with a new, empty inner graph. */
  public void convertToFolderNode(Node n) {
    convertToFolderNode(n, graphFactory.createGraph(n.getGraph()));
  }

  /** Makes n a folder node owning the given inner graph. */
  public void convertToFolderNode(Node n, Graph inner) {
    fire(HierarchyEvent.NODE_KIND_CHANGED, n, n.getGraph(), null);
    groups.remove(n);
    // A replaced inner graph loses its anchor and stops forwarding events.
    Graph old = (Graph) folders.put(n, inner);
    if (old != null) {
      anchors.remove(old);
    }
    anchors.put(inner, n);
    register(inner);
    setClosed(n, true);
  }

  /** Makes n a group node; a folder's inner graph is released. */
  public void convertToGroupNode(Node n) {
    fire(HierarchyEvent.NODE_KIND_CHANGED, n, n.getGraph(), null);
    // The inner graph's nodes are not moved here; openFolder moves them before calling this.
    Graph inner = (Graph) folders.remove(n);
    if (inner != null) {
      anchors.remove(inner);
    }
    groups.add(n);
    setClosed(n, false);
  }

  /** Makes n a normal node. */
  public void convertToNormalNode(Node n) {
    fire(HierarchyEvent.NODE_KIND_CHANGED, n, n.getGraph(), null);
    Graph inner = (Graph) folders.remove(n);
    if (inner != null) {
      anchors.remove(inner);
    }
    groups.remove(n);
  }

  private static void setClosed(Node n, boolean closed) {
    if (!(n.getGraph() instanceof Graph2D)) {
      return;
    }
    NodeRealizer r = ((Graph2D) n.getGraph()).getRealizer(n);
    // A proxy realizer is unwrapped so its delegate's open or closed state is set.
    if (r instanceof ProxyShapeNodeRealizer) {
      r = ((ProxyShapeNodeRealizer) r).getRealizerDelegate();
    }
    // Other realizer types are left as they are.
    if (r instanceof GenericGroupNodeRealizer) {
      ((GenericGroupNodeRealizer) r).setGroupClosed(closed);
    } else if (r instanceof GroupNodeRealizer) {
      ((GroupNodeRealizer) r).setGroupClosed(closed);
    }
  }

  // parents

  /** Puts child directly under parent (null for top level). */
  public void setParentNode(Node child, Node parent) {
    NodeList l = new NodeList();
    l.add(child);
    groupSubgraph(l, parent);
  }

  /**
   * Puts the nodes directly under newParent (null for top level) and fires one event whose
   * context is the previous parent of the first node. A parent with enabled auto bounds fits
   * its children.
   */
  public void groupSubgraph(NodeList nodes, Node newParent) {
    if (nodes.isEmpty()) {
      return;
    }
    // Only the first node's old parent is reported, even when the other nodes had different
    // parents.
    Node old = getParentNode(nodes.firstNode());
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      if (newParent == null) {
        parents.remove(nc.node());
      } else {
        parents.put(nc.node(), newParent);
      }
    }
    // Only the new parent is fitted; its ancestors and the old parent keep their bounds.
    if (newParent != null) {
      fitToChildren(newParent);
    }
    fire(HierarchyEvent.SUBGRAPH_GROUPED, nodes, nodes.firstNode().getGraph(), old);
  }

  /**
   * Fits n, if it is a group with children and enabled auto bounds, to enclose exactly its
   * children plus its border insets; its ancestors follow, up to one with auto bounds off. A
   * realizer calls this after each change of its node's box.
   */
  public void fitGroupBounds(Node n) {
    // setFrame in fitToChildren makes the realizer call back here; this guard stops that
    // recursion.
    if (fitting) {
      return;
    }
    fitting = true;
    try {
      Node p = n;
      // n is passed even when it is not fitted, so a moved child still refits its group. The walk
      // then stops at the first ancestor that is not fitted. Example: child c in group A in group
      // B fits A, then B.
      while (p != null && (fitToChildren(p) || p == n)) {
        p = getParentNode(p);
      }
    } finally {
      fitting = false;
    }
  }

  /** Fits a group with children and enabled auto bounds to them; false for any other node. */
  private boolean fitToChildren(Node group) {
    if (!isGroupNode(group) || !(group.getGraph() instanceof Graph2D)) {
      return false;
    }
    Graph2D g = (Graph2D) group.getGraph();
    NodeRealizer gr = g.getRealizer(group);
    AutoBoundsFeature abf = gr.getAutoBoundsFeature();
    if (abf == null || !abf.isAutoBoundsEnabled()) {
      return false;
    }
    // Only the two group realizers supply insets; any other realizer fits with zero insets.
    YInsets in = gr instanceof GroupNodeRealizer ? ((GroupNodeRealizer) gr).getBorderInsets()
        : gr instanceof GenericGroupNodeRealizer ? ((GenericGroupNodeRealizer) gr).getBorderInsets() : null;
    NodeCursor nc = getChildren(group);
    if (!nc.ok()) {
      // A group without children keeps its bounds.
      return false;
    }
    // Example: children (10,10,30,20) and (50,40,10,10) with insets 15 give the frame (-5,-5)
    // sized 80 x 70.
    double x1 = Double.MAX_VALUE;
    double y1 = Double.MAX_VALUE;
    double x2 = -Double.MAX_VALUE;
    double y2 = -Double.MAX_VALUE;
    for (; nc.ok(); nc.next()) {
      NodeRealizer r = g.getRealizer(nc.node());
      x1 = Math.min(x1, r.getX() - (in == null ? 0 : in.left));
      y1 = Math.min(y1, r.getY() - (in == null ? 0 : in.top));
      x2 = Math.max(x2, r.getX() + r.getWidth() + (in == null ? 0 : in.right));
      y2 = Math.max(y2, r.getY() + r.getHeight() + (in == null ? 0 : in.bottom));
    }
    gr.setFrame(x1, y1, x2 - x1, y2 - y1);
    return true;
  }

  // inter-edges

  /** Whether e is an inter-edge. */
  public boolean isInterEdge(Edge e) {
    return interEdges.containsKey(e);
  }

  /** Makes e an inter-edge with the given real ends. */
  public void convertToInterEdge(Edge e, Node realSource, Node realTarget) {
    // Fired before the change, so listeners can still read the old real ends.
    fire(HierarchyEvent.INTER_EDGE_CHANGED, e, e.getGraph(), null);
    interEdges.put(e, new Node[]{realSource, realTarget});
  }

  /** Makes e a normal edge; its real ends are forgotten. */
  public void convertToNormalEdge(Edge e) {
    fire(HierarchyEvent.INTER_EDGE_CHANGED, e, e.getGraph(), null);
    interEdges.remove(e);
  }

  /** Returns the real source of an inter-edge, or the source of a normal edge. */
  public Node getRealSource(Edge e) {
    Node[] r = (Node[]) interEdges.get(e);
    // An element may be null if null was passed to convertToInterEdge.
    return r != null ? r[0] : e.source();
  }

  /** Returns the real target of an inter-edge, or the target of a normal edge. */
  public Node getRealTarget(Edge e) {
    Node[] r = (Node[]) interEdges.get(e);
    return r != null ? r[1] : e.target();
  }

  // folding

  /**
   * Closes a group: its descendants move into a new inner graph and the group becomes a folder.
   * Edges between the content and the outside end at the folder and become inter-edges that
   * remember their real ends.
   */
  public void closeGroup(Node group) {
    Graph g = group.getGraph();
    NodeList content = new NodeList();
    collectDescendants(group, content);
    // Holds nested group content but not the content of nested folders, which stays in their inner
    // graphs.
    Set inside = new HashSet(content);
    EdgeList crossing = new EdgeList();
    for (NodeCursor nc = content.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // An edge crosses when at least one end is outside the content; the contains check keeps
        // each edge once.
        if (!(inside.contains(e.source()) && inside.contains(e.target())) && !crossing.contains(e)) {
          crossing.add(e);
        }
      }
    }
    Graph inner = graphFactory.createGraph(g);
    for (EdgeCursor ec = crossing.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Real ends are read before rewiring, so an edge that is already an inter-edge keeps its
      // deeper real ends.
      Node rs = getRealSource(e);
      Node rt = getRealTarget(e);
      g.changeEdge(e, inside.contains(e.source()) ? group : e.source(), inside.contains(e.target()) ? group : e.target());
      convertToInterEdge(e, rs, rt);
    }
    // Edges are rewired first, so when the content moves, no remaining edge joins it to the
    // outside.
    g.moveSubGraph(content, inner);
    convertToFolderNode(group, inner);
  }

  /** Adds the descendants of a group; a folder's content stays in its own inner graph. */
  private void collectDescendants(Node group, NodeList out) {
    for (NodeCursor nc = getChildren(group); nc.ok(); nc.next()) {
      out.add(nc.node());
      if (isGroupNode(nc.node())) {
        collectDescendants(nc.node(), out);
      }
    }
  }

  /**
   * Opens a folder: the content of its inner graph moves into the folder's graph as children of
   * the folder, which becomes a group. Inter-edges at the folder are reconnected to their real
   * ends, or to the folder holding them, and become normal edges when they reach both real ends.
   */
  public void openFolder(Node folder) {
    Graph g = folder.getGraph();
    Graph inner = getInnerGraph(folder);
    NodeList content = new NodeList();
    // The snapshot is taken before moving, because the move empties the inner graph.
    for (NodeCursor nc = inner.nodes(); nc.ok(); nc.next()) {
      content.add(nc.node());
    }
    // Taken before the move and the kind change, because afterwards getChildren(folder) no longer
    // reads the inner graph.
    NodeList top = new NodeList();
    for (NodeCursor nc = getChildren(folder); nc.ok(); nc.next()) {
      top.add(nc.node());
    }
    inner.moveSubGraph(content, g);
    convertToGroupNode(folder);
    for (NodeCursor nc = top.nodes(); nc.ok(); nc.next()) {
      // Nested content keeps its recorded parents, which now share the folder's graph again.
      parents.put(nc.node(), folder);
    }
    // Collected first, because changeEdge alters the folder's edges during iteration.
    EdgeList at = new EdgeList();
    for (EdgeCursor ec = folder.edges(); ec.ok(); ec.next()) {
      if (isInterEdge(ec.edge())) {
        at.add(ec.edge());
      }
    }
    for (EdgeCursor ec = at.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node rs = getRealSource(e);
      Node rt = getRealTarget(e);
      Node s = e.source() == folder ? representative(rs, g) : e.source();
      Node t = e.target() == folder ? representative(rt, g) : e.target();
      // An end with no representative in g leaves the edge at the folder.
      if (s != null && t != null) {
        g.changeEdge(e, s, t);
        // The edge becomes normal only when both ends are the real ones; otherwise it stays an
        // inter-edge with its real ends kept.
        if (s == rs && t == rt) {
          convertToNormalEdge(e);
        }
      }
    }
  }

  /** Returns n, or the folder node in g that holds n; null if there is none. */
  private Node representative(Node n, Graph g) {
    while (n != null && n.getGraph() != g) {
      // Climbs through the anchoring folders until it reaches g, or the root, where the result is
      // null.
      n = n.getGraph() == null ? null : getAnchorNode(n.getGraph());
    }
    return n;
  }
}
