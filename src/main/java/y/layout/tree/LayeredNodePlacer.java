package y.layout.tree;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;

/**
 * Places the children of a node in the layer below it, so that all nodes of
 * one depth share a layer. Sibling subtrees are put side by side, the parent
 * is centered above its first and last child, and the edges are straight
 * (plain style) or run through a horizontal bus between the layers
 * (orthogonal style).
 */
public class LayeredNodePlacer extends AbstractRotatableNodePlacer {
  /** Routing style with straight edges. */
  public static final int PLAIN_STYLE = 0;
  /** Routing style with axis-parallel edges. */
  public static final int ORTHOGONAL_STYLE = 1;

  private double layerSpacing = 40;
  private double spacing = 20;
  private int routingStyle = PLAIN_STYLE;
  private double busAlignment = 0.3;
  private double verticalAlignment = 0.5;
  private boolean polylineLabelingEnabled;

  private Map depths;
  private double[] layerHeight;
  private double[] overhang;
  private double[] underhang;

  /**
   * Creates a placer with the given modification matrix. The second argument
   * names the placer; it does not change the placement.
   */
  public LayeredNodePlacer(AbstractRotatableNodePlacer.Matrix modificationMatrix, Object id) {
    super(modificationMatrix);
  }

  /** Sets the distance between two layers. */
  public void setLayerSpacing(double layerSpacing) {
    this.layerSpacing = layerSpacing;
  }

  /** Sets the horizontal distance between sibling subtrees. */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /** Sets {@link #PLAIN_STYLE} or {@link #ORTHOGONAL_STYLE}. */
  public void setRoutingStyle(int routingStyle) {
    this.routingStyle = routingStyle;
  }

  /**
   * Sets where the bus of orthogonal edges lies between two layers: 0 at the
   * upper layer, 1 at the lower one.
   */
  public void setBusAlignment(double busAlignment) {
    this.busAlignment = busAlignment;
  }

  /**
   * Sets where a node lies within its layer: 0 top, 0.5 center, 1 bottom.
   */
  public void setVerticalAlignment(double verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }

  /**
   * Sets whether label boxes above and below the nodes widen the gaps between
   * the layers.
   */
  public void setPolylineLabelingEnabled(boolean enabled) {
    this.polylineLabelingEnabled = enabled;
  }

  /**
   * Computes the depths and the layer heights of the tree.
   */
  public void prepare(LayoutGraph graph, Node root) {
    // Runs breadth-first from the root along out-edges. The nodeCount-sized arrays are large
    // enough because each node of a tree is reached once.
    depths = new HashMap();
    int[] queueDepth = new int[graph.nodeCount()];
    Node[] queue = new Node[graph.nodeCount()];
    int count = 0;
    queue[count++] = root;
    int maxDepth = 0;
    for (int i = 0; i < count; i++) {
      depths.put(queue[i], Integer.valueOf(queueDepth[i]));
      maxDepth = Math.max(maxDepth, queueDepth[i]);
      for (Edge e = queue[i].firstOutEdge(); e != null; e = e.nextOutEdge()) {
        queueDepth[count] = queueDepth[i] + 1;
        queue[count++] = e.target();
      }
    }
    // Indexed by depth; index d + 1 stays in range for every depth up to maxDepth.
    layerHeight = new double[maxDepth + 2];
    overhang = new double[maxDepth + 2];
    underhang = new double[maxDepth + 2];
    for (int i = 0; i < count; i++) {
      int d = queueDepth[i];
      // A layer is as tall as its tallest node.
      layerHeight[d] = Math.max(layerHeight[d], graph.getHeight(queue[i]));
    }
  }

  private int depth(Node v) {
    Integer d = (Integer) depths.get(v);
    // Nodes not reached from the root count as depth 0.
    return d == null ? 0 : d.intValue();
  }

  /**
   * Puts the child shapes side by side in the next layer, centers the root
   * above them and routes the edges.
   */
  public SubtreeShape placeSubtree(LayoutGraph graph, Node localRoot, SubtreeShape rootShape,
                                   SubtreeShape[] children) {
    int d = depth(localRoot);
    // Children are placed before their parent, so overhang[d + 1] already holds what the subtrees
    // placed so far report. Subtrees placed later may raise it.
    if (polylineLabelingEnabled) {
      overhang[d] = Math.max(overhang[d], graph.getY(localRoot) - rootShape.minY);
      underhang[d] = Math.max(underhang[d], rootShape.maxY - graph.getY(localRoot) - graph.getHeight(localRoot));
    }
    if (children.length == 0) {
      return rootShape;
    }
    // Top of the node's layer. Example: layer height 40, node height 20, alignment 0.5 and node y
    // 100 give 90.
    double layerTop = graph.getY(localRoot) - (layerHeight[d] - graph.getHeight(localRoot)) * verticalAlignment;
    double gapTop = layerTop + layerHeight[d] + underhang[d];
    // Leaves layerSpacing plus the room that labels above the next layer need.
    double nextTop = gapTop + layerSpacing + overhang[d + 1];
    double x = 0;
    for (int i = 0; i < children.length; i++) {
      SubtreeShape c = children[i];
      Node child = c.getRoot();
      double y = nextTop + (layerHeight[d + 1] - graph.getHeight(child)) * verticalAlignment;
      // The first child keeps its x. Each later child starts one spacing right of the previous
      // child's maxX.
      double dx = (i == 0) ? 0 : x - c.minX;
      c.move(graph, dx, y - graph.getY(child));
      x = c.maxX + spacing;
    }
    Node first = children[0].getRoot();
    Node last = children[children.length - 1].getRoot();
    // The parent is centered between the first and last child centers, not over the whole width.
    double mid = (graph.getCenterX(first) + graph.getCenterX(last)) / 2;
    rootShape.move(graph, mid - graph.getCenterX(localRoot), 0);

    SubtreeShape result = rootShape;
    for (int i = 0; i < children.length; i++) {
      result.append(children[i]);
    }
    // The bus lies between gapTop and the next layer minus its label overhang. Example: gapTop
    // 100, nextTop 150 and overhang 10 leave a range of 40; alignment 0.3 gives busY 112.
    double busY = gapTop + (nextTop - overhang[d + 1] - gapTop) * busAlignment;
    for (Edge e = localRoot.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      EdgeLayout el = graph.getLayout(e);
      // With no bends, a plain-style edge is straight.
      el.clearPoints();
      if (routingStyle == ORTHOGONAL_STYLE) {
        YPoint s = graph.getSourcePointAbs(e);
        YPoint t = graph.getTargetPointAbs(e);
        // Vertically aligned ports need no bus bends.
        if (Math.abs(s.x - t.x) > 1e-6) {
          el.addPoint(s.x, busY);
          el.addPoint(t.x, busY);
        }
      }
      // Must follow the bend placement so that the bends enlarge the bounds.
      result.addEdge(graph, e);
    }
    return result;
  }
}
