package y.view;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.EdgeMapAdapter;
import y.util.NodeMapAdapter;
import y.view.hierarchy.HierarchyManager;

/**
 * This class provides several utility methods for manipulating selection sets,
 * as well as methods to provide information about selections.
 */
public abstract class Selections {
  /**
   * Only static helpers live here; no instance is ever created.
   */
  private Selections() {
  }

  /**
   * Selects all nodes of <code>graph</code> together with the bends of the
   * self loops at these nodes.
   * 
   * @see Selections#selectNodeAndSelfLoopBends
   */
  public static void selectNodesAndSelfLoopBends(final Graph2D graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      selectNodeAndSelfLoopBends(graph, nc.node());
    }
  }

  /**
   * Utility method that selects and when <code>n</code> has a self loop
   * attached the <code>n</code>'s self-loop bends are also selected.
   * 
   * @see #selectNodesAndSelfLoopBends
   * @see #deselectNodeAndSelfLoopBends
   */
  public static void selectNodeAndSelfLoopBends(final Graph2D graph,
      final Node n) {
    graph.setSelected(n, true);
    // A self loop is both an out- and an in-edge of n, so scanning out-edges alone reaches each
    // loop exactly once. Bends of other edges at n are left as they are.
    final EdgeCursor ec = n.outEdges();
    for (; ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      if (e.isSelfLoop()) {
        for (BendCursor bc = graph.getRealizer(e).bends(); bc.ok(); bc.next()) {
          final Bend bend = bc.bend();
          bend.setSelected(true);
        }
      }
    }
  }

  /**
   * Utility method that deselects and when <code>n</code> has a self loop
   * attached the <code>n</code>'s self-loop bends are also deselected.
   * 
   * @see #selectNodesAndSelfLoopBends
   * @see #selectNodeAndSelfLoopBends
   */
  public static void deselectNodeAndSelfLoopBends(final Graph2D graph,
      final Node n) {
    graph.setSelected(n, false);
    // As in selecting, out-edges alone reach each self loop once.
    final EdgeCursor ec = n.outEdges();
    for (; ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      if (e.isSelfLoop()) {
        for (BendCursor bc = graph.getRealizer(e).bends(); bc.ok(); bc.next()) {
          final Bend bend = bc.bend();
          bend.setSelected(false);
        }
      }
    }
  }

  /**
   * Creates a data provider, which is backed by the selection state of the
   * nodes and edges of a given <code>Graph2D</code>.
   */
  public static DataProvider createSelectionDataProvider(final Graph2D graph) {
    // Reads and writes go through to the graph, so the provider always shows the current selection
    // rather than a snapshot.
    return new SelectionDataProvider(
        createSelectionNodeMap(graph),
        createSelectionEdgeMap(graph));
  }

  /**
   * Creates a node map, which is backed by the node selection state of a given
   * <code>Graph2D</code>.
   */
  public static NodeMap createSelectionNodeMap(final Graph2D graph) {
    return new SelectionNodeMap(graph);
  }

  /**
   * Creates an edge map, which is backed by the edge selection state of a given
   * <code>Graph2D</code>.
   */
  public static EdgeMap createSelectionEdgeMap(final Graph2D graph) {
    return new SelectionEdgeMap(graph);
  }

  /**
   * Extends the selection of <code>graph</code> along the grouping hierarchy.
   * For every selected group node and every selected ancestor group of a
   * selected node, the unselected descendants and the unselected bends of
   * edges inside that group are collected. Unselected ancestor groups of
   * selected nodes are collected as well, and their contents are not.
   * Nothing is done if the graph has no hierarchy manager.
   * 
   * @param graph
   *          the graph, for which to find the selections
   * @param result
   *          if not <code>null</code>, will be filled with the unselected
   *          descendants of the collected groups
   * @param parentGroups
   *          will be filled with the unselected ancestor groups of selected
   *          nodes
   * @param bends
   *          if not <code>null</code>, will be filled with the unselected
   *          bends of edges inside the collected groups
   */
  public static void findExtendedGroupingSelection(final Graph2D graph,
      final NodeList result,
      final NodeList parentGroups,
      final BendList bends) {
    final HierarchyManager hm = HierarchyManager.getInstance(graph);
    if (hm == null) {
      return;
    }

    // Indexed by node index, so it relies on this graph's indices running from 0 to N()-1. It
    // marks groups whose walk or contents were already handled, so an ancestor shared by many
    // selected nodes is processed once.
    final boolean[] visited = new boolean[graph.N()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      if (!graph.isSelected(n)) {
        continue;
      }
      // A group that is already marked was collected earlier as a selected ancestor of another
      // node.
      if (hm.isGroupNode(n) && !visited[n.index()]) {
        collectGroupSelection(hm, graph, n, n, result, bends, visited);
      }
      // Walks upward from the direct parent until it leaves the group hierarchy.
      for (Node p = hm.getParentNode(n); hm.isGroupNode(p); p = hm.getParentNode(p)) {
        // An ancestor held by another graph has no valid slot in visited. A marked ancestor means
        // the chain above it was already walked, so stopping here loses nothing.
        if (p.getGraph() != graph || visited[p.index()]) {
          break;
        }

        if (graph.isSelected(p)) {
          // A selected ancestor pulls in its whole content, including the siblings of n.
          collectGroupSelection(hm, graph, p, p, result, bends, visited);
        } else {
          // parentGroups must be non-null once any selected node has an unselected ancestor group.
          // Marking p right after keeps it from being added twice.
          parentGroups.add(p);
        }
        visited[p.index()] = true;
      }
    }
  }

  /**
   * Recurses through every descendant of node. root stays fixed as the outermost group, so only
   * edges whose target also lies below root contribute bends.
   */
  private static void collectGroupSelection(final HierarchyManager hm,
      final Graph2D graph,
      final Node root,
      final Node node,
      final NodeList result,
      final BendList bends,
      final boolean[] visited) {
    for (NodeCursor nc = hm.getChildren(node); nc.ok(); nc.next()) {
      final Node child = nc.node();
      // With result null nothing is marked here, and visited then only guards the ancestor walk.
      if (result != null && !visited[child.index()]
          && !graph.isSelected(child)) {
        result.add(child);
        visited[child.index()] = true;
      }

      // Recursion depth equals the nesting depth of groups below root.
      if (hm.isGroupNode(child)) {
        collectGroupSelection(hm, graph, root, child, result, bends, visited);
      }

      if (bends != null) {
        for (Edge adj = child.firstOutEdge(); adj != null; adj = adj.nextOutEdge()) {
          final EdgeRealizer er = graph.getRealizer(adj);
          // Edges that leave root are skipped. Each edge is seen only from its source, so one
          // top-level call adds its bends once.
          if (er.bendCount() > 0 && hm.isAncestor(root, adj.target())) {
            for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
              if (!bc.bend().isSelected()) {
                bends.add(bc.bend());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Convenience method that checks whether the node selection of the given
   * graph is empty.
   * 
   * @param graph
   *          the graph, for which to check whether the node selection is empty
   * @return <code>true</code> if no node is selected, i.e. the selection is
   *         empty; <code>false</code> otherwise.
   */
  public static boolean isNodeSelectionEmpty(Graph2D graph) {
    // Stops at the first selected node. An empty graph counts as an empty selection.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      if (graph.isSelected(n)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Convenience method that checks whether the edge selection of the given graph
   * is empty.
   * 
   * @param graph
   *          the graph, for which to check whether the edge selection is empty
   * @return <code>true</code> if no edge is selected, i.e. the selection is
   *         empty; <code>false</code> otherwise.
   */
  public static boolean isEdgeSelectionEmpty(Graph2D graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      if (graph.isSelected(e)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Helper that invokes the {@link #updateSelectionState(Graph2D)}
   * callback-method when the selection or the structure of a graph changes.
   * While a block of graph events is open, the callback is postponed until
   * the outermost block has ended.
   *
   * @see Graph2DSelectionEvent
   * @see Graph2DSelectionListener
   */
  public static class SelectionStateObserver implements Graph2DSelectionListener, GraphListener{
    /**
     * Number of event blocks currently open; while it is above zero, callbacks are postponed.
     */
    int depth = 0;
    /**
     * Set when a change arrives and cleared once the callback has run.
     */
    boolean pending = false;
    
    /**
     * Callback for reacting on selection-state changes.
     * Does nothing by default.
     * @param graph the graph whose state has changed
     */
    protected void updateSelectionState(final Graph2D graph){
    }
    public void onGraph2DSelectionEvent(Graph2DSelectionEvent e) {
      // Set before the depth check so that a change made inside a block is remembered until the
      // block ends.
      pending = true;
      if (depth == 0){
        updateSelectionState(e.getGraph2D());
        pending = false; //invocation performed, everything is fine.
      }
    }

    public void onGraphEvent(GraphEvent e) {
      // types 12 and 13 open and close a block of events
      switch (e.getType()){
        // Each of these event types marks the selection state as stale; all other types are
        // ignored.
        case 0:
        case 1:
        case 3:
        case 5:
        case 6:
        case 7:
        case 10:
        case 11:
          pending = true;
          if (depth == 0){
            updateSelectionState((Graph2D)e.getGraph());
            pending = false;//invocation performed, everything is fine.
          }
          break;
        case 12:
          depth++;
          break;
        // Only the close that brings depth back to zero runs the postponed callback, once for all
        // changes made in the block.
        case 13:
          depth--;
          if (pending && depth == 0){
            updateSelectionState((Graph2D)e.getGraph());
            pending = false;//invocation performed, everything is fine.
          }
          break;
      }
      
    }

  }
  
  /**
   * A DataProvider that returns selection states.
   */
  private static final class SelectionDataProvider implements DataProvider {
    private NodeMap nodeMap;
    private EdgeMap edgeMap;

    SelectionDataProvider(final NodeMap nodeMap, final EdgeMap edgeMap) {
      this.nodeMap = nodeMap;
      this.edgeMap = edgeMap;
    }

    /**
     * Anything other than a node or edge reads as null here, and as false or 0 in the typed
     * getters below.
     */
    public Object get(final Object dataHolder) {
      if (dataHolder instanceof Node) {
        return nodeMap.get(dataHolder);
      } else if (dataHolder instanceof Edge) {
        return edgeMap.get(dataHolder);
      } else {
        return null;
      }
    }

    public boolean getBool(final Object dataHolder) {
      if (dataHolder instanceof Node) {
        return nodeMap.getBool(dataHolder);
      } else if (dataHolder instanceof Edge) {
        return edgeMap.getBool(dataHolder);
      } else {
        return false;
      }
    }

    public double getDouble(final Object dataHolder) {
      if (dataHolder instanceof Node) {
        return nodeMap.getDouble(dataHolder);
      } else if (dataHolder instanceof Edge) {
        return edgeMap.getDouble(dataHolder);
      } else {
        return 0;
      }
    }

    public int getInt(final Object dataHolder) {
      if (dataHolder instanceof Node) {
        return nodeMap.getInt(dataHolder);
      } else if (dataHolder instanceof Edge) {
        return edgeMap.getInt(dataHolder);
      } else {
        return 0;
      }
    }

  }


  /**
   * A NodeMap implementation that is backed by the selection state of a Graph2D.
   */
  private static final class SelectionNodeMap extends NodeMapAdapter {
    private Graph2D graph;

    SelectionNodeMap(final Graph2D graph) {
      this.graph = graph;
    }

    /**
     * A key that is not a Node throws ClassCastException.
     */
    public void setBool(final Object dataHolder, final boolean value) {
      graph.setSelected((Node) dataHolder, value);
    }

    public boolean getBool(final Object dataHolder) {
      return graph.isSelected((Node) dataHolder);
    }
  }


  /**
   * An EdgeMap implementation that is backed by the selection state of a Graph2D.
   */
  private static final class SelectionEdgeMap extends EdgeMapAdapter {
    private Graph2D graph;

    SelectionEdgeMap(final Graph2D graph) {
      this.graph = graph;
    }

    /**
     * A key that is not an Edge throws ClassCastException.
     */
    public void setBool(final Object dataHolder, final boolean value) {
      graph.setSelected((Edge) dataHolder, value);
    }

    public boolean getBool(final Object dataHolder) {
      return graph.isSelected((Edge) dataHolder);
    }
  }

}
