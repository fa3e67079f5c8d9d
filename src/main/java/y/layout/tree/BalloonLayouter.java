package y.layout.tree;

import java.util.Arrays;
import java.util.Comparator;

import y.algo.Trees;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.base.YCursor;
import y.base.YList;
import y.geom.Geom;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.util.D;

/**
 * Compute a tree layout for a tree with the balloon/radial style,
 * i.e. the children of every node are placed around the node on a radius
 * and occupy an element of a circular wedge.
 */
public class BalloonLayouter extends CanonicMultiStageLayouter {

  public final static byte CHILD_ORDERING_POLICY_COMPACT   = 0;
  public final static byte CHILD_ORDERING_POLICY_SYMMETRIC = 1;
  /**
   * Roots heuristics
   */
  public final static byte DIRECTED_ROOT  = 0;
  public final static byte CENTER_ROOT = 1;
  public final static byte WEIGHTED_CENTER_ROOT = 2;

  /**
   * Subtree weights (the sum of the node areas) that differ by at most this value
   * are treated as equal when ordering the children.
   */
  private static double weightTolerance = 1000;
  private double preferredChildWedge = 340;
  private double preferredRootWedge  = 360;
  private double minimalEdgeLength = 40;
  private boolean allowOverlaps = false;
  private double compactnessFactor = 0.5;
  private byte rootNodePolicy = DIRECTED_ROOT;
  private boolean fromSketchModeEnabled = false;
  private int minimalNodeDistance = 0;
  private NodeMap subtreeWeights;
  private byte childOrderingPolicy = CHILD_ORDERING_POLICY_COMPACT;

  private NodeInfo[] nodeInfos;
  protected LayoutGraph graph;
  private Comparator comparator;

  /**
   * template method added to make this class extensible
   * override this method to compute the node's radius for different node shapes
   */
  double getNodeRadius(Node v) {
    if (allowOverlaps) {
      // the radius of a node with the form of an egg is taken to be the
      // average of the width and height
      // this makes it possible that nodes overlap each other, if they
      // are too close to each other
      return ((graph.getWidth(v) + graph.getHeight(v)) / 4.0) + 0.5 * minimalNodeDistance;
    } else {
      // the radius of a node of the form of a rectangle or ellipse is taken to be the diagonal to the vertex
      // e.g. for a square, sqrt(2) should be used as factor
      return 1.41 * (Math.max(graph.getWidth(v), graph.getHeight(v)) / 2.0) + 0.5 * minimalNodeDistance;
    }
  }

  public Comparator getComparator() {
    return comparator;
  }

  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  public byte getChildOrderingPolicy() {
    return childOrderingPolicy;
  }

  public void setChildOrderingPolicy(byte childOrderingPolicy) {
    this.childOrderingPolicy = childOrderingPolicy;
  }

  public int getMinimalNodeDistance() {
    return minimalNodeDistance;
  }

  public void setMinimalNodeDistance(int minimalNodeDistance) {
    this.minimalNodeDistance = minimalNodeDistance;
  }

  public boolean isFromSketchModeEnabled() {
    return fromSketchModeEnabled;
  }

  public void setFromSketchModeEnabled(boolean fromSketchModeEnabled) {
    this.fromSketchModeEnabled = fromSketchModeEnabled;
  }

  /**
   * Set the strategy for determining the root of the tree
   * @param acceptedPolicy {@link #CENTER_ROOT}, {@link #WEIGHTED_CENTER_ROOT} or {@link #DIRECTED_ROOT}
   */
  public void setRootNodePolicy(byte acceptedPolicy) {
    rootNodePolicy = acceptedPolicy;
  }

  public byte getRootNodePolicy() {
    return rootNodePolicy;
  }

  /**
   * Set the wedge angle in which the children of a non-root node are placed,
   * clamped to [1,359]
   */
  public void setPreferredChildWedge(int degree) {
    if (degree < 1) {
      degree = 1;
    }
    if (degree > 359) {
      degree = 359;
    }
    preferredChildWedge = degree;
  }

  /**
   * Set the wedge angle in which the children of the root are placed,
   * clamped to [1,360]
   */
  public void setPreferredRootWedge(int degree) {
    if (degree < 1) {
      degree = 1;
    }
    if (degree > 360) {
      degree = 360;
    }
    preferredRootWedge = degree;
  }

  public int getPreferredRootWedge() {
    return (int)preferredRootWedge;
  }

  public int getPreferredChildWedge() {
    return (int)preferredChildWedge;
  }

  public void setAllowOverlaps(boolean allow) {
    allowOverlaps = allow;
  }

  public boolean getAllowOverlaps() {
    return allowOverlaps;
  }

  /**
   * @param factor (0,1], default= 0.5
   */
  public void setCompactnessFactor(double factor) {
    if (factor <= 0) {
      // Zero or negative factors are replaced by 0.05 instead of being rejected.
      factor = 0.05;
    }
    if (factor > 1) {
      factor = 1;
    }
    compactnessFactor = factor;
  }

  public double getCompactnessFactor() {
    return compactnessFactor;
  }

  public void setMinimalEdgeLength(int length) {
    minimalEdgeLength = length;
  }

  public int getMinimalEdgeLength() {
    return (int) minimalEdgeLength;
  }

  public void doLayoutCore(LayoutGraph graph) {
    if (!Trees.isTree(graph)) {
      throw new WrongGraphStructure("Graph is not a tree");
    }
    this.graph = graph;
    subtreeWeights = graph.createNodeMap();
    Node root = determineRoot();
    // direct away from root
    EdgeList reverseEdges = Trees.directTree(graph, root);

    computeSubtreeWeight(root, subtreeWeights);

    LayoutTool.resetPaths(graph);

    // The array is indexed by node index, so node indices must be 0..nodeCount-1 during the
    // layout.
    nodeInfos = new NodeInfo[graph.nodeCount()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (v != root) {
        Node vpred = v.predecessors().node();
        // The initial distance is measured from the parent's radius, so a child starts
        // minimalEdgeLength beyond the parent's boundary.
        setInfo(v, new NodeInfo(minimalEdgeLength + getNodeRadius(vpred)));
      } else {
        setInfo(v, new NodeInfo(Math.max(minimalEdgeLength, minimalNodeDistance)));
      }
    }
    placeSubtree(root);
    // The root is placed at the origin, and every other center is derived from it.
    graph.setCenter(root, 0, 0);
    assignCenters(root);

    // restore the edges reversed when directing the tree
    while (!reverseEdges.isEmpty()) {
      // Edges reversed by directTree are restored so that edge directions come out as they went
      // in. The subtree weights are needed only during the layout.
      graph.reverseEdge(reverseEdges.popEdge());
    }

    graph.disposeNodeMap(subtreeWeights);
  }

  private double computeSubtreeWeight(Node node, NodeMap subtreeWeights) {
    // The weight is the node's area plus the areas of all its descendants, computed after
    // directTree so that out-edges point away from the root.
    double result = graph.getWidth(node) * graph.getHeight(node);
    for (Edge e = node.firstOutEdge();
         e != null;
         e = e.nextOutEdge()) {
      result += computeSubtreeWeight(e.target(), subtreeWeights);
    }
    subtreeWeights.setDouble(node, result);
    return result;
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return Trees.isTree(graph);
  }

  protected NodeInfo getInfo(Node v) {
    return nodeInfos[v.index()];
  }

  protected Node determineRoot() {
    Node result;
    switch (rootNodePolicy) {
      case WEIGHTED_CENTER_ROOT:
        result = Trees.getWeightedCenterNode(graph);
        break;
      case CENTER_ROOT:
        result = Trees.getCenterRoot(graph);
        break;
      case DIRECTED_ROOT:
      default:
        result = Trees.getRoot(graph);
        break;
    }
    return result;
  }

  /**
   * change arrangement of children to compactBalloon arrangement
   */
  protected void calcChildArrangement(Node node) {
    double preferredWedge = getPreferredChildWedge(node);

    // push the children outwards until they fit into the preferred wedge
    double angles = calcAngles(node);
    // Every pass multiplies all child distances by (1 + compactnessFactor), so a smaller factor
    // gives more passes and tighter spacing. With the default 0.5, a distance of 40 becomes 60 and
    // then 90. setCompactnessFactor keeps the factor above 0, so this loop always grows the
    // distances and cannot stall at a fixed value.
    while (angles > preferredWedge) {
      for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
        Node v = nc.node();
        NodeInfo vInfo = getInfo(v);
        vInfo.dist = vInfo.dist * (1 + compactnessFactor);
      }
      angles = calcAngles(node);
    }

    // now we distribute the remaining free angle evenly
    // to both sides of every child
    double freeAngle = preferredWedge - angles;
    // Each child gets the same extra amount on both sides. For example, a 340 degree wedge with
    // 300 degrees used and 4 children adds 40 / 8 = 5 degrees to each side of each child. If the
    // node has no children, this divides by zero, so it is reached only for nodes with at least
    // one child.
    double angle = freeAngle / (node.outDegree() * 2);
    double angleSum = 0.0;
    for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
      Node child = nc.node();
      NodeInfo childInfo = getInfo(child);
      childInfo.upperAngle += angle;
      childInfo.lowerAngle += angle;
      angleSum += childInfo.upperAngle + childInfo.lowerAngle;
    }
    // Sorting comes after the angles are final because both comparators read the angle sums
    // computed above.
    sortChildNodes(node);
  }

  protected void sortChildNodes(Node node) {
    if (fromSketchModeEnabled) {
      sortChildrenByAngle(node);
      return;
    }
    if (comparator != null) {
      node.sortOutEdges(comparator);
      return;
    }
    if (childOrderingPolicy == CHILD_ORDERING_POLICY_COMPACT) {
      reorderChildrenByWeight(node);
    } else {
      interleaveChildren(node);
    }
  }

  static double angleBetween(YPoint from, YPoint to) {
    return Math.atan2(to.y - from.y, to.x - from.x);
  }

  // sort the outgoing edges of the node by the angle of the associated child node
  // this is used for the from-sketch mode
  private void sortChildrenByAngle(Node node) {
    final LayoutGraph graph = (LayoutGraph) node.getGraph();
    final YPoint cp = graph.getCenter(node);
    final YPoint rp = node.inDegree() > 0 ? graph.getCenter(node.firstInEdge().source()) : null;
    final double rootAngle = rp == null ? Math.PI : angleBetween(cp, rp);

    node.sortOutEdges(new Comparator() {
      public int compare(Object o1, Object o2) {
        YPoint p1 = graph.getCenter(((Edge) o1).target());
        YPoint p2 = graph.getCenter(((Edge) o2).target());
        double a1 = angleBetween(cp, p1);
        if (a1 < rootAngle) {
          a1 += 2 * Math.PI;
        }
        double a2 = angleBetween(cp, p2);
        if (a2 < rootAngle) {
          a2 += 2 * Math.PI;
        }
        // The sort runs in descending order of angle. Angles below the parent direction are moved
        // up by 2 pi so that the ordering starts just past the parent. The root uses pi as its
        // reference direction.
        return a1 < a2 ? 1 : (a1 > a2 ? -1 : 0);
      }
    });
  }

  // reorder the child edges of the node by weight of respective subtree
  private void reorderChildrenByWeight(Node node) {
    Edge[] children = new Edge[node.outDegree()];
    int i = 0;
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next(), i++) {
      children[i] = ec.edge();
    }
    // Each child takes the weight of the lightest child of its group: in ascending weight order a
    // child more than weightTolerance above the group's lightest child starts a new group. So weights
    // within a group are equal and those of different groups differ by more than weightTolerance,
    // and a chain of close weights can no longer make the order below inconsistent. A child's weight
    // is read by this sort only.
    Edge[] byWeight = (Edge[]) children.clone();
    Arrays.sort(byWeight, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(subtreeWeights.getDouble(((Edge) o1).target()),
            subtreeWeights.getDouble(((Edge) o2).target()));
      }
    });
    double groupWeight = 0;
    for (i = 0; i < byWeight.length; i++) {
      double weight = subtreeWeights.getDouble(byWeight[i].target());
      if (i == 0 || weight > groupWeight + weightTolerance) {
        groupWeight = weight;
      }
      subtreeWeights.setDouble(byWeight[i].target(), groupWeight);
    }
    // Sort the children now:
    // a lighter subtree is always before a heavier subtree.
    // If the weights of two subtrees are sufficiently close to each other,
    // the subtree with the smaller angle sum comes first
    Arrays.sort(children, new WeightAngleComparator());

    for (i = 0; i < children.length; i++) {
      // All child edges are hidden and then unhidden in the new order, because unhiding appends
      // each edge and so this rebuilds the out-edge order.
      graph.hide(children[i]);
    }
    // re-insert the edges alternately from both ends of the sorted array
    for (int k = 0; k < children.length; k++) {
      Edge e = children[k];
      int mirror = children.length - 1 - k;
      if (mirror < k) {
        break;
      }
      graph.unhide(e);
      if (mirror == k) {
        break;
      }
      graph.unhide(children[mirror]);
    }
  }

  private void interleaveChildren(Node node) {
    Edge[] children = new Edge[node.outDegree()];
    int i = 0;
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next(), i++) {
      children[i] = ec.edge();
    }
    // Sort the children by ascending angle sum
    Arrays.sort(children, new AngleSumComparator());

    for (i = 0; i < children.length; i++) {
      graph.hide(children[i]);
    }
    // re-insert the edges at even positions upwards, then those at odd positions downwards,
    // so that the subtrees with the largest angle sums end up in the middle
    for (i = 0; i < children.length; i += 2) {
      graph.unhide(children[i]);
    }
    i = children.length - 1;
    if (i % 2 == 0) {
      i--;
    }
    for (; i > 0; i -= 2) {
      graph.unhide(children[i]);
    }
  }

  protected double getPreferredChildWedge(Node node) {
    if (node.inDegree() == 0) {
      return preferredRootWedge;
    }
    // A node with exactly two children is limited to at most 180 degrees.
    if (node.outDegree() == 2) {
      return Math.min(180, preferredChildWedge);
    }
    return preferredChildWedge;
  }

  /**
   * calculate the upper and lower angle of the contour of every child as seen from the node
   * and return the sum of all these angles.
   */
  protected double calcAngles(Node node) {
    double angle = 0.0;
    double upperMaxAngle, lowerMaxAngle, slope, minSlope, maxSlope;
    ListCell lcell;
    YPoint p, pl;
    double dist;

    getNodeRadius(node);

    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      Node n = ec.edge().target();
      NodeInfo nInfo = getInfo(n);

      // This node sits at -dist in the child's contour coordinates, measured along the x axis.
      dist = -nInfo.dist;
      YList contour = nInfo.contour;

      // calculate upperAngle
      maxSlope = 0.0;
      slope = 1;
      lcell = contour.firstCell();
      pl = (YPoint) lcell.getInfo();
      // This walks backwards around the child's convex contour until the slope from this node to
      // the contour point stops exceeding the edge slope. That point is the tangent, and it fixes
      // the upper half-angle the child occupies.
      while (slope > maxSlope) {
        //calcSlope
        p = pl;
        lcell = contour.cyclicPred(lcell);
        pl = (YPoint) lcell.getInfo();
        maxSlope = (pl.getY() - p.getY()) / (pl.getX() - p.getX());
        slope = (p.getY() - nInfo.offsetY) / (p.getX() - dist);
      }
      upperMaxAngle = -Geom.toDegrees(
          Math.atan(slope));
      nInfo.upperAngle = upperMaxAngle;
      minSlope = 0.0;
      slope = -1;

      // calculate lowerAngle
      lcell = contour.firstCell();
      p = (YPoint) lcell.getInfo();
      // Points sharing the first point's x coordinate are skipped so that the first edge slope is
      // not computed from a zero x difference.
      while (((YPoint) lcell.succ().getInfo()).getX() == p.getX()) {
        lcell = lcell.succ();
        p = (YPoint) lcell.getInfo();
      }
      while (slope < minSlope) {
        pl = p;
        lcell = contour.cyclicSucc(lcell);
        p = (YPoint) lcell.getInfo();
        //calcSlope
        minSlope = (p.getY() - pl.getY()) / (p.getX() - pl.getX());
        slope = (pl.getY() - nInfo.offsetY) / (pl.getX() - dist);
      }

      lowerMaxAngle = Geom.toDegrees(
          Math.atan(slope));
      nInfo.lowerAngle = lowerMaxAngle;
      angle += upperMaxAngle + lowerMaxAngle;
    }
    return angle;
  }

  void setInfo(Node v, NodeInfo info) {
    nodeInfos[v.index()] = info;
  }

  void initLeafContour(Node node) {
    NodeInfo info = getInfo(node);
    // every leaf has a square contour
    YList contour = new YList();
    double nodeSize = 2 * getNodeRadius(node);
    contour.add(new YPoint(0, 0));
    contour.add(new YPoint(0, nodeSize));
    contour.add(new YPoint(nodeSize, nodeSize));
    contour.add(new YPoint(nodeSize, 0));
    info.contour = contour;
    info.offsetX = nodeSize / 2;
    info.offsetY = nodeSize / 2;
  }

  void computeContour(Node node) {
    if (node.outDegree() == 0) {
      initLeafContour(node);
      return;
    }

    NodeInfo info = getInfo(node);
    YList contour;
    double radius = getNodeRadius(node);
    contour = new YList();
    // The node is represented by a square with side 2 * radius centered at the origin. It is
    // merged with the children's contours, which are already placed around this node.
    contour.add(new YPoint(-radius, -radius));
    contour.add(new YPoint(-radius, radius));
    contour.add(new YPoint(radius, -radius));
    contour.add(new YPoint(radius, radius));
    for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
      Node n = nc.node();
      contour.splice(getInfo(n).contour);
    }
    // The hull is normalized so that its minimum corner sits at (0,0). The node center is then at
    // (offsetX, offsetY) inside the contour.
    contour = Geom.calcConvexHull(contour);
    double minX, maxX, minY, maxY, x, y;
    YCursor cur;
    x = y = 0;
    minX = minY = Double.MAX_VALUE;
    maxX = maxY = - Double.MAX_VALUE;
    for (cur = contour.cursor(); cur.ok(); cur.next()) {
      YPoint p = (YPoint) cur.current();
      x = p.getX();
      if (x < minX) {
        minX = p.getX();
      }
      if (p.getX() > maxX) {
        maxX = p.getX();
      }
      y = p.getY();
      if (y < minY) {
        minY = p.getY();
      }
      if (p.getY() > maxY) {
        maxY = p.getY();
      }
    }
    x = maxX - minX;
    y = maxY - minY;
    // normalize contour coordinates
    YList normalized = new YList();
    for (cur = contour.cursor(); cur.ok(); cur.next()) {
      YPoint p = (YPoint) cur.current();
      normalized.add(new YPoint(
          p.getX() - minX, p.getY() - minY));
    }
    info.contour = normalized;
    info.offsetX = -minX;
    info.offsetY = -minY;
  }

  void placeSubtree(Node node) {
    if (node.outDegree() == 0) {
      computeContour(node);
      return;
    }
    for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
      Node n = nc.node();
      placeSubtree(n);
    }
    calcChildArrangement(node);
    // place nodes
    double currentAngle = 0.0;

    for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
      Node child = nc.node();
      NodeInfo childInfo = getInfo(child);
      // start position: centered around top
      double angle = ((180 - ((360 - getPreferredChildWedge(node)) / 2))
          - currentAngle)
          - (childInfo.lowerAngle + childInfo.gapAngle);
      currentAngle += childInfo.getAngleSum();
      double rad = Geom.toRadians(angle);
      double cosRad = Math.cos(rad);
      double sinRad = Math.sin(rad);

      // place contour using given angle
      for (ListCell cell = childInfo.contour.firstCell();
           cell != null;
           cell = cell.succ()) {
        YPoint p = (YPoint) cell.getInfo();
        double nx = p.getX() + childInfo.dist;
        double ny = p.getY() - childInfo.offsetY;
        cell.setInfo(new YPoint(
            +nx * cosRad - ny * sinRad, +nx * sinRad + ny * cosRad));
      }
      // calculate node offset
      double distance = childInfo.dist + childInfo.offsetX;
      // From here on offsetX/offsetY hold the child's center relative to this node, no longer its
      // position inside its own contour; assignCenters depends on this.
      childInfo.offsetX = distance * cosRad;
      childInfo.offsetY = distance * sinRad;
    }
    computeContour(node);
  }

  void assignCenters(Node node) {
    YPoint cNode = graph.getCenter(node);
    double rad = 0;
    // rotate the offsets by the direction of the incoming edge
    if (node.inDegree() > 0) {
      Node pred = node.predecessors().node();
      YPoint pNode = graph.getCenter(pred);
      // Offsets were computed as if the parent lay in the 180 degree direction, so they are
      // rotated by the real parent direction plus pi. The root has no parent and keeps rad 0,
      // which leaves its children's offsets unrotated.
      rad = Math.PI + Math.atan2(
          pNode.getY() - cNode.getY(), pNode.getX() - cNode.getX());
    }
    for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
      Node child = nc.node();
      NodeInfo info = getInfo(child);
      // set position of child
      if (rad != 0) {
        double cosRad = Math.cos(rad);
        double sinRad = Math.sin(rad);

        double nx = info.offsetX * cosRad - info.offsetY * sinRad;
        double ny = info.offsetX * sinRad + info.offsetY * cosRad;
        info.offsetX = nx;
        info.offsetY = ny;
      }
      graph.setCenter(
          child, cNode.getX() + info.offsetX, cNode.getY() + info.offsetY);
      // The recursion runs after the child's center is set, because the child's own rotation reads
      // that center and its parent's center.
      assignCenters(child);
    }
  }

  // for debugging purposes only
  void printDebugInfo(Graph graph, Object msg, EdgeMap outAngles, NodeMap inAngles) {
    D.bug(msg);
    D.bug("nodes: " + graph.nodeCount());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      D.bug(v + " inAngle: " + inAngles.get(v));
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node w = e.target();
        D.bug(" >edge to " + w + " outAngle: " + outAngles.get(e));
      }
    }
  }

  static public class NodeInfo {
    YList contour;
    public double upperAngle;
    public double lowerAngle;
    public double gapAngle;
    public double dist;
    double offsetX;
    double offsetY;

    NodeInfo(double dist) {
      this.dist = dist;
      contour = new YList();
    }

    public double getAngleSum() {
      return upperAngle + lowerAngle + gapAngle;
    }
  }

  class AngleSumComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      Node n1 = ((Edge) o1).target();
      Node n2 = ((Edge) o2).target();
      double result = getInfo(n1).getAngleSum() - getInfo(n2).getAngleSum();
      return result > 0 ? 1 : (result < 0 ? -1 : 0);
    }
  }

  class WeightAngleComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      Node n1 = ((Edge) o1).target();
      Node n2 = ((Edge) o2).target();
      double d1 = subtreeWeights.getDouble(n1);
      double d2 = subtreeWeights.getDouble(n2);
      // A weight tie within weightTolerance falls back to the angle sum. The weights are those of
      // the children's groups set by reorderChildrenByWeight, so the tie stays transitive.
      if (d1 > d2 + weightTolerance) {
        return 1;
      }
      if (d1 + weightTolerance < d2) {
        return -1;
      }
      double result = getInfo(n1).getAngleSum() - getInfo(n2).getAngleSum();
      return result > 0 ? 1 : (result < 0 ? -1 : 0);
    }
  }
}
