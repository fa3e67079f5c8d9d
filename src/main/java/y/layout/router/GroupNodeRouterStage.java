package y.layout.router;

import java.util.HashSet;
import java.util.Set;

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
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;

/**
 * A LayoutStage that modifies the core layouter, an orthogonal
 * edge router, such that it will route edges adjacent to
 * group nodes as if the group node was instead a rectangle representing
 * the placeholder node plus all descendant nodes.
 */
public class GroupNodeRouterStage extends AbstractLayoutStage
{
  boolean dummyFlag = false;

  /**
   * Data provider key used to store the "border nodes" in the current layout graph.
   */
  final static Object groupBorderNodeKey = "GroupNodeRouterStage#GROUP_BORDER_NODE_DBKEY";

  /**
   * If set, each group node's bounds are represented by a small border node
   * with a self-loop running along the group node's border.
   */
  boolean groupBorderNodes = true;

  /**
   * Creates a new GroupNodeRouterStage without a core layouter.
   */
  public GroupNodeRouterStage()
  {
  }

  /**
   * Creates a new GroupNodeRouterStage with a specified CoreLayouter.
   */
  public GroupNodeRouterStage(Layouter coreLayouter)
  {
    super(coreLayouter);
  }

  public boolean canLayout(LayoutGraph graph)
  {
    if (getCoreLayouter() == null)
      return true;

    // Temporarily puts a probe stage between this stage and its core; running doLayout then asks
    // the real core canLayout on the graph this stage would pass it, with no routing done.
    CoreLayouterSwap swap = new CoreLayouterSwap(this);

    // This runs the full group handling, and the graph changes are undone at its end. The probe's
    // canLayout then puts back the original core.
    doLayout(graph);

    return swap.canLayout(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
    OrthogonalEdgeRouter oer = findOrthogonalRouter();
    final DataProvider groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    boolean effectiveGroupBorderNodes = groupBorderNodes;

    // With zero or negative crossing cost a border self-loop would not repel edges, so no border
    // nodes are made.
    if (oer != null && oer.getCrossingCost() <= 0)
      effectiveGroupBorderNodes = false;

    if (!Grouping.isFlat(graph) && oer != null) {
      final EdgeMap edgeSourceOverrides = graph.createEdgeMap();
      final EdgeMap edgeTargetOverrides = graph.createEdgeMap();

      EdgeList groupEdges = new EdgeList();
      NodeList groupNodes = new NodeList();
      final NodeMap groupBorderMap = graph.createNodeMap();
      if (effectiveGroupBorderNodes)
        graph.addDataProvider(groupBorderNodeKey, groupBorderMap);

      Grouping g = new Grouping(graph);
      Node n;

      // Remove all group nodes, record all edges that are adjacent
      // (we will layout the graph in multiple passes excluding each
      // group node and its adjacent edges, to preserve group node
      // boundary crossings).
      NodeCursor nc = graph.nodes();

      while (nc.ok()) {
        n = nc.node();
        if (groupDP.getBool(n)) {
          groupEdges.addAll(n.edges());
          groupNodes.add(n);
          if (effectiveGroupBorderNodes) {
            final Node gbNode = graph.createNode();
            NodeLayout nl = graph.getLayout(n);
            // The border node is as small as the router's minimum distance and centred on the
            // group's corner. Its self-loop runs along the other three corners, so edges crossing
            // the border are charged crossing costs.
            graph.setSize(gbNode, oer.getMinimumDistance(), oer.getMinimumDistance());
            graph.setCenter(gbNode, nl.getX(), nl.getY());
            YList borderPoints = new YList();
            borderPoints.add(new YPoint(nl.getX() + nl.getWidth(), nl.getY()));
            borderPoints.add(new YPoint(nl.getX() + nl.getWidth(), nl.getY() + nl.getHeight()));
            borderPoints.add(new YPoint(nl.getX(), nl.getY() + nl.getHeight()));
            Edge grEdge = graph.createEdge(gbNode, gbNode);
            graph.setPoints(grEdge, borderPoints);
            groupBorderMap.setBool(gbNode, true);
          }

          graph.hide(n);
        }
        nc.next();
      }

      final DataProvider selectedNodes = graph.getDataProvider(Layouter.SELECTED_NODES);
      final DataProvider selectedEdges = graph.getDataProvider(Layouter.SELECTED_EDGES);

      final byte origSphere = oer.getSphereOfAction();

      // First pass: route only edges that touch no group node (they are hidden) and honour the
      // caller's original sphere of action. Border self-loops are never rerouted, except in sphere
      // 4, where the check skips them.
      final DataProviderAdapter innerEdgeFilter =
          new DataProviderAdapter() {
            public boolean getBool(Object dataHolder)
            {
              Edge e = (Edge)dataHolder;
              if (origSphere == 2 && !selectedEdges.getBool(e))
                return false;
              if (origSphere == 4) {
                if (!selectedNodes.getBool(e.source()) && !selectedNodes.getBool(e.target()))
                  return false;
              }
              else if (groupBorderMap.getBool(e.source())) {
                return false;
              }

              return true;
            }
          };

      // Sphere 2 makes the router take SELECTED_EDGES, so the filters below choose which edges
      // each pass routes.
      oer.setSphereOfAction((byte) 2);
      graph.addDataProvider(Layouter.SELECTED_EDGES, innerEdgeFilter);
      getCoreLayouter().doLayout(graph);

      // Later passes route only edges with a group node end, within the same selection rules as
      // the first pass.
      final DataProviderAdapter outerEdgeFilter =
          new DataProviderAdapter() {
            public boolean getBool(Object dataHolder)
            {
              Edge e = (Edge)dataHolder;
              if (origSphere == 2 && !selectedEdges.getBool(e))
                return false;
              if (origSphere == 4) {
                if (!selectedNodes.getBool(e.source()) && !selectedNodes.getBool(e.target()))
                  return false;
              }
              else if (groupBorderMap.getBool(e.source())) {
                return false;
              }

              return groupDP.getBool(e.source())
                  || groupDP.getBool(e.target());
            }
          };

      graph.addDataProvider(Layouter.SELECTED_EDGES, outerEdgeFilter);

      ListCell lc;
      // Starts as every edge that touched a group node; each pass removes the edges it routes, so
      // the loop ends once this list is empty.
      EdgeList pendingEdges = new EdgeList(groupEdges.edges());
      Set blockedNodes = new HashSet();
      boolean replaceSrc;
      boolean replaceTgt;
      Edge e;
      Node groupEnd;
      Node parent;
      EdgeList laterEdges = new EdgeList();
      EdgeCursor ec;

      for (;;) {
        laterEdges.clear();
        blockedNodes.clear();

        // Pick the edges of this pass: an edge is skipped if one of its end nodes
        // lies in the hierarchy of a group node already touched in this pass.
        lc = pendingEdges.firstCell();
        // An edge enters this pass only if neither end is an ancestor or descendant of a group end
        // already chosen in this pass, so one pass never unhides a group node together with a node
        // nested in it or above it.
        while (lc != null) {
          e = (Edge) lc.getInfo();
          if (!blockedNodes.contains(e.source()) && !blockedNodes.contains(e.target())) {
            replaceSrc = !graph.contains(e.source());
            replaceTgt = !graph.contains(e.target());

            if (replaceSrc) {
              parent = g.getParent(e.source());
              while (parent != null) {
                blockedNodes.add(parent);
                parent = g.getParent(parent);
              }
              blockedNodes.addAll(g.getDescendants(e.source()));
            }
            if (replaceTgt) {
              parent = g.getParent(e.target());
              while (parent != null) {
                blockedNodes.add(parent);
                parent = g.getParent(parent);
              }
              blockedNodes.addAll(g.getDescendants(e.target()));
            }

            laterEdges.add(e);
            pendingEdges.removeCell(lc);
          }
          lc = lc.succ();
        }

        // Every remaining edge that was checked in this pass has a free end set; an empty batch
        // means pendingEdges is exhausted, because the first edge checked always qualifies.
        if (laterEdges.isEmpty()) {
          break;
        }

        for (ec = laterEdges.edges(); ec.ok(); ec.next()) {
          e = ec.edge();
          if (!graph.contains(e.source()))
            graph.unhide(e.source());
          if (!graph.contains(e.target()))
            graph.unhide(e.target());
          if (!graph.contains(e))
            graph.unhide(e);
        }

        getCoreLayouter().doLayout(graph);

        // Replace group node end points by small dummy nodes at the routed path ends.
        for (ec = laterEdges.edges(); ec.ok(); ec.next()) {
          e = ec.edge();
          if (groupDP.getBool(e.source())) {
            // The routed end point becomes a 5x5 node, so later passes treat the path as ending at
            // a plain node and never reroute it through the group node, which is hidden again
            // below.
            n = graph.createNode();
            graph.setSize(n, 5, 5);
            YList path = graph.getPathList(e);
            graph.setCenter(n, (YPoint)path.first());
            groupEnd = e.source();
            graph.changeEdge(e, n, e.target());
            // changeEdge may reset the bends, so the routed path is written back after
            // reconnecting.
            graph.setPath(e, path);
            // Records the real group end; it is restored after all passes.
            edgeSourceOverrides.set(e, groupEnd);
          }
          if (groupDP.getBool(e.target())) {
            n = graph.createNode();
            graph.setSize(n, 5, 5);
            YList path = graph.getPathList(e);
            graph.setCenter(n, (YPoint)path.last());
            groupEnd = e.target();
            graph.changeEdge(e, e.source(), n);
            graph.setPath(e, path);
            edgeTargetOverrides.set(e, groupEnd);
          }
        }

        // Hides the group nodes again so that the next pass routes with every group node hidden
        // except its own batch.
        for (nc = groupNodes.nodes(); nc.ok(); nc.next()) {
          if (graph.contains(nc.node()))
            graph.hide(nc.node());
        }
      }

      // Restore the group nodes and reconnect their edges.
      for (nc = groupNodes.nodes(); nc.ok(); nc.next()) {
        if (!graph.contains(nc.node()))
          graph.unhide(nc.node());
      }

      // Puts each edge back on its group node while keeping the routed path. The dummy end nodes
      // are then removed; the check for a shared node stops it being removed twice.
      for (ec = groupEdges.edges(); ec.ok(); ec.next()) {
        e = ec.edge();
        Node newSource = (Node) edgeSourceOverrides.get(e);
        Node dummySource = null;
        Node dummyTarget = null;
        if (newSource == null)
          newSource = e.source();
        else
          dummySource = e.source();
        Node newTarget = (Node) edgeTargetOverrides.get(e);
        if (newTarget == null)
          newTarget = e.target();
        else
          dummyTarget = e.target();
        YList path = graph.getPathList(e);
        graph.changeEdge(e, newSource, newTarget);
        graph.setPath(e, path);
        if (dummySource != null)
          graph.removeNode(dummySource);
        if (dummyTarget != null && dummyTarget != dummySource)
          graph.removeNode(dummyTarget);
      }

      // Removing a border node also drops its self-loop.
      for (nc = graph.nodes(); nc.ok(); nc.next()) {
        if (groupBorderMap.getBool(nc.node()))
          graph.removeNode(nc.node());
      }

      // Restores the caller's sphere and selection provider. If there was none, only the added
      // filter is removed. The border node provider is removed with its map.
      oer.setSphereOfAction(origSphere);
      graph.removeDataProvider(Layouter.SELECTED_EDGES);
      if (selectedEdges != null)
        graph.addDataProvider(Layouter.SELECTED_EDGES, selectedEdges);
      graph.disposeEdgeMap(edgeSourceOverrides);
      graph.disposeEdgeMap(edgeTargetOverrides);
      if (effectiveGroupBorderNodes)
        graph.removeDataProvider(groupBorderNodeKey);
      graph.disposeNodeMap(groupBorderMap);
      g.dispose();
      return;
    }

    getCoreLayouter().doLayout(graph);
  }

  class CoreLayouterSwap extends AbstractLayoutStage
  {
    boolean coreLayoutable = true;
    Layouter originalCore;
    LayoutStage owner;

    public CoreLayouterSwap(LayoutStage owner)
    {
      this.owner = owner;
      originalCore = owner.getCoreLayouter();
      setCoreLayouter(originalCore);
      owner.setCoreLayouter(this);
    }

    public void doLayout(LayoutGraph graph)
    {
      if (!getCoreLayouter().canLayout(graph))
        coreLayoutable = false;
    }

    public boolean canLayout(LayoutGraph graph)
    {
      owner.setCoreLayouter(originalCore);
      return coreLayoutable;
    }
  }

  /**
   * Walks down the chain of nested stages to find the first OrthogonalEdgeRouter. It returns null
   * if a non-stage layouter comes first, and then the graph is passed straight to the core.
   */
  OrthogonalEdgeRouter findOrthogonalRouter()
  {
    Layouter core = getCoreLayouter();
    while (core instanceof LayoutStage) {
      if (core instanceof OrthogonalEdgeRouter)
        return (OrthogonalEdgeRouter)core;

      core = ((LayoutStage) core).getCoreLayouter();
    }

    return null;
  }
}
