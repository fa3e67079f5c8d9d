package y.layout.grouping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;

/**
 * A snapshot of the group hierarchy that the {@link GroupingKeys} providers describe, below a
 * virtual root node that belongs to no graph of the caller.
 */
public class Grouping {
  private DataProvider groupDP;
  private Node root;
  private Map parents = new HashMap();
  private Map children = new HashMap();
  private Map edgesIn = new HashMap();
  private Map edgesOut = new HashMap();

  /** Reads the hierarchy of the graph. */
  public Grouping(LayoutGraph graph) {
    this.groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    // The root lives in its own new Graph, so it never equals a node of the caller's graph.
    this.root = new Graph().createNode();
    DataProvider idDP = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentDP = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    // Nodes with a null id cannot be parents. If ids repeat, the last node wins.
    Map byId = new HashMap();
    if (idDP != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Object id = idDP.get(nc.node());
        if (id != null) {
          byId.put(id, nc.node());
        }
      }
    }
    // The root always has a child list, even for an empty graph.
    children.put(root, new NodeList());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Object pid = parentDP != null ? parentDP.get(v) : null;
      Node p = pid != null ? (Node) byId.get(pid) : null;
      // A parent id that matches no node, or matches the node itself, makes the node top-level.
      if (p == null || p == v) {
        p = root;
      }
      parents.put(v, p);
      NodeList list = (NodeList) children.get(p);
      if (list == null) {
        list = new NodeList();
        children.put(p, list);
      }
      list.add(v);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // The edge is listed as going in at the target and each of its ancestors up to, but not
      // including, the first ancestor it shares with the source. For example, an edge from a
      // top-level node into group G is listed for the target and G, but not for the root.
      collectCrossing(e, e.target(), ancestors(e.source()), edgesIn);
      collectCrossing(e, e.source(), ancestors(e.target()), edgesOut);
    }
  }

  private Set ancestors(Node v) {
    Set set = new HashSet();
    // The walk ends after the root, which has no parent entry.
    for (Node n = v; n != null; n = getParent(n)) {
      set.add(n);
    }
    return set;
  }

  private void collectCrossing(Edge e, Node inner, Set outerAncestors, Map lists) {
    for (Node a = inner; a != null && !outerAncestors.contains(a); a = getParent(a)) {
      EdgeList list = (EdgeList) lists.get(a);
      if (list == null) {
        list = new EdgeList();
        lists.put(a, list);
      }
      list.add(e);
    }
  }

  /** Returns whether the graph has the providers that describe a group hierarchy. */
  public static boolean isGrouped(LayoutGraph graph) {
    return graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) != null;
  }

  /** Returns whether no node of the graph lies inside a group. */
  public static boolean isFlat(LayoutGraph graph) {
    if (!isGrouped(graph)) {
      return true;
    }
    Grouping g = new Grouping(graph);
    // The graph is flat when every node is a direct child of the root.
    boolean flat = g.getChildren(g.getRoot()).size() == graph.nodeCount();
    g.dispose();
    return flat;
  }

  /** Returns the virtual root, the parent of all top-level nodes. */
  public Node getRoot() {
    return root;
  }

  /** Returns the parent group of the node, the root for top-level nodes, null for the root. */
  public Node getParent(Node v) {
    return (Node) parents.get(v);
  }

  /** Returns the direct children of the node (the list is empty for a leaf). */
  public NodeList getChildren(Node v) {
    NodeList list = (NodeList) children.get(v);
    // For a leaf a fresh empty list is returned, so changes to it are not kept.
    return list != null ? list : new NodeList();
  }

  /** Returns all nodes inside the node, parents before their children. */
  public NodeList getDescendants(Node v) {
    NodeList result = new NodeList();
    // Each node is added when its parent is expanded, so parents always precede their children. v
    // itself is not included.
    NodeList queue = new NodeList(v);
    while (!queue.isEmpty()) {
      Node n = queue.popNode();
      for (NodeCursor nc = getChildren(n).nodes(); nc.ok(); nc.next()) {
        result.add(nc.node());
        queue.add(nc.node());
      }
    }
    return result;
  }

  /** Returns whether the node is a group node (the root counts as one). */
  public boolean isGroupNode(Node v) {
    if (v == root) {
      return true;
    }
    // Nodes outside the snapshot are never group nodes. After dispose only the root counts.
    return v != null && parents.containsKey(v) && groupDP != null && groupDP.getBool(v);
  }

  /**
   * Returns the ancestor-or-self of <code>n</code> that is a direct child of <code>group</code>,
   * or null if <code>n</code> is not inside <code>group</code>.
   */
  public Node getRepresentative(Node n, Node group) {
    // If n is the group itself, or lies outside it, the walk passes the root and returns null.
    for (Node v = n; v != null; v = getParent(v)) {
      if (getParent(v) == group) {
        return v;
      }
    }
    return null;
  }

  /** Returns the edges that enter the group from outside. */
  public EdgeList getEdgesGoingIn(Node group) {
    EdgeList list = (EdgeList) edgesIn.get(group);
    return list != null ? list : new EdgeList();
  }

  /** Returns the edges that leave the group to the outside. */
  public EdgeList getEdgesGoingOut(Node group) {
    EdgeList list = (EdgeList) edgesOut.get(group);
    return list != null ? list : new EdgeList();
  }

  /** Returns whether both ends of the edge have the same parent. */
  public boolean isNormalEdge(Edge e) {
    // Two top-level nodes share the root as parent, so an edge between them is normal.
    return getParent(e.source()) == getParent(e.target());
  }

  /** Releases the snapshot. */
  public void dispose() {
    // After this, getParent returns null and every lookup returns an empty list. Only the root
    // still answers isGroupNode with true.
    parents.clear();
    children.clear();
    edgesIn.clear();
    edgesOut.clear();
  }
}
