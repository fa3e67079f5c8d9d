package y.layout.orthogonal.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.YList;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.orthogonal.e.r;
import y.layout.orthogonal.representation.OrthogonalRepresentation;
import y.layout.planar.CombinatorialEmbedder;
import y.layout.planar.DrawingEmbedder;

/**
 * The inner orthogonal layouter. It runs its phases in the order they were added (graph
 * preparation, planar embedding, bends, compaction, node sizes) on one
 * {@link OrthogonalRepresentation} and then draws the result on the grid: node boxes centred on
 * grid points, every edge an axis-parallel path whose bends lie on grid points.
 */
public class b extends CanonicMultiStageLayouter {
  private int grid = 25;
  private List phases = new ArrayList();
  private boolean treeMode;
  private boolean compactRows = true;
  private boolean edgeLabels;
  private boolean nodeLabels;
  private java.util.Set coreNodes;

  /** Sets the grid size (at least 1). */
  public void m(int grid) {
    // Values below 1 become 1.
    this.grid = Math.max(1, grid);
  }

  /** Appends the graph preparation phase. */
  public void b(r phase) {
    add(phase);
  }

  /** Appends the sketch embedder. */
  public void b(DrawingEmbedder phase) {
    add(phase);
  }

  /** Appends the combinatorial embedder. */
  public void b(CombinatorialEmbedder phase) {
    add(phase);
  }

  /** Appends the bends phase. */
  public void b(c phase) {
    add(phase);
  }

  /** Appends the compaction phase. */
  public void b(m phase) {
    add(phase);
  }

  /** Appends the node size phase; null adds nothing. */
  public void b(e phase) {
    add(phase);
  }

  private void add(Object phase) {
    if (phase != null) {
      phases.add(phase);
    }
  }

  /** Tree mode: the ports are placed where the edges arrive, as for perceived bends. */
  public void w(boolean b) {
    treeMode = b;
  }

  /** If true, each row gap is as small as its rows allow; otherwise all row gaps are equal. */
  public void v(boolean b) {
    compactRows = b;
  }

  /** If true, the edge label data of the graph is placed. */
  public void u(boolean b) {
    edgeLabels = b;
  }

  /** If true, room is kept for the node label data of the graph. */
  public void x(boolean b) {
    nodeLabels = b;
  }

  /** Returns true. */
  public boolean canLayoutCore(LayoutGraph g) {
    return true;
  }

  /**
   * Lays out g inside the appended stages. In tree mode the tree parts, which the appended stage
   * lays out around the core's drawing, are then put on the grid; if they still hit the core's
   * drawing, the core draws the whole graph instead.
   */
  public void doLayout(LayoutGraph g) {
    // doLayoutCore fills coreNodes while the stages run. Clearing it here keeps a set from an
    // earlier run from being used.
    coreNodes = null;
    super.doLayout(g);
    // Nodes the core did not see form the tree parts.
    if (treeMode && coreNodes != null && coreNodes.size() < g.nodeCount()) {
      java.util.Set part = new java.util.HashSet();
      for (y.base.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        if (!coreNodes.contains(nc.node())) {
          part.add(nc.node());
        }
      }
      snapParts(g, part);
      if (conflicts(g, part)) {
        // At this point every node is a core node, so the tree part steps do not run again.
        doLayoutCore(g);
      } else if (edgeLabels) {
        // the labels of the tree parts' edges
        Map paths = new HashMap();
        for (y.base.EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          // The core placed labels only on the edges it drew; these paths are read from the graph.
          if (part.contains(e.source()) || part.contains(e.target())) {
            YList l = g.getPathList(e);
            double[] a = new double[2 * l.size()];
            for (int i = 0; i < l.size(); i++) {
              a[2 * i] = ((y.geom.YPoint) l.get(i)).x;
              a[2 * i + 1] = ((y.geom.YPoint) l.get(i)).y;
            }
            paths.put(e, a);
          }
        }
        placeEdgeLabels(g, paths);
      }
    }
    coreNodes = null;
  }

  /** Runs the phases on g and writes the orthogonal drawing back into g. */
  public void doLayoutCore(LayoutGraph g) {
    coreNodes = new java.util.HashSet();
    for (y.base.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      coreNodes.add(nc.node());
    }
    OrthogonalRepresentation rep = new OrthogonalRepresentation(g, grid);
    run(rep);
    rep.write();
    if (edgeLabels) {
      placeEdgeLabels(g, rep.paths);
    }
  }

  /** Runs the phases and the drawing step on the representation. */
  public void run(OrthogonalRepresentation rep) {
    rep.grid = grid;
    rep.edgeLabels = edgeLabels;
    rep.nodeLabels = nodeLabels;
    boolean embedded = false, shaped = false, compacted = false;
    for (int i = 0; i < phases.size(); i++) {
      Object p = phases.get(i);
      if (p instanceof r) {
        ((r) p).apply(rep);
      } else if (p instanceof DrawingEmbedder) {
        ((DrawingEmbedder) p).embed(rep);
        embedded = true;
      } else if (p instanceof CombinatorialEmbedder) {
        ((CombinatorialEmbedder) p).embed(rep);
        embedded = true;
      } else if (p instanceof c) {
        // The bends phase needs an embedding, so without an appended embedder a combinatorial one
        // is used.
        if (!embedded) {
          new CombinatorialEmbedder().embed(rep);
          embedded = true;
        }
        ((c) p).apply(rep);
        shaped = true;
      } else if (p instanceof m) {
        ((m) p).apply(rep);
        compacted = true;
      } else if (p instanceof e) {
        ((e) p).apply(rep);
      }
    }
    if (!shaped || !compacted) {
      throw new IllegalStateException("bends and compaction phases are required");
    }
    draw(rep);
  }

  // ------------------------------------------------------------------ drawing

  /** Draws the representation: node centres, sizes and edge paths in pixels. */
  void draw(OrthogonalRepresentation rep) {
    int n = rep.n;
    double g = grid;
    rep.cx = new double[n];
    rep.cy = new double[n];
    // An empty graph leaves empty centre arrays and no paths.
    if (n == 0) {
      return;
    }
    // footprints (with node labels when asked)
    double[] fw = new double[n], fh = new double[n];
    DataProvider nl = nodeLabels ? rep.layoutGraph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) : null;
    for (int v = 0; v < n; v++) {
      if (rep.kind[v] != OrthogonalRepresentation.REAL) {
        continue;
      }
      fw[v] = rep.width[v];
      fh[v] = rep.height[v];
      Object o = nl == null || rep.orig[v] == null ? null : nl.get(rep.orig[v]);
      if (o instanceof LabelLayoutData[]) {
        LabelLayoutData[] ld = (LabelLayoutData[]) o;
        for (int i = 0; i < ld.length; i++) {
          // Label data lies relative to the node centre, so the box must reach twice the farther
          // label border. Example: a label at x = -40 with width 30 gives a footprint width of at
          // least 80.
          fw[v] = Math.max(fw[v], 2 * Math.max(Math.abs(ld[i].getX()), Math.abs(ld[i].getX() + ld[i].getWidth())));
          fh[v] = Math.max(fh[v], 2 * Math.max(Math.abs(ld[i].getY()), Math.abs(ld[i].getY() + ld[i].getHeight())));
        }
      }
    }
    double[] sx = columns(rep, fw);
    // pieces meeting each node, per side
    int[][] top = new int[n][], bottom = new int[n][];
    // Only left and right darts (2 and 3) are recorded. The default 0 sends every other dart to
    // the top and bottom handling in attach.
    int[] sideOf = new int[2 * rep.m];
    for (int v = 0; v < n; v++) {
      int[][] sd = e.sides(rep, v);
      top[v] = sd[0];
      bottom[v] = sd[1];
      for (int k = 2; k < 4; k++) {
        for (int i = 0; i < sd[k].length; i++) {
          sideOf[rep.dart(sd[k][i], v)] = k;
        }
      }
    }
    // node centres (x) and ports
    double[] portX = new double[2 * rep.m];
    int[] level = new int[2 * rep.m];
    int[] jogTop = new int[n], jogBottom = new int[n];
    for (int v = 0; v < n; v++) {
      double c0 = e.center(rep, v);
      // The centre may lie halfway between two columns: c0 = 2.5 uses the mean of sx[2] and sx[3].
      // For a whole c0 both indices are equal.
      double x = (sx[(int) Math.floor(c0)] + sx[(int) Math.ceil(c0)]) / 2;
      rep.cx[v] = x;
      if (rep.kind[v] == OrthogonalRepresentation.REAL) {
        jogTop[v] = ports(rep, v, top[v], x, sx, portX, level);
        jogBottom[v] = ports(rep, v, bottom[v], x, sx, portX, level);
      }
    }
    // row extents
    int rows = 0;
    for (int v = 0; v < n; v++) {
      rows = Math.max(rows, rep.row[v] + 1);
    }
    double[] up = new double[rows], down = new double[rows];
    for (int v = 0; v < n; v++) {
      double eu = 0, ed = 0;
      if (rep.kind[v] == OrthogonalRepresentation.REAL) {
        double h2 = fh[v] / 2;
        // Jog level L lies floor(h / 2 / g) + L grids from the centre, as in attach. Example:
        // height 60, grid 25 and two levels give 3 * 25 = 75.
        eu = jogTop[v] > 0 ? (Math.floor(rep.height[v] / 2 / g) + jogTop[v]) * g : 0;
        ed = jogBottom[v] > 0 ? (Math.floor(rep.height[v] / 2 / g) + jogBottom[v]) * g : 0;
        eu = Math.max(eu, h2);
        ed = Math.max(ed, h2);
      } else if (rep.kind[v] == OrthogonalRepresentation.CROSSING) {
        // Two grids each way hold the lanes of crossingRoutes, whose offsets reach two grids from
        // the row.
        eu = ed = 2 * g;
      }
      up[rep.row[v]] = Math.max(up[rep.row[v]], eu);
      down[rep.row[v]] = Math.max(down[rep.row[v]], ed);
    }
    double gap = Math.max(g, rep.clearance);
    double[] y = new double[rows];
    double step = 0;
    for (int i = 0; i + 1 < rows; i++) {
      step = Math.max(step, ceil(down[i] + up[i + 1] + gap, g));
    }
    for (int i = 0; i + 1 < rows; i++) {
      // Row 0 stays at y = 0. With compactRows off, every gap equals step, the largest gap any
      // pair of rows needs.
      y[i + 1] = y[i] + (compactRows ? ceil(down[i] + up[i + 1] + gap, g) : step);
    }
    for (int v = 0; v < n; v++) {
      rep.cy[v] = y[rep.row[v]];
    }
    // the passes of the edges through the dummy nodes
    Map passes = new HashMap();
    for (int i = 0; i < rep.edges.size(); i++) {
      int[] ch = (int[]) rep.chains.get(rep.edges.get(i));
      int cur = ch[0];
      for (int k = 1; k + 1 < ch.length; k++) {
        cur = rep.other(ch[k], cur);
        // ch[0] is the start node and the rest are pieces. cur is the node between piece k and
        // piece k + 1, and the pass is stored under that node.
        List l = (List) passes.get(new Integer(cur));
        if (l == null) {
          l = new ArrayList();
          passes.put(new Integer(cur), l);
        }
        l.add(new int[]{ch[k], ch[k + 1]});
      }
    }
    Map routes = new HashMap();
    for (int v = 0; v < n; v++) {
      List l = (List) passes.get(new Integer(v));
      // Only crossings with exactly two passes get their own routes; every other pass runs
      // straight along its dummy's row.
      if (l != null && rep.kind[v] == OrthogonalRepresentation.CROSSING && l.size() == 2) {
        crossingRoutes(rep, v, (int[]) l.get(0), (int[]) l.get(1), sx, routes);
      }
    }
    // edge paths
    for (int i = 0; i < rep.edges.size(); i++) {
      Edge edge = (Edge) rep.edges.get(i);
      int[] ch = (int[]) rep.chains.get(edge);
      // A chain shorter than two holds no piece, so its edge gets no path.
      if (ch.length < 2) {
        continue;
      }
      List pts = new ArrayList();
      int cur = ch[0];
      attach(rep, cur, ch[1], portX, level, sideOf, sx, pts, false);
      for (int k = 1; k + 1 < ch.length; k++) {
        cur = rep.other(ch[k], cur);
        // Without a route, the pass runs horizontally along the dummy's row between the columns of
        // its two pieces.
        double[] rt = (double[]) routes.get(ch[k] + "," + ch[k + 1]);
        if (rt != null) {
          for (int j = 0; j < rt.length; j += 2) {
            pts.add(new double[]{rt[j], rt[j + 1]});
          }
        } else {
          pts.add(new double[]{sx[rep.col[ch[k]]], rep.cy[cur]});
          pts.add(new double[]{sx[rep.col[ch[k + 1]]], rep.cy[cur]});
        }
      }
      cur = rep.other(ch[ch.length - 1], cur);
      attach(rep, cur, ch[ch.length - 1], portX, level, sideOf, sx, pts, true);
      rep.paths.put(edge, simplify(pts));
    }
  }

  /**
   * Pixel x of every grid column, multiples of twice the grid, as close as the nodes allow: two
   * columns of one node lie at least its width plus a grid apart (so edges that meet its sides
   * pass outside it), and a node's box, which reaches at most half its width beyond its outer
   * columns, keeps half a grid clear of every other column and every other node.
   */
  private double[] columns(OrthogonalRepresentation rep, double[] fw) {
    double g = grid;
    int cols = 1;
    for (int e = 0; e < rep.m; e++) {
      if (rep.alive[e]) {
        cols = Math.max(cols, rep.col[e] + 1);
      }
    }
    for (int v = 0; v < rep.n; v++) {
      cols = Math.max(cols, rep.right[v] + 1);
    }
    double[] ext = new double[cols];
    double[] inBar = new double[cols];
    List[] endingAt = new List[cols];
    for (int v = 0; v < rep.n; v++) {
      // Nodes with no footprint, which includes every node that is not REAL, set no constraint.
      if (fw[v] <= 0) {
        continue;
      }
      // A box reaches half its footprint left of its left column and right of its right column;
      // the columns between are covered by inBar.
      ext[rep.left[v]] = Math.max(ext[rep.left[v]], fw[v] / 2);
      for (int c = rep.left[v]; c < rep.right[v]; c++) {
        inBar[c] = Math.max(inBar[c], fw[v] + g);
      }
      if (endingAt[rep.right[v]] == null) {
        endingAt[rep.right[v]] = new ArrayList();
      }
      endingAt[rep.right[v]].add(new Double(fw[v] / 2));
    }
    double[] x = new double[cols];
    double reach = -Double.MAX_VALUE;
    for (int c = 0; c < cols; c++) {
      if (c > 0) {
        // Neighbouring columns lie at least 2g apart, and further where a node spans them.
        double need = x[c - 1] + Math.max(2 * g, Math.max(inBar[c - 1], ext[c] + g / 2));
        // reach is the rightmost box border of the nodes whose right column lies further left.
        // This column keeps half a grid plus its own nodes' left half width clear of them.
        need = Math.max(need, reach + ext[c] + g / 2);
        // Rounds up to a multiple of 2g; the small epsilon keeps an exact multiple from moving up
        // a step through rounding. Example with g = 25: need 60 gives 100, and need 100 stays 100.
        x[c] = Math.ceil(need / (2 * g) - 1e-9) * 2 * g;
      }
      for (int i = 0; endingAt[c] != null && i < endingAt[c].size(); i++) {
        reach = Math.max(reach, x[c] + ((Double) endingAt[c].get(i)).doubleValue());
      }
    }
    return x;
  }

  private static double ceil(double v, double g) {
    return Math.ceil(v / g - 1e-9) * g;
  }

  /**
   * Places the ports of one side of node v on grid points inside its box and gives every edge
   * that must jog to its port a jog level. Returns the number of jog levels.
   */
  private int ports(OrthogonalRepresentation rep, int v, int[] side, double x, double[] sx,
                    double[] portX, int[] level) {
    int k = side.length;
    if (k == 0) {
      return 0;
    }
    double g = grid;
    // Ports stay strictly inside the box. Width 60 with grid 25 allows offsets of one grid; width
    // 50 allows only the centre.
    int jm = (int) Math.floor(rep.width[v] / 2 / g - 1e-9);
    double lo = x - jm * g, hi = x + jm * g;
    double[] p = new double[k];
    // Centres k ports on the node: k = 3 gives offsets of -1, 0 and 1 grids, and k = 4 gives -1 to
    // 2.
    int j0 = -(k - 1) / 2;
    for (int i = 0; i < k; i++) {
      if (rep.perceivedBends || treeMode) {
        double c = sx[rep.col[side[i]]];
        // Keeps the ports in order, at least a grid apart, with room left for the ports still to
        // come. Within that, each port moves as close to its edge's column as it can.
        double min = Math.max(lo + i * g, i > 0 ? p[i - 1] + g : lo);
        double max = hi - (k - 1 - i) * g;
        p[i] = Math.max(min, Math.min(max, c));
      } else {
        p[i] = x + (j0 + i) * g;
      }
      portX[rep.dart(side[i], v)] = p[i];
    }
    int right = 0, left = 0;
    for (int i = 0; i < k; i++) {
      // Edges whose column lies left of their port get levels 1, 2, ... starting from the leftmost
      // port. Those right of their port are numbered from the rightmost port, separately.
      if (sx[rep.col[side[i]]] < p[i]) {
        level[rep.dart(side[i], v)] = ++right;
      }
    }
    for (int i = k - 1; i >= 0; i--) {
      if (sx[rep.col[side[i]]] > p[i]) {
        level[rep.dart(side[i], v)] = ++left;
      }
    }
    // Both directions share one band of levels, so its depth is the larger count.
    return Math.max(left, right);
  }

  /** Adds the points that lead edge piece e from its column into the port of node v. */
  private void attach(OrthogonalRepresentation rep, int v, int e, double[] portX, int[] level,
                      int[] sideOf, double[] sx, List pts, boolean atEnd) {
    double g = grid;
    int d = rep.dart(e, v);
    if (sideOf[d] >= 2) {
      // Side 2 is the left border and side 3 the right; the edge leaves horizontally on the node's
      // row.
      double bx = rep.cx[v] + (sideOf[d] == 2 ? -1 : 1) * rep.width[v] / 2;
      double[] a = new double[]{bx, rep.cy[v]}, c = new double[]{sx[rep.col[e]], rep.cy[v]};
      pts.add(atEnd ? c : a);
      pts.add(atEnd ? a : c);
      return;
    }
    // The neighbour with the smaller st-number lies above, so the edge enters through the top
    // border; y grows downward.
    boolean fromTop = rep.stNumber[rep.other(e, v)] < rep.stNumber[v];
    double sign = fromTop ? -1 : 1;
    double px = portX[d];
    double border = rep.cy[v] + sign * rep.height[v] / 2;
    List l = new ArrayList();
    l.add(new double[]{px, border});
    double c = sx[rep.col[e]];
    if (c != px) {
      double jy = rep.cy[v] + sign * (Math.floor(rep.height[v] / 2 / g) + level[d]) * g;
      l.add(new double[]{px, jy});
      l.add(new double[]{c, jy});
    }
    // Reversed so that at the target end the path runs from the column into the port.
    if (atEnd) {
      java.util.Collections.reverse(l);
    }
    pts.addAll(l);
  }

  /** Removes repeated points and points in the middle of straight runs. */
  private static double[] simplify(List pts) {
    List r = new ArrayList();
    for (int i = 0; i < pts.size(); i++) {
      double[] p = (double[]) pts.get(i);
      if (!r.isEmpty()) {
        double[] q = (double[]) r.get(r.size() - 1);
        if (q[0] == p[0] && q[1] == p[1]) {
          continue;
        }
        if (r.size() >= 2) {
          double[] o = (double[]) r.get(r.size() - 2);
          boolean sameLine = (o[0] == q[0] && q[0] == p[0]) || (o[1] == q[1] && q[1] == p[1]);
          // Only a point that goes on in the same direction replaces the middle one. A point that
          // turns back stays, so compact can still see the reversal through contact.
          boolean forward = (q[0] - o[0]) * (p[0] - q[0]) + (q[1] - o[1]) * (p[1] - q[1]) > 0;
          if (sameLine && forward) {
            r.set(r.size() - 1, p);
            continue;
          }
        }
      }
      r.add(p);
    }
    double[] a = new double[2 * r.size()];
    for (int i = 0; i < r.size(); i++) {
      a[2 * i] = ((double[]) r.get(i))[0];
      a[2 * i + 1] = ((double[]) r.get(i))[1];
    }
    return a;
  }

  // ------------------------------------------------------------------ tree parts

  /**
   * Puts every tree part (the nodes the core did not draw, hanging off one core node, its root)
   * on the grid: in each axis the distinct coordinates of its node centres and bends move away
   * from the root's centre so that every gap between two of them becomes the next multiple of the
   * grid. Gaps only grow and order is kept, so the part stays orthogonal and overlap-free; ports
   * keep their place relative to their nodes.
   */
  private void snapParts(LayoutGraph g, java.util.Set part) {
    java.util.Set done = new java.util.HashSet();
    for (java.util.Iterator it = part.iterator(); it.hasNext(); ) {
      y.base.Node s = (y.base.Node) it.next();
      if (done.contains(s)) {
        continue;
      }
      List nodes = new ArrayList();
      java.util.Set edges = new java.util.LinkedHashSet();
      y.base.Node root = null;
      nodes.add(s);
      done.add(s);
      for (int i = 0; i < nodes.size(); i++) {
        y.base.Node v = (y.base.Node) nodes.get(i);
        for (y.base.EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          edges.add(ec.edge());
          y.base.Node w = ec.edge().opposite(v);
          if (!part.contains(w)) {
            root = w;
          } else if (done.add(w)) {
            nodes.add(w);
          }
        }
      }
      if (root == null) {
        continue;
      }
      for (int axis = 0; axis < 2; axis++) {
        double r0 = axis == 0 ? g.getCenterX(root) : g.getCenterY(root);
        java.util.TreeSet vals = new java.util.TreeSet();
        vals.add(new Double(r0));
        for (int i = 0; i < nodes.size(); i++) {
          y.base.Node v = (y.base.Node) nodes.get(i);
          vals.add(new Double(axis == 0 ? g.getCenterX(v) : g.getCenterY(v)));
        }
        for (java.util.Iterator ei = edges.iterator(); ei.hasNext(); ) {
          y.layout.EdgeLayout el = g.getLayout((Edge) ei.next());
          for (int k = 0; k < el.pointCount(); k++) {
            vals.add(new Double(axis == 0 ? el.getPoint(k).x : el.getPoint(k).y));
          }
        }
        Map to = new HashMap();
        // Both lists begin with r0, which maps to itself, so the root stays put. Example with g =
        // 25 and the root at 100: values 130 and 140 map to 150 and 175.
        Object[] up = vals.tailSet(new Double(r0)).toArray();
        Object[] down = vals.headSet(new Double(r0), true).descendingSet().toArray();
        Object[][] sides = {up, down};
        for (int k = 0; k < 2; k++) {
          double prev = r0, at = r0;
          for (int i = 0; i < sides[k].length; i++) {
            double v = ((Double) sides[k][i]).doubleValue();
            double d = Math.abs(v - prev);
            // coordinates that differ by rounding only stay together
            at += (k == 0 ? 1 : -1) * (d < 1e-6 ? 0 : ceil(d, grid));
            prev = v;
            to.put(sides[k][i], new Double(at));
          }
        }
        for (int i = 0; i < nodes.size(); i++) {
          y.base.Node v = (y.base.Node) nodes.get(i);
          if (axis == 0) {
            // A node centre and a bend with equal coordinates get the same target value, so
            // straight segments stay straight.
            g.setCenter(v, ((Double) to.get(new Double(g.getCenterX(v)))).doubleValue(), g.getCenterY(v));
          } else {
            g.setCenter(v, g.getCenterX(v), ((Double) to.get(new Double(g.getCenterY(v)))).doubleValue());
          }
        }
        for (java.util.Iterator ei = edges.iterator(); ei.hasNext(); ) {
          y.layout.EdgeLayout el = g.getLayout((Edge) ei.next());
          for (int k = 0; k < el.pointCount(); k++) {
            y.geom.YPoint p = el.getPoint(k);
            if (axis == 0) {
              el.setPoint(k, ((Double) to.get(new Double(p.x))).doubleValue(), p.y);
            } else {
              el.setPoint(k, p.x, ((Double) to.get(new Double(p.y))).doubleValue());
            }
          }
        }
      }
      turn(g, root, nodes, edges);
    }
  }

  /**
   * If the tree part (nodes, edges) hits the rest of the drawing, turns it by half a turn or
   * mirrors it round the centre of its root (on the grid, so it stays there; node boxes and ports
   * keep their axes) into the first of these ways that hits nothing; if none does, it stays as it
   * is.
   */
  private static void turn(LayoutGraph g, y.base.Node root, List nodes, java.util.Set edges) {
    java.util.Set mine = new java.util.HashSet(nodes);
    if (!conflicts(g, mine)) {
      return;
    }
    double rx = g.getCenterX(root), ry = g.getCenterY(root);
    // the part relative to the root: node centres, then per edge source port, target port, bends
    List rel = new ArrayList();
    for (int i = 0; i < nodes.size(); i++) {
      y.base.Node v = (y.base.Node) nodes.get(i);
      rel.add(new double[]{g.getCenterX(v) - rx, g.getCenterY(v) - ry});
    }
    for (java.util.Iterator ei = edges.iterator(); ei.hasNext(); ) {
      y.layout.EdgeLayout el = g.getLayout((Edge) ei.next());
      // Ports are kept as stored, relative to their node's centre, so turning them about the
      // origin turns them with their node.
      rel.add(new double[]{el.getSourcePoint().x, el.getSourcePoint().y});
      rel.add(new double[]{el.getTargetPoint().x, el.getTargetPoint().y});
      for (int k = 0; k < el.pointCount(); k++) {
        rel.add(new double[]{el.getPoint(k).x - rx, el.getPoint(k).y - ry});
      }
    }
    // Only even t are tried: a half turn, a mirror in x, and a mirror with a half turn. A quarter
    // turn would swap the axes of the node boxes.
    for (int s = 2; s <= 8; s += 2) {
      // s = 8 puts the part back as it was
      int t = s % 8;
      int at = 0;
      double[] q;
      for (int i = 0; i < nodes.size(); i++) {
        q = sym(t, (double[]) rel.get(at++));
        g.setCenter((y.base.Node) nodes.get(i), rx + q[0], ry + q[1]);
      }
      for (java.util.Iterator ei = edges.iterator(); ei.hasNext(); ) {
        y.layout.EdgeLayout el = g.getLayout((Edge) ei.next());
        q = sym(t, (double[]) rel.get(at++));
        el.setSourcePoint(new y.geom.YPoint(q[0], q[1]));
        q = sym(t, (double[]) rel.get(at++));
        el.setTargetPoint(new y.geom.YPoint(q[0], q[1]));
        for (int k = 0; k < el.pointCount(); k++) {
          q = sym(t, (double[]) rel.get(at++));
          el.setPoint(k, rx + q[0], ry + q[1]);
        }
      }
      // t = 0 is the restore step, and its result is kept without a check.
      if (t != 0 && !conflicts(g, mine)) {
        return;
      }
    }
  }

  /** Point p mirrored in x (if t is 4 or more) and turned t times by a quarter. */
  private static double[] sym(int t, double[] p) {
    double x = t >= 4 ? -p[0] : p[0], y = p[1];
    for (int k = 0; k < t % 4; k++) {
      double h = x;
      // One quarter turn maps (x, y) to (-y, x), so t = 2 maps (3, 1) to (-3, -1).
      x = -y;
      y = h;
    }
    return new double[]{x, y};
  }

  /** True if a node of a tree part overlaps a node, or an edge passes through a node not its end. */
  private static boolean conflicts(LayoutGraph g, java.util.Set part) {
    y.base.Node[] v = g.getNodeArray();
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        if ((part.contains(v[i]) || part.contains(v[j]))
            && hits(g, v[j], g.getX(v[i]), g.getY(v[i]), g.getX(v[i]) + g.getWidth(v[i]), g.getY(v[i]) + g.getHeight(v[i]))) {
          return true;
        }
      }
    }
    for (y.base.EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      boolean inPart = part.contains(e.source()) || part.contains(e.target());
      YList path = g.getPathList(e);
      for (int k = 1; k < path.size(); k++) {
        y.geom.YPoint a = (y.geom.YPoint) path.get(k - 1), c = (y.geom.YPoint) path.get(k);
        for (int i = 0; i < v.length; i++) {
          // A segment counts only against nodes other than its ends, and only when its edge or
          // that node belongs to a tree part.
          if (v[i] != e.source() && v[i] != e.target() && (inPart || part.contains(v[i]))
              && hits(g, v[i], Math.min(a.x, c.x), Math.min(a.y, c.y), Math.max(a.x, c.x), Math.max(a.y, c.y))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean hits(LayoutGraph g, y.base.Node v, double x0, double y0, double x1, double y1) {
    return x1 > g.getX(v) && x0 < g.getX(v) + g.getWidth(v) && y1 > g.getY(v) && y0 < g.getY(v) + g.getHeight(v);
  }

  // ------------------------------------------------------------------ crossings

  /**
   * Finds routes for the two passes through crossing node v inside its band: they cross once
   * if their pieces alternate around v (a crossing of the planarization), else not at all, and
   * they touch nowhere else.
   */
  private void crossingRoutes(OrthogonalRepresentation rep, int v, int[] a, int[] b, double[] sx,
                              Map routes) {
    double g = grid;
    double yv = rep.cy[v];
    // alternation of the pieces around v
    int pa0 = -1, pa1 = -1, pb0 = -1, pb1 = -1, pos = 0;
    for (int i = 0; i < rep.deg[v]; i++) {
      int e = rep.rot[v][i];
      if (e == a[0]) pa0 = pos;
      if (e == a[1]) pa1 = pos;
      if (e == b[0]) pb0 = pos;
      if (e == b[1]) pb1 = pos;
      if (e == a[0] || e == a[1] || e == b[0] || e == b[1]) pos++;
    }
    // pos counts only the four pieces of the two passes, so the positions run from 0 to 3. The
    // passes cross when exactly one piece of b lies between the pieces of a, as in the order a0,
    // b0, a1, b1.
    boolean alternate = (between(pb0, pa0, pa1) != between(pb1, pa0, pa1));
    int expected = alternate ? 1 : 0;
    double[] ends = new double[8];
    int[] pieces = new int[]{a[0], a[1], b[0], b[1]};
    for (int i = 0; i < 4; i++) {
      ends[2 * i] = sx[rep.col[pieces[i]]];
      boolean fromTop = rep.stNumber[rep.other(pieces[i], v)] < rep.stNumber[v];
      // Ends lie three grids above or below v, outside the lanes the candidates use, which reach
      // at most two grids. So every candidate leaves its end with a vertical step.
      ends[2 * i + 1] = yv + (fromTop ? -3 : 3) * g;
    }
    List xs = new ArrayList();
    for (int i = 0; i < 4; i++) {
      for (int j = i; j < 4; j++) {
        Double c = new Double((ends[2 * i] + ends[2 * j]) / 2);
        // Only midpoints on the grid are kept, and j = i adds each end column itself. Example with
        // g = 25: columns 100 and 150 give 125, while columns 100 and 125 give 112.5, which is
        // dropped.
        if (!xs.contains(c) && Math.round(c.doubleValue() / g) * g == c.doubleValue()) {
          xs.add(c);
        }
      }
    }
    double[] offs = new double[]{0, -g, g, -2 * g, 2 * g};
    List ca = candidates(ends[0], ends[1], ends[2], ends[3], yv, offs, xs);
    List cb = candidates(ends[4], ends[5], ends[6], ends[7], yv, offs, xs);
    double[] ra = null, rb = null;
    // pairs in the order of their larger candidate index, so simple routes come first
    int most = Math.max(ca.size(), cb.size());
    for (int k = 0; k < most && ra == null; k++) {
      for (int i = 0; i <= k && i < ca.size() && ra == null; i++) {
        double[] p = (double[]) ca.get(i);
        // Together with the loop on i, this visits each pair whose larger index is k exactly once.
        // For k = 1 the pairs are (0,1), (1,0) and (1,1).
        for (int j = i == k ? 0 : k; j <= k && j < cb.size(); j++) {
          double[] q = (double[]) cb.get(j);
          // crossings returns -1 for any touching other than a proper crossing. That never equals
          // 0 or 1, so touching pairs are never taken.
          if (crossings(p, q) == expected) {
            ra = p;
            rb = q;
            break;
          }
        }
      }
    }
    if (ra == null) {
      ra = new double[]{ends[0], ends[1], ends[0], yv, ends[2], yv, ends[2], ends[3]};
      rb = new double[]{ends[4], ends[5], ends[4], yv + g, ends[6], yv + g, ends[6], ends[7]};
    }
    putRoute(routes, a, ra);
    putRoute(routes, b, rb);
  }

  private static boolean between(int x, int lo, int hi) {
    return Math.min(lo, hi) < x && x < Math.max(lo, hi);
  }

  private static void putRoute(Map routes, int[] pass, double[] r) {
    // without the two far points
    double[] in = new double[r.length - 4];
    System.arraycopy(r, 2, in, 0, in.length);
    // Keys read "incoming piece,outgoing piece". The reversed copy serves edges whose chain passes
    // v the other way.
    routes.put(pass[0] + "," + pass[1], in);
    double[] rev = new double[in.length];
    for (int i = 0; i < in.length; i += 2) {
      rev[in.length - 2 - i] = in[i];
      rev[in.length - 1 - i] = in[i + 1];
    }
    routes.put(pass[1] + "," + pass[0], rev);
  }

  /** Candidate routes from end (x1,f1) to end (x2,f2), the simple ones first. */
  private static List candidates(double x1, double f1, double x2, double f2, double yv,
                                 double[] offs, List xs) {
    List r = new ArrayList();
    for (int i = 0; i < offs.length; i++) {
      r.add(new double[]{x1, f1, x1, yv + offs[i], x2, yv + offs[i], x2, f2});
    }
    for (int i = 0; i < offs.length; i++) {
      for (int j = 0; j < offs.length; j++) {
        for (int k = 0; k < xs.size(); k++) {
          double x = ((Double) xs.get(k)).doubleValue();
          r.add(new double[]{x1, f1, x1, yv + offs[i], x, yv + offs[i], x, yv + offs[j],
              x2, yv + offs[j], x2, f2});
        }
      }
    }
    List ok = new ArrayList();
    for (int i = 0; i < r.size(); i++) {
      double[] p = compact((double[]) r.get(i));
      if (p != null) {
        ok.add(p);
      }
    }
    return ok;
  }

  /** Drops zero-length steps; null if the path turns back on itself or touches itself. */
  private static double[] compact(double[] p) {
    List l = new ArrayList();
    for (int i = 0; i < p.length; i += 2) {
      l.add(new double[]{p[i], p[i + 1]});
    }
    double[] s = simplify(l);
    int segs = s.length / 2 - 1;
    for (int i = 0; i < segs; i++) {
      for (int j = i + 1; j < segs; j++) {
        int c = contact(s, i, s, j);
        // Consecutive segments may share only their joint. Any other touching, including a turn
        // back onto the previous segment, rejects the route.
        if (c != 0 && !(j == i + 1 && c == 3)) {
          return null;
        }
      }
    }
    return s;
  }

  /** Proper crossings of two routes; -1 if they touch anywhere else. */
  private static int crossings(double[] p, double[] q) {
    int c = 0;
    for (int i = 0; i < p.length / 2 - 1; i++) {
      for (int j = 0; j < q.length / 2 - 1; j++) {
        int k = contact(p, i, q, j);
        if (k == 1) {
          c++;
        } else if (k != 0) {
          return -1;
        }
      }
    }
    return c;
  }

  /**
   * Contact of segment i of p and segment j of q: 0 none, 1 proper crossing, 3 shared end point
   * of consecutive segments, 2 any other touching.
   */
  private static int contact(double[] p, int i, double[] q, int j) {
    double ax = p[2 * i], ay = p[2 * i + 1], bx = p[2 * i + 2], by = p[2 * i + 3];
    double cx = q[2 * j], cy = q[2 * j + 1], dx = q[2 * j + 2], dy = q[2 * j + 3];
    double x0 = Math.max(Math.min(ax, bx), Math.min(cx, dx));
    double x1 = Math.min(Math.max(ax, bx), Math.max(cx, dx));
    double y0 = Math.max(Math.min(ay, by), Math.min(cy, dy));
    double y1 = Math.min(Math.max(ay, by), Math.max(cy, dy));
    if (x0 > x1 || y0 > y1) {
      return 0;
    }
    boolean ph = ay == by, qh = cy == dy;
    // A horizontal and a vertical segment meeting in one point.
    if (ph != qh && x0 == x1 && y0 == y1) {
      double x = x0, y = y0;
      boolean interiorP = ph ? (x != ax && x != bx) : (y != ay && y != by);
      boolean interiorQ = qh ? (x != cx && x != dx) : (y != cy && y != dy);
      if (interiorP && interiorQ) {
        return 1;
      }
      if (bx == cx && by == cy && x == bx && y == by) {
        return 3;
      }
      return 2;
    }
    // Collinear segments touching in one point count as a joint only where p ends and q begins.
    if (x0 == x1 && y0 == y1 && bx == cx && by == cy && x0 == bx && y0 == by) {
      return 3;
    }
    return 2;
  }

  // ------------------------------------------------------------------ labels

  /**
   * Puts each edge label beside the middle of the longest segment of its edge (in the label data,
   * relative to the source node's centre).
   */
  public static void placeEdgeLabels(LayoutGraph g, Map paths) {
    DataProvider dp = g.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    if (dp == null) {
      return;
    }
    for (java.util.Iterator it = paths.keySet().iterator(); it.hasNext(); ) {
      Edge e = (Edge) it.next();
      double[] p = (double[]) paths.get(e);
      Object o = dp.get(e);
      if (p == null || !(o instanceof LabelLayoutData[])) {
        continue;
      }
      LabelLayoutData[] ld = (LabelLayoutData[]) o;
      int best = 0;
      double len = -1;
      // On ties the first longest segment wins.
      for (int k = 0; k + 3 < p.length; k += 2) {
        double l = Math.abs(p[k + 2] - p[k]) + Math.abs(p[k + 3] - p[k + 1]);
        if (l > len) {
          len = l;
          best = k;
        }
      }
      double mx = (p[best] + p[best + 2]) / 2, my = (p[best + 1] + p[best + 3]) / 2;
      boolean vertical = p[best] == p[best + 2];
      // label data lies relative to the centre of the edge's source node
      mx -= g.getCenterX(e.source());
      my -= g.getCenterY(e.source());
      double off = 2;
      for (int k = 0; k < ld.length; k++) {
        // Labels of a vertical segment stack rightwards, starting 2 pixels off it; those of a
        // horizontal segment stack upwards. Neighbouring labels are 2 pixels apart.
        if (vertical) {
          ld[k].setLocation(mx + off, my - ld[k].getHeight() / 2);
          off += ld[k].getWidth() + 2;
        } else {
          ld[k].setLocation(mx - ld[k].getWidth() / 2, my - off - ld[k].getHeight());
          off += ld[k].getHeight() + 2;
        }
      }
    }
  }
}
