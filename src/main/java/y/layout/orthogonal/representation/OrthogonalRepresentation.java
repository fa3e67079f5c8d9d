package y.layout.orthogonal.representation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;

/**
 * The orthogonal representation of a graph.
 * <p>
 * During the orthogonal layout it holds the working graph that the phases share: the input's
 * nodes and edges, the dummy nodes of crossings and bends, the planar embedding (the cyclic
 * order of the edges around each node), the st-orientation with its faces, the grid rows and
 * columns and the node sizes.
 * <p>
 * Built from an orthogonal drawing ({@link #OrthogonalRepresentation(LayoutGraph)}) it is the
 * dart graph that the compaction classes work on: every bend is a node, every segment a pair of
 * opposite darts with a {@link Direction}, and the faces of the drawing.
 */
public class OrthogonalRepresentation {
  /** Kind of a working node: a node of the input graph. */
  public static final byte REAL = 0;
  /** Kind of a working node: the crossing of two edges. */
  public static final byte CROSSING = 1;
  /** Kind of a working node: a bend or a subdivision point of an edge. */
  public static final byte BEND = 2;

  /** The graph being laid out. */
  public LayoutGraph layoutGraph;
  /** The grid size. */
  public int grid = 1;
  /** Number of working nodes and edges. */
  public int n, m;
  /** Per working node: kind, input node (null for dummies), sketch position. */
  public byte[] kind = new byte[16];
  public Node[] orig = new Node[16];
  public double[] px = new double[16], py = new double[16];
  /** Per working node: the node size. */
  public double[] width = new double[16], height = new double[16];
  /** Per working edge: ends, input edge (null for augmentation edges), alive flag, sketch path. */
  public int[] src = new int[16], tgt = new int[16];
  public Edge[] origEdge = new Edge[16];
  public boolean[] alive = new boolean[16];
  public double[][] path = new double[16][];
  /** Rotation system: the edges around each node in cyclic order. */
  public int[][] rot = new int[16][];
  public int[] deg = new int[16];
  /** Input node to working node index (Integer). */
  public Map index = new HashMap();
  /** Input edge to its chain: int[] {startNode, e1, e2, ...} from source to target. */
  public Map chains = new HashMap();
  /** Input edges in input order (self-loops included). */
  public List edges = new ArrayList();
  /** True once self-loops and parallel edges are split by bends. */
  public boolean normalized;
  /** A dart of the preferred outer face, or -1. */
  public int outerDart = -1;
  /** Edges that should not become the st-edge (from the sketch). */
  public Map noLayout;

  /** st-orientation: source, sink, numbers, faces. */
  public int s = -1, t = -1;
  public int[] stNumber;
  public int[] faceOfDart;
  public int faceCount;
  /** Per edge: the dual edge from its left to its right face. */
  public int[] lowFace, highFace;
  /** Grid rows per node, columns per edge and per face, bar ends per node. */
  public int[] row, col, left, right;
  /** Length mode: 2 = length reduction, 3 = plain st rows. */
  public int lengthMode = 2;
  /** Smallest gap in pixels between the rows of the drawing (besides the grid). */
  public double clearance;
  /** Options for the drawing step. */
  public boolean perceivedBends, edgeLabels, nodeLabels;
  /** Drawing result: node centers and edge paths (input edge to double[] of x,y pairs). */
  public double[] cx, cy;
  public Map paths = new HashMap();

  // the dart representation
  private Graph graph;
  private Map directions;
  private YList faces;
  private Map initial;

  /**
   * Creates the working graph of the given nodes and edges of g. An edge end that is not in
   * nodes is mapped through repMap to the node that represents it.
   */
  public OrthogonalRepresentation(LayoutGraph g, int grid, YList nodes, YList edgeList, Map repMap) {
    this.layoutGraph = g;
    this.grid = grid;
    for (Iterator it = nodes.iterator(); it.hasNext(); ) {
      Node v = (Node) it.next();
      // addNode also maps v to its index, so the edges read below find their ends.
      int i = addNode(REAL, v, g.getWidth(v), g.getHeight(v));
      px[i] = g.getCenterX(v);
      py[i] = g.getCenterY(v);
    }
    for (Iterator it = edgeList.iterator(); it.hasNext(); ) {
      Edge e = (Edge) it.next();
      int a = nodeIndex(e.source(), repMap);
      int b = nodeIndex(e.target(), repMap);
      // Edges with an end outside the working graph are dropped and enter neither edges nor
      // chains.
      if (a < 0 || b < 0) {
        continue;
      }
      edges.add(e);
      double[] p = sketchPath(g, e, a, b);
      // A self-loop gets no working edge yet. Its chain holds only the node, which normalize later
      // detects by its length of 1.
      if (a == b) {
        chains.put(e, new int[]{a});
        continue;
      }
      int k = addEdge(a, b, e);
      path[k] = p;
      chains.put(e, new int[]{a, k});
    }
  }

  /** Creates the working graph of all nodes and edges of g. */
  public OrthogonalRepresentation(LayoutGraph g, int grid) {
    this(g, grid, list(g.nodes()), list(g.edges()), null);
  }

  private static YList list(y.base.YCursor c) {
    YList l = new YList();
    for (; c.ok(); c.next()) {
      l.add(c.current());
    }
    return l;
  }

  private int nodeIndex(Node v, Map repMap) {
    Object o = index.get(v);
    // Goes only one step through repMap. A representative that is not in the graph itself gives
    // -1.
    if (o == null && repMap != null && repMap.get(v) != null) {
      o = index.get(repMap.get(v));
    }
    return o == null ? -1 : ((Integer) o).intValue();
  }

  private double[] sketchPath(LayoutGraph g, Edge e, int a, int b) {
    EdgeLayout el = g.getLayout(e);
    int k = el.pointCount();
    // Source center, the k bends, then the target center: 2k+4 values, e.g. 6 for one bend.
    double[] p = new double[2 * k + 4];
    p[0] = px[a];
    p[1] = py[a];
    for (int i = 0; i < k; i++) {
      YPoint q = el.getPoint(i);
      p[2 * i + 2] = q.getX();
      p[2 * i + 3] = q.getY();
    }
    p[2 * k + 2] = px[b];
    p[2 * k + 3] = py[b];
    return p;
  }

  // ---------------------------------------------------------------- working graph

  /** Adds a working node and returns its index. */
  public int addNode(byte k, Node o, double w, double h) {
    // All per-node arrays grow together when kind is full, so they always share one capacity.
    if (n == kind.length) {
      int c = 2 * n;
      kind = grow(kind, c);
      orig = (Node[]) grow(orig, new Node[c]);
      px = grow(px, c);
      py = grow(py, c);
      width = grow(width, c);
      height = grow(height, c);
      rot = (int[][]) grow(rot, new int[c][]);
      deg = grow(deg, c);
    }
    kind[n] = k;
    orig[n] = o;
    width[n] = w;
    height[n] = h;
    // Room for four edges; insertRot grows it when needed.
    rot[n] = new int[4];
    if (o != null) {
      index.put(o, new Integer(n));
    }
    return n++;
  }

  /** Adds a working edge, appended to the rotations of both ends, and returns its index. */
  public int addEdge(int a, int b, Edge o) {
    if (m == src.length) {
      int c = 2 * m;
      src = grow(src, c);
      tgt = grow(tgt, c);
      origEdge = (Edge[]) grow(origEdge, new Edge[c]);
      alive = grow(alive, c);
      path = (double[][]) grow(path, new double[c][]);
    }
    src[m] = a;
    tgt[m] = b;
    origEdge[m] = o;
    alive[m] = true;
    // Appended at the end of both rotations. Callers that need a certain place move the edge, as
    // splitEdge does.
    insertRot(a, -1, m, true);
    insertRot(b, -1, m, true);
    return m++;
  }

  /** The other end of edge e. */
  public int other(int e, int v) {
    return src[e] == v ? tgt[e] : src[e];
  }

  /** The dart of edge e that leaves v: 2e runs src to tgt, 2e+1 back. */
  public int dart(int e, int v) {
    // For edge 7, dart 14 runs from src to tgt and dart 15 back. d >> 1 gives the edge and d & 1
    // the way.
    return src[e] == v ? 2 * e : 2 * e + 1;
  }

  /** The node a dart leaves. */
  public int dartSource(int d) {
    return (d & 1) == 0 ? src[d >> 1] : tgt[d >> 1];
  }

  /** The node a dart enters. */
  public int dartTarget(int d) {
    return (d & 1) == 0 ? tgt[d >> 1] : src[d >> 1];
  }

  /** Position of edge e in the rotation of v, or -1. */
  public int rotIndex(int v, int e) {
    for (int i = 0; i < deg[v]; i++) {
      if (rot[v][i] == e) {
        return i;
      }
    }
    return -1;
  }

  /** The edge after e in the rotation of v. */
  public int succ(int v, int e) {
    // Precondition: e is in the rotation of v. The last edge wraps round to the first.
    return rot[v][(rotIndex(v, e) + 1) % deg[v]];
  }

  /** Inserts e into the rotation of v after (or before) ref; ref -1 appends. */
  public void insertRot(int v, int ref, int e, boolean after) {
    int p = deg[v];
    if (ref >= 0) {
      // ref must be in the rotation of v. With ref -1 the edge goes to the end and after is
      // ignored.
      p = rotIndex(v, ref) + (after ? 1 : 0);
    }
    if (deg[v] == rot[v].length) {
      // Grows to 2*deg+2, so an empty rotation also gets room.
      rot[v] = grow(rot[v], 2 * deg[v] + 2);
    }
    System.arraycopy(rot[v], p, rot[v], p + 1, deg[v] - p);
    rot[v][p] = e;
    deg[v]++;
  }

  /** Removes e from the rotation of v. */
  public void removeRot(int v, int e) {
    int p = rotIndex(v, e);
    // An edge that is not in the rotation is ignored.
    if (p >= 0) {
      System.arraycopy(rot[v], p + 1, rot[v], p, deg[v] - p - 1);
      deg[v]--;
    }
  }

  /**
   * Splits edge e by a new node of kind k placed at (x, y): e keeps its source and ends at the new
   * node; a new edge leads on to the old target and takes e's place in the target's rotation and
   * in the chain. Returns the new node.
   */
  public int splitEdge(int e, byte k, double x, double y) {
    int d = addNode(k, null, 0, 0);
    px[d] = x;
    py[d] = y;
    splitEdge(e, d);
    return d;
  }

  /** Splits edge e by the existing node d, as {@link #splitEdge(int, byte, double, double)}. */
  public void splitEdge(int e, int d) {
    int b = tgt[e];
    int e2 = addEdge(d, b, origEdge[e]);
    // addEdge appended e2 to b's rotation: move it into e's place
    removeRot(b, e2);
    // The new edge takes e's slot at b, so b's cyclic order stays the same.
    rot[b][rotIndex(b, e)] = e2;
    tgt[e] = d;
    insertRot(d, -1, e, false);
    // rotation of d is now [e2, e]
    if (origEdge[e] != null) {
      int[] c = (int[]) chains.get(origEdge[e]);
      int cur = c[0];
      int[] nc = new int[c.length + 1];
      int j = 0;
      nc[j++] = c[0];
      for (int i = 1; i < c.length; i++) {
        if (c[i] == e) {
          // cur is the node where chain edge c[i] starts. If the chain runs e from its source, e
          // comes first and e2 follows; otherwise the order is reversed. For example, chain {a, e}
          // with e from a to b becomes {a, e, e2}.
          if (cur == src[e]) {
            nc[j++] = e;
            nc[j++] = e2;
          } else {
            nc[j++] = e2;
            nc[j++] = e;
          }
        } else {
          nc[j++] = c[i];
        }
        // After e the walk stands at the old target b or, when walking backwards, at e's source.
        cur = c[i] == e ? (cur == src[e] ? b : src[e]) : other(c[i], cur);
      }
      chains.put(origEdge[e], nc);
    }
  }

  /**
   * Splits self-loops and parallel edges by bend nodes, so that the working graph is simple.
   * A self-loop becomes a triangle through two bends; every parallel edge but the first gets a
   * bend in its middle.
   */
  public void normalize() {
    // A second run would split the same self-loops again, so normalize runs only once.
    if (normalized) {
      return;
    }
    normalized = true;
    for (int i = 0; i < edges.size(); i++) {
      Edge e = (Edge) edges.get(i);
      int[] c = (int[]) chains.get(e);
      // A length of 1 marks a self-loop that is not yet split.
      if (c.length == 1) {
        int v = c[0];
        double[] p = sketchLoop(e, v);
        int d1 = addNode(BEND, null, 0, 0);
        int d2 = addNode(BEND, null, 0, 0);
        // d1 is the first point after v, and d2 the last point before v.
        px[d1] = p[2];
        py[d1] = p[3];
        px[d2] = p[p.length - 4];
        py[d2] = p[p.length - 3];
        int e1 = addEdge(v, d1, e);
        int e2 = addEdge(d1, d2, e);
        int e3 = addEdge(d2, v, e);
        path[e1] = new double[]{p[0], p[1], p[2], p[3]};
        // The middle path drops the first and last points, both v, so it runs from d1 over every
        // bend to d2.
        double[] mid = new double[p.length - 4];
        System.arraycopy(p, 2, mid, 0, mid.length);
        path[e2] = mid;
        path[e3] = new double[]{p[p.length - 4], p[p.length - 3], p[0], p[1]};
        chains.put(e, new int[]{v, e1, e2, e3});
      }
    }
    splitParallel();
  }

  /** Splits every parallel edge but the first by a bend in its middle. */
  public void splitParallel() {
    Map seen = new HashMap();
    int m0 = m;
    // Only edges present at the start are checked; the halves added by splitting are not.
    for (int k = 0; k < m0; k++) {
      if (!alive[k]) {
        continue;
      }
      // The key is the same for both edge directions. It is distinct for distinct pairs while node
      // indices stay below 1000003.
      Long key = new Long(Math.min(src[k], tgt[k]) * 1000003L + Math.max(src[k], tgt[k]));
      Integer count = (Integer) seen.get(key);
      seen.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
      // The first edge of each pair stays whole; the j-th later edge has count j.
      if (count != null) {
        double[] p = path[k] != null ? path[k] : new double[]{px[src[k]], py[src[k]], px[tgt[k]], py[tgt[k]]};
        // For p = (0,0, 100,0), mid is (50, 0, 2) and the segment has length 100. The second edge
        // gets off 10 and its bend goes to (50, 10); the third goes to (50, 20).
        double[] mid = pointAt(p, 0.5);
        // the bend moves off the line by a tenth of the edge length per earlier parallel edge, so
        // that edges drawn on top of each other get apart in the sketch
        int i = (int) mid[2];
        double dx = p[i] - p[i - 2], dy = p[i + 1] - p[i - 1];
        double len = Math.hypot(dx, dy);
        // At least one unit per step, even on very short segments.
        double off = count.intValue() * Math.max(1, 0.1 * len);
        // The shift is perpendicular to the segment holding the midpoint. A zero-length segment
        // shifts along x.
        mid[0] += len > 0 ? -dy / len * off : off;
        mid[1] += len > 0 ? dx / len * off : 0;
        int d = splitEdge(k, BEND, mid[0], mid[1]);
        // A fresh node's rotation is [new edge, k], so this is the half leading on to the old
        // target.
        int k2 = rot[d][0];
        double[][] parts = splitPath(p, mid);
        path[k] = parts[0];
        path[k2] = parts[1];
      }
    }
  }

  private double[] sketchLoop(Edge e, int v) {
    EdgeLayout el = layoutGraph.getLayout(e);
    int k = el.pointCount();
    // Two bends are needed for the two bend nodes. With fewer, a box to the right of the node is
    // used.
    if (k >= 2) {
      double[] p = new double[2 * k + 4];
      p[0] = px[v];
      p[1] = py[v];
      for (int i = 0; i < k; i++) {
        YPoint q = el.getPoint(i);
        p[2 * i + 2] = q.getX();
        p[2 * i + 3] = q.getY();
      }
      p[2 * k + 2] = px[v];
      p[2 * k + 3] = py[v];
      return p;
    }
    // The default loop runs right of the node by half its width plus grid, from grid above the box
    // to grid below it.
    double a = width[v] / 2 + grid, b = height[v] / 2 + grid;
    return new double[]{px[v], py[v], px[v] + a, py[v] - b, px[v] + a, py[v] + b, px[v], py[v]};
  }

  /** The point at the given fraction of the length of a polyline. */
  public static double[] pointAt(double[] p, double f) {
    double len = 0;
    for (int i = 2; i < p.length; i += 2) {
      len += Math.hypot(p[i] - p[i - 2], p[i + 1] - p[i - 1]);
    }
    double rest = len * f;
    for (int i = 2; i < p.length; i += 2) {
      double l = Math.hypot(p[i] - p[i - 2], p[i + 1] - p[i - 1]);
      // Zero-length segments are skipped. The third value is the index of the segment's end x in
      // p.
      if (l >= rest && l > 0) {
        double q = rest / l;
        return new double[]{p[i - 2] + q * (p[i] - p[i - 2]), p[i - 1] + q * (p[i + 1] - p[i - 1]), i};
      }
      rest -= l;
    }
    // Reached when no segment holds the point, e.g. when all segments have zero length. Returns
    // the last point with index p.length - 2.
    return new double[]{p[p.length - 2], p[p.length - 1], p.length - 2};
  }

  /** Splits a polyline at a point returned by pointAt. */
  public static double[][] splitPath(double[] p, double[] at) {
    int i = (int) at[2];
    // Example: p = (0,0, 100,0) split at (50,0,2) gives (0,0, 50,0) and (50,0, 100,0). Both halves
    // hold the split point.
    double[] a = new double[i + 2];
    System.arraycopy(p, 0, a, 0, i);
    a[i] = at[0];
    a[i + 1] = at[1];
    double[] b = new double[p.length - i + 2];
    b[0] = at[0];
    b[1] = at[1];
    System.arraycopy(p, i, b, 2, p.length - i);
    return new double[][]{a, b};
  }

  /**
   * Routes edge e through the given nodes, in order from its source: e ends at the first of
   * them and new edges of the same input edge lead on to its old target. The chain follows.
   */
  public void routeEdge(int e, int[] via) {
    if (via.length == 0) {
      return;
    }
    int b = tgt[e];
    int[] pieces = new int[via.length + 1];
    pieces[0] = e;
    // e keeps its source and index. pieces lists e and the new edges in order from e's source.
    tgt[e] = via[0];
    for (int i = 0; i < via.length; i++) {
      pieces[i + 1] = addEdge(via[i], i + 1 < via.length ? via[i + 1] : b, origEdge[e]);
    }
    // Augmentation edges have no chain to update.
    if (origEdge[e] == null) {
      return;
    }
    int[] c = (int[]) chains.get(origEdge[e]);
    int[] nc = new int[c.length + via.length];
    int cur = c[0];
    int j = 0;
    nc[j++] = c[0];
    for (int i = 1; i < c.length; i++) {
      if (c[i] == e) {
        boolean forward = cur == src[e];
        for (int k = 0; k < pieces.length; k++) {
          // A chain that runs e backwards takes the pieces in reverse order.
          nc[j++] = pieces[forward ? k : pieces.length - 1 - k];
        }
        cur = forward ? b : src[e];
      } else {
        nc[j++] = c[i];
        cur = other(c[i], cur);
      }
    }
    chains.put(origEdge[e], nc);
  }

  /** Per alive edge the id of its biconnected component (-1 for dead edges). */
  public int[] blocks() {
    int[] block = new int[m];
    java.util.Arrays.fill(block, -1);
    int[][] adj = adjacency();
    int[] num = new int[n];
    int[] low = new int[n];
    // Each alive edge is pushed once: tree edges on descent, and back edges only from the deeper
    // end. So m slots suffice.
    int[] stack = new int[m + 1];
    // sp holds the stack top, the last DFS number given and the next block id. num 0 marks an
    // unvisited node, so numbers start at 1.
    int[] sp = new int[]{0, 0, 0};
    for (int v = 0; v < n; v++) {
      if (num[v] == 0) {
        blockDfs(v, -1, adj, num, low, stack, sp, block);
      }
    }
    return block;
  }

  private void blockDfs(int v, int pe, int[][] adj, int[] num, int[] low, int[] stack, int[] sp,
                        int[] block) {
    num[v] = low[v] = ++sp[1];
    for (int i = 0; i < adj[v].length; i++) {
      int e = adj[v][i];
      // Only the edge it came in by is skipped, so a parallel edge to the parent counts as a back
      // edge.
      if (e == pe) {
        continue;
      }
      int w = other(e, v);
      if (num[w] == 0) {
        stack[sp[0]++] = e;
        blockDfs(w, e, adj, num, low, stack, sp, block);
        low[v] = Math.min(low[v], low[w]);
        // v cuts off w's subtree. The edges pushed since e, e included, form one block.
        if (low[w] >= num[v]) {
          int id = sp[2]++;
          int f;
          do {
            f = stack[--sp[0]];
            block[f] = id;
          } while (f != e);
        }
      } else if (num[w] < num[v]) {
        stack[sp[0]++] = e;
        low[v] = Math.min(low[v], num[w]);
      }
    }
  }

  /** Alive edges around each node (in no particular order). */
  public int[][] adjacency() {
    int[] c = new int[n];
    // Two passes: count the degrees, then fill.
    for (int e = 0; e < m; e++) {
      if (alive[e]) {
        c[src[e]]++;
        c[tgt[e]]++;
      }
    }
    int[][] adj = new int[n][];
    for (int v = 0; v < n; v++) {
      adj[v] = new int[c[v]];
      c[v] = 0;
    }
    for (int e = 0; e < m; e++) {
      if (alive[e]) {
        adj[src[e]][c[src[e]]++] = e;
        adj[tgt[e]][c[tgt[e]]++] = e;
      }
    }
    return adj;
  }

  /** Computes the faces of the current rotation system: faceOfDart and faceCount. */
  public void computeFaces() {
    // Precondition: the rotations list every alive edge at both of its ends. Darts of dead edges
    // keep -1.
    faceOfDart = new int[2 * m];
    java.util.Arrays.fill(faceOfDart, -1);
    faceCount = 0;
    for (int d0 = 0; d0 < 2 * m; d0++) {
      if (!alive[d0 >> 1] || faceOfDart[d0] >= 0) {
        continue;
      }
      int d = d0;
      while (faceOfDart[d] < 0) {
        faceOfDart[d] = faceCount;
        int v = dartTarget(d);
        // From the node a dart enters, leave by the edge after it in that node's rotation. Each
        // walk closes, and every alive dart gets exactly one face.
        d = dart(succ(v, d >> 1), v);
      }
      faceCount++;
    }
  }

  /** The darts of face f in boundary order. */
  public int[] faceDarts(int f) {
    int d0 = -1;
    int cnt = 0;
    // Needs faceOfDart from computeFaces after the last change to the rotations. The walk starts
    // at the lowest dart of f; a face without darts gives an empty array.
    for (int d = 0; d < 2 * m; d++) {
      if (alive[d >> 1] && faceOfDart[d] == f) {
        if (d0 < 0) {
          d0 = d;
        }
        cnt++;
      }
    }
    int[] r = new int[cnt];
    int d = d0;
    for (int i = 0; i < cnt; i++) {
      r[i] = d;
      int v = dartTarget(d);
      d = dart(succ(v, d >> 1), v);
    }
    return r;
  }

  /** Copies the working graph so that {@link #restore(Object)} can return to it. */
  public Object save() {
    int[][] r = new int[n][];
    for (int i = 0; i < n; i++) {
      // Each rotation is copied on its own, since cloning rot copies only the outer array and
      // insertRot edits rotations in place.
      r[i] = (int[]) rot[i].clone();
    }
    // Only the working graph is saved; edges, faces, orientation, rows and columns are not.
    return new Object[]{new int[]{n, m}, kind.clone(), orig.clone(), px.clone(), py.clone(),
        width.clone(), height.clone(), src.clone(), tgt.clone(), origEdge.clone(), alive.clone(),
        path.clone(), r, deg.clone(), new HashMap(chains), new HashMap(index)};
  }

  /** Returns to a state made by {@link #save()}. */
  public void restore(Object state) {
    Object[] o = (Object[]) state;
    n = ((int[]) o[0])[0];
    m = ((int[]) o[0])[1];
    // Clones again, so one saved state can be restored any number of times.
    kind = (byte[]) ((byte[]) o[1]).clone();
    orig = (Node[]) ((Node[]) o[2]).clone();
    px = (double[]) ((double[]) o[3]).clone();
    py = (double[]) ((double[]) o[4]).clone();
    width = (double[]) ((double[]) o[5]).clone();
    height = (double[]) ((double[]) o[6]).clone();
    src = (int[]) ((int[]) o[7]).clone();
    tgt = (int[]) ((int[]) o[8]).clone();
    origEdge = (Edge[]) ((Edge[]) o[9]).clone();
    alive = (boolean[]) ((boolean[]) o[10]).clone();
    path = (double[][]) ((double[][]) o[11]).clone();
    int[][] r = (int[][]) o[12];
    // Sized to kind's capacity, because addNode grows all per-node arrays only when kind is full.
    rot = new int[kind.length][];
    for (int i = 0; i < n; i++) {
      rot[i] = (int[]) r[i].clone();
    }
    deg = (int[]) ((int[]) o[13]).clone();
    chains = new HashMap((Map) o[14]);
    index = new HashMap((Map) o[15]);
  }

  /** Number of crossing nodes. */
  public int crossingCount() {
    int c = 0;
    for (int i = 0; i < n; i++) {
      if (kind[i] == CROSSING) {
        c++;
      }
    }
    return c;
  }

  /** Writes the drawing result (node boxes and edge paths) into the layout graph. */
  public void write() {
    LayoutGraph g = layoutGraph;
    // Nodes come first, since the port offsets below are taken from the centers just set.
    for (int v = 0; v < n; v++) {
      if (kind[v] == REAL && orig[v] != null) {
        g.setSize(orig[v], width[v], height[v]);
        g.setCenter(orig[v], cx[v], cy[v]);
      }
    }
    for (int i = 0; i < edges.size(); i++) {
      Edge e = (Edge) edges.get(i);
      double[] p = (double[]) paths.get(e);
      if (p == null) {
        continue;
      }
      EdgeLayout el = g.getLayout(e);
      el.clearPoints();
      // Inner points become bends. The first and last points become the ports, relative to the
      // node centers.
      for (int k = 2; k < p.length - 2; k += 2) {
        el.addPoint(p[k], p[k + 1]);
      }
      el.setSourcePoint(new YPoint(p[0] - g.getCenterX(e.source()), p[1] - g.getCenterY(e.source())));
      int l = p.length;
      el.setTargetPoint(new YPoint(p[l - 2] - g.getCenterX(e.target()), p[l - 1] - g.getCenterY(e.target())));
    }
  }

  // ---------------------------------------------------------------- dart representation

  /**
   * Creates the dart representation of the orthogonal drawing of g. Node centers and bends
   * (rounded to integers) become the nodes of {@link #getGraph()}; the nodes of g come first, in
   * the order of g.nodes(), followed by the bends. Each segment becomes two opposite darts. Every
   * segment must be horizontal or vertical.
   */
  public OrthogonalRepresentation(LayoutGraph g) {
    layoutGraph = g;
    graph = new Graph();
    directions = new HashMap();
    initial = new HashMap();
    Map map = new HashMap();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // Coordinates are rounded to integers. Every node and every bend gets a node of its own,
      // even where points coincide.
      map.put(v, dartNode((int) Math.round(g.getCenterX(v)), (int) Math.round(g.getCenterY(v))));
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node last = (Node) map.get(e.source());
      EdgeLayout el = g.getLayout(e);
      for (int i = 0; i <= el.pointCount(); i++) {
        Node next;
        if (i < el.pointCount()) {
          YPoint q = el.getPoint(i);
          next = dartNode((int) Math.round(q.getX()), (int) Math.round(q.getY()));
        } else {
          next = (Node) map.get(e.target());
        }
        int[] a = (int[]) initial.get(last);
        int[] b = (int[]) initial.get(next);
        // A point equal to the previous one adds no segment, and its node stays without darts.
        if (a[0] == b[0] && a[1] == b[1]) {
          continue;
        }
        if (a[0] != b[0] && a[1] != b[1]) {
          throw new IllegalArgumentException("Edge segment is not orthogonal: " + e);
        }
        Edge d1 = graph.createEdge(last, next);
        Edge d2 = graph.createEdge(next, last);
        // Screen axes: a larger y means DOWN.
        Direction dir = a[0] < b[0] ? Direction.RIGHT : a[0] > b[0] ? Direction.LEFT
            : a[1] < b[1] ? Direction.DOWN : Direction.UP;
        directions.put(d1, dir);
        directions.put(d2, dir.opposite());
        last = next;
      }
    }
    buildFaces();
  }

  private Node dartNode(int x, int y) {
    Node v = graph.createNode();
    initial.put(v, new int[]{x, y});
    return v;
  }

  private void buildFaces() {
    // darts around each node by direction (clockwise on the screen: RIGHT, DOWN, LEFT, UP)
    Map around = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge d = ec.edge();
      Edge[] a = (Edge[]) around.get(d.source());
      if (a == null) {
        a = new Edge[4];
        around.put(d.source(), a);
      }
      // Indexed 0 to 3 by direction. A node is expected to have at most one dart per direction; a
      // later one replaces an earlier one.
      a[getDirection(d).ordinal] = d;
    }
    faces = new YList();
    Map done = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge d0 = ec.edge();
      if (done.get(d0) != null) {
        continue;
      }
      EdgeList boundary = new EdgeList();
      Edge d = d0;
      while (done.get(d) == null) {
        done.put(d, Boolean.TRUE);
        boundary.add(d);
        // at the target, turn to the next dart clockwise after the reverse dart
        Edge[] a = (Edge[]) around.get(d.target());
        // The search runs clockwise, starting just after the reverse dart. The reverse itself
        // comes last, so a dead end turns back. Example: arriving by a RIGHT dart, the reverse is
        // LEFT, and UP, RIGHT, DOWN, LEFT are tried in that order.
        int k = getDirection(d).opposite().ordinal;
        Edge nd = null;
        for (int j = 1; j <= 4 && nd == null; j++) {
          nd = a[(k + j) % 4];
        }
        d = nd;
      }
      // Each dart lies on exactly one face.
      faces.add(new Face(boundary));
    }
  }

  /** The dart graph: bends are nodes, each segment a pair of opposite darts. */
  public Graph getGraph() {
    return graph;
  }

  /** The direction of a dart. */
  public Direction getDirection(Edge dart) {
    return (Direction) directions.get(dart);
  }

  /** The faces of the drawing. */
  public FaceCursor faces() {
    final YList l = faces;
    return new FaceCursor() {
      private y.base.YCursor c = l.cursor();

      public boolean ok() {
        return c.ok();
      }

      public void next() {
        c.next();
      }

      public Face face() {
        return (Face) c.current();
      }
    };
  }

  /** The initial x coordinate of a node of the dart graph. */
  public int getX(Node v) {
    return ((int[]) initial.get(v))[0];
  }

  /** The initial y coordinate of a node of the dart graph. */
  public int getY(Node v) {
    return ((int[]) initial.get(v))[1];
  }

  // ---------------------------------------------------------------- array helpers

  private static byte[] grow(byte[] a, int c) {
    byte[] b = new byte[c];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  private static int[] grow(int[] a, int c) {
    int[] b = new int[c];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  private static double[] grow(double[] a, int c) {
    double[] b = new double[c];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  private static boolean[] grow(boolean[] a, int c) {
    boolean[] b = new boolean[c];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  /**
   * The caller passes a new array of the wanted element type and size, so the result can be cast
   * back.
   */
  private static Object[] grow(Object[] a, Object[] b) {
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }
}
