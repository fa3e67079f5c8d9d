package y.layout.hierarchic;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLabelLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.incremental.GridLaneAccess;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.layout.hierarchic.incremental.SwimLaneDescriptor;

/**
 * A layered (hierarchic) layouter. Edges point downward where the graph allows (cycles are
 * broken by reversing edges), nodes are placed on layers, ordered within their layers to
 * reduce crossings and given coordinates; edges run as polylines, or axis-parallel when
 * orthogonally routed.
 * <p>
 * Nodes with a {@link SwimLaneDescriptor} under {@link #SWIMLANE_DESCRIPTOR_DPKEY} are placed
 * inside their lane; the computed lane bounds are written back into the descriptors. The rows
 * of a {@link PartitionGrid} stack the layers, and their computed bounds are written back too.
 * Group nodes (see {@link GroupingKeys}) enclose their descendants.
 * </p>
 */
public class IncrementalHierarchicLayouter implements Layouter {
  /** Node key: node to the {@link SwimLaneDescriptor} of its lane. */
  public static final Object SWIMLANE_DESCRIPTOR_DPKEY =
      "y.layout.hierarchic.IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY";

  /**
   * EDGE_DISTANCE serves as the spacing of tracks and dummies and as the widest self-loop.
   */
  private static final double MIN_LAYER_DISTANCE = 20;
  private static final double EDGE_DISTANCE = 10;
  /**
   * This inset applies on each side of a group that has no insets data.
   */
  private static final double GROUP_INSET = 15;

  private boolean orthogonallyRouted;
  private double nodeToNodeDistance = 30;
  private boolean considerNodeLabels;
  private boolean integratedEdgeLabeling;

  // state of one layout run; vertices are the real nodes followed by the dummies
  private LayoutGraph graph;
  /**
   * These arrays are indexed by vertex: real nodes first, then dummies, then group placeholders.
   * nodes holds null past realCount.
   */
  private Node[] nodes;
  private int realCount;
  private int[] layer;
  private int[] lane;
  private double[] x;
  /**
   * These are the extents around the center. After assignY, top[v] is the distance from the layer
   * top to the center.
   */
  private double[] left, right, top, bottom;
  private Node[] group;
  /**
   * up and down hold the Integer vertices one layer above and below; each chain segment is stored
   * once in each.
   */
  private List[] up, down;
  private int[][] order;
  private double[] layerTop, layerHeight, gapLabel;
  private Grouping grouping;

  /** Creates a layouter with polyline edges and a node-to-node distance of 30. */
  public IncrementalHierarchicLayouter() {
  }

  /** Specifies whether edges are routed axis-parallel. */
  public void setOrthogonallyRouted(boolean orthogonal) {
    orthogonallyRouted = orthogonal;
  }

  /** Sets the minimum distance between two nodes of a layer. */
  public void setNodeToNodeDistance(double distance) {
    nodeToNodeDistance = distance;
  }

  /** Specifies whether node labels get room next to their nodes. */
  public void setConsiderNodeLabelsEnabled(boolean enabled) {
    considerNodeLabels = enabled;
  }

  /** Specifies whether edge labels are placed by this layouter. */
  public void setIntegratedEdgeLabelingEnabled(boolean enabled) {
    integratedEdgeLabeling = enabled;
  }

  /** Any graph can be laid out. */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** Computes the layered layout. */
  public void doLayout(LayoutGraph graph) {
    // An empty graph is left untouched and no state is set up.
    if (graph.isEmpty()) {
      return;
    }
    this.graph = graph;
    // The finally block disposes the grouping and drops per-run state even when the layout throws.
    try {
      layout();
    } finally {
      if (grouping != null) {
        grouping.dispose();
      }
      this.graph = null;
      grouping = null;
      nodes = null;
      group = null;
      up = down = null;
    }
  }

  private void layout() {
    // the group nodes with content are not layered; they get the bounds of their content
    DataProvider groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    // A grouping is built only for a graph with real nesting; every later grouping lookup checks
    // for null.
    grouping = Grouping.isGrouped(graph) && !Grouping.isFlat(graph) ? new Grouping(graph) : null;
    ArrayList real = new ArrayList();
    NodeList groupNodes = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // Only group nodes with children leave the layering; an empty group node is layered like a
      // normal node.
      if (grouping != null && groupDP != null && groupDP.getBool(n)
          && grouping.getChildren(n) != null && !grouping.getChildren(n).isEmpty()) {
        groupNodes.add(n);
      } else {
        real.add(n);
      }
    }
    realCount = real.size();
    HashMap index = new HashMap();
    for (int i = 0; i < realCount; i++) {
      index.put(real.get(i), new Integer(i));
    }

    // lanes and rows of the real nodes
    int[] realLane = new int[realCount];
    List lanes = assignLanes(real, realLane);
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    DataProvider cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    // There is always at least one row. A row index past the last row is clamped onto it, and a
    // node without cell or row goes to row 0.
    int rowCount = grid == null ? 1 : Math.max(1, grid.getRows().size());
    int[] row = new int[realCount];
    for (int i = 0; i < realCount; i++) {
      RowDescriptor rd = grid == null || cells == null ? null : GridLaneAccess.getRow(cells.get(real.get(i)));
      row[i] = rd == null ? 0 : Math.min(rd.getIndex(), rowCount - 1);
    }

    // the edges between layered nodes, each pointing to its lower end
    ArrayList edges = new ArrayList();
    ArrayList selfLoops = new ArrayList();
    ArrayList others = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Self-loops never enter the layering; they only widen their node and are routed last.
      if (e.isSelfLoop()) {
        selfLoops.add(e);
      } else if (index.containsKey(e.source()) && index.containsKey(e.target())) {
        edges.add(e);
      } else {
        others.add(e);
      }
    }
    int m = edges.size();
    int[] src = new int[m];
    int[] tgt = new int[m];
    boolean[] reversed = new boolean[m];
    for (int i = 0; i < m; i++) {
      Edge e = (Edge) edges.get(i);
      src[i] = ((Integer) index.get(e.source())).intValue();
      tgt[i] = ((Integer) index.get(e.target())).intValue();
    }
    // This must run before layering, because assignLayers follows the reversed flags and needs the
    // same-row edges to be acyclic.
    breakCycles(src, tgt, row, reversed);
    int[] realLayer = new int[realCount];
    int layerCount = assignLayers(src, tgt, reversed, row, rowCount, realLayer);

    // vertices: real nodes, then the dummies of the long edges
    int dummyCount = 0;
    for (int i = 0; i < m; i++) {
      // An edge spanning d layers needs d - 1 dummies, e.g. layers 2 to 5 need 2. Layered edges
      // always join different layers.
      dummyCount += Math.abs(realLayer[tgt[i]] - realLayer[src[i]]) - 1;
    }
    int vc = realCount + dummyCount;
    nodes = new Node[vc];
    layer = new int[vc];
    lane = new int[vc];
    x = new double[vc];
    left = new double[vc];
    right = new double[vc];
    top = new double[vc];
    bottom = new double[vc];
    group = new Node[vc];
    up = new List[vc];
    down = new List[vc];
    for (int v = 0; v < vc; v++) {
      up[v] = new ArrayList();
      down[v] = new ArrayList();
    }
    for (int v = 0; v < realCount; v++) {
      Node n = (Node) real.get(v);
      nodes[v] = n;
      layer[v] = realLayer[v];
      lane[v] = realLane[v];
      // This is null when the node sits directly under the root.
      group[v] = parentGroup(n);
      setExtents(v, n);
    }
    for (Iterator it = selfLoops.iterator(); it.hasNext(); ) {
      Integer v = (Integer) index.get(((Edge) it.next()).source());
      if (v != null) {
        // Each self-loop widens its node's right extent by EDGE_DISTANCE, the most a loop juts out
        // in routeSelfLoops.
        right[v.intValue()] += EDGE_DISTANCE;
      }
    }
    int[][] chains = new int[m][];
    int next = realCount;
    for (int i = 0; i < m; i++) {
      // a is the upper end; a reversed edge is walked from its target.
      int a = reversed[i] ? tgt[i] : src[i];
      int b = reversed[i] ? src[i] : tgt[i];
      int[] chain = new int[layer[b] - layer[a] + 1];
      chain[0] = a;
      chain[chain.length - 1] = b;
      Node common = commonGroup(group[a], group[b]);
      for (int k = 1; k < chain.length - 1; k++) {
        int d = next++;
        layer[d] = layer[a] + k;
        // Dummies take the lower end's lane, so any lane change happens in the segment into the
        // first dummy.
        lane[d] = lane[b];
        // Dummies belong to the innermost group holding both ends, so they stay inside that group
        // and outside all others.
        group[d] = common;
        chain[k] = d;
      }
      for (int k = 0; k + 1 < chain.length; k++) {
        down[chain[k]].add(new Integer(chain[k + 1]));
        up[chain[k + 1]].add(new Integer(chain[k]));
      }
      chains[i] = chain;
    }

    // The order matters. Placeholders must exist before ordering, and centers are set before
    // routing reads them. Groups are placed before self-loops and direct routes read their bounds.
    addPlaceholders();
    orderLayers(layerCount);
    assignX(lanes);
    assignY(layerCount, chains, edges, grid, rowCount);
    for (int v = 0; v < realCount; v++) {
      // y is the layer top plus the shared center offset, so all centers of a layer lie on one
      // line.
      graph.setCenter(nodes[v], x[v], layerTop[layer[v]] + top[v]);
    }
    routeEdges(chains, edges, reversed);
    placeGroups(groupNodes);
    routeSelfLoops(selfLoops);
    for (Iterator it = others.iterator(); it.hasNext(); ) {
      routeDirect((Edge) it.next());
    }
    if (integratedEdgeLabeling) {
      placeEdgeLabels(edges, chains, reversed);
    }
  }

  /**
   * Orders the lanes of the nodes and stores each node's lane position in laneOf. Lanes are
   * sorted by their descriptors; lanes whose index is not fixed then move towards the lanes
   * they are connected to, in the slots the fixed lanes leave free. Nodes without a
   * descriptor share one lane left of all others.
   */
  private List assignLanes(List real, int[] laneOf) {
    // Lanes are told apart by identity: equal but distinct descriptors make separate lanes.
    DataProvider dp = graph.getDataProvider(SWIMLANE_DESCRIPTOR_DPKEY);
    final ArrayList lanes = new ArrayList();
    boolean unassigned = false;
    Object[] desc = new Object[real.size()];
    for (int i = 0; i < desc.length; i++) {
      desc[i] = dp == null ? null : dp.get(real.get(i));
      if (desc[i] == null) {
        unassigned = true;
      } else if (!containsIdentical(lanes, desc[i])) {
        lanes.add(desc[i]);
      }
    }
    // The descriptors must be mutually comparable; their natural order gives the starting lane
    // positions.
    Collections.sort(lanes);
    int k = lanes.size();
    if (k > 1) {
      // barycenters of the lanes by the edges between them
      final double[] key = new double[k];
      HashMap pos = new HashMap();
      for (int i = 0; i < k; i++) {
        pos.put(lanes.get(i), new Integer(i));
      }
      HashMap nodeIndex = new HashMap();
      for (int i = 0; i < desc.length; i++) {
        nodeIndex.put(real.get(i), new Integer(i));
      }
      double[] sum = new double[k];
      int[] count = new int[k];
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Integer s = (Integer) nodeIndex.get(ec.edge().source());
        Integer t = (Integer) nodeIndex.get(ec.edge().target());
        if (s == null || t == null || desc[s.intValue()] == null || desc[t.intValue()] == null) {
          continue;
        }
        int ls = ((Integer) pos.get(desc[s.intValue()])).intValue();
        int lt = ((Integer) pos.get(desc[t.intValue()])).intValue();
        if (ls != lt) {
          // Both lanes of an edge count each other's position in the sorted order.
          sum[ls] += lt;
          count[ls]++;
          sum[lt] += ls;
          count[lt]++;
        }
      }
      Object[] slots = new Object[k];
      final ArrayList free = new ArrayList();
      for (int i = 0; i < k; i++) {
        SwimLaneDescriptor d = (SwimLaneDescriptor) lanes.get(i);
        // A lane's own position counts as one more sample. Example: lane 0 with edges to lanes 2
        // and 3 gets (5 + 0) / 3 = 1.67; a lane without such edges keeps its position.
        key[i] = count[i] > 0 ? (sum[i] + i) / (count[i] + 1) : i;
        // Fixed lanes keep their sorted slot; the others fill the remaining slots in key order.
        if (d.isIndexFixed()) {
          slots[i] = d;
        } else {
          free.add(new Integer(i));
        }
      }
      Collections.sort(free, new Comparator() {
        public int compare(Object o1, Object o2) {
          int i1 = ((Integer) o1).intValue(), i2 = ((Integer) o2).intValue();
          int c = Double.compare(key[i1], key[i2]);
          // Ties fall back to the sorted position, which keeps the result deterministic.
          return c != 0 ? c : i1 - i2;
        }
      });
      Iterator fit = free.iterator();
      for (int i = 0; i < k; i++) {
        if (slots[i] == null) {
          // free holds exactly as many entries as there are empty slots, so next() never runs out.
          slots[i] = lanes.get(((Integer) fit.next()).intValue());
        }
      }
      lanes.clear();
      lanes.addAll(Arrays.asList(slots));
    }
    if (unassigned) {
      // The lane without descriptor is null at index 0; lanes.get(0) == null later tells that
      // descriptor indices are shifted by one.
      lanes.add(0, null);
    }
    for (int i = 0; i < desc.length; i++) {
      // Every descriptor, and null if used, is in lanes, so laneOf never gets -1.
      laneOf[i] = indexOfIdentical(lanes, desc[i]);
    }
    return lanes;
  }

  private static boolean containsIdentical(List list, Object o) {
    return indexOfIdentical(list, o) >= 0;
  }

  private static int indexOfIdentical(List list, Object o) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) == o) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Reverses edges so that the edges point from upper to lower rows and the edges within a
   * row form no cycle: a depth-first search reverses the edges that lead back to a node on
   * its stack.
   */
  private void breakCycles(int[] src, int[] tgt, int[] row, boolean[] reversed) {
    int n = realCount;
    List[] out = new List[n];
    for (int v = 0; v < n; v++) {
      out[v] = new ArrayList();
    }
    for (int i = 0; i < src.length; i++) {
      // Edges into an upper row are reversed outright. Edges into a lower row keep their direction
      // and need no search.
      if (row[src[i]] > row[tgt[i]]) {
        reversed[i] = true;
      } else if (row[src[i]] == row[tgt[i]]) {
        out[src[i]].add(new Integer(i));
      }
    }
    // state is 0 when unvisited, 1 on the stack and 2 when finished. cursor[v] is the next
    // outgoing edge to try, which keeps the search iterative.
    int[] state = new int[n];
    int[] stack = new int[n];
    int[] cursor = new int[n];
    for (int s = 0; s < n; s++) {
      if (state[s] != 0) {
        continue;
      }
      int sp = 0;
      stack[sp++] = s;
      state[s] = 1;
      while (sp > 0) {
        int v = stack[sp - 1];
        if (cursor[v] < out[v].size()) {
          int e = ((Integer) out[v].get(cursor[v]++)).intValue();
          int w = tgt[e];
          // An edge back to a node still on the stack closes a cycle, and reversing it breaks the
          // cycle. Edges to finished nodes are kept.
          if (state[w] == 1) {
            reversed[e] = true;
          } else if (state[w] == 0) {
            state[w] = 1;
            stack[sp++] = w;
          }
        } else {
          state[v] = 2;
          sp--;
        }
      }
    }
  }

  /**
   * Assigns layers by longest paths within each row, then moves nodes without predecessors
   * down next to their successors; the rows are stacked. Returns the number of layers.
   */
  private int assignLayers(int[] src, int[] tgt, boolean[] reversed, int[] row, int rowCount, int[] result) {
    int n = realCount;
    List[] out = new List[n];
    int[] indeg = new int[n];
    for (int v = 0; v < n; v++) {
      out[v] = new ArrayList();
    }
    for (int i = 0; i < src.length; i++) {
      int a = reversed[i] ? tgt[i] : src[i];
      int b = reversed[i] ? src[i] : tgt[i];
      // Only same-row edges constrain the layers here; rows are separated later by stacking.
      if (row[a] == row[b]) {
        out[a].add(new Integer(b));
        indeg[b]++;
      }
    }
    int[] topo = new int[n];
    int head = 0, tail = 0;
    int[] remaining = (int[]) indeg.clone();
    for (int v = 0; v < n; v++) {
      if (remaining[v] == 0) {
        topo[tail++] = v;
      }
    }
    while (head < tail) {
      int v = topo[head++];
      for (Iterator it = out[v].iterator(); it.hasNext(); ) {
        int w = ((Integer) it.next()).intValue();
        // This is the longest path in topological order: each node ends at least one layer below
        // every predecessor.
        result[w] = Math.max(result[w], result[v] + 1);
        if (--remaining[w] == 0) {
          topo[tail++] = w;
        }
      }
    }
    // shorten the edges: a node moves, within the room its neighbours leave, towards the side
    // with more edges
    List[] in = new List[n];
    for (int v = 0; v < n; v++) {
      in[v] = new ArrayList();
    }
    for (int v = 0; v < n; v++) {
      for (Iterator it = out[v].iterator(); it.hasNext(); ) {
        in[((Integer) it.next()).intValue()].add(new Integer(v));
      }
    }
    // There are three sweeps in reverse topological order. Each move stays within [lo, hi], so
    // every edge still spans at least one layer.
    for (int round = 0; round < 3; round++) {
      for (int k = n - 1; k >= 0; k--) {
        int v = topo[k];
        int lo = 0, hi = Integer.MAX_VALUE;
        for (Iterator it = in[v].iterator(); it.hasNext(); ) {
          lo = Math.max(lo, result[((Integer) it.next()).intValue()] + 1);
        }
        for (Iterator it = out[v].iterator(); it.hasNext(); ) {
          hi = Math.min(hi, result[((Integer) it.next()).intValue()] - 1);
        }
        // A node with more outgoing than incoming edges moves down next to its highest successor;
        // with equal counts it stays. Example: one predecessor at 0 and successors at 4 and 5 move
        // a node from 1 to 3.
        if (out[v].size() > in[v].size() && hi != Integer.MAX_VALUE) {
          result[v] = hi;
        } else if (in[v].size() > out[v].size()) {
          result[v] = lo;
        }
      }
    }
    int[] minLayer = new int[rowCount];
    Arrays.fill(minLayer, Integer.MAX_VALUE);
    // Each row is shifted to start at layer 0, so the rows can be stacked without gaps; a row
    // without nodes gets no layers.
    for (int v = 0; v < n; v++) {
      minLayer[row[v]] = Math.min(minLayer[row[v]], result[v]);
    }
    for (int v = 0; v < n; v++) {
      result[v] -= minLayer[row[v]];
    }
    int[] rowLayers = new int[rowCount];
    for (int v = 0; v < n; v++) {
      rowLayers[row[v]] = Math.max(rowLayers[row[v]], result[v] + 1);
    }
    // base[r] is the first layer of row r, base[rowCount] the total. Example: rows with 3, 0 and 2
    // layers give 0, 3, 3, 5.
    int[] base = new int[rowCount + 1];
    for (int r = 0; r < rowCount; r++) {
      base[r + 1] = base[r] + rowLayers[r];
    }
    rowBase = base;
    for (int v = 0; v < n; v++) {
      result[v] += base[row[v]];
    }
    return base[rowCount];
  }

  /**
   * This is set by assignLayers and read by assignY to find each row's layers.
   */
  private int[] rowBase;

  /** Sets the extents of a real node around its center, with its labels if considered. */
  private void setExtents(int v, Node n) {
    double w = graph.getWidth(n), h = graph.getHeight(n);
    left[v] = right[v] = w / 2;
    top[v] = bottom[v] = h / 2;
    if (considerNodeLabels) {
      NodeLabelLayout[] labels = graph.getLabelLayout(n);
      double cx = graph.getCenterX(n), cy = graph.getCenterY(n);
      for (int i = 0; labels != null && i < labels.length; i++) {
        YRectangle box = labels[i].getBox();
        // Labels can only widen the extents, measured from the node's current center.
        left[v] = Math.max(left[v], cx - box.getX());
        right[v] = Math.max(right[v], box.getX() + box.getWidth() - cx);
        top[v] = Math.max(top[v], cy - box.getY());
        bottom[v] = Math.max(bottom[v], box.getY() + box.getHeight() - cy);
      }
    }
  }

  private Node parentGroup(Node n) {
    if (grouping == null) {
      return null;
    }
    Node p = grouping.getParent(n);
    // The root maps to null, so every group chain ends at null.
    return p == grouping.getRoot() ? null : p;
  }

  /** Returns the innermost group containing both groups (null is the root). */
  private Node commonGroup(Node a, Node b) {
    // A null argument means top level and gives null; the cost is quadratic in the nesting depth.
    for (Node p = a; p != null; p = parentGroup(p)) {
      for (Node q = b; q != null; q = parentGroup(q)) {
        if (p == q) {
          return p;
        }
      }
    }
    return null;
  }

  /** Returns the groups containing the vertex, outermost first. */
  private List groupPath(int v) {
    ArrayList path = new ArrayList();
    for (Node g = group[v]; g != null; g = parentGroup(g)) {
      path.add(0, g);
    }
    return path;
  }

  /**
   * Adds an empty vertex of a group to every layer between the group's first and last layer
   * in which the group has no vertex, so that the group is kept clear in all its layers.
   */
  private void addPlaceholders() {
    if (grouping == null) {
      return;
    }
    HashMap span = new HashMap();
    HashMap present = new HashMap();
    for (int v = 0; v < nodes.length; v++) {
      for (Node g = group[v]; g != null; g = parentGroup(g)) {
        int[] mm = (int[]) span.get(g);
        if (mm == null) {
          // mm holds the first layer, the last layer and the lane of the first vertex met;
          // placeholders use that lane.
          span.put(g, mm = new int[] {layer[v], layer[v], lane[v]});
        }
        mm[0] = Math.min(mm[0], layer[v]);
        mm[1] = Math.max(mm[1], layer[v]);
        HashSet layers = (HashSet) present.get(g);
        if (layers == null) {
          present.put(g, layers = new HashSet());
        }
        layers.add(new Integer(layer[v]));
      }
    }
    ArrayList added = new ArrayList();
    for (Iterator it = span.keySet().iterator(); it.hasNext(); ) {
      Node g = (Node) it.next();
      int[] mm = (int[]) span.get(g);
      // A group with vertices in layers 2 and 5 only gets placeholders in 3 and 4. A placeholder
      // has no node, no edges and zero extents.
      for (int l = mm[0]; l <= mm[1]; l++) {
        if (!((HashSet) present.get(g)).contains(new Integer(l))) {
          added.add(new Object[] {g, new int[] {l, mm[2]}});
        }
      }
    }
    int n = nodes.length, m = n + added.size();
    // The arrays grow past the dummies, and new entries stay zero or null until set below.
    // Placeholders count as non-real vertices, since realCount is unchanged.
    nodes = (Node[]) Arrays.copyOf(nodes, m);
    group = (Node[]) Arrays.copyOf(group, m);
    layer = Arrays.copyOf(layer, m);
    lane = Arrays.copyOf(lane, m);
    x = Arrays.copyOf(x, m);
    left = Arrays.copyOf(left, m);
    right = Arrays.copyOf(right, m);
    top = Arrays.copyOf(top, m);
    bottom = Arrays.copyOf(bottom, m);
    up = (List[]) Arrays.copyOf(up, m);
    down = (List[]) Arrays.copyOf(down, m);
    for (int i = 0; i < added.size(); i++) {
      Object[] a = (Object[]) added.get(i);
      int v = n + i;
      group[v] = (Node) a[0];
      layer[v] = ((int[]) a[1])[0];
      lane[v] = ((int[]) a[1])[1];
      up[v] = new ArrayList();
      down[v] = new ArrayList();
    }
  }

  /**
   * Orders the vertices of each layer: by lane, then by groups, then by the barycenter of
   * their neighbours in the previous layer, sweeping down and up; the order with the fewest
   * crossings is kept.
   */
  private void orderLayers(int layerCount) {
    List[] lists = new List[layerCount];
    for (int l = 0; l < layerCount; l++) {
      lists[l] = new ArrayList();
    }
    // initial order: depth-first from the real nodes, so connected vertices start close
    boolean[] seen = new boolean[nodes.length];
    for (int s = 0; s < nodes.length; s++) {
      if (seen[s]) {
        continue;
      }
      ArrayList stack = new ArrayList();
      stack.add(new Integer(s));
      while (!stack.isEmpty()) {
        int v = ((Integer) stack.remove(stack.size() - 1)).intValue();
        if (seen[v]) {
          continue;
        }
        seen[v] = true;
        lists[layer[v]].add(new Integer(v));
        // Neighbours are pushed in reverse, so the first one is visited first.
        for (int k = down[v].size() - 1; k >= 0; k--) {
          stack.add(down[v].get(k));
        }
        for (int k = up[v].size() - 1; k >= 0; k--) {
          stack.add(up[v].get(k));
        }
      }
    }
    order = new int[layerCount][];
    final double[] pos = new double[nodes.length];
    for (int l = 0; l < layerCount; l++) {
      order[l] = new int[lists[l].size()];
      for (int i = 0; i < order[l].length; i++) {
        order[l][i] = ((Integer) lists[l].get(i)).intValue();
        pos[order[l][i]] = i;
      }
    }
    // Group keys are reset for each run; slot 1 of a key is an id in order of first sight.
    groupKey = new HashMap();
    computeGroupKeys(pos);
    for (int l = 0; l < layerCount; l++) {
      sortLayer(order[l], pos, l, false);
    }
    int[][] best = copy(order);
    long bestCrossings = crossings();
    // At most 12 sweeps alternate down and up, stopping early at zero crossings; only a strictly
    // better order replaces the best.
    for (int iter = 0; iter < 12 && bestCrossings > 0; iter++) {
      boolean downward = iter % 2 == 0;
      // the group keys stay fixed during a sweep, so sibling groups keep one order in all layers
      computeGroupKeys(pos);
      for (int k = 0; k < layerCount; k++) {
        int l = downward ? k : layerCount - 1 - k;
        sortLayer(order[l], pos, l, !downward);
      }
      long c = crossings();
      if (c < bestCrossings) {
        bestCrossings = c;
        best = copy(order);
      }
    }
    order = best;
  }

  // group -> {mean position of its vertices, id}; the same in all layers, so sibling groups
  // keep one order throughout
  private HashMap groupKey = new HashMap();

  /** Sets the key of every group to the mean position of its vertices in their layers. */
  private void computeGroupKeys(double[] pos) {
    if (grouping == null) {
      return;
    }
    HashMap sums = new HashMap();
    for (int v = 0; v < nodes.length; v++) {
      for (Node g = group[v]; g != null; g = parentGroup(g)) {
        double[] sc = (double[]) sums.get(g);
        if (sc == null) {
          sums.put(g, sc = new double[2]);
        }
        sc[0] += pos[v];
        sc[1]++;
      }
    }
    for (Iterator it = sums.keySet().iterator(); it.hasNext(); ) {
      Object g = it.next();
      double[] sc = (double[]) sums.get(g);
      double[] k = (double[]) groupKey.get(g);
      if (k == null) {
        // The id is given once and kept; it breaks ties between groups with equal means.
        groupKey.put(g, k = new double[] {0, groupKey.size()});
      }
      // A vertex counts for every group around it, so an outer group averages over all nested
      // vertices.
      k[0] = sc[0] / sc[1];
    }
  }

  /**
   * Sorts one layer by lane, group and barycenter. The barycenter is taken over the
   * neighbours in the layer above (or below, if fromBelow); a vertex without such neighbours
   * keeps its place.
   */
  private void sortLayer(int[] layerOrder, final double[] pos, int l, boolean fromBelow) {
    final double[] key = new double[nodes.length];
    for (int i = 0; i < layerOrder.length; i++) {
      int v = layerOrder[i];
      List nb = fromBelow ? down[v] : up[v];
      if (nb.isEmpty()) {
        // Without neighbours the key is the current index, on the same scale as pos, so the vertex
        // tends to stay.
        key[v] = i;
      } else {
        double sum = 0;
        for (Iterator it = nb.iterator(); it.hasNext(); ) {
          sum += pos[((Integer) it.next()).intValue()];
        }
        key[v] = sum / nb.size();
      }
    }
    Integer[] sorted = new Integer[layerOrder.length];
    for (int i = 0; i < sorted.length; i++) {
      sorted[i] = new Integer(layerOrder[i]);
    }
    Arrays.sort(sorted, new Comparator() {
      public int compare(Object o1, Object o2) {
        int a = ((Integer) o1).intValue(), b = ((Integer) o2).intValue();
        // The lane comes first, so each lane's vertices are contiguous in every layer, which
        // balanceLayer and the packing rely on.
        if (lane[a] != lane[b]) {
          return lane[a] - lane[b];
        }
        if (grouping != null) {
          List pa = groupPath(a), pb = groupPath(b);
          int k = 0;
          // k is the depth where the two group paths split.
          while (k < pa.size() && k < pb.size() && pa.get(k) == pb.get(k)) {
            k++;
          }
          if (k < pa.size() || k < pb.size()) {
            // A vertex directly in the shared group competes with a sibling group by its own
            // barycenter against that group's mean.
            double ka = k < pa.size() ? ((double[]) groupKey.get(pa.get(k)))[0] : key[a];
            double kb = k < pb.size() ? ((double[]) groupKey.get(pb.get(k)))[0] : key[b];
            if (ka != kb) {
              return ka < kb ? -1 : 1;
            }
            if (k < pa.size() && k < pb.size()) {
              // With equal means the group seen first goes first; ids are small whole numbers, so
              // the cast is exact.
              return (int) (((double[]) groupKey.get(pa.get(k)))[1] - ((double[]) groupKey.get(pb.get(k)))[1]);
            }
            // If still tied, the vertex inside the deeper group goes first.
            return k < pa.size() ? -1 : 1;
          }
        }
        return Double.compare(key[a], key[b]);
      }
    });
    for (int i = 0; i < sorted.length; i++) {
      layerOrder[i] = sorted[i].intValue();
      // pos is updated at once, so the next layer of the sweep sees this layer's new order.
      pos[layerOrder[i]] = i;
    }
  }

  private static int[][] copy(int[][] a) {
    int[][] c = new int[a.length][];
    for (int i = 0; i < a.length; i++) {
      c[i] = (int[]) a[i].clone();
    }
    return c;
  }

  /** Counts the crossings between the segments of all pairs of consecutive layers. */
  private long crossings() {
    int[] pos = new int[nodes.length];
    for (int l = 0; l < order.length; l++) {
      for (int i = 0; i < order[l].length; i++) {
        pos[order[l][i]] = i;
      }
    }
    long total = 0;
    for (int l = 0; l + 1 < order.length; l++) {
      ArrayList segs = new ArrayList();
      for (int i = 0; i < order[l].length; i++) {
        int v = order[l][i];
        for (Iterator it = down[v].iterator(); it.hasNext(); ) {
          segs.add(new int[] {i, pos[((Integer) it.next()).intValue()]});
        }
      }
      for (int i = 0; i < segs.size(); i++) {
        int[] s = (int[]) segs.get(i);
        for (int j = i + 1; j < segs.size(); j++) {
          int[] t = (int[]) segs.get(j);
          // Two segments cross exactly when their ends lie in opposite order on the two layers; a
          // shared end gives zero and does not count.
          if ((s[0] - t[0]) * (long) (s[1] - t[1]) < 0) {
            total++;
          }
        }
      }
    }
    return total;
  }

  /** Returns the minimum distance between the centers of two neighbours of a layer. */
  private double separation(int a, int b) {
    double gap = gap(a, b);
    // Vertices in different groups are also kept apart by the insets of each group that ends
    // between them: right insets on a's side, left on b's.
    if (group[a] != group[b]) {
      // the borders of the groups that end between a and b
      List pa = groupPath(a), pb = groupPath(b);
      int k = 0;
      while (k < pa.size() && k < pb.size() && pa.get(k) == pb.get(k)) {
        k++;
      }
      for (int i = k; i < pa.size(); i++) {
        gap += insets((Node) pa.get(i))[3];
      }
      for (int i = k; i < pb.size(); i++) {
        gap += insets((Node) pb.get(i))[1];
      }
    }
    // Example: right 20, gap 30, left 15 and one closing right inset of 15 give 80 between the
    // centers.
    return right[a] + gap + left[b];
  }

  /**
   * Returns the free space between two neighbours of a layer: the node-to-node distance between
   * nodes, half of it (at least the edge distance) between a node and a dummy, so that nodes
   * with dummies between them still keep the node-to-node distance.
   */
  private double gap(int a, int b) {
    if (a < realCount && b < realCount) {
      return nodeToNodeDistance;
    }
    // Example: with distance 30, node to dummy gets max(10, 15) = 15, so node, dummy, node keep 30
    // of free space; dummy to dummy gets 10.
    return a < realCount || b < realCount ? Math.max(EDGE_DISTANCE, nodeToNodeDistance / 2) : EDGE_DISTANCE;
  }

  /**
   * Assigns x-coordinates lane by lane: the vertices of a layer keep their order and
   * separation and move as close as possible to the mean of their neighbours (solved
   * exactly per layer by pooling adjacent violators); then the lanes are placed side by side
   * and the lane bounds are written to the descriptors.
   */
  private void assignX(List lanes) {
    // initial packing
    for (int l = 0; l < order.length; l++) {
      for (int i = 0; i < order[l].length; i++) {
        int v = order[l][i];
        // Packing restarts at 0 at each lane change; the lanes are shifted apart at the end.
        x[v] = i == 0 || lane[order[l][i - 1]] != lane[v] ? 0 : x[order[l][i - 1]] + separation(order[l][i - 1], v);
      }
    }
    // Ten passes alternate down and up sweeps; every third pass pulls towards the neighbours on
    // both sides.
    for (int iter = 0; iter < 10; iter++) {
      for (int k = 0; k < order.length; k++) {
        int l = iter % 2 == 0 ? k : order.length - 1 - k;
        balanceLayer(order[l], iter % 3 == 2 ? 2 : iter % 2);
      }
    }
    if (grouping != null) {
      // This runs after balancing and only moves vertices right, so groups become blocks while the
      // order is kept.
      compactGroups();
    }
    // lane geometry
    int laneCount = Math.max(1, lanes.size());
    double[] min = new double[laneCount];
    double[] max = new double[laneCount];
    Arrays.fill(min, Double.MAX_VALUE);
    Arrays.fill(max, -Double.MAX_VALUE);
    for (int v = 0; v < nodes.length; v++) {
      // Lane content includes the insets of every group around a vertex, so group borders stay
      // inside the lane.
      min[lane[v]] = Math.min(min[lane[v]], x[v] - left[v] - groupInsets(v, 1));
      max[lane[v]] = Math.max(max[lane[v]], x[v] + right[v] + groupInsets(v, 3));
    }
    double[] shift = new double[laneCount];
    double position = 0;
    for (int i = 0; i < laneCount; i++) {
      SwimLaneDescriptor d = lanes.isEmpty() ? null : (SwimLaneDescriptor) lanes.get(i);
      // An empty lane has min above max and content 0.
      double content = min[i] <= max[i] ? max[i] - min[i] : 0;
      double leftInset = d == null ? 0 : d.getLeftLaneInset();
      double rightInset = d == null ? 0 : d.getRightLaneInset();
      double width = content + leftInset + rightInset;
      if (d != null) {
        width = Math.max(width, d.getMinimumLaneWidth());
      }
      double extra = width - content - leftInset - rightInset;
      // The content is centered in any room a minimum width adds. Example: content 100 from x -20,
      // insets 10 and 10 and minimum 160 give extra 40 and a shift of position + 50.
      shift[i] = position + leftInset + extra / 2 - (min[i] <= max[i] ? min[i] : 0);
      if (d != null) {
        // With the null lane at index 0 the descriptors sit one position later, so the reported
        // index is reduced by one.
        GridLaneAccess.setLaneResult(d, position, width, lanes.get(0) == null ? i - 1 : i);
      } else if (i > 0 || !lanes.isEmpty()) {
        // The lane without descriptor is followed by the node distance, unless it is the only
        // lane.
        width += nodeToNodeDistance;
      }
      position += width;
    }
    for (int v = 0; v < nodes.length; v++) {
      x[v] += shift[lane[v]];
    }
  }

  /**
   * Makes every group one block with the same left and right border in all its layers: the
   * vertices move right as far as needed so that each lies inside its groups (with their
   * insets) and sibling blocks of a layer keep the node-to-node distance. The borders are
   * variables of a system of difference constraints, solved in topological order.
   */
  private void compactGroups() {
    int n = nodes.length;
    HashMap gid = new HashMap();
    for (int v = 0; v < n; v++) {
      for (Node g = group[v]; g != null; g = parentGroup(g)) {
        if (!gid.containsKey(g)) {
          // Group j has two variables after the vertices: n + 2j is its left border, n + 2j + 1
          // its right border.
          gid.put(g, new Integer(n + 2 * gid.size()));
        }
      }
    }
    int vars = n + 2 * gid.size();
    List[] out = new List[vars];
    int[] indeg = new int[vars];
    for (int i = 0; i < vars; i++) {
      out[i] = new ArrayList();
    }
    for (Iterator it = gid.keySet().iterator(); it.hasNext(); ) {
      Node g = (Node) it.next();
      Node p = parentGroup(g);
      if (p != null) {
        int gl = ((Integer) gid.get(g)).intValue(), pl = ((Integer) gid.get(p)).intValue();
        double[] in = insets(p);
        // A child group's borders lie at least the parent's insets inside the parent's borders.
        constrain(out, indeg, pl, gl, in[1]);
        constrain(out, indeg, gl + 1, pl + 1, in[3]);
      }
    }
    for (int v = 0; v < n; v++) {
      if (group[v] != null) {
        int gl = ((Integer) gid.get(group[v])).intValue();
        double[] in = insets(group[v]);
        // A vertex lies at least its extent plus the group's inset inside the borders of its
        // innermost group.
        constrain(out, indeg, gl, v, left[v] + in[1]);
        constrain(out, indeg, v, gl + 1, right[v] + in[3]);
      }
    }
    for (int l = 0; l < order.length; l++) {
      for (int i = 0; i + 1 < order[l].length; i++) {
        int a = order[l][i], b = order[l][i + 1];
        if (lane[a] != lane[b]) {
          continue;
        }
        List pa = groupPath(a), pb = groupPath(b);
        int k = 0;
        while (k < pa.size() && k < pb.size() && pa.get(k) == pb.get(k)) {
          k++;
        }
        // Neighbours that split into sibling groups constrain the borders of the outermost split
        // groups, so whole blocks keep apart; otherwise the vertices themselves are constrained.
        int from = k < pa.size() ? ((Integer) gid.get(pa.get(k))).intValue() + 1 : a;
        int to = k < pb.size() ? ((Integer) gid.get(pb.get(k))).intValue() : b;
        double gap = k < pa.size() || k < pb.size() ? nodeToNodeDistance : gap(a, b);
        constrain(out, indeg, from, to, (from == a ? right[a] : 0) + gap + (to == b ? left[b] : 0));
      }
    }
    double[] value = new double[vars];
    for (int i = 0; i < vars; i++) {
      // Borders start unset at -MAX_VALUE and vertices at their balanced x. Values only grow, so
      // vertices only move right.
      value[i] = i < n ? x[i] : -Double.MAX_VALUE;
    }
    int[] queue = new int[vars];
    int head = 0, tail = 0;
    // This is longest-path relaxation in topological order: a variable is final once all its
    // predecessors are done.
    for (int i = 0; i < vars; i++) {
      if (indeg[i] == 0) {
        queue[tail++] = i;
      }
    }
    while (head < tail) {
      int i = queue[head++];
      for (Iterator it = out[i].iterator(); it.hasNext(); ) {
        double[] c = (double[]) it.next();
        int j = (int) c[0];
        // An unset source propagates nothing, so an unconstrained border cannot drag anything to
        // -MAX_VALUE.
        if (value[i] > -Double.MAX_VALUE) {
          value[j] = Math.max(value[j], value[i] + c[1]);
        }
        if (--indeg[j] == 0) {
          queue[tail++] = j;
        }
      }
    }
    for (int v = 0; v < n; v++) {
      x[v] = value[v];
    }
  }

  private static void constrain(List[] out, int[] indeg, int from, int to, double distance) {
    out[from].add(new double[] {to, distance});
    indeg[to]++;
  }

  /**
   * Moves the vertices of one layer towards the mean x of their neighbours above (mode 0),
   * below (1) or both (2), keeping order and separation within each lane.
   */
  private void balanceLayer(int[] layerOrder, int mode) {
    int start = 0;
    while (start < layerOrder.length) {
      int end = start;
      // Each run of one lane is balanced on its own.
      while (end + 1 < layerOrder.length && lane[layerOrder[end + 1]] == lane[layerOrder[start]]) {
        end++;
      }
      int n = end - start + 1;
      double[] offset = new double[n];
      double[] target = new double[n];
      double[] weight = new double[n];
      for (int i = 0; i < n; i++) {
        int v = layerOrder[start + i];
        if (i > 0) {
          // offset[i] is vertex i's minimum distance from the first one; subtracting it turns the
          // separations into a plain non-decreasing fit.
          offset[i] = offset[i - 1] + separation(layerOrder[start + i - 1], v);
        }
        double sum = 0;
        int count = 0;
        if (mode != 1) {
          for (Iterator it = up[v].iterator(); it.hasNext(); ) {
            int w = ((Integer) it.next()).intValue();
            // Neighbours in other lanes are ignored, because the lanes are shifted apart later.
            if (lane[w] == lane[v]) {
              sum += x[w];
              count++;
            }
          }
        }
        if (mode != 0) {
          for (Iterator it = down[v].iterator(); it.hasNext(); ) {
            int w = ((Integer) it.next()).intValue();
            if (lane[w] == lane[v]) {
              sum += x[w];
              count++;
            }
          }
        }
        // A vertex without neighbours targets its current x.
        target[i] = (count > 0 ? sum / count : x[v]) - offset[i];
        // Vertices with neighbours weigh 10 times more than those without, and non-real vertices 4
        // times more, so dummy chains pull harder.
        weight[i] = (count > 0 ? 1 : 0.1) * (v >= realCount ? 4 : 1);
      }
      // pool adjacent violators: a non-decreasing fit of the targets
      double[] value = new double[n];
      double[] w = new double[n];
      int[] size = new int[n];
      int blocks = 0;
      for (int i = 0; i < n; i++) {
        value[blocks] = target[i];
        w[blocks] = weight[i];
        size[blocks] = 1;
        blocks++;
        // Merging adjacent out-of-order blocks gives the weighted least-squares fit. Example:
        // targets 5 and 3 with equal weights merge to 4.
        while (blocks > 1 && value[blocks - 2] > value[blocks - 1]) {
          double tw = w[blocks - 2] + w[blocks - 1];
          value[blocks - 2] = (value[blocks - 2] * w[blocks - 2] + value[blocks - 1] * w[blocks - 1]) / tw;
          w[blocks - 2] = tw;
          size[blocks - 2] += size[blocks - 1];
          blocks--;
        }
      }
      int i = 0;
      for (int b = 0; b < blocks; b++) {
        for (int k = 0; k < size[b]; k++, i++) {
          // Adding the offset back restores the separations.
          x[layerOrder[start + i]] = value[b] + offset[i];
        }
      }
      start = end + 1;
    }
  }

  /**
   * Assigns the layer bands: each layer is as high as its highest vertex; the gap below a
   * layer holds the room for edge labels and one track per horizontal edge segment. The rows
   * of a partition grid are stacked with their insets and minimum heights, and their
   * computed bounds are written back.
   */
  private void assignY(int layerCount, int[][] chains, List edges, PartitionGrid grid, int rowCount) {
    layerTop = new double[layerCount];
    layerHeight = new double[layerCount];
    double[] topExt = new double[layerCount];
    for (int v = 0; v < nodes.length; v++) {
      // The band height is the largest top extent plus each vertex's bottom. Example: tops 10 and
      // 25 with bottoms 30 and 5 give 25 + 30 = 55.
      topExt[layer[v]] = Math.max(topExt[layer[v]], top[v]);
    }
    for (int v = 0; v < nodes.length; v++) {
      layerHeight[layer[v]] = Math.max(layerHeight[layer[v]], topExt[layer[v]] + bottom[v]);
    }
    // align the centers of a layer on one line: top[v] becomes the offset from the layer top
    for (int v = 0; v < nodes.length; v++) {
      top[v] = topExt[layer[v]];
    }
    gapLabel = new double[layerCount];
    if (integratedEdgeLabeling) {
      for (int i = 0; i < chains.length; i++) {
        EdgeLabelLayout[] labels = graph.getLabelLayout((Edge) edges.get(i));
        for (int k = 0; labels != null && k < labels.length; k++) {
          int l = layer[chains[i][0]];
          // The label room lies in the gap below the edge's upper end; the extra 4 is a margin of
          // 2 above and below, matching placeEdgeLabels.
          gapLabel[l] = Math.max(gapLabel[l], labels[k].getBox().getHeight() + 4);
        }
      }
    }
    // room for the borders of the groups below and above each gap
    double[] below = new double[layerCount];
    double[] above = new double[layerCount];
    for (int v = 0; v < nodes.length; v++) {
      // below holds group bottom insets closing under a layer, above holds top insets opening over
      // it, each summed over the nesting.
      below[layer[v]] = Math.max(below[layer[v]], groupInsets(v, 2));
      above[layer[v]] = Math.max(above[layer[v]], groupInsets(v, 0));
    }
    double[] gap = new double[layerCount];
    tracks = new HashMap();
    for (int l = 0; l + 1 < layerCount; l++) {
      // Tracks depend on final x, so this must follow assignX; it also fills the tracks map that
      // routeEdges reads.
      int t = orthogonallyRouted ? assignTracks(l) : 0;
      // Example: 2 tracks and no labels give max(20, 30) = 30 plus the insets. Without orthogonal
      // routing t is 0, so the gap is at least 20.
      gap[l] = Math.max(MIN_LAYER_DISTANCE, gapLabel[l] + (t + 1) * EDGE_DISTANCE)
          + below[l] + above[l + 1];
    }
    double cursor = 0;
    for (int r = 0; r < rowCount; r++) {
      RowDescriptor rd = grid == null ? null : grid.getRow(r);
      double rowTop = cursor;
      double inner = rowTop + (rd == null ? 0 : rd.getTopInset());
      // A row without layers has first above last and is only its insets.
      int first = rowBase[r], last = rowBase[r + 1] - 1;
      // the row holds the borders of the groups in its first and last layer
      if (first <= last) {
        // The gap between rows is split, with half at the start of the lower row and half at the
        // end of the upper one.
        inner += Math.max(above[first], first > 0 ? gap[first - 1] / 2 : 0);
      }
      for (int l = first; l <= last; l++) {
        layerTop[l] = inner;
        inner += layerHeight[l] + (l < last ? gap[l] : 0);
      }
      if (first <= last) {
        inner += Math.max(below[last], last + 1 < layerCount ? gap[last] / 2 : 0);
      }
      double height = inner + (rd == null ? 0 : rd.getBottomInset()) - rowTop;
      if (rd != null) {
        height = Math.max(height, rd.getMinimumHeight());
        // Row bounds are written in the same coordinates as layerTop.
        GridLaneAccess.setRowResult(rd, rowTop, height);
      }
      cursor = rowTop + height;
    }
    if (grid != null) {
      for (int r = rowCount; r < grid.getRows().size(); r++) {
        RowDescriptor rd = grid.getRow(r);
        double h = Math.max(rd.getMinimumHeight(), rd.getTopInset() + rd.getBottomInset());
        GridLaneAccess.setRowResult(rd, cursor, h);
        cursor += h;
      }
    }
  }

  // segment (upper vertex, lower vertex) -> {track, track count}
  private HashMap tracks;

  /**
   * Gives each segment leaving layer l that needs a horizontal part its own horizontal track
   * in the gap below the layer; segments whose spans do not overlap share a track. Returns the
   * number of tracks.
   */
  private int assignTracks(int l) {
    ArrayList segs = new ArrayList();
    for (int i = 0; i < order[l].length; i++) {
      int a = order[l][i];
      HashMap seen = new HashMap();
      for (Iterator it = down[a].iterator(); it.hasNext(); ) {
        int b = ((Integer) it.next()).intValue();
        int occ = occurrence(seen, a, b);
        // The occurrence index separates parallel segments; routeEdges and placeEdgeLabels count
        // in the same edge order, so the keys match.
        double xa = port(a, b, false, occ), xb = port(b, a, true, occ);
        // A vertical segment needs no track.
        if (Math.abs(xa - xb) > 0.01) {
          segs.add(new double[] {Math.min(xa, xb), Math.max(xa, xb), a, b, occ});
        }
      }
    }
    Collections.sort(segs, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(((double[]) o1)[0], ((double[]) o2)[0]);
      }
    });
    ArrayList trackEnds = new ArrayList();
    int[][] assigned = new int[segs.size()][];
    for (int i = 0; i < segs.size(); i++) {
      double[] s = (double[]) segs.get(i);
      int t = 0;
      // Segments are fitted in order of their left ends; a track is reused once its last segment
      // ends at least EDGE_DISTANCE before this one starts.
      while (t < trackEnds.size() && ((Double) trackEnds.get(t)).doubleValue() > s[0] - EDGE_DISTANCE) {
        t++;
      }
      if (t == trackEnds.size()) {
        trackEnds.add(new Double(s[1]));
      } else {
        trackEnds.set(t, new Double(s[1]));
      }
      assigned[i] = new int[] {(int) s[2], (int) s[3], (int) s[4], t};
    }
    for (int i = 0; i < assigned.length; i++) {
      // Each segment also stores the final track count, used to spread the tracks evenly in the
      // gap.
      tracks.put(key(assigned[i][0], assigned[i][1], assigned[i][2]), new int[] {assigned[i][3], trackEnds.size()});
    }
    return trackEnds.size();
  }

  /** Returns the key of the occ-th segment from a to b (parallel edges give several). */
  private static Long key(int a, int b, int occ) {
    // a takes bits 40 and up, b bits 12 to 39 and occ the low 12 bits, so keys are distinct only
    // while occ < 4096 and b < 2^28.
    return new Long(((long) a << 40) | ((long) b << 12) | occ);
  }

  /** Counts the segments from a to b met so far and returns the index of this one. */
  private static int occurrence(HashMap seen, int a, int b) {
    Long k = key(a, b, 0);
    Integer c = (Integer) seen.get(k);
    seen.put(k, new Integer(c == null ? 1 : c.intValue() + 1));
    return c == null ? 0 : c.intValue();
  }

  /**
   * Returns the x-coordinate where the segment from v to w meets v: dummies are crossed in
   * their center; at a real node the segments of one side are spread over its width in the
   * order of their other ends.
   */
  private double port(int v, int w, boolean atTop, int occ) {
    if (v >= realCount) {
      return x[v];
    }
    List side = atTop ? up[v] : down[v];
    // rank counts the side's neighbours left of w, plus occ for earlier parallel segments; ties in
    // x are broken by index.
    int rank = occ, count = side.size();
    for (Iterator it = side.iterator(); it.hasNext(); ) {
      int u = ((Integer) it.next()).intValue();
      if (x[u] < x[w] || (x[u] == x[w] && u < w)) {
        rank++;
      }
    }
    double width = graph.getWidth(nodes[v]);
    // Ports split the width into count + 1 parts. Example: width 60 with 2 segments puts them 10
    // left and 10 right of the center.
    return x[v] - width / 2 + width * (rank + 1) / (count + 1);
  }

  /** Sets the path of every layered edge through its chain of vertices. */
  private void routeEdges(int[][] chains, List edges, boolean[] reversed) {
    HashMap seen = new HashMap();
    for (int i = 0; i < chains.length; i++) {
      int[] chain = chains[i];
      YList points = new YList();
      for (int k = 0; k + 1 < chain.length; k++) {
        int a = chain[k], b = chain[k + 1];
        int la = layer[a], lb = layer[b];
        int occ = occurrence(seen, a, b);
        double xa = port(a, b, false, occ), xb = port(b, a, true, occ);
        if (k > 0) {
          // continue where the path through the dummy ended
          xa = ((YPoint) points.last()).x;
        }
        if (Math.abs(xa - xb) <= 0.01) {
          // Near-equal x are snapped so the segment stays vertical.
          xb = xa;
        }
        double bandBottom = layerTop[la] + layerHeight[la];
        // A real node is left at its bottom border and entered at its top; a dummy is left at its
        // band bottom and entered at its band top.
        double ya = a < realCount ? layerTop[la] + top[a] + graph.getHeight(nodes[a]) / 2 : bandBottom;
        double yb = b < realCount ? layerTop[lb] + top[b] - graph.getHeight(nodes[b]) / 2 : layerTop[lb];
        if (k == 0) {
          add(points, xa, ya);
        }
        if (orthogonallyRouted) {
          int[] t = (int[]) tracks.get(key(a, b, occ));
          if (t != null) {
            double gapTop = bandBottom + gapLabel[la];
            // Tracks split the gap below the label room into t[1] + 1 parts. Example: a gap from
            // 100 to 140 with 3 tracks puts track 0 at 110.
            double y = gapTop + (layerTop[lb] - gapTop) * (t[0] + 1) / (t[1] + 1);
            add(points, xa, y);
            add(points, xb, y);
          } else {
            // A segment without a track is drawn vertical, so its end moves onto xa.
            xb = xa;
          }
        } else {
          // A polyline runs vertically within the upper band, slopes across the gap and runs
          // vertically into the lower band.
          if (ya < bandBottom) {
            add(points, xa, bandBottom);
          }
          if (yb > layerTop[lb]) {
            add(points, xb, layerTop[lb]);
          }
        }
        add(points, xb, yb);
        if (b >= realCount) {
          // The path passes straight through the dummy's band.
          add(points, xb, layerTop[lb] + layerHeight[lb]);
        }
      }
      // drop the bends that lie on a straight line
      for (int k = points.size() - 2; k > 0; k--) {
        YPoint p = (YPoint) points.get(k - 1), q = (YPoint) points.get(k), r = (YPoint) points.get(k + 1);
        // Walking backwards keeps the unchecked indices valid while points are removed.
        if ((p.x == q.x && q.x == r.x) || (p.y == q.y && q.y == r.y)) {
          points.remove(k);
        }
      }
      if (reversed[i]) {
        // A reversed edge was built top-down, so its path is turned back to start at its source.
        points.reverse();
      }
      graph.setPath((Edge) edges.get(i), points);
    }
  }

  /** Appends a point unless it equals the last one. */
  private static void add(YList points, double px, double py) {
    if (!points.isEmpty()) {
      YPoint last = (YPoint) points.last();
      if (Math.abs(last.x - px) < 1e-9 && Math.abs(last.y - py) < 1e-9) {
        return;
      }
    }
    points.add(new YPoint(px, py));
  }

  /** Routes self-loops as axis-parallel loops at the right side of their node. */
  private void routeSelfLoops(List selfLoops) {
    HashMap count = new HashMap();
    for (Iterator it = selfLoops.iterator(); it.hasNext(); ) {
      Edge e = (Edge) it.next();
      Node n = e.source();
      Integer c = (Integer) count.get(n);
      int k = c == null ? 1 : c.intValue() + 1;
      count.put(n, new Integer(k));
      double r = graph.getX(n) + graph.getWidth(n);
      // The first loop juts out 7 and later loops 10. Their height shrinks by 2 / (k + 1), so
      // later loops are wider and flatter.
      double d = Math.min(EDGE_DISTANCE, EDGE_DISTANCE * k / 2.0 + 2);
      double q = graph.getHeight(n) / 4 * Math.min(1, 2.0 / (k + 1));
      double cy = graph.getCenterY(n);
      YList points = new YList();
      points.add(new YPoint(r, cy - q));
      points.add(new YPoint(r + d, cy - q));
      points.add(new YPoint(r + d, cy + q));
      points.add(new YPoint(r, cy + q));
      graph.setPath(e, points);
    }
  }

  /**
   * Gives every group node the bounds of its children plus its insets, innermost groups
   * first.
   */
  private void placeGroups(NodeList groupNodes) {
    if (grouping == null) {
      return;
    }
    NodeList all = grouping.getDescendants(grouping.getRoot());
    // A child group's bounds are read here, so it must be sized before its parent; this walk
    // relies on that order.
    for (int i = all.size() - 1; i >= 0; i--) {
      Node g = (Node) all.get(i);
      // Only groups with children left the layering; other group nodes keep their layered
      // position.
      if (!groupNodes.contains(g)) {
        continue;
      }
      double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
      for (NodeCursor nc = grouping.getChildren(g).nodes(); nc.ok(); nc.next()) {
        Node c = nc.node();
        minX = Math.min(minX, graph.getX(c));
        minY = Math.min(minY, graph.getY(c));
        maxX = Math.max(maxX, graph.getX(c) + graph.getWidth(c));
        maxY = Math.max(maxY, graph.getY(c) + graph.getHeight(c));
      }
      double[] in = insets(g);
      // Insets are indexed top, left, bottom, right.
      graph.setSize(g, maxX - minX + in[1] + in[3], maxY - minY + in[0] + in[2]);
      graph.setLocation(g, minX - in[1], minY - in[0]);
    }
  }

  /** Returns the insets of a group node (top, left, bottom, right), 15 each by default. */
  private double[] insets(Node g) {
    // The types and default of 15 match MinimumSizeGroupBoundsCalculator, but no minimum size
    // applies. Each call returns a new array.
    DataProvider dp = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    Object o = dp == null ? null : dp.get(g);
    if (o instanceof Insets) {
      Insets in = (Insets) o;
      return new double[] {in.top, in.left, in.bottom, in.right};
    } else if (o instanceof YInsets) {
      YInsets in = (YInsets) o;
      return new double[] {in.top, in.left, in.bottom, in.right};
    }
    return new double[] {GROUP_INSET, GROUP_INSET, GROUP_INSET, GROUP_INSET};
  }

  /** Returns the sum of one side of the insets of all groups containing the vertex. */
  private double groupInsets(int v, int side) {
    double sum = 0;
    for (Node g = group[v]; g != null; g = parentGroup(g)) {
      sum += insets(g)[side];
    }
    return sum;
  }

  /** Routes an edge at a group node from center to center, axis-parallel if orthogonal. */
  private void routeDirect(Edge e) {
    YList points = new YList();
    double sx = graph.getCenterX(e.source()), sy = graph.getCenterY(e.source());
    double tx = graph.getCenterX(e.target()), ty = graph.getCenterY(e.target());
    points.add(new YPoint(sx, sy));
    // An orthogonal route has one bend: vertical from the source, then horizontal to the target.
    if (orthogonallyRouted && sx != tx && sy != ty) {
      points.add(new YPoint(sx, ty));
    }
    points.add(new YPoint(tx, ty));
    graph.setPath(e, points);
  }

  /**
   * Places the labels of each layered edge in the room reserved below its upper end, right of
   * the first segment; the labels of one layer are swept left to right so that none overlaps
   * the one before.
   */
  private void placeEdgeLabels(List edges, int[][] chains, boolean[] reversed) {
    HashMap seen = new HashMap();
    ArrayList items = new ArrayList();
    for (int i = 0; i < chains.length; i++) {
      // This must count in the same edge order as routeEdges, so the label sits at the port its
      // first segment uses.
      int occ = occurrence(seen, chains[i][0], chains[i][1]);
      EdgeLabelLayout[] labels = graph.getLabelLayout((Edge) edges.get(i));
      int a = chains[i][0];
      double xa = port(a, chains[i][1], false, occ);
      for (int k = 0; labels != null && k < labels.length; k++) {
        items.add(new Object[] {new double[] {layer[a], xa}, edges.get(i), labels[k]});
      }
    }
    Collections.sort(items, new Comparator() {
      public int compare(Object o1, Object o2) {
        double[] k1 = (double[]) ((Object[]) o1)[0], k2 = (double[]) ((Object[]) o2)[0];
        // Items are sorted by layer, then by port x, for the left-to-right sweep.
        return k1[0] != k2[0] ? Double.compare(k1[0], k2[0]) : Double.compare(k1[1], k2[1]);
      }
    });
    double end = 0;
    int lastLayer = -1;
    for (Iterator it = items.iterator(); it.hasNext(); ) {
      Object[] item = (Object[]) it.next();
      int l = (int) ((double[]) item[0])[0];
      double xa = ((double[]) item[0])[1];
      Edge e = (Edge) item[1];
      EdgeLabelLayout label = (EdgeLabelLayout) item[2];
      // 2 keeps the label off its segment and off the previous label; a new layer restarts the
      // sweep.
      double x = l == lastLayer ? Math.max(xa + 2, end + 2) : xa + 2;
      YRectangle box = label.getBox();
      // The label goes into the room reserved by assignY, 2 below the layer band.
      YRectangle placed = new YRectangle(x, layerTop[l] + layerHeight[l] + 2, box.getWidth(), box.getHeight());
      label.setModelParameter(label.getLabelModel().createModelParameter(placed,
          graph.getLayout(e), graph.getLayout(e.source()), graph.getLayout(e.target())));
      end = x + box.getWidth();
      lastLayer = l;
    }
  }
}
