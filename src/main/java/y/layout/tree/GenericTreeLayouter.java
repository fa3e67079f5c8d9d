package y.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.grouping.Grouping;
import y.layout.grouping.MinimumSizeGroupBoundsCalculator;
import y.util.GraphHider;

/**
 * Lays out a tree bottom-up. For every node it reads the {@link NodePlacer},
 * the child order (a Comparator of out-edges) and the {@link PortAssignment}
 * from data providers, and combines the {@link SubtreeShape}s of the children
 * into the shape of the node's subtree. The drawing is computed top to bottom
 * and then mapped by the modification matrix of the root's placer.
 */
public class GenericTreeLayouter extends CanonicMultiStageLayouter {
  /** Key of the node to {@link NodePlacer} provider. */
  public static final Object NODE_PLACER_DPKEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";
  /** Key of the node to Comparator provider; the comparator orders the out-edges. */
  public static final Object CHILD_COMPARATOR_DPKEY = "y.layout.tree.GenericTreeLayouter.CHILD_COMPARATOR_DPKEY";
  /** Key of the node to {@link PortAssignment} provider; null means ports at the node center. */
  public static final Object PORT_ASSIGNMENT_DPKEY = "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";

  /** The graph of the running layout. */
  protected LayoutGraph graph;

  private boolean integratedEdgeLabeling;
  private boolean integratedNodeLabeling;
  private boolean groupingSupported;

  NodePlacer defaultNodePlacer;
  Comparator defaultChildComparator;
  PortAssignment defaultPortAssignment;

  private AbstractRotatableNodePlacer.Matrix matrix;
  private byte orientation;
  private Map nodeShapes;
  private Map subtreeShapes;

  /**
   * Creates a new layouter.
   */
  public GenericTreeLayouter() {
    defaultNodePlacer = new LayeredNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT,
        AbstractRotatableNodePlacer.Matrix.DEFAULT);
  }

  /** Whether the labels of each node's incoming edge get room in the drawing. */
  public void setIntegratedEdgeLabeling(boolean enabled) {
    integratedEdgeLabeling = enabled;
  }

  /** Whether the node labels get room in the drawing. */
  public void setIntegratedNodeLabeling(boolean enabled) {
    integratedNodeLabeling = enabled;
  }

  /** Whether group nodes are left out of the tree and fitted around their children. */
  public void setGroupingSupported(boolean supported) {
    groupingSupported = supported;
  }

  /**
   * Returns whether the graph (without its group nodes, if grouping is
   * supported) is a tree.
   */
  public boolean canLayoutCore(LayoutGraph graph) {
    // Group nodes are hidden only for the check and shown again, so the graph is left as it was.
    GraphHider hider = hideGroups(graph);
    boolean tree = graph.isEmpty() || Trees.isTree(graph);
    if (hider != null) {
      hider.unhideAll();
    }
    return tree;
  }

  /**
   * Lays out the tree.
   */
  public void doLayoutCore(LayoutGraph graph) {
    this.graph = graph;
    Grouping grouping = null;
    // The Grouping is built before the group nodes are hidden, so it still sees the hierarchy.
    if (groupingSupported && Grouping.isGrouped(graph)) {
      grouping = new Grouping(graph);
    }
    GraphHider hider = hideGroups(graph);
    // The finally block brings the group nodes back even if the layout throws.
    try {
      if (!graph.isEmpty()) {
        layoutTree();
      }
    } finally {
      if (hider != null) {
        hider.unhideAll();
      }
    }
    // Groups are fitted only after they are shown again, since hidden nodes cannot be resized.
    if (grouping != null) {
      fitGroups(grouping);
      grouping.dispose();
    }
  }

  private GraphHider hideGroups(LayoutGraph graph) {
    if (!groupingSupported || !Grouping.isGrouped(graph)) {
      return null;
    }
    DataProvider groups = graph.getDataProvider(y.layout.grouping.GroupingKeys.GROUP_DPKEY);
    GraphHider hider = new GraphHider(graph);
    NodeList groupNodes = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (groups.getBool(nc.node())) {
        groupNodes.add(nc.node());
      }
    }
    hider.hide(groupNodes);
    return hider;
  }

  /**
   * Fits every group node around its children, inner groups first, and
   * straightens the edges at group nodes.
   */
  private void fitGroups(Grouping grouping) {
    MinimumSizeGroupBoundsCalculator calc = new MinimumSizeGroupBoundsCalculator();
    NodeList all = grouping.getDescendants(grouping.getRoot());
    Object[] nodes = all.toArray();
    // Walking backwards fits an inner group before the group holding it, so the outer bounds
    // include the inner group's new size.
    for (int i = nodes.length - 1; i >= 0; i--) {
      Node g = (Node) nodes[i];
      if (grouping.isGroupNode(g)) {
        NodeList children = grouping.getChildren(g);
        // A group without children keeps its size and location.
        if (children != null && !children.isEmpty()) {
          Rectangle2D r = calc.calculateBounds(graph, g, children);
          graph.setSize(g, r.getWidth(), r.getHeight());
          graph.setLocation(g, r.getX(), r.getY());
        }
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
          // These edges were hidden during the layout and have stale paths.
          LayoutTool.resetPath(graph, ec.edge());
        }
      }
    }
  }

  private void layoutTree() {
    Node root = null;
    for (NodeCursor nc = graph.nodes(); nc.ok() && root == null; nc.next()) {
      if (nc.node().inDegree() == 0) {
        root = nc.node();
      }
    }
    if (root == null) {
      root = graph.firstNode();
    }
    // The edges reversed here are flipped back after the drawing is mapped.
    EdgeList reversed = Trees.directTree(graph, root);

    // breadth-first order from the root, children in comparator order
    DataProvider comparators = graph.getDataProvider(CHILD_COMPARATOR_DPKEY);
    Node[] bfs = new Node[graph.nodeCount()];
    int count = 0;
    bfs[count++] = root;
    for (int i = 0; i < count; i++) {
      Node v = bfs[i];
      Comparator c = comparators != null ? (Comparator) comparators.get(v) : null;
      if (c == null) {
        c = defaultChildComparator;
      }
      // The sorted out-edge order is also the order in which layoutRoot passes the child shapes.
      if (c != null && v.outDegree() > 1) {
        v.sortOutEdges(c);
      }
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        bfs[count++] = e.target();
      }
    }

    // Only the root's placer decides the orientation of the whole drawing.
    NodePlacer rootPlacer = getPlacer(root);
    matrix = rootPlacer instanceof AbstractRotatableNodePlacer
        ? ((AbstractRotatableNodePlacer) rootPlacer).getModificationMatrix()
        : AbstractRotatableNodePlacer.Matrix.DEFAULT;
    orientation = matrix.getOrientation();
    // The root's current center is kept, so the finished drawing is shifted back to it.
    double rootX = graph.getCenterX(root);
    double rootY = graph.getCenterY(root);

    // ports in the layout frame, then node sizes in the layout frame
    DataProvider ports = graph.getDataProvider(PORT_ASSIGNMENT_DPKEY);
    // Ports are set before the sizes are swapped. Only out-edges are handled here, but every edge
    // is some node's out-edge.
    for (int i = 0; i < count; i++) {
      Node v = bfs[i];
      PortAssignment pa = ports != null ? (PortAssignment) ports.get(v) : null;
      if (pa == null) {
        pa = defaultPortAssignment;
      }
      if (pa != null) {
        pa.assignPorts(graph, v);
      } else {
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          graph.setSourcePointRel(e, new YPoint(0, 0));
          graph.setTargetPointRel(e, new YPoint(0, 0));
        }
      }
    }
    // Old bends are removed so the placers start from straight edges.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getLayout(ec.edge()).clearPoints();
    }
    // For left-right orientations, width and height are swapped so the placers see the extents the
    // nodes will have after rotation. They are swapped back before mapping, and centers are kept.
    if ((orientation & 1) == 1) {
      swapSizes();
    }

    nodeShapes = new HashMap();
    subtreeShapes = new HashMap();
    for (int i = 0; i < count; i++) {
      nodeShapes.put(bfs[i], getNodeShape(bfs[i]));
    }
    // Each distinct placer (by equals) is prepared once, even when many nodes share it.
    java.util.Set prepared = new java.util.HashSet();
    for (int i = 0; i < count; i++) {
      NodePlacer p = getPlacer(bfs[i]);
      if (prepared.add(p)) {
        p.prepare(graph, root);
      }
    }
    // every node of one depth is placed before any node of a smaller depth
    for (int i = count - 1; i >= 0; i--) {
      subtreeShapes.put(bfs[i], layoutRoot(bfs[i]));
    }
    SubtreeShape shape = (SubtreeShape) subtreeShapes.get(root);

    // map the drawing to its final orientation, keeping the root in place
    if ((orientation & 1) == 1) {
      swapSizes();
    }
    double cx = graph.getCenterX(root);
    double cy = graph.getCenterY(root);
    // This offset moves the mapped root center back to where it started. Example: ROT180 with the
    // root at (100, 50) before and after placing maps it to (-100, -50), so the offset is (200,
    // 100).
    double ox = rootX - matrix.mapX(cx, cy);
    double oy = rootY - matrix.mapY(cx, cy);
    if (matrix != AbstractRotatableNodePlacer.Matrix.DEFAULT) {
      for (int i = 0; i < count; i++) {
        Node v = bfs[i];
        double x = graph.getCenterX(v);
        double y = graph.getCenterY(v);
        graph.setCenter(v, matrix.mapX(x, y), matrix.mapY(x, y));
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        EdgeLayout el = graph.getLayout(e);
        YPoint sp = el.getSourcePoint();
        YPoint tp = el.getTargetPoint();
        // The matrix has no translation, so the relative port offsets map the same way as
        // positions.
        el.setSourcePoint(new YPoint(matrix.mapX(sp.x, sp.y), matrix.mapY(sp.x, sp.y)));
        el.setTargetPoint(new YPoint(matrix.mapX(tp.x, tp.y), matrix.mapY(tp.x, tp.y)));
        for (int j = 0; j < el.pointCount(); j++) {
          YPoint p = el.getPoint(j);
          el.setPoint(j, matrix.mapX(p.x, p.y), matrix.mapY(p.x, p.y));
        }
      }
    }
    LayoutTool.moveSubgraph(graph, graph.nodes(), ox, oy);

    // restore the edge directions
    while (!reversed.isEmpty()) {
      Edge e = reversed.popEdge();
      graph.reverseEdge(e);
      LayoutTool.reverseEdgeLayout(graph.getLayout(e));
    }

    // edge labels: relative to the center of the source node
    for (Iterator it = shape.labels.iterator(); it.hasNext();) {
      SubtreeShape.Label l = (SubtreeShape.Label) it.next();
      double x1 = matrix.mapX(l.x, l.y) + ox;
      double y1 = matrix.mapY(l.x, l.y) + oy;
      double x2 = matrix.mapX(l.x + l.w, l.y + l.h) + ox;
      double y2 = matrix.mapY(l.x + l.w, l.y + l.h) + oy;
      // The edges are already restored, so source() is the original source node.
      Node owner = l.owner instanceof Edge ? ((Edge) l.owner).source() : (Node) l.owner;
      // Rotation can swap the corners, so the smaller coordinates give the upper left corner.
      l.data.setLocation(Math.min(x1, x2) - graph.getCenterX(owner), Math.min(y1, y2) - graph.getCenterY(owner));
    }
    nodeShapes = null;
    subtreeShapes = null;
  }

  /**
   * Swaps width and height but keeps each center.
   */
  private void swapSizes() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double x = graph.getCenterX(v);
      double y = graph.getCenterY(v);
      graph.setSize(v, graph.getHeight(v), graph.getWidth(v));
      graph.setCenter(v, x, y);
    }
  }

  private NodePlacer getPlacer(Node v) {
    // A missing provider or a null entry falls back to the default placer.
    DataProvider dp = graph.getDataProvider(NODE_PLACER_DPKEY);
    NodePlacer p = dp != null ? (NodePlacer) dp.get(v) : null;
    return p != null ? p : defaultNodePlacer;
  }

  /**
   * Returns the shape of the node alone, in the layout frame. With integrated
   * node labeling it includes the node's labels.
   */
  protected SubtreeShape getNodeShape(Node v) {
    SubtreeShape shape = new SubtreeShape(graph, v, orientation);
    DataProvider dp = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    if (integratedNodeLabeling && dp != null) {
      LabelLayoutData[] data = (LabelLayoutData[]) dp.get(v);
      double cx = graph.getCenterX(v);
      double cy = graph.getCenterY(v);
      for (int i = 0; data != null && i < data.length; i++) {
        // the offsets are kept in the final frame, so map them back
        double x1 = matrix.unmapX(data[i].getX(), data[i].getY());
        double y1 = matrix.unmapY(data[i].getX(), data[i].getY());
        double x2 = matrix.unmapX(data[i].getX() + data[i].getWidth(), data[i].getY() + data[i].getHeight());
        double y2 = matrix.unmapY(data[i].getX() + data[i].getWidth(), data[i].getY() + data[i].getHeight());
        // Example: ROT180 with a label at (10, 5) of size 20x10 unmaps to corners (-10, -5) and
        // (-30, -15), so the box starts at (-30, -15) with size 20x10.
        shape.addBounds(cx + Math.min(x1, x2), cy + Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
      }
    }
    return shape;
  }

  /**
   * Lays out the subtree of the given node from the shapes of its children,
   * which are already laid out, and returns its shape.
   */
  protected SubtreeShape layoutRoot(Node root) {
    SubtreeShape shape = (SubtreeShape) nodeShapes.get(root);
    if (integratedEdgeLabeling) {
      new LabelShapeAdjuster(root, graph).adjust(shape, (byte) 0, 2);
    }
    // The child shapes are passed in out-edge order, which is the order sorted by the comparator.
    SubtreeShape[] children = new SubtreeShape[root.outDegree()];
    int i = 0;
    for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      children[i++] = (SubtreeShape) subtreeShapes.get(e.target());
    }
    return getPlacer(root).placeSubtree(graph, root, shape, children);
  }
}
