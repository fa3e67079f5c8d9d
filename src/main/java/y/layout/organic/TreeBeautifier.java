package y.layout.organic;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.util.GraphHider;

/**
 * Tree beautifier of the organic layouter. {@link #hideTrees()} takes the subtrees
 * that hang off the graph out of it, so that the force layout sees only the
 * rest; {@link #restoreTrees()} puts them back as tidy radial fans around their
 * attachment nodes, facing away from the attachment node's other neighbours.
 */
class TreeBeautifier {
  /**
   * Gap between neighbouring rings and between nodes on one ring.
   */
  private static final double SPACING = 20;

  private final LayoutGraph graph;
  private GraphHider hider;
  private Map parent;
  private Map children;
  private Map leaves;
  private NodeList roots;

  /**
   * Creates a beautifier for the given graph; nothing is changed yet.
   */
  TreeBeautifier(LayoutGraph graph) {
    this.graph = graph;
  }

  /**
   * Hides the tree parts: leaves are peeled off repeatedly, and every peeled
   * node remembers the neighbour it hung off. One node of a graph that is a
   * tree stays.
   */
  void hideTrees() {
    parent = new HashMap();
    children = new HashMap();
    roots = new NodeList();
    // Indexed by Node.index(), one slot per node. Self-loops are not counted, so a leaf with a
    // self-loop is still peeled.
    int[] degree = new int[graph.nodeCount()];
    NodeList queue = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        if (!ec.edge().isSelfLoop()) {
          degree[v.index()]++;
        }
      }
      if (degree[v.index()] == 1) {
        queue.add(v);
      }
    }
    NodeList peeled = new NodeList();
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      // A node is queued when its degree drops to 1 and may reach 0 before it is popped. Example,
      // path a-b-c: a and c are queued; a is peeled onto b, so b is queued; c is peeled onto b, so
      // b drops to 0 and stays as the root.
      if (degree[v.index()] != 1) {
        continue;
      }
      // 0 marks a node as peeled. Isolated nodes never reach 1, so they are never peeled.
      degree[v.index()] = 0;
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        // The parent must still be in the graph. Parallel edges count twice, so a node joined to w
        // by two edges is not peeled.
        if (w != v && !parent.containsKey(w) && degree[w.index()] > 0) {
          parent.put(v, w);
          NodeList list = (NodeList) children.get(w);
          if (list == null) {
            list = new NodeList();
            children.put(w, list);
          }
          list.add(v);
          peeled.add(v);
          degree[w.index()]--;
          if (degree[w.index()] == 1) {
            queue.add(w);
          }
          // Each peeled node gets exactly one parent.
          break;
        }
      }
    }
    hider = new GraphHider(graph);
    for (NodeCursor nc = peeled.nodes(); nc.ok(); nc.next()) {
      Node w = (Node) parent.get(nc.node());
      // Roots are parents that were not peeled themselves. A root with several children is still
      // added only once.
      if (!parent.containsKey(w)) {
        if (!roots.contains(w)) {
          roots.add(w);
        }
      }
    }
    hider.hide(peeled);
  }

  /**
   * Restores the hidden tree parts and lays each one out as a fan around its
   * attachment node. Does nothing if {@link #hideTrees()} did not run.
   */
  void restoreTrees() {
    if (hider == null) {
      return;
    }
    hider.unhideAll();
    leaves = new HashMap();
    // the nodes that stay where they are: the rest of the graph and the fans placed so far
    NodeList placed = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Every node that was not peeled keeps its position.
      if (!parent.containsKey(nc.node())) {
        placed.add(nc.node());
      }
    }
    for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
      Node r = nc.node();
      // direction away from the neighbours that are not in the tree part
      double dx = 0;
      double dy = 0;
      int others = 0;
      for (EdgeCursor ec = r.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(r);
        // Children of r are skipped, so only the rest of the graph sets the direction.
        if (w != r && parent.get(w) != r) {
          dx += graph.getCenterX(w) - graph.getCenterX(r);
          dy += graph.getCenterY(w) - graph.getCenterY(r);
          others++;
        }
      }
      double fan = 2 * Math.PI;
      double dir = 0;
      // If r has no other neighbour, or they average out at r's centre, the fan is a full circle.
      if (others > 0 && (dx != 0 || dy != 0)) {
        fan = Math.PI;
        // Points opposite the mean neighbour offset. With neighbours to the right (dx > 0, dy =
        // 0), dir is pi and the half-circle fan opens to the left.
        dir = Math.atan2(-dy, -dx);
      }
      // Must run before place(), which reads the leaf counts stored here.
      int total = countLeaves(r);
      // Smallest angle one leaf gets: a half-circle fan over 4 leaves gives pi/4.
      double step = ringStep(r, fan / total);
      NodeList part = new NodeList();
      collect(r, part);
      // widen the rings while the fan overlaps nodes placed before
      for (int i = 0; i < 8; i++) {
        place(r, 1, step, dir - fan / 2, fan);
        if (!overlaps(part, placed)) {
          break;
        }
        step *= 1.5;
      }
      // Later roots test against this part as well.
      placed.splice(part);
    }
    for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
      // Runs after all parts are placed, so no old bends remain from before the move.
      resetEdges(nc.node());
    }
    // A second call without hideTrees() then does nothing.
    hider = null;
  }

  /** Adds the nodes of the part below v (without v) to the list. */
  private void collect(Node v, NodeList result) {
    NodeList list = (NodeList) children.get(v);
    if (list != null) {
      for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
        result.add(nc.node());
        collect(nc.node(), result);
      }
    }
  }

  /** Whether a node of the part overlaps one of the placed nodes. */
  private boolean overlaps(NodeList part, NodeList placed) {
    for (NodeCursor pc = part.nodes(); pc.ok(); pc.next()) {
      Node v = pc.node();
      for (NodeCursor nc = placed.nodes(); nc.ok(); nc.next()) {
        Node w = nc.node();
        if (graph.getX(v) < graph.getX(w) + graph.getWidth(w) && graph.getX(w) < graph.getX(v) + graph.getWidth(v)
            && graph.getY(v) < graph.getY(w) + graph.getHeight(w) && graph.getY(w) < graph.getY(v) + graph.getHeight(v)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Number of leaves of the part below v (v itself if it has no children). */
  private int countLeaves(Node v) {
    NodeList list = (NodeList) children.get(v);
    int n = 0;
    if (list != null) {
      for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
        n += countLeaves(nc.node());
      }
    }
    n = Math.max(n, 1);
    // place() reads these counts by node.
    leaves.put(v, Integer.valueOf(n));
    return n;
  }

  /**
   * Distance between two rings: wide enough for the largest node of the part,
   * and so wide that two neighbours on the first ring, at least
   * <code>minAngle</code> apart, do not touch.
   */
  private double ringStep(Node r, double minAngle) {
    double size = maxDiagonal(r);
    double step = size + SPACING;
    // Clamping to pi keeps the sine from shrinking again. A single leaf under a full circle gives
    // half = pi/2, so the step is size + SPACING.
    double half = Math.min(minAngle, Math.PI) / 2;
    // Makes the chord 2*step*sin(minAngle/2) at least size + SPACING. For size 30 and minAngle
    // pi/4: 50 / (2*0.383), about 65.3.
    return Math.max(step, (size + SPACING) / (2 * Math.sin(half)));
  }

  private double maxDiagonal(Node v) {
    double d = 0;
    NodeList list = (NodeList) children.get(v);
    if (list != null) {
      for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
        Node w = nc.node();
        d = Math.max(d, Math.sqrt(graph.getWidth(w) * graph.getWidth(w) + graph.getHeight(w) * graph.getHeight(w)));
        d = Math.max(d, maxDiagonal(w));
      }
    }
    return d;
  }

  /**
   * Places the children of v on ring <code>ring</code> around the root, each
   * in the middle of its share of the wedge that starts at angle
   * <code>start</code> and spans <code>wedge</code>; the shares follow the
   * leaf counts.
   */
  private void place(Node v, int ring, double step, double start, double wedge) {
    NodeList list = (NodeList) children.get(v);
    if (list == null) {
      return;
    }
    Node root = v;
    // Every ring is centred on the root, not on v, so all nodes of a part are placed around one
    // point.
    while (parent.containsKey(root)) {
      root = (Node) parent.get(root);
    }
    double cx = graph.getCenterX(root);
    double cy = graph.getCenterY(root);
    int total = ((Integer) leaves.get(v)).intValue();
    double angle = start;
    for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
      Node w = nc.node();
      // Shares follow leaf counts: in a pi wedge, a child with 3 of 4 leaves gets 3pi/4 and sits
      // at start + 3pi/8.
      double share = wedge * ((Integer) leaves.get(w)).intValue() / total;
      double a = angle + share / 2;
      graph.setCenter(w, cx + ring * step * Math.cos(a), cy + ring * step * Math.sin(a));
      // The child's subtree fans out over the child's own share on the next ring.
      place(w, ring + 1, step, angle, share);
      angle += share;
    }
  }

  private void resetEdges(Node v) {
    NodeList list = (NodeList) children.get(v);
    if (list == null) {
      return;
    }
    for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
      Node w = nc.node();
      for (EdgeCursor ec = w.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Covers every edge of a peeled node, including its edge up to the parent.
        LayoutTool.resetPath(graph, e);
      }
      resetEdges(w);
    }
  }
}
