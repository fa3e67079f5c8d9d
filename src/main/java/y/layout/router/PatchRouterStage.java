package y.layout.router;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.util.D;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.GraphPartitionManager;
import y.util.Maps;

/**
 * LayoutStage that is supposed to be inserted into the layout pipeline of
 * an OrthogonalEdgeRouter.
 * <p>
 * For large input graphs this stage partitions the nodes into several
 * spatially localized patches. First a long edge graph is routed that
 * contains only the edges between different patches, their endpoints and
 * tile nodes covering the remaining nodes. Then each patch is routed on its
 * own by the core layouter.
 * </p>
 * <p>
 * For small graphs, or if the router does not route all edges, the core
 * layouter is called directly.
 * </p>
 */
public class PatchRouterStage extends AbstractLayoutStage
{
  private static boolean debugEnabled = false;
  private int activationThreshold = 1000;
  

  public PatchRouterStage(Layouter coreLayouter)
  {
    // The core layouter must contain an OrthogonalEdgeRouter somewhere in its chain of
    // LayoutStages, otherwise doLayout throws IllegalStateException.
    setCoreLayouter(coreLayouter);
  }

  public boolean canLayout(LayoutGraph graph)
  {
    // the PatchRouterStage is satisfied with anything that can be laid out
    // by its core layouter
    return getCoreLayouter().canLayout(graph);
  }

  /** 
   * The stage will be inactive for graphs with less elements.
   * @param  threshold   Number of nodes + number of edges for which
   *                     the stage will be activated.
   */
  public void setActivationThreshold(int threshold) {
    activationThreshold = threshold;
  }
  
  public int getActivationThreshold() {
    return activationThreshold;
  }
  
  public void doLayout(LayoutGraph graph)
  {
    final OrthogonalEdgeRouter oer = findOrthogonalRouter();
    
    if (oer == null) {
      throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
    }
    
    if (!canUseStage(graph, oer)) {
      getCoreLayouter().doLayout(graph);
      return;
    }
  
    // 1. Compute a partition of the node set.
    // Try several problem sizes and keep the one that produces the fewest tiles.

    NodeMap partitionMap = graph.createNodeMap();
    
    // determine the best partition and the corresponding patch count    
    final int maxProblemSize = 2000;
    final int minProblemSize = 200;
    int bestSize = Integer.MAX_VALUE;
    // The starting problem size is a quarter of the activation threshold, capped at 200; with the
    // default threshold of 1000 it starts at 200 nodes per patch. It is at least 2, as a smaller
    // size would never end the splitting in partitionRecursive.
    int bestProblemSize = Math.max(2, Math.min(getActivationThreshold() / 4, minProblemSize));
    int patchCount = bestProblemSize;
    do {
      if (debugEnabled) 
        D.bug("problemSize = " + patchCount);

      final int problemSize = patchCount;
      final int partitionCount = computePatchCount(graph, partitionMap, problemSize);
      final int nodesPerPatch = graph.N() / partitionCount;
      Set tileSet = computeTileSet(graph, partitionMap);
      // A candidate replaces the best one only if both its tile count and its nodes per patch are
      // below the best tile count found so far.
      if (tileSet.size() < bestSize && nodesPerPatch < bestSize) {
        bestSize = tileSet.size();
        bestProblemSize = patchCount;
      }
      
      // Problem sizes double on each pass, so with the defaults the loop tries 200, 400, 800 and
      // 1600 before stopping above 2000.
      patchCount = (int)(patchCount * 2.0);
    } while (patchCount <= Math.max(minProblemSize, maxProblemSize)); 
    // The partition map is overwritten on every pass, so the best partition has to be computed
    // again before it is used.
    patchCount = computePatchCount(graph, partitionMap, bestProblemSize);


    Set tileSet = computeTileSet(graph, partitionMap);

    // 2. Mark the edges that connect different partitions (long edges)
    // and their endpoints, then hide all other elements.
    
    NodeMap longEdgeEndpointsDP = graph.createNodeMap();
    EdgeMap longEdgesDP = graph.createEdgeMap();
    final EdgeList longEdges = new EdgeList();
    final NodeList nodeList = new NodeList();
    
    //find crossing edges and nodes
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      // Only edges whose endpoints lie in different patches are marked; these are the long edges
      // routed in the first pass.
      boolean isLongEdge = partitionMap.getInt(e.source()) != partitionMap.getInt(e.target());
      if (isLongEdge) {
        longEdgesDP.setBool(e, true);
        longEdges.add(e);
        longEdgeEndpointsDP.setBool(e.source(), true);
        longEdgeEndpointsDP.setBool(e.target(), true);
      }
    }
    
    //remove non-crossing edges
    final GraphHider hiderEdge = new GraphHider(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!longEdgesDP.getBool(ec.edge())) {
        hiderEdge.hide(ec.edge());
      }
    }
    //remove non-crossing nodes
    final GraphHider hiderNode = new GraphHider(graph);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!longEdgeEndpointsDP.getBool(nc.node())) {
        hiderNode.hide(nc.node());
      }
    }
    
    // 3. Build long edge graph: cross edges, all nodes that have a cross edge
    //    and one node per tile
    final List tiles = new ArrayList(tileSet.size());
    for (Iterator it = tileSet.iterator(); it.hasNext(); ) {
      final Rectangle2D rect = (Rectangle2D)it.next();
      // Each tile node stands in for a group of nodes that are not long edge endpoints, so the
      // router treats that area as an obstacle without seeing every node. The router keeps edges
      // out of the open inside of a node only, so the common border of two touching tiles would be
      // a free corridor through the nodes under it: each tile node is grown by 1e-7 on every side
      // so that touching tiles overlap, well below the 1e-6 under which the router's grid lines
      // are one, so its grid gets no extra lines.
      final Node tile = graph.createNode();
      tiles.add(tile);
      graph.setSize(tile,  rect.getWidth() + 2e-7, rect.getHeight() + 2e-7);
      graph.setLocation(tile, rect.getX() - 1e-7, rect.getY() - 1e-7);
    }
    if (debugEnabled)
      D.bug("long edge graph: N=" + graph.N() + "  E=" + graph.E());
    
    // 4. Route long edge graph
    { 
      this.getCoreLayouter().doLayout(graph);        
    }

    // 5. Destroy the long edge graph: remove the tile nodes
    for (final Iterator iter = tiles.iterator(); iter.hasNext();) {
      // Tile nodes must be removed before the hidden elements are restored, so that they never
      // appear in the patch graphs or in the final result.
      graph.removeNode((Node)iter.next());
    }
      
    // restore the hidden nodes and edges
    hiderNode.unhideAll();
    hiderEdge.unhideAll();
    
    // 6. Route each patch on its own; only the edges that are not long edges
    //    are selected for routing.
    
    final byte oerMode = oer.getSphereOfAction();
    final DataProvider oldSelectedEdgesDP = graph.getDataProvider(Layouter.SELECTED_EDGES);
    // Sphere of action 2 restricts routing to the selected edges, which here are all edges except
    // the long edges that have already been routed.
    oer.setSphereOfAction((byte) 2);
    // First, a long edge whose end lies in a pocket walled in by tiles had to cross a tile in step 4
    // and may pass through a node under it; such edges are routed again with all nodes shown.
    final EdgeMap crossingEdgesDP = graph.createEdgeMap();
    boolean crossing = false;
    for (EdgeCursor ec = longEdges.edges(); ec.ok(); ec.next()) {
      if (passesThroughNode(graph, ec.edge())) {
        crossingEdgesDP.setBool(ec.edge(), true);
        crossing = true;
      }
    }
    if (crossing) {
      graph.addDataProvider(Layouter.SELECTED_EDGES, crossingEdgesDP);
      getCoreLayouter().doLayout(graph);
    }
    graph.disposeEdgeMap(crossingEdgesDP);
    graph.addDataProvider(Layouter.SELECTED_EDGES, DataProviders.createNegatedDataProvider(longEdgesDP));
    final GraphPartitionManager gpm = new GraphPartitionManager(graph, partitionMap);
    final Node[] allNodes = graph.getNodeArray();
    gpm.hideAll();
    final NodeList nodesToRemove = new NodeList();
    final EdgeList edgesToRemove = new EdgeList();
    // Patches are numbered from 0 to patchCount - 1 by partitionRecursive, so this loop visits
    // every patch exactly once.
    for (int part = 0; part < patchCount; ++part) {
      Integer curPart = new Integer(part);
      gpm.unhidePartition(curPart);
      // Long edges whose routed path passes near the current patch are shown again, together with
      // their hidden endpoints, and so are the nodes of other patches near it, so the patch routing
      // avoids them; hideElements removes them again afterwards.
      unhideEdgesInBox(edgesToRemove, nodesToRemove, longEdges, allNodes, graph);
      if (debugEnabled)
        D.bug("patch graph " + part + ": N="+graph.N()+"  E="+graph.E());
      getCoreLayouter().doLayout(graph);
      hideElements(edgesToRemove, nodesToRemove, graph);
      gpm.hidePartition(curPart);
    }
      
    //reactivate all hidden nodes
    gpm.unhideAll();
    if (oldSelectedEdgesDP != null) {
      graph.addDataProvider(Layouter.SELECTED_EDGES, oldSelectedEdgesDP);
    } else {
      graph.removeDataProvider(Layouter.SELECTED_EDGES);
    }
    oer.setSphereOfAction(oerMode);
    
    graph.disposeEdgeMap(longEdgesDP);
    graph.disposeNodeMap(longEdgeEndpointsDP);
    graph.disposeNodeMap(partitionMap);
  }

  
  OrthogonalEdgeRouter findOrthogonalRouter()
  {
    Layouter t = getCoreLayouter();
    // Only the chain of core layouters of nested LayoutStages is searched; returns null if no
    // OrthogonalEdgeRouter is found in it.
    while (t instanceof LayoutStage) {
      if (t instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter)t;
      }
      t = ((LayoutStage)t).getCoreLayouter();
    }
    return null;
  }
  
  
  /** Returns whether a segment of the edge's path runs through the inside of a node other than its ends. */
  boolean passesThroughNode(LayoutGraph graph, Edge e)
  {
    YPoint prev = null;
    for (YCursor c = graph.getPathList(e).cursor(); c.ok(); prev = (YPoint)c.current(), c.next()) {
      final YPoint p = (YPoint)c.current();
      for (NodeCursor nc = graph.nodes(); prev != null && nc.ok(); nc.next()) {
        final Node v = nc.node();
        if (v != e.source() && v != e.target()
            && Math.min(prev.x, p.x) < graph.getX(v) + graph.getWidth(v) && Math.max(prev.x, p.x) > graph.getX(v)
            && Math.min(prev.y, p.y) < graph.getY(v) + graph.getHeight(v) && Math.max(prev.y, p.y) > graph.getY(v)) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Empties both lists while hiding their elements. Edges are hidden before nodes, because the
   * endpoints added by unhideEdgesInBox still carry those edges.
   */
  void hideElements(EdgeList edgesToRemove, NodeList nodesToRemove, LayoutGraph graph)
  {
    while (!edgesToRemove.isEmpty()) 
      graph.hide(edgesToRemove.popEdge());
    while (!nodesToRemove.isEmpty()) 
      graph.hide(nodesToRemove.popNode());
  }
  
  
  void unhideEdgesInBox(EdgeList edgesToRemove, NodeList nodesToRemove,
                        final EdgeList longEdges, Node[] allNodes, LayoutGraph graph)
  {
    final Rectangle2D edgeBounds = new Rectangle2D.Double();
    edgesToRemove.clear();
    nodesToRemove.clear();
    // The box is the bounding box of the nodes currently visible, that is of the current patch,
    // widened by 10 on every side.
    final Rectangle2D box = LayoutTool.getBoundingBox(graph, graph.nodes());
    final double boxOffset = 10;
    box.setFrame(box.getX() - boxOffset, box.getY() - boxOffset,
                 box.getWidth() + 2 * boxOffset, box.getHeight() + 2 * boxOffset);
    for (EdgeCursor ec = longEdges.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      YCursor c = graph.getPathList(e).cursor();
      while (c.ok()) {
        final YPoint point = (YPoint)c.current();
        // Only path points are tested, so an edge segment that crosses the box without a bend or
        // an end inside it is not shown again.
        if (box.contains(point.x, point.y)) {
          edgesToRemove.add(e);
          // A node that is not in the graph is currently hidden; it is shown again and recorded so
          // that hideElements can hide it once more after the patch is routed.
          if (e.source().getGraph() == null) {
            graph.unhide(e.source());
            nodesToRemove.add(e.source());
          }
          if (e.target().getGraph() == null) {
            graph.unhide(e.target());
            nodesToRemove.add(e.target());
          }
          graph.unhide(e);
          break;
        }
        c.next();
      }
      //check if one of its endpoints was hidden with its edges
      NodeLayout nl = graph.getLayout(e.source());
      edgeBounds.setFrame(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
      // Even when no path point lies in the box, a hidden endpoint whose bounds intersect the box
      // is shown as an obstacle for the patch.
      if (e.source().getGraph() == null) {
        if (box.intersects(edgeBounds)) {
          graph.unhide(e.source());
          nodesToRemove.add(e.source());
        }
      }
      
      nl = graph.getLayout(e.target());
      edgeBounds.setFrame(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
      if (e.target().getGraph() == null) {
        if (box.intersects(edgeBounds)) {
          graph.unhide(e.target());
          nodesToRemove.add(e.target());
        }
      }
    }
    // The router may route anywhere in the bounds of the visible nodes and edges widened by twice
    // its minimum distance (10 by default), so the hidden nodes of other patches in them are shown
    // as obstacles, again while that shows more.
    for (int shown = -1; shown != nodesToRemove.size(); ) {
      shown = nodesToRemove.size();
      box.setRect(LayoutTool.getBoundingBox(graph, graph.nodes()));
      box.setFrame(box.getX() - 2 * boxOffset, box.getY() - 2 * boxOffset,
                   box.getWidth() + 4 * boxOffset, box.getHeight() + 4 * boxOffset);
      for (int i = 0; i < allNodes.length; i++) {
        final Node v = allNodes[i];
        if (v.getGraph() == null
            && box.intersects(graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v))) {
          graph.unhide(v);
          nodesToRemove.add(v);
        }
      }
    }
  }

  
 
  
  
  /**
   * Partitions the nodes into spatially localized patches of at most
   * <code>problemSize</code> nodes each and returns the number of patches.
   */
  int computePatchCount(LayoutGraph graph, NodeMap partitionMap, int problemSize)
  {
    int length;

    // prepare the array of nodes
    Node[] vec = graph.getNodeArray();
    length = vec.length;

    // prepare two comparator objects
    // (functional objects which compare the x/y coordinates of two nodes)
    Comparator xComparator = new CoordinateComparator(graph, true);
    Comparator yComparator = new CoordinateComparator(graph, false);

    // Nodes are sorted by x first, and patch numbers start at 0.
    return partitionRecursive(partitionMap, problemSize, vec, 0, length, xComparator, yComparator, true, 0);
  }


  /**
   * Sets the partition index for the nodes as follows:
   * sorts recursively in x/y direction the partition of
   * nodes delimited by <code>from</code> (inclusive)
   * and <code>until</code> (exclusive)
   * (if more than <code>rmax</code> elements) and stops
   * the recursion otherwise. The partition number
   * will be increased starting from <code>index</code>.
   * The effect of this method is that the elements will be
   * splitted into several equivalence classes of easy
   * structure, which will even be spatially localized.
   *
   * @param from  the first element of the partition to be sorted
   * @param until one greater than the index of the last partition to be sorted
   */
  int partitionRecursive(NodeMap partitionMap, int rmax,
                         Node[] vec, int from, int until, Comparator xComparator, Comparator yComparator,
                         boolean xtry, int index)
  {
    // number of elements
    int count = until - from - 1;

    if (count < rmax) {
      // stop the recursion since there are only a few elements
      for (int i = from; i < until; i++) {
        partitionMap.setInt(vec[i], index);
      }
      index++;
    } else {
      // sort elements
      Arrays.sort(vec, from, until, xtry ? xComparator : yComparator);

      // sort recursively each of the parts (if possible)
      index = partitionRecursive(partitionMap, rmax, vec, from, from + count / 2, xComparator, yComparator, !xtry, index);
      index = partitionRecursive(partitionMap, rmax, vec, from + count / 2, until, xComparator, yComparator, !xtry, index);
    }
    return index;
  }
    
  /** 
   * Searches the tile dimension that produces the minimum number of tiles
   * for the given partition and returns the tiles built with it.
   * Starting with the average node size, smaller and larger dimensions
   * are tried.
   * 
   * @param dp  DataProvider containing the partition; two nodes are in the
   *            same partition if the values are equal.
   * @return Set of rectangles built by {@link #buildTiles}
   */
  Set computeTileSet(LayoutGraph graph, DataProvider dp) {
    // Tile sizes are searched by halving while they stay above 10 and by doubling while they stay
    // below 1000, starting from the average node size; an average of 0 (empty graph, nodes of
    // size 0) gives no tiles at all.
    final double tileDimension = averageNodeSize(graph);
    if (tileDimension == 0) return new HashSet();
    
    //long edge endpoints.
    NodeMap longEdgeEndpoints = Maps.createIndexNodeMap(new boolean[graph.N()]);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      boolean isLongEdge = dp.getInt(e.source()) != dp.getInt(e.target());
      if (isLongEdge) {
        longEdgeEndpoints.setBool(e.source(), true);
        longEdgeEndpoints.setBool(e.target(), true);
      }
    }
    
    //try the standard tile dimension
    Set tileSet = buildTiles(graph, longEdgeEndpoints, tileDimension);
    if (debugEnabled) {
      D.bug("tileDim = " + tileDimension + "   tileCount = " + tileSet.size());
    }
    
    double optDim = tileDimension;
    double minSize = tileSet.size();
    
    //try smaller dimensions
    for (double tileDim = tileDimension / 2; tileDim > 10; tileDim /= 2.0) {
      tileSet = buildTiles(graph, longEdgeEndpoints, tileDim);
      if (debugEnabled) {
        D.bug("tileDim = " + tileDim + "   tileCount = " + tileSet.size());
      }
      if (tileSet.size() < minSize) {
        minSize = tileSet.size();
        optDim = tileDim;
      }
    }
    
    //try larger dimensions
    for (double tileDim = tileDimension * 2;
      tileDim < 1000; tileDim *= 2.0) {
      tileSet = buildTiles(graph, longEdgeEndpoints, tileDim);
      if (debugEnabled) {
        D.bug("tileDim = " + tileDim + "   tileCount = " + tileSet.size());
      }
      if (tileSet.size() < minSize) {
        minSize = tileSet.size();
        optDim = tileDim;
      }
    }
    
    //return the best result 
    tileSet = buildTiles(graph, longEdgeEndpoints, optDim);
    return tileSet;
  }
  
  
  /** 
   * Determines the tiles for a given tile dimension. 
   * First the grid cells covered by long edge endpoints are collected.
   * The remaining nodes are then covered by grid cells that are not used
   * that way; a node touching such a used cell is covered by its own bounds.
   * Finally adjacent tiles are merged horizontally and vertically.
   * @return the set of tile rectangles
   */ 
  Set buildTiles(LayoutGraph graph, DataProvider longEdgeEndpointDP, final double tileDimension)
  {
    final Set tileSet = new HashSet();
    final Set rectSet = new HashSet();
    
    Rectangle2D.Double cell = new Rectangle2D.Double();
    NodeCursor nc = graph.nodes();
    boolean endpoint = false;
    double x = 0.0, y = 0.0, w = 0.0, h = 0.0;

    // collect the grid cells covered by long edge endpoints
    p1: do {
      if (nc.ok()) {
        final Node n = nc.node();
        endpoint = longEdgeEndpointDP.getBool(n);

        if (endpoint) {
          x = graph.getX(n);
          y = graph.getY(n);
          w = graph.getWidth(n);
          h = graph.getHeight(n);

          // add each covered grid cell to rectSet once
          for (int i = (int) Math.floor(x / tileDimension); i * tileDimension < x + w; i++) {
            for (int j = (int) Math.floor(y / tileDimension); j * tileDimension < y + h; j++) {
              cell.setFrame(i * tileDimension, j * tileDimension, tileDimension, tileDimension); // lookup rectangle
              // Cells are framed from their integer grid index, so the same cell always gets the
              // same frame and contains finds it; the set stores its own copy made by getBounds2D,
              // because cell is reused.
              endpoint = rectSet.contains(cell);
              if (!endpoint) 
                rectSet.add(cell.getBounds2D());
            }
          }
        }
        nc.next();
        continue p1;
      } else {
        // restart for the nodes that are not long edge endpoints
        nc = graph.nodes();
        break p1;
      }
    } while (true);

    // cover the remaining nodes by tiles
    p2: do {
      if (nc.ok()) {
        Node n = nc.node();
        endpoint = longEdgeEndpointDP.getBool(n);

        if (!endpoint) {
          x = graph.getX(n);
          y = graph.getY(n);
          w = graph.getWidth(n);
          h = graph.getHeight(n);

          cells:
          for (int i = (int) Math.floor(x / tileDimension); i * tileDimension < x + w; i++) {
            for (int j = (int) Math.floor(y / tileDimension); j * tileDimension < y + h; j++) {
              cell.setFrame(i * tileDimension, j * tileDimension, tileDimension, tileDimension);
              endpoint = rectSet.contains(cell);
              // If any cell is already used by a long edge endpoint, the node is covered by its
              // own bounds instead; cells added earlier for this node remain in the set.
              if (endpoint) {
                // the cell is used by a long edge endpoint: take the node bounds instead
                cell.setFrame(x, y, w, h);
                tileSet.add(cell.getBounds2D());
                break cells;
              }
              if (!tileSet.contains(cell)) {
                tileSet.add(cell.getBounds2D());
              }
            }
          }
        }

        nc.next();
        continue p2;
      } else {
        break p2;
      }
    } while (true);

    // postprocessing of tileSet
    Rectangle2D.Double rect, next;

    // sort rectangles, first considering the y position, then the x value
    // horizontal merge
    Rectangle2D.Double[] rectarr = (Rectangle2D.Double[]) tileSet.toArray(
        new Rectangle2D.Double[tileSet.size()]);
    Arrays.sort(rectarr, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        Rectangle2D.Double r1 = (Rectangle2D.Double) o1;
        Rectangle2D.Double r2 = (Rectangle2D.Double) o2;

        double diff = r1.y - r2.y;
        if (diff < 0) {
          return -1;
        } else if (diff > 0) {
          return 1;
        } else {
          diff = r1.x - r2.x;
          if (diff < 0) {
            return -1;
          } else if (diff > 0) {
            return 1;
          } else {
            return 0;
          }
        }
      }
    });

    // tileSet is empty when every node is a long edge endpoint: there is nothing to merge
    if (rectarr.length == 0) {
      return tileSet;
    }
    rect = rectarr[0];
    for (int i = 1; i < rectarr.length; i++) {
      next = rectarr[i];
      // horizontal merge if rectangles are adjacent and have the same y range
      if (rect.getMaxX() == next.getMinX() && rect.getMinY() == next.getMinY() &&
          rect.getMaxY() == next.getMaxY()) {
        // replace rect and next by their union
        tileSet.remove(rect);
        tileSet.remove(next);
        // rect keeps growing while the following tiles in the same row are adjacent, so a whole
        // run of cells in a row becomes one tile.
        rect.setFrame(rect.x, rect.y, rect.width + next.width, rect.height);
        tileSet.add(rect);
      } else {
        // no merge - just continue for next rectangle
        rect = next;
      }

    }
    rectarr = (Rectangle2D.Double[]) tileSet.toArray(new Rectangle2D.Double[tileSet.size()
        ]);
    Arrays.sort(rectarr, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        Rectangle2D.Double r1 = (Rectangle2D.Double) o1;
        Rectangle2D.Double r2 = (Rectangle2D.Double) o2;

        double diff = r1.x - r2.x;
        if (diff < 0) {
          return -1;
        } else if (diff > 0) {
          return 1;
        }
        
        diff = r1.y - r2.y;
        if (diff < 0) {
          return -1;
        } else if (diff > 0) {
          return 1;
        }

        return 0;
      }
    });

    rect = rectarr[0];
    for (int i = 1; i < rectarr.length; i++) {
      next = rectarr[i];

      // vertical merge if rectangles are adjacent and have same x range
      if (rect.getMaxY() == next.getMinY() && rect.getMinX() == next.getMinX() &&
          rect.getMaxX() == next.getMaxX()) {
        tileSet.remove(rect);
        tileSet.remove(next);
        rect.setFrame(rect.x, rect.y, rect.width, rect.height + next.height);
        tileSet.add(rect);
      } else {
        // no merge - just continue for next rectangle
        rect = next;
      }
    }

    return tileSet;
  }


  
  /**
   * @return the average of the width and the height
   *         over all nodes.
   */
  double averageNodeSize(LayoutGraph graph)
  {
    double sum = 0.0;
    // Returns 0 for an empty graph, which avoids a division by zero.
    if (graph.isEmpty()) return 0.0;
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      sum += graph.getWidth(nodes.node()) + graph.getHeight(nodes.node());
    }
    return sum / (2.0 * graph.N());
  }
  
  
  /**
   * Check if there are any prerequisites for the stage to be active. 
   * The router has to route all edges, and the stage is not activated
   * for graphs below the activation threshold.
   * @return true if this stage can be used, false otherwise
   */
  boolean canUseStage(LayoutGraph graph, OrthogonalEdgeRouter oer)
  {
    // Sphere of action 0 means that all edges are routed; for any other mode the stage steps
    // aside.
    if (oer.getSphereOfAction() != 0) {
      return false;
    }
    if (graph.N() + graph.E() < getActivationThreshold()) {
      return false;
    }
    return true;
  }
  
  
  /**
   * Compares nodes by their x or y coordinate, using the other
   * coordinate to break ties.
   */
  static class CoordinateComparator implements Comparator {
    // the graph holding the node layouts
    LayoutGraph graph;
    // direction
    boolean byX;


    /**
     * initializes the objects instance attributes with the graph
     * and the direction
     */
    CoordinateComparator(LayoutGraph graph, boolean byX)
    {
      this.graph = graph;
      this.byX = byX;
    }


    /**
     * compares o1 and o2 wrt. the positional values in the x or y direction
     * (depending on the mode).
     * @return the sign of the difference in the primary coordinate, or of
     *         the difference in the other coordinate if the first one is zero.
     */
    public int compare(Object o1, Object o2)
    {
      double result;
      result = (byX) ? graph.getX((Node) o1) - graph.getX((Node) o2) :
               graph.getY((Node) o1) - graph.getY((Node) o2);
      if (result > 0)
        return 1;
      if (result < 0)
        return -1;

      // Ties are broken by the other coordinate, so nodes with equal primary coordinates still
      // sort in a fixed order.
      result = (!byX) ? graph.getX((Node) o1) - graph.getX((Node) o2) :
               graph.getY((Node) o1) - graph.getY((Node) o2);
      if (result > 0)
        return 1;
      if (result < 0)
        return -1;

      return 0;
    }

  }

  
}
