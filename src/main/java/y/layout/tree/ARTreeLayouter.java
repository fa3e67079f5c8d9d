package y.layout.tree;

import y.algo.Trees;
import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Lays out a tree so that each subtree comes close to an aspect ratio. The
 * children of a node are arranged in rows below and right of it; the number
 * of subtrees per row is chosen so that the subtree's bounding box is as
 * square as possible. Edges are orthogonal: they leave the parent downwards
 * along a common trunk, run along a bus above their row and enter the child
 * from the top. Self-loops are left as they are.
 */
public class ARTreeLayouter extends CanonicMultiStageLayouter {
  /**
   * Root placement: the root lies in the upper left corner of its subtree,
   * its children in rows to the lower right.
   */
  public static final Object PLACEMENT_CORNER_TOP = "ARTreeLayouter.PLACEMENT_CORNER_TOP";

  /**
   * Only PLACEMENT_CORNER_TOP is defined; doLayoutCore never reads this field.
   */
  private Object rootPlacement = PLACEMENT_CORNER_TOP;
  private double verticalSpace = 10;
  private double horizontalSpace = 10;
  private double bendDistance = 20;
  private double aspectRatio = 1;

  private double[] width;
  private double[] height;
  private double[] offsetX;
  private double[] offsetY;
  private double[] busY;

  /**
   * Creates a new layouter.
   */
  public ARTreeLayouter() {
  }

  /** Sets the placement of the root within its subtree. */
  public void setRootPlacement(Object placement) {
    this.rootPlacement = placement;
  }

  /** Sets the vertical distance between a node and its rows and between two rows. */
  public void setVerticalSpace(double space) {
    this.verticalSpace = space;
  }

  /** Sets the horizontal distance between two subtrees of a row. */
  public void setHorizontalSpace(double space) {
    this.horizontalSpace = space;
  }

  /** Sets the distance between the trunk of the edges and the subtrees of the rows. */
  public void setBendDistance(double distance) {
    this.bendDistance = distance;
  }

  /** Returns whether the graph is a tree. */
  public boolean canLayoutCore(LayoutGraph graph) {
    return graph.isEmpty() || Trees.isTree(graph);
  }

  /** Lays out the tree; the root keeps its upper left corner. */
  public void doLayoutCore(LayoutGraph graph) {
    if (graph.isEmpty()) {
      return;
    }
    Node root = null;
    // The first node without an incoming edge becomes the root. If every node has one, the first
    // node is the root.
    for (NodeCursor nc = graph.nodes(); nc.ok() && root == null; nc.next()) {
      if (nc.node().inDegree() == 0) {
        root = nc.node();
      }
    }
    if (root == null) {
      root = graph.firstNode();
    }
    // Points every edge away from the root. The edges flipped here are flipped back, path
    // included, at the end of the layout.
    EdgeList reversed = Trees.directTree(graph, root);
    int n = graph.nodeCount();
    width = new double[n];
    height = new double[n];
    offsetX = new double[n];
    offsetY = new double[n];
    busY = new double[n];

    // Breadth-first order puts every parent before its children. Self-loops are skipped so that no
    // node is added twice and the array of size n cannot overflow.
    Node[] order = new Node[n];
    int count = 0;
    order[count++] = root;
    for (int i = 0; i < count; i++) {
      for (Edge e = order[i].firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (e.isSelfLoop()) {
          continue;
        }
        order[count++] = e.target();
      }
    }
    // Runs in reverse breadth-first order, so every child's width and height exist before its
    // parent reads them.
    for (int i = count - 1; i >= 0; i--) {
      arrange(graph, order[i]);
    }
    double x0 = graph.getX(root);
    double y0 = graph.getY(root);
    // Offsets are relative to the parent's upper left corner. The parent comes earlier in the
    // order, so its final location is already set.
    for (int i = 0; i < count; i++) {
      Node v = order[i];
      if (v != root) {
        Node p = v.firstInEdge().source();
        graph.setLocation(v, graph.getX(p) + offsetX[v.index()], graph.getY(p) + offsetY[v.index()]);
      } else {
        graph.setLocation(v, x0, y0);
      }
    }
    for (int i = 0; i < count; i++) {
      Node v = order[i];
      // All edges of v leave from a common trunk at v's center x.
      double trunkX = graph.getCenterX(v);
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Node c = e.target();
        if (c == v) {
          continue;
        }
        EdgeLayout el = graph.getLayout(e);
        el.clearPoints();
        graph.setSourcePointRel(e, new YPoint(0, graph.getHeight(v) / 2));
        graph.setTargetPointRel(e, new YPoint(0, -graph.getHeight(c) / 2));
        // busY is relative to the parent's top, which puts the horizontal segment in the gap above
        // the child's row.
        double y = graph.getY(v) + busY[c.index()];
        el.addPoint(trunkX, y);
        el.addPoint(graph.getCenterX(c), y);
      }
    }
    // Restores the original edge directions and reverses the paths so the drawing stays the same.
    while (!reversed.isEmpty()) {
      Edge e = reversed.popEdge();
      graph.reverseEdge(e);
      LayoutTool.reverseEdgeLayout(graph.getLayout(e));
    }
    // Releases the per-layout arrays.
    width = height = offsetX = offsetY = busY = null;
  }

  /**
   * Chooses the rows of the children of v, whose subtrees are already
   * arranged, and stores the offsets of the children relative to v.
   */
  private void arrange(LayoutGraph graph, Node v) {
    int k = 0;
    for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      k += e.isSelfLoop() ? 0 : 1;
    }
    double wv = graph.getWidth(v);
    double hv = graph.getHeight(v);
    int vi = v.index();
    // A leaf's subtree box is the node itself.
    if (k == 0) {
      width[vi] = wv;
      height[vi] = hv;
      return;
    }
    Node[] children = new Node[k];
    int i = 0;
    for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      if (!e.isSelfLoop()) {
        children[i++] = e.target();
      }
    }
    // Children start bendDistance right of the trunk. Example: a node 30 wide with bendDistance 20
    // gives left = 35.
    double left = wv / 2 + bendDistance;
    int best = k;
    double bestScore = Double.MAX_VALUE;
    // Tries every row length from 1 to k. Example: 3 children of 40x30, a node of 30x30, spacing
    // 10 and left 35. perRow 1 gives 75x150 (score 0.69), perRow 2 gives 125x110 (0.13), perRow 3
    // gives 175x70 (0.92), so 2 wins.
    for (int perRow = 1; perRow <= k; perRow++) {
      double w = 0;
      double h = hv;
      for (int start = 0; start < k; start += perRow) {
        double rowW = 0;
        double rowH = 0;
        for (int j = start; j < Math.min(k, start + perRow); j++) {
          rowW += width[children[j].index()] + (j > start ? horizontalSpace : 0);
          rowH = Math.max(rowH, height[children[j].index()]);
        }
        w = Math.max(w, rowW);
        h += verticalSpace + rowH;
      }
      w = Math.max(wv, left + w);
      // The log makes ratios of 2 and 1/2 to the target score the same.
      double score = Math.abs(Math.log((w / h) / aspectRatio));
      // Only a clearly better score replaces the best, so a tie keeps the smaller row length.
      if (score < bestScore - 1e-9) {
        bestScore = score;
        best = perRow;
      }
    }
    // Lays out the chosen rows with the same sizes the scoring used.
    double top = hv;
    double maxW = wv;
    for (int start = 0; start < k; start += best) {
      double x = left;
      double rowTop = top + verticalSpace;
      double rowH = 0;
      for (int j = start; j < Math.min(k, start + best); j++) {
        int ci = children[j].index();
        offsetX[ci] = x;
        offsetY[ci] = rowTop;
        busY[ci] = rowTop - verticalSpace / 2;
        x += width[ci] + horizontalSpace;
        rowH = Math.max(rowH, height[ci]);
      }
      // Removes the spacing added after the last subtree of the row.
      maxW = Math.max(maxW, x - horizontalSpace);
      top = rowTop + rowH;
    }
    width[vi] = maxW;
    height[vi] = top;
  }
}
