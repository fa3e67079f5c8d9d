package y.layout.tree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.util.GraphHider;

/**
 * Lays out the tree-shaped parts of a graph with a tree layouter and leaves
 * the rest to the core layouter. A tree part is a subtree hanging off a node
 * of the rest (its attachment node, the root of the part); a graph that is a
 * tree is one part. The core lays out the graph without the tree parts, then
 * each part is laid out by the tree layouter and moved so that its root stays
 * where the core put it. With orientation optimization the part is turned
 * in the direction (of four) where it overlaps the rest the least. A node
 * with a self-loop is never in a tree part (except as its root).
 */
public class TreeComponentLayouter extends AbstractLayoutStage {
  private final Layouter treeCore;
  private boolean orientationOptimizationActive = true;

  /**
   * Creates a stage that lays out the tree parts with the given layouter.
   */
  public TreeComponentLayouter(Layouter treeCore) {
    this.treeCore = treeCore;
  }

  /** Sets whether each tree part is turned to the direction of least overlap. */
  public void setOrientationOptimizationActive(boolean active) {
    this.orientationOptimizationActive = active;
  }

  /** Returns true if there is no core or the core can lay out the graph. */
  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() == null || canLayoutCore(graph);
  }

  /** Lays out the graph. */
  public void doLayout(LayoutGraph graph) {
    // peel the leaves: every peeled node remembers the neighbour it hangs off; a self-loop
    // counts in the degree, so a node with one is never part of a tree
    Map parent = new HashMap();
    // Indexed by node index, so indices must run from 0 to nodeCount - 1.
    int[] degree = new int[graph.nodeCount()];
    NodeList queue = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        degree[v.index()] += ec.edge().isSelfLoop() ? 2 : 1;
      }
      if (degree[v.index()] == 1) {
        queue.add(v);
      }
    }
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      // A queued node may have lost its last neighbour since, as in a two-node component. Such
      // stale entries are skipped.
      if (degree[v.index()] != 1) {
        continue;
      }
      // Degree 0 marks the node as peeled, so neighbours pass over it below.
      degree[v.index()] = 0;
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        // Picks the one neighbour still in the rest. For a path a-b-c, a and c both hang off b,
        // and b gets no parent, so it becomes the root.
        if (w != v && !parent.containsKey(w) && degree[w.index()] > 0) {
          parent.put(v, w);
          degree[w.index()]--;
          if (degree[w.index()] == 1) {
            queue.add(w);
          }
          // A node gets exactly one parent.
          break;
        }
      }
    }
    // group the peeled nodes by the root of their part
    Map parts = new HashMap();
    NodeList roots = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (parent.containsKey(v)) {
        Node r = v;
        // Each parent was unpeeled when chosen, so the chain ends at the part's root.
        while (parent.containsKey(r)) {
          r = (Node) parent.get(r);
        }
        NodeList part = (NodeList) parts.get(r);
        if (part == null) {
          part = new NodeList();
          // The root is the first element of its part.
          part.add(r);
          parts.put(r, part);
          roots.add(r);
        }
        part.add(v);
      }
    }

    GraphHider hider = new GraphHider(graph);
    for (Iterator it = parent.keySet().iterator(); it.hasNext();) {
      // Roots stay visible, so the core places them.
      hider.hide((Node) it.next());
    }
    // When the whole graph is a tree, the core sees only the root.
    if (getCoreLayouter() != null && !graph.isEmpty()) {
      doLayoutCore(graph);
    }
    hider.unhideAll();

    // Grows after each part, so later parts avoid the parts laid out earlier.
    Set placed = new HashSet();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!parent.containsKey(nc.node())) {
        placed.add(nc.node());
      }
    }
    for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
      Node r = nc.node();
      NodeList part = (NodeList) parts.get(r);
      layoutPart(graph, r, part, parent, placed);
      for (NodeCursor pc = part.nodes(); pc.ok(); pc.next()) {
        placed.add(pc.node());
      }
    }
  }

  private void layoutPart(LayoutGraph graph, Node root, NodeList part, Map parent, Set placed) {
    Set inPart = new HashSet(part);
    double rx = graph.getCenterX(root);
    double ry = graph.getCenterY(root);
    // segments of the edges drawn so far (between placed nodes)
    java.util.List placedSegments = new java.util.ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (placed.contains(e.source()) && placed.contains(e.target())) {
        addSegments(graph, e, placedSegments);
      }
    }
    GraphHider hider = new GraphHider(graph);
    NodeList others = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!inPart.contains(nc.node())) {
        others.add(nc.node());
      }
    }
    // The tree layouter then sees only this part.
    hider.hide(others);
    // the root's self-loops belong to the rest of the drawing
    for (EdgeCursor ec = root.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        hider.hide(ec.edge());
      }
    }
    // edges of the part point away from the root during the layout
    EdgeList reversed = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // An edge from a node to its parent points toward the root. After reversing, the root is the
      // only node with in-degree 0.
      if (parent.get(e.source()) == e.target()) {
        reversed.add(e);
      }
    }
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    int best = 0;
    if (orientationOptimizationActive) {
      double bestOverlap = Double.MAX_VALUE;
      for (int k = 0; k < 4; k++) {
        layoutTurned(graph, k, rx, ry);
        double overlap = overlap(graph, part, placed, placedSegments);
        // Because of the tolerance, a tie keeps the earlier direction, so k = 0 wins over equal
        // results.
        if (overlap < bestOverlap - 1e-9) {
          bestOverlap = overlap;
          best = k;
        }
      }
    }
    // Lays out again because the last trial was k = 3, not the best one.
    layoutTurned(graph, best, rx, ry);
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
      // The layout is reversed too, so the ports and bends match the restored direction.
      LayoutTool.reverseEdgeLayout(graph.getLayout(ec.edge()));
    }
    hider.unhideAll();
  }

  /**
   * Lays out the visible tree turned clockwise by k times 90 degrees, with the
   * root centered at (rx, ry).
   */
  private void layoutTurned(LayoutGraph graph, int k, double rx, double ry) {
    Node root = null;
    for (NodeCursor nc = graph.nodes(); nc.ok() && root == null; nc.next()) {
      if (nc.node().inDegree() == 0) {
        root = nc.node();
      }
    }
    // For a quarter turn, the tree is laid out with swapped sizes. Turning the result gives each
    // node its real extent again.
    if ((k & 1) == 1) {
      swapSizes(graph);
    }
    treeCore.doLayout(graph);
    // Turns around the root's laid-out center and moves that center to (rx, ry).
    double cx = graph.getCenterX(root);
    double cy = graph.getCenterY(root);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double x = graph.getCenterX(v) - cx;
      double y = graph.getCenterY(v) - cy;
      graph.setCenter(v, rx + turnX(k, x, y), ry + turnY(k, x, y));
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = graph.getLayout(ec.edge());
      YPoint sp = el.getSourcePoint();
      YPoint tp = el.getTargetPoint();
      // Ports are relative to the node center, so they are turned without a shift.
      el.setSourcePoint(new YPoint(turnX(k, sp.x, sp.y), turnY(k, sp.x, sp.y)));
      el.setTargetPoint(new YPoint(turnX(k, tp.x, tp.y), turnY(k, tp.x, tp.y)));
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        el.setPoint(i, rx + turnX(k, p.x - cx, p.y - cy), ry + turnY(k, p.x - cx, p.y - cy));
      }
    }
    if ((k & 1) == 1) {
      swapSizes(graph);
    }
  }

  private static double turnX(int k, double x, double y) {
    switch (k) {
      // In y-down coordinates, k = 1 maps (10, 0) to (0, 10), from right to below, which is
      // clockwise.
      case 1: return -y;
      case 2: return -x;
      case 3: return y;
      default: return x;
    }
  }

  private static double turnY(int k, double x, double y) {
    switch (k) {
      case 1: return x;
      case 2: return -y;
      case 3: return -x;
      default: return y;
    }
  }

  private static void swapSizes(LayoutGraph graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double x = graph.getCenterX(v);
      double y = graph.getCenterY(v);
      graph.setSize(v, graph.getHeight(v), graph.getWidth(v));
      // Restores the center, which the size change alone would not keep.
      graph.setCenter(v, x, y);
    }
  }

  /** Adds the segments of e's path as {x0, y0, x1, y1} arrays. */
  private static void addSegments(LayoutGraph graph, Edge e, java.util.List segments) {
    y.base.YList path = graph.getPathList(e);
    for (int i = 1; i < path.size(); i++) {
      YPoint a = (YPoint) path.get(i - 1);
      YPoint b = (YPoint) path.get(i);
      // Stored as the segment's bounding box, so a diagonal segment counts as its whole box.
      segments.add(new double[]{Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)});
    }
  }

  private static boolean hits(LayoutGraph graph, Node v, double[] s) {
    // The comparisons are strict, so merely touching a node is no hit.
    return s[2] > graph.getX(v) && s[0] < graph.getX(v) + graph.getWidth(v)
        && s[3] > graph.getY(v) && s[1] < graph.getY(v) + graph.getHeight(v);
  }

  /**
   * Total overlap area of the part's nodes (but its root) with the placed nodes, plus a large
   * penalty for every edge of the part through a placed node and every placed edge through a node
   * of the part.
   */
  private static double overlap(LayoutGraph graph, NodeList part, Set placed, java.util.List placedSegments) {
    double sum = 0;
    // Only the part's edges are visible here, while hidden placed nodes keep their coordinates.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      java.util.List segs = new java.util.ArrayList();
      addSegments(graph, ec.edge(), segs);
      for (Iterator it = placed.iterator(); it.hasNext();) {
        Node w = (Node) it.next();
        // An edge is not penalized for its own end nodes. The penalty is per segment and node, and
        // at 1e9 it outweighs any overlap area.
        for (int i = 0; i < segs.size() && w != ec.edge().source() && w != ec.edge().target(); i++) {
          sum += hits(graph, w, (double[]) segs.get(i)) ? 1e9 : 0;
        }
      }
    }
    for (NodeCursor nc = part.nodes(); nc.ok(); nc.next()) {
      // The root is in placed and so is skipped.
      for (int i = 0; i < placedSegments.size() && !placed.contains(nc.node()); i++) {
        sum += hits(graph, nc.node(), (double[]) placedSegments.get(i)) ? 1e9 : 0;
      }
    }
    for (NodeCursor nc = part.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (placed.contains(v)) {
        continue;
      }
      for (Iterator it = placed.iterator(); it.hasNext();) {
        Node w = (Node) it.next();
        double dx = Math.min(graph.getX(v) + graph.getWidth(v), graph.getX(w) + graph.getWidth(w))
            - Math.max(graph.getX(v), graph.getX(w));
        double dy = Math.min(graph.getY(v) + graph.getHeight(v), graph.getY(w) + graph.getHeight(w))
            - Math.max(graph.getY(v), graph.getY(w));
        if (dx > 0 && dy > 0) {
          sum += dx * dy;
        }
      }
    }
    return sum;
  }
}
