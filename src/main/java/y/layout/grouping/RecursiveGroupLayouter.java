/*
 * Runs a core layouter once per group and once more on the top level, so every group is laid out
 * as if it were flat. Before the loop, doLayout saves the port offsets of strongly constrained
 * edges and detaches the grouping data providers. It then walks the root's descendant list from
 * its last entry back to the first. Each group's children are shown as one partition, crossing
 * edges are rerouted to the visible group nodes, the core layout runs, and the group is resized
 * and its location recorded. Then the rerouted edges get their real endpoints back. Finally
 * translateSubtree moves each group's contents by the distance the group moved, and the saved
 * ports and providers are put back.
 */
package y.layout.grouping;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.GraphPartitionManager;

/**
 * A layout algorithm that allows to lay out group nodes with any nested
 * layout algorithm.
 * <p>
 * Besides a core layout algorithm, this layout stage takes a
 * {@link y.layout.grouping.GroupBoundsCalculator} parameter to be able to
 * calculate the bounds of group nodes from the bounds of the child content.
 * </p>
 * <p>
 *   The algorithm works as follows:
 *   The group nodes are processed from the innermost to the outermost level. For each group
 *   node only the partition of its children is made visible. Edges crossing the group boundary
 *   whose other end is visible (directly or through a representative) are temporarily
 *   connected to the group node itself. The core layout algorithm is then run on this
 *   partition, after which the group bounds are calculated with the specified
 *   <code>GroupBoundsCalculator</code> strategy. Finally the top level is laid out and the
 *   contents of each group are moved along with their group node.
 * </p>
 *
 * @see y.layout.grouping.GroupBoundsCalculator
 * @see y.layout.grouping.MinimumSizeGroupBoundsCalculator
 * @see y.layout.grouping.Grouping
 */
public class RecursiveGroupLayouter extends AbstractLayoutStage
{

  /**
   * Maps each processed group node to its upper-left corner right after its own contents were laid
   * out. It exists only while doLayout runs with a core layouter; translateSubtree and
   * nodeDisplacement compare the group's current location against it.
   */
  private NodeMap nodeOriginalLocations;
  /**
   * Per-edge flag, live only during translateSubtree, so that each edge's bends are shifted at
   * most once even when the edge is reached from both endpoints or through group in/out lists.
   */
  private EdgeMap processedEdges;

  /**
   * When null, processed groups are only unhidden and keep their current size and location.
   */
  private GroupBoundsCalculator groupBoundsCalculator;

  /**
   * The grouping providers are taken off the graph while the core layouter runs, and
   * restoreDataProviders puts these exact instances back afterwards.
   */
  private DataProvider savedNodeIds;
  private DataProvider savedParentNodeIds;
  private DataProvider savedGroupData;

  /**
   * Edge to real endpoint, for each edge whose end was moved onto a group node by
   * reconnectEdgesToGroups; restoreEdgeEndpoints reads these entries to move the ends back.
   */
  private Map originalSourceNodes;
  private Map originalTargetNodes;
  /**
   * Relative port offsets of edges with strong port constraints, captured before any layout and
   * written back by restoreEdgePointRels.
   */
  private Map savedSourcePoints;
  private Map savedTargetPoints;

  /**
   * Read once per grouped layout by initState; either may be null, and then that end is not saved.
   */
  private DataProvider sourcePortConstraints;
  private DataProvider targetPortConstraints;

  /**
   * Creates a new instance of <code>RecursiveGroupLayouter</code> without
   * a core layout algorithm and
   * uses a default strategy to calculate the bounds of processed groups.
   *
   * @see #setCoreLayouter(y.layout.Layouter)
   * @see #setGroupBoundsCalculator(GroupBoundsCalculator)
   */
  public RecursiveGroupLayouter()
  {
    // With no core layouter, doLayout on a grouped graph only unhides and resizes groups through
    // the bounds calculator; no child node or bend is moved by a layout.
    this(null, new MinimumSizeGroupBoundsCalculator());
  }

  /**
   * Creates a new instance of <code>RecursiveGroupLayouter</code> with
   * the given fallback layout algorithm and
   * uses a default strategy to calculate the bounds of processed groups.
   *
   * @param layout The fallback layouter
   * @see #setCoreLayouter(y.layout.Layouter)
   * @see #setGroupBoundsCalculator(GroupBoundsCalculator)
   */
  public RecursiveGroupLayouter(Layouter layout)
  {
    this(layout, new MinimumSizeGroupBoundsCalculator());
  }

  /**
   * Creates a new instance of <code>RecursiveGroupLayouter</code> with
   * the given fallback layout algorithm and the given strategy to calculate
   * the bounds of processed groups.
   *
   * @param layout The fallback layouter
   * @param boundsCalculator The strategy for calculating group bounds
   * @see #setCoreLayouter(y.layout.Layouter)
   * @see #setGroupBoundsCalculator(GroupBoundsCalculator)
   */
  public RecursiveGroupLayouter(Layouter layout,
                                GroupBoundsCalculator boundsCalculator)
  {
    setCoreLayouter(layout);
    // May be null; see the else branch in doLayout.
    groupBoundsCalculator = boundsCalculator;
  }

  /**
   * Accepts any non-null graph, even when no core layouter is set.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return graph != null;
  }

  public void doLayout(final LayoutGraph graph)
  {
    Layouter fallbackLayouter = getCoreLayouter();
    // A graph without groups goes straight to the core layouter, and none of the saved state is
    // set up.
    if (Grouping.isGrouped(graph)) {

      final Grouping grouping = new Grouping(graph);
      // Must run before saveEdgePointRels, which writes into the maps created here and reads the
      // port constraint providers fetched here.
      initState(graph);

      // The id providers are read before extractDataProviders removes them from the graph at the
      // next steps; after that the graph no longer holds them.
      final DataProvider parentIds = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      final GraphPartitionManager partitionManager =
              new GraphPartitionManager(graph, parentIds);
      final DataProvider ids = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);

      // Recorded locations are only needed when a layout can move groups, so the map is created
      // only then.
      if (fallbackLayouter != null) nodeOriginalLocations = graph.createNodeMap();

      extractDataProviders(graph);
      // Ports are captured before the first core layout can change them.
      saveEdgePointRels(graph);

      Node currentNode;

      for (ListCell cell = grouping.getDescendants(grouping.getRoot()).lastCell(); cell != null; cell = cell.pred()) {
        currentNode = (Node) cell.getInfo();
        
        // Plain nodes are laid out as members of their parent's partition, so only groups start a
        // pass.
        if (!grouping.isGroupNode(currentNode)) continue;
        // Shows only the nodes whose parent id is this group's id. The group node itself is not
        // among them, which is why it is unhidden below.
        partitionManager.displayPartition(ids.get(currentNode));

        if (fallbackLayouter != null) {
          // Ends of crossing edges that sit inside nested, already processed groups are moved onto
          // those visible group nodes, so the core layouter sees the connections.
          reconnectEdgesToGroups(graph, grouping);
          fallbackLayouter.doLayout(graph);
        }

        if (groupBoundsCalculator != null) {
          // Bounds come from the children while they are still at the positions the core layouter
          // just gave them.
          Rectangle2D bounds =
                  groupBoundsCalculator.calculateBounds(graph, currentNode,
                          grouping.getChildren(currentNode));
          // Unhidden first so that the size and location below apply to a node that is part of the
          // graph again.
          graph.unhide(currentNode);
          graph.setSize(currentNode, bounds.getWidth(), bounds.getHeight());
          graph.setLocation(currentNode, bounds.getX(), bounds.getY());
        } else {
          graph.unhide(currentNode);
        }

        if (fallbackLayouter != null) {
          NodeLayout currentNodeLayout = graph.getNodeLayout(currentNode);
          // This is the reference point for the later shift. If the group is here at (100,50) and
          // the top-level layout puts it at (400,80), its contents later move by (300,30).
          final Point2D.Double originalLocation =
                  new Point2D.Double(currentNodeLayout.getX(),
                          currentNodeLayout.getY());
          nodeOriginalLocations.set(currentNode, originalLocation);
          // Runs after the location is recorded, because accumulatedOffset, used while restoring,
          // reads recorded locations.
          restoreEdgeEndpoints(graph, grouping);
        }
      }

      // show the partition of the top level nodes
      NodeList topLevelNodes = grouping.getChildren(grouping.getRoot());
      // Uses the parent id of the first top-level node as the id of the whole top level, which
      // relies on every top-level node having the same parent id; with no top-level nodes it
      // passes null.
      partitionManager.displayPartition(topLevelNodes != null && topLevelNodes.size() > 0
              ? parentIds.get(topLevelNodes.firstNode()) : null);
      
      if (fallbackLayouter != null) {
        reconnectEdgesToGroups(graph, grouping);
        fallbackLayouter.doLayout(graph);
        restoreEdgeEndpoints(graph, grouping);
      }

      // Everything is made visible again before translation, because translateSubtree walks nodes
      // and edges of all levels.
      partitionManager.unhideAll();

      if (fallbackLayouter != null) {
        processedEdges = graph.createEdgeMap();
        // Starts at the root with zero offset, since top-level nodes already stand where the last
        // layout put them.
        translateSubtree(graph, grouping, grouping.getRoot(), 0, 0);
        graph.disposeEdgeMap(processedEdges);
        processedEdges = null;
      }
      
      // Ports are restored after all moves, so translation cannot undo them; data providers are
      // restored last.
      restoreEdgePointRels(graph);
      restoreDataProviders(graph);

      // Disposed only when it was created, matching the condition at map creation.
      if (fallbackLayouter != null) graph.disposeNodeMap(nodeOriginalLocations);
      nodeOriginalLocations = null;
      grouping.dispose();

    } else {
      if (fallbackLayouter != null) fallbackLayouter.doLayout(graph);
    }
  }

  /**
   * Shifts every child of subtreeRoot by (dx,dy) and shifts the bends of edges that were laid out
   * on this level. It then recurses into each group child, passing the distance that group has
   * moved since its own layout. Because the child's location already includes (dx,dy), that
   * distance carries the parent's shift down.
   */
  private void translateSubtree(LayoutGraph graph, Grouping grouping,
                                Node subtreeRoot, double dx, double dy)
  {
    Node child;
    NodeLayout layout;
    NodeCursor children = grouping.getChildren(subtreeRoot).nodes();
    
    while (children.ok()) {
      child = children.node();
      layout = graph.getNodeLayout(child);
      layout.setLocation(layout.getX() + dx, layout.getY() + dy);

      EdgeCursor edges = child.edges();
      while (edges.ok()) {
        Edge currentEdge = edges.edge();
        // Edges are visited from both endpoints and from group edge lists; the flag stops a second
        // shift.
        if (!processedEdges.getBool(currentEdge)) {
          Node opposite = currentEdge.opposite(child);
          // The bends move when the other end is a sibling, or when grouping reports a
          // representative of it under the child's parent; such edges were routed together with
          // this level.
          if (grouping.getParent(opposite) == subtreeRoot ||
              grouping.getRepresentative(opposite, grouping.getParent(child)) != null
              ) {
            translateEdgeBends(graph, currentEdge, dx, dy);
            processedEdges.setBool(currentEdge, true);
          }
        }
        edges.next();
      }

      // For a group child, the crossing edges in and out of it are also shifted. This applies only
      // when neither endpoint has a representative under the other endpoint's parent, so the edges
      // already taken by the check above are left out.
      if (grouping.isGroupNode(child)) {
        edges = grouping.getEdgesGoingIn(child).edges();
        while (edges.ok()) {
          Edge currentEdge = edges.edge();
          if (!processedEdges.getBool(currentEdge)) {
            Node source = currentEdge.source();
            Node target = currentEdge.target();
            if (grouping.getRepresentative(source, grouping.getParent(target)) == null &&
                grouping.getRepresentative(target, grouping.getParent(source)) == null
                ) {
              translateEdgeBends(graph, currentEdge, dx, dy);
              processedEdges.setBool(currentEdge, true);
            }
          }
          edges.next();
        }

        edges = grouping.getEdgesGoingOut(child).edges();
        while (edges.ok()) {
          Edge currentEdge = edges.edge();
          if (!processedEdges.getBool(currentEdge)) {
            Node source = currentEdge.source();
            Node target = currentEdge.target();
            if (grouping.getRepresentative(source, grouping.getParent(target)) == null &&
                grouping.getRepresentative(target, grouping.getParent(source)) == null
                ) {
              translateEdgeBends(graph, currentEdge, dx, dy);
              processedEdges.setBool(currentEdge, true);
            }
          }
          edges.next();
        }

        // move the group's content by the distance the group node moved since its own layout
        final Point2D.Double originalLocation =
                (Point2D.Double) nodeOriginalLocations.get(child);
        // Example: a nested group recorded at (10,10) that now stands at (310,40) after its parent
        // moved by (300,30) yields (300,30) for its own children.
        double x = layout.getX() - originalLocation.x;
        double y = layout.getY() - originalLocation.y;
        // Recursion depth equals the group nesting depth.
        translateSubtree(graph, grouping, child, x, y);
      }

      children.next();
    }
  }

  /**
   * Moves only the control points of the edge; its source and target points are stored relative to
   * the nodes, so they follow the nodes.
   */
  private void translateEdgeBends(LayoutGraph graph, Edge currentEdge, double dx, double dy)
  {
    EdgeLayout edgeLayout = graph.getEdgeLayout(currentEdge);
    YPoint p;
    for (int i = 0; i < edgeLayout.pointCount(); ++i) {
      p = edgeLayout.getPoint(i);
      edgeLayout.setPoint(i, p.x + dx, p.y + dy);
    }
  }

  /**
   * Gets the strategy for determining the bounds of processed group nodes.
   * @return The current strategy for determining group bounds.
   * @see #setGroupBoundsCalculator(GroupBoundsCalculator)
   */
  public GroupBoundsCalculator getGroupBoundsCalculator()
  {
    return groupBoundsCalculator;
  }

  /**
   * Sets the strategy for determining the bounds of processed group nodes.
   * @param groupBoundsCalculator The new strategy for determining group bounds.
   * @see #getGroupBoundsCalculator()
   */
  public void setGroupBoundsCalculator(GroupBoundsCalculator groupBoundsCalculator)
  {
    this.groupBoundsCalculator = groupBoundsCalculator;
  }

  /**
   * Saves each grouping provider and then removes it; restoreDataProviders must be called
   * afterwards to put them back.
   */
  private void extractDataProviders(LayoutGraph graph)
  {
    savedGroupData = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    savedNodeIds = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    savedParentNodeIds = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
    graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
    graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
  }

  private void restoreDataProviders(LayoutGraph graph)
  {
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, savedGroupData);
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, savedNodeIds);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, savedParentNodeIds);
  }

  /**
   * Only edges whose constraint on that end is strong get an entry; all other ports may keep
   * whatever the layout produced.
   */
  private void saveEdgePointRels(LayoutGraph graph)
  {
    Edge edge;
    EdgeCursor edges = graph.edges();
    while (edges.ok()) {
      edge = edges.edge();
      if (sourcePortConstraints != null && hasStrongPortConstraint(edge,sourcePortConstraints)) {
        final YPoint sourcePoint = graph.getSourcePointRel(edge);
        savedSourcePoints.put(edge, sourcePoint);
      }
      if (targetPortConstraints != null && hasStrongPortConstraint(edge,targetPortConstraints)) {
        final YPoint targetPoint = graph.getTargetPointRel(edge);
        savedTargetPoints.put(edge, targetPoint);
      }
      edges.next();
    }
  }

  /**
   * A saved point is written back only when it differs from the current one; edges without an
   * entry are left alone.
   */
  private void restoreEdgePointRels(LayoutGraph graph)
  {
    Edge edge;
    EdgeCursor edges = graph.edges();
    while (edges.ok()) {
      edge = edges.edge();
      final YPoint sourcePoint = (YPoint) savedSourcePoints.get(edge);
      if (sourcePoint != null && graph.getSourcePointRel(edge).compareTo( sourcePoint ) != 0)
        graph.setSourcePointRel(edge, sourcePoint);
      final YPoint targetPoint = (YPoint) savedTargetPoints.get(edge);
      if (targetPoint != null && graph.getTargetPointRel(edge).compareTo( targetPoint ) != 0)
        graph.setTargetPointRel( edge, targetPoint );
      edges.next();
    }
  }

  /**
   * New maps on every grouped layout keep rerouted endpoints and saved ports from an earlier run
   * out of this one.
   */
  private void initState(LayoutGraph graph)
  {
    originalSourceNodes = new HashMap();
    originalTargetNodes = new HashMap();
    savedSourcePoints = new HashMap();
    savedTargetPoints = new HashMap();
    sourcePortConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    targetPortConstraints = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
  }

  /**
   * Visits each visible group node. For the crossing edges entering it, the target becomes the
   * group; for those leaving it, the source becomes the group. The real endpoint is recorded, and
   * the absolute port is kept at the spot where the real endpoint will be once the nested groups
   * in between have moved.
   */
  private void reconnectEdgesToGroups(LayoutGraph graph, Grouping grouping)
  {
    Edge edge;
    Node source, target, representative;
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node child = nodes.node();
      if (!grouping.isGroupNode(child)) continue;

      // edges entering the group: their target end is moved to the group node
      for (EdgeCursor incoming = grouping.getEdgesGoingIn(child).edges();
           incoming.ok(); incoming.next()) {
        edge = incoming.edge();
        target = edge.target();
        // An edge already attached to the group itself needs no rerouting.
        if (target == child) continue;

        // If the outside end is visible, the edge is rerouted and unhidden so the core layouter
        // routes it.
        if (edge.source().getGraph() != null) {
          originalTargetNodes.put(edge, edge.target());
          YPoint oldTargetPoint = graph.getTargetPointAbs(edge);
          // accumulatedOffset sums the shifts of the groups between the real target and this
          // group. For example, if one such group has moved by (5,0), a port at (20,30) is placed
          // at (25,30).
          YPoint offset =
                  accumulatedOffset(graph, grouping, edge.target(), child);
          graph.changeEdge(edge, edge.source(), child);
          graph.setTargetPointAbs(edge,
                  new YPoint(oldTargetPoint.x + offset.x,
                          oldTargetPoint.y + offset.y));
          if (edge.getGraph() == null) graph.unhide(edge);
          continue;
        }
        // If the outside end is hidden, the edge is rerouted only when that end has a visible
        // representative under this group's parent. Unlike the branch above, the edge is not
        // unhidden here.
        representative = grouping.getRepresentative(edge.source(), grouping.getParent(child));
        if (representative == null || representative.getGraph() == null) continue;
        originalTargetNodes.put(edge, edge.target());
        YPoint oldTargetPoint = graph.getTargetPointAbs(edge);
        YPoint offset =
                accumulatedOffset(graph, grouping, edge.target(), child);
        graph.changeEdge(edge, edge.source(), child);
        graph.setTargetPointAbs(edge,
                new YPoint(oldTargetPoint.x + offset.x,
                        oldTargetPoint.y + offset.y));
      }

      // edges leaving the group: their source end is moved to the group node
      for (EdgeCursor outgoing = grouping.getEdgesGoingOut(child).edges();
           outgoing.ok(); outgoing.next()) {
        edge = outgoing.edge();
        source = edge.source();
        if (source == child) continue;

        if (edge.target().getGraph() != null) {
          originalSourceNodes.put(edge, edge.source());
          YPoint oldSourcePoint = graph.getSourcePointAbs(edge);
          YPoint offset =
                  accumulatedOffset(graph, grouping, edge.source(), child);
          graph.changeEdge(edge, child, edge.target());
          graph.setSourcePointAbs(edge,
                  new YPoint(oldSourcePoint.x + offset.x,
                          oldSourcePoint.y + offset.y));
          if (edge.getGraph() == null) graph.unhide(edge);
          continue;
        }
        representative = grouping.getRepresentative(edge.target(), grouping.getParent(child));
        if (representative == null || representative.getGraph() == null) continue;
        originalSourceNodes.put(edge, edge.source());
        YPoint oldSourcePoint = graph.getSourcePointAbs(edge);
        YPoint offset =
                accumulatedOffset(graph, grouping, edge.source(), child);
        graph.changeEdge(edge, child, edge.target());
        graph.setSourcePointAbs(edge,
                new YPoint(oldSourcePoint.x + offset.x,
                        oldSourcePoint.y + offset.y));
      }
    }
  }

  /**
   * Undoes reconnectEdgesToGroups for every edge with a recorded endpoint: the port is moved back
   * by the offset of the groups between the real node and the current end's parent, and the edge
   * is hidden. The edges are copied into a list first, because hiding them changes graph.edges()
   * during the loop. Sources are restored in the first pass and targets in the second.
   */
  private void restoreEdgeEndpoints(LayoutGraph graph, Grouping grouping)
  {
    EdgeList es = new EdgeList(graph.edges());
    Node source, target;
    Edge edge;
    for (EdgeCursor edges = es.edges(); edges.ok(); edges.next()) {
      edge = edges.edge();

      source = (Node) originalSourceNodes.get(edge);
      if (source != null) {
        YPoint oldSourcePoint = graph.getSourcePointAbs(edge);
        YPoint offset =
                accumulatedOffset(graph, grouping, source,
                        grouping.getParent(edge.source()));
        graph.changeEdge(edge, source, edge.target());
        graph.setSourcePointAbs(edge,
                new YPoint(oldSourcePoint.x - offset.x,
                        oldSourcePoint.y - offset.y));
        // Hidden again so the next partition shown starts without this edge.
        if (edge.getGraph() != null) graph.hide(edge);
      }
    }
    for (EdgeCursor edges = es.edges(); edges.ok(); edges.next()) {
      edge = edges.edge();

      target = (Node) originalTargetNodes.get(edge);
      if (target != null) {
        YPoint oldTargetPoint = graph.getTargetPointAbs(edge);
        YPoint offset =
                accumulatedOffset(graph, grouping, target,
                        grouping.getParent(edge.target()));
        graph.changeEdge(edge, edge.source(), target);
        graph.setTargetPointAbs(edge,
                new YPoint(oldTargetPoint.x - offset.x,
                        oldTargetPoint.y - offset.y));
        if (edge.getGraph() != null) graph.hide(edge);
      }
    }
  }

  /**
   * True only for a non-null constraint that is strong; weak or missing constraints give false.
   */
  private boolean hasStrongPortConstraint(Edge edge, DataProvider portConstraints)
  {
    final PortConstraint pc = (PortConstraint) portConstraints.get(edge);
    return pc != null && pc.isStrong();
  }

  /**
   * Current location minus recorded location, so a group recorded at (100,50) and now at (400,80)
   * gives (300,30). It is zero when no location is recorded or no map exists.
   */
  private YPoint nodeDisplacement(LayoutGraph graph, Node node)
  {
    YPoint disp = null;
    final NodeLayout nodeLayout = graph.getNodeLayout(node);
    if (nodeOriginalLocations != null) {
      final Point2D.Double originalLocation =
              (Point2D.Double) nodeOriginalLocations.get(node);
      if (originalLocation != null) {
        disp = new YPoint(nodeLayout.getX() - originalLocation.x,
                nodeLayout.getY() - originalLocation.y);
      }
    }
    return disp != null ? disp : new YPoint();
  }

  /**
   * Sums the displacements of the ancestors of node, starting at its parent and stopping before
   * group. If group is not an ancestor, the walk goes on until getParent returns null. Without
   * recorded locations the offset is zero.
   */
  private YPoint accumulatedOffset(LayoutGraph graph, Grouping grouping, Node node, Node group)
  {
    YPoint offset = new YPoint();
    if (nodeOriginalLocations != null) {

      Node parent = grouping.getParent(node);
      while (parent != null && parent != group) {
        offset = YPoint.add(offset, nodeDisplacement(graph, parent));
        parent = grouping.getParent(parent);
      }
    }
    return offset;
  }
}
