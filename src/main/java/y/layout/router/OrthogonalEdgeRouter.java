package y.layout.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;

/**
 * Routes edges orthogonally: every edge in the sphere of action gets an axis-parallel path
 * from the border of its source to the border of its target that passes through no other
 * node, keeping the minimum distance to node borders where there is room. A path is a
 * cheapest path on a grid of lines along the node borders; its cost weighs length, bends,
 * crossings with other edges (by the crossing cost) and overlaps.
 * <p>
 * Sphere of action: 0 routes all edges, 2 the edges marked by {@link Layouter#SELECTED_EDGES},
 * 4 the edges at nodes marked by {@link Layouter#SELECTED_NODES}. As a stage, the router runs
 * its core layouter (if any) first.
 * </p>
 */
public class OrthogonalEdgeRouter implements LayoutStage {
  /**
   * Added for each change of direction, but not for the first segment.
   */
  private static final double BEND_COST = 10;
  /**
   * A crossing with another edge costs crossingCost times this; running along an edge for one grid
   * segment costs twice that.
   */
  private static final double CROSSING_UNIT = 40;
  /**
   * Charged per unit of length run inside the minimum-distance margin of a node.
   */
  private static final double MARGIN_COST = 3;
  /**
   * Large enough that a path runs through a node only if none goes around; a window search treats
   * such a path as no path at all.
   */
  private static final double BLOCKED_COST = 1e6;

  private Layouter core;
  private byte sphereOfAction;
  private int minimumDistance = 10;
  private double crossingCost = 1;

  // the routing grid of one run
  private double[] xs, ys;
  private int nx, ny;
  /**
   * Indexed j * nx + i: h* is the segment from (i, j) to (i + 1, j), v* the one from (i, j) to (i,
   * j + 1). Block and margin count the nodes and margins crossed, and occ the edges along the
   * segment.
   */
  private int[] hBlock, vBlock, hMargin, vMargin, hOcc, vOcc;
  private double[][] rects, margins;
  private double[] dist;
  private int[] pred;
  /**
   * Used as a plain list of the states whose dist was set, so only those are reset after a search;
   * all keys are 0, so pushes never reorder.
   */
  private final Heap touched = new Heap();

  /** Creates a router that routes all edges. */
  public OrthogonalEdgeRouter() {
  }

  /** Returns the layouter that runs before the routing, or null. */
  public Layouter getCoreLayouter() {
    return core;
  }

  /** Sets the layouter that runs before the routing. */
  public void setCoreLayouter(Layouter layouter) {
    core = layouter;
  }

  /** Returns which edges are routed: 0 all, 2 selected edges, 4 edges at selected nodes. */
  public byte getSphereOfAction() {
    return sphereOfAction;
  }

  /** Sets which edges are routed: 0 all, 2 selected edges, 4 edges at selected nodes. */
  public void setSphereOfAction(byte sphere) {
    sphereOfAction = sphere;
  }

  /** Returns the distance kept between edges and node borders where there is room. */
  public int getMinimumDistance() {
    return minimumDistance;
  }

  /** Returns the cost of a crossing relative to the length and bends of a path. */
  public double getCrossingCost() {
    return crossingCost;
  }

  /** Any graph can be routed if the core (if any) can lay it out. */
  public boolean canLayout(LayoutGraph graph) {
    return core == null || core.canLayout(graph);
  }

  /** Runs the core layouter, if any, then routes the edges in the sphere of action. */
  public void doLayout(LayoutGraph graph) {
    if (core != null) {
      core.doLayout(graph);
    }
    DataProvider selectedEdges = graph.getDataProvider(Layouter.SELECTED_EDGES);
    DataProvider selectedNodes = graph.getDataProvider(Layouter.SELECTED_NODES);
    List route = new ArrayList();
    List fixed = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      boolean in;
      // Any other value routes all edges.
      if (sphereOfAction == 2) {
        in = selectedEdges != null && selectedEdges.getBool(e);
      } else if (sphereOfAction == 4) {
        in = selectedNodes != null
            && (selectedNodes.getBool(e.source()) || selectedNodes.getBool(e.target()));
      } else {
        in = true;
      }
      (in ? route : fixed).add(e);
    }
    if (route.isEmpty()) {
      return;
    }
    // The grid holds only the fixed edges at first; each routed edge is added right after it is
    // placed, so later edges pay for crossing earlier ones.
    buildGrid(graph, fixed);
    final LayoutGraph g = graph;
    // The shortest edges (Manhattan distance between centers) are routed first.
    Collections.sort(route, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(span(g, (Edge) o1), span(g, (Edge) o2));
      }
    });
    for (Iterator it = route.iterator(); it.hasNext(); ) {
      Edge e = (Edge) it.next();
      YList path = e.isSelfLoop() ? selfLoop(graph, e.source()) : routeEdge(graph, e);
      graph.setPath(e, path);
      occupy(path);
    }
    // Frees the per-run arrays; the line coordinates stay until the next run.
    rects = margins = null;
    dist = null;
    pred = null;
    hBlock = vBlock = hMargin = vMargin = hOcc = vOcc = null;
  }

  private static double span(LayoutGraph g, Edge e) {
    return Math.abs(g.getCenterX(e.source()) - g.getCenterX(e.target()))
        + Math.abs(g.getCenterY(e.source()) - g.getCenterY(e.target()));
  }

  /**
   * Builds the grid: lines at the minimum distance around every node, through the node
   * centers, along the fixed edge segments and in the middle of wide channels; then counts
   * per grid segment the nodes and node margins it lies in and the fixed edges along it.
   */
  private void buildGrid(LayoutGraph graph, List fixed) {
    double d = minimumDistance;
    int n = graph.N();
    rects = new double[n][];
    margins = new double[n][];
    // Three coordinates per node, one per fixed path point and two for the bounds are used, so the
    // array has room to spare.
    double[] cx = new double[4 * n + 2 + 2 * countPoints(graph, fixed)];
    double[] cy = new double[cx.length];
    int k = 0;
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    int i = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), i++) {
      Node v = nc.node();
      double x = graph.getX(v), y = graph.getY(v), w = graph.getWidth(v), h = graph.getHeight(v);
      rects[i] = new double[] {x, y, x + w, y + h};
      margins[i] = new double[] {x - d, y - d, x + w + d, y + h + d};
      cx[k] = x - d;
      cy[k++] = y - d;
      cx[k] = x + w + d;
      cy[k++] = y + h + d;
      cx[k] = x + w / 2;
      cy[k++] = y + h / 2;
      // The outer lines lie 2d beyond every node box, which leaves a lane around all nodes.
      minX = Math.min(minX, x - 2 * d);
      minY = Math.min(minY, y - 2 * d);
      maxX = Math.max(maxX, x + w + 2 * d);
      maxY = Math.max(maxY, y + h + 2 * d);
    }
    for (Iterator it = fixed.iterator(); it.hasNext(); ) {
      for (YCursor c = graph.getPathList((Edge) it.next()).cursor(); c.ok(); c.next()) {
        YPoint p = (YPoint) c.current();
        cx[k] = p.x;
        cy[k++] = p.y;
      }
    }
    cx[k] = minX;
    cy[k++] = minY;
    cx[k] = maxX;
    cy[k++] = maxY;
    xs = lines(cx, k, d);
    ys = lines(cy, k, d);
    nx = xs.length;
    ny = ys.length;
    hBlock = new int[nx * ny];
    vBlock = new int[nx * ny];
    hMargin = new int[nx * ny];
    vMargin = new int[nx * ny];
    hOcc = new int[nx * ny];
    vOcc = new int[nx * ny];
    for (i = 0; i < n; i++) {
      mark(rects[i], hBlock, vBlock);
      mark(margins[i], hMargin, vMargin);
    }
    // Fixed edges count as occupied before any edge is routed.
    for (Iterator it = fixed.iterator(); it.hasNext(); ) {
      occupy(graph.getPathList((Edge) it.next()));
    }
  }

  private static int countPoints(LayoutGraph graph, List fixed) {
    int c = 0;
    for (Iterator it = fixed.iterator(); it.hasNext(); ) {
      c += graph.getPathList((Edge) it.next()).size();
    }
    return c;
  }

  /** Sorts and dedupes the coordinates and adds the middle of every channel wider than 2d. */
  private static double[] lines(double[] c, int k, double d) {
    double[] s = new double[k];
    System.arraycopy(c, 0, s, 0, k);
    Arrays.sort(s);
    // Each value adds at most one middle line, hence room for 2k. For example, with d = 10 the
    // values 0 and 30 give 0, 15, 30.
    double[] r = new double[2 * k];
    int m = 0;
    for (int i = 0; i < k; i++) {
      if (m > 0 && s[i] - r[m - 1] < 1e-6) {
        continue;
      }
      if (m > 0 && s[i] - r[m - 1] >= 2 * d) {
        r[m] = (s[i] + r[m - 1]) / 2;
        m++;
      }
      r[m++] = s[i];
    }
    double[] result = new double[m];
    System.arraycopy(r, 0, result, 0, m);
    return result;
  }

  /** Counts the grid segments that run through the open rectangle. */
  private void mark(double[] r, int[] h, int[] v) {
    // One extra index on each side means segments near the border get tested too; the rectangle is
    // open, so a segment along its border does not count.
    int i0 = Math.max(0, lower(xs, r[0]) - 1), i1 = Math.min(nx - 1, lower(xs, r[2]) + 1);
    int j0 = Math.max(0, lower(ys, r[1]) - 1), j1 = Math.min(ny - 1, lower(ys, r[3]) + 1);
    for (int i = i0; i <= i1; i++) {
      for (int j = j0; j <= j1; j++) {
        if (i + 1 < nx && crosses(r, xs[i], ys[j], xs[i + 1], ys[j])) {
          h[j * nx + i]++;
        }
        if (j + 1 < ny && crosses(r, xs[i], ys[j], xs[i], ys[j + 1])) {
          v[j * nx + i]++;
        }
      }
    }
  }

  private static boolean inside(double[] r, double x, double y) {
    return r[0] < x && x < r[2] && r[1] < y && y < r[3];
  }

  /**
   * Whether the axis-parallel segment from (x0, y0) to (x1, y1), x0 <= x1 and y0 <= y1, runs
   * through the open rectangle (a segment between two grid lines may cross a thin node whose
   * borders are no grid lines).
   */
  private static boolean crosses(double[] r, double x0, double y0, double x1, double y1) {
    return r[0] < x1 && x0 < r[2] && r[1] < y1 && y0 < r[3];
  }

  /** Returns the index of the first coordinate not less than value. */
  private static int lower(double[] a, double value) {
    int lo = 0, hi = a.length;
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      // A value less than 1e-6 below counts as equal.
      if (a[mid] < value - 1e-6) {
        lo = mid + 1;
      } else {
        hi = mid;
      }
    }
    return lo;
  }

  /** Returns the index of the grid line at value, or -1. */
  private static int at(double[] a, double value) {
    int i = lower(a, value);
    return i < a.length && Math.abs(a[i] - value) < 1e-6 ? i : -1;
  }

  /** Records the axis-parallel segments of a path that run along grid lines. */
  private void occupy(YList path) {
    YPoint prev = null;
    for (YCursor c = path.cursor(); c.ok(); c.next()) {
      YPoint p = (YPoint) c.current();
      if (prev != null) {
        // Only segments on a grid line are recorded: each grid segment whose middle lies strictly
        // between the ends counts once. Slanted segments are ignored.
        if (Math.abs(prev.y - p.y) < 1e-6) {
          int j = at(ys, p.y);
          if (j >= 0) {
            for (int i = 0; i + 1 < nx; i++) {
              double mx = (xs[i] + xs[i + 1]) / 2;
              if (mx > Math.min(prev.x, p.x) && mx < Math.max(prev.x, p.x)) {
                hOcc[j * nx + i]++;
              }
            }
          }
        } else if (Math.abs(prev.x - p.x) < 1e-6) {
          int i = at(xs, p.x);
          if (i >= 0) {
            for (int j = 0; j + 1 < ny; j++) {
              double my = (ys[j] + ys[j + 1]) / 2;
              if (my > Math.min(prev.y, p.y) && my < Math.max(prev.y, p.y)) {
                vOcc[j * nx + i]++;
              }
            }
          }
        }
      }
      prev = p;
    }
  }

  /**
   * Finds the cheapest grid path from the source center to the target center (or, if one
   * end node contains the other, to the border of the outer one) and clips it at the node
   * borders.
   */
  private YList routeEdge(LayoutGraph graph, Edge e) {
    Node s = e.source(), t = e.target();
    double[] rs = box(graph, s), rt = box(graph, t);
    boolean targetOuter = contains(rt, rs), sourceOuter = !targetOuter && contains(rs, rt);
    boolean overlapping = !targetOuter && !sourceOuter && rs[0] < rt[2] && rt[0] < rs[2] && rs[1] < rt[3] && rt[1] < rs[3];
    double sx = graph.getCenterX(s), sy = graph.getCenterY(s);
    double tx = graph.getCenterX(t), ty = graph.getCenterY(t);
    // Overlapping end nodes get a center-to-center path with at most one bend, with no search and
    // no clipping.
    if (overlapping) {
      YList path = new YList();
      path.add(new YPoint(sx, sy));
      if (sx != tx && sy != ty) {
        path.add(new YPoint(sx, ty));
      }
      path.add(new YPoint(tx, ty));
      return path;
    }
    // route from the inner node outward when one node contains the other
    boolean swap = sourceOuter;
    // The search always starts at the inner node's center; with an enclosing end node it ends
    // where it leaves that node's box.
    double[] from = swap ? rt : rs, to = swap ? rs : rt;
    double fx = swap ? tx : sx, fy = swap ? ty : sy, gx = swap ? sx : tx, gy = swap ? sy : ty;
    boolean toBorder = targetOuter || sourceOuter;
    int count = 0;
    int[] exempt = new int[rects.length];
    // Nodes that contain either end box, the end nodes included, neither block the path nor cost
    // margin.
    for (int i = 0; i < rects.length; i++) {
      if (contains(rects[i], from) || contains(rects[i], to)) {
        exempt[count++] = i;
      }
    }
    exempt = Arrays.copyOf(exempt, count);
    int si = at(xs, fx), sj = at(ys, fy), ti = at(xs, gx), tj = at(ys, gy);
    // search near the two nodes first; the whole grid only if that finds no free path
    double reach = 4 * minimumDistance + Math.max(to[2] - to[0], to[3] - to[1])
        + 0.5 * Math.max(Math.abs(fx - gx), Math.abs(fy - gy));
    // Inclusive grid indices. For example, with d = 10, a 40 by 20 target and centers 100 apart in
    // x, reach = 40 + 40 + 50 = 130.
    int[] window = {
        Math.max(0, lower(xs, Math.min(from[0], to[0]) - reach) - 1),
        Math.max(0, lower(ys, Math.min(from[1], to[1]) - reach) - 1),
        Math.min(nx - 1, lower(xs, Math.max(from[2], to[2]) + reach)),
        Math.min(ny - 1, lower(ys, Math.max(from[3], to[3]) + reach))};
    List points = search(si, sj, ti, tj, to, toBorder, exempt, window);
    if (points == null) {
      points = search(si, sj, ti, tj, to, toBorder, exempt, new int[] {0, 0, nx - 1, ny - 1});
    }
    if (swap) {
      // Reversed so that the points run from source to target again.
      Collections.reverse(points);
    }
    return clip(points, rs, rt, targetOuter, sourceOuter);
  }

  private static double[] box(LayoutGraph graph, Node v) {
    double x = graph.getX(v), y = graph.getY(v);
    return new double[] {x, y, x + graph.getWidth(v), y + graph.getHeight(v)};
  }

  private static boolean contains(double[] outer, double[] inner) {
    return outer[0] <= inner[0] && outer[1] <= inner[1] && outer[2] >= inner[2] && outer[3] >= inner[3];
  }

  /**
   * A* search over the states (grid point, axis of arrival) within the window of grid
   * indices; returns the points of the cheapest path, or null if the window is not the whole
   * grid and the path has to pass through a node.
   */
  private List search(int si, int sj, int ti, int tj, double[] goalRect, boolean toBorder, int[] exempt, int[] window) {
    // There are two states per grid point: axis 0 means it was reached horizontally, axis 1
    // vertically. dist and pred are allocated again only when the grid size changes.
    int states = nx * ny * 2;
    if (dist == null || dist.length != states) {
      dist = new double[states];
      pred = new int[states];
      Arrays.fill(dist, Double.MAX_VALUE);
      Arrays.fill(pred, -1);
    }
    touched.clear();
    Heap heap = new Heap();
    // Both axes start at cost 0, so the first segment pays no bend whichever way it goes.
    for (int axis = 0; axis < 2; axis++) {
      int st = (sj * nx + si) * 2 + axis;
      dist[st] = 0;
      touched.push(st, 0);
      heap.push(st, heuristic(si, sj, ti, tj, toBorder));
    }
    int goal = -1;
    int[] di = {1, -1, 0, 0};
    int[] dj = {0, 0, 1, -1};
    while (!heap.isEmpty()) {
      double key = heap.topKey();
      int st = heap.pop();
      int p = st / 2, axis = st % 2;
      int i = p % nx, j = p / nx;
      // A stale heap entry: the state has been reached more cheaply since it was pushed.
      if (key - heuristic(i, j, ti, tj, toBorder) > dist[st] + 1e-9) {
        continue;
      }
      // With toBorder the goal is the first point on or outside the goal box; otherwise it is the
      // target center.
      if (toBorder ? !inside(goalRect, xs[i], ys[j]) : (i == ti && j == tj)) {
        goal = st;
        break;
      }
      for (int nd = 0; nd < 4; nd++) {
        int ni = i + di[nd], nj = j + dj[nd];
        if (ni < window[0] || nj < window[1] || ni > window[2] || nj > window[3]) {
          continue;
        }
        double cost = stepCost(i, j, nd, exempt);
        if (nd / 2 != axis && dist[st] > 0) {
          cost += BEND_COST;
        }
        int ns = (nj * nx + ni) * 2 + nd / 2;
        double nd2 = dist[st] + cost;
        if (nd2 < dist[ns] - 1e-9) {
          if (dist[ns] == Double.MAX_VALUE) {
            touched.push(ns, 0);
          }
          dist[ns] = nd2;
          pred[ns] = st;
          heap.push(ns, nd2 + heuristic(ni, nj, ti, tj, toBorder));
        }
      }
    }
    boolean whole = window[0] == 0 && window[1] == 0 && window[2] == nx - 1 && window[3] == ny - 1;
    // Inside a window, a path costing BLOCKED_COST or more runs through a node, so null makes the
    // caller search the whole grid; on the whole grid such a path is returned.
    List points = goal < 0 || (!whole && dist[goal] >= BLOCKED_COST) ? null : new ArrayList();
    // Start states have pred -1; collinear points are removed later by clip.
    for (int st = goal; points != null && st >= 0; st = pred[st]) {
      int p = st / 2;
      points.add(0, new YPoint(xs[p % nx], ys[p / nx]));
    }
    // reset the touched states for the next search
    for (int k = 0; k < touched.size; k++) {
      dist[touched.items[k]] = Double.MAX_VALUE;
      pred[touched.items[k]] = -1;
    }
    return points;
  }

  /** Manhattan distance to the goal, weighted so that the search heads for the goal. */
  private double heuristic(int i, int j, int ti, int tj, boolean toBorder) {
    // With toBorder there is no single goal point, so the estimate is 0 and the search runs as
    // plain Dijkstra.
    return toBorder ? 0 : (Math.abs(xs[i] - xs[ti]) + Math.abs(ys[j] - ys[tj])) * 1.5;
  }

  /** Returns the cost of the grid segment leaving point (i, j) in direction dir. */
  private double stepCost(int i, int j, int dir, int[] exempt) {
    boolean horizontal = dir < 2;
    // Directions are 0 for +x, 1 for -x, 2 for +y and 3 for -y. A step toward a lower index uses
    // the segment stored at the lower point, so dir 1 from (i, j) uses segment (i - 1, j).
    int si = dir == 1 ? i - 1 : i, sj = dir == 3 ? j - 1 : j;
    int idx = sj * nx + si;
    double x1 = horizontal ? xs[si + 1] : xs[si];
    double y1 = horizontal ? ys[sj] : ys[sj + 1];
    double length = horizontal ? xs[si + 1] - xs[si] : ys[sj + 1] - ys[sj];
    double cost = length;
    int block = horizontal ? hBlock[idx] : vBlock[idx];
    int margin = horizontal ? hMargin[idx] : vMargin[idx];
    if (block > 0 || margin > 0) {
      for (int k = 0; k < exempt.length; k++) {
        int r = exempt[k];
        if (crosses(rects[r], xs[si], ys[sj], x1, y1)) {
          block--;
        }
        if (crosses(margins[r], xs[si], ys[sj], x1, y1)) {
          margin--;
        }
      }
    }
    if (block > 0) {
      cost += BLOCKED_COST;
    } else if (margin > 0) {
      cost += MARGIN_COST * length;
    }
    // overlapping an edge costs as much as two crossings; crossing one costs one
    cost += 2 * crossingCost * CROSSING_UNIT * (horizontal ? hOcc[idx] : vOcc[idx]);
    int ni = dir == 0 ? i + 1 : dir == 1 ? i - 1 : i, nj = dir == 2 ? j + 1 : dir == 3 ? j - 1 : j;
    // Moving horizontally to (ni, nj) crosses an edge when occupied vertical segments lie on both
    // sides of that point; with crossingCost 1 that adds 40, against 80 per edge run along and 10
    // per bend.
    if (horizontal && nj > 0 && nj + 1 < ny && vOcc[(nj - 1) * nx + ni] > 0 && vOcc[nj * nx + ni] > 0) {
      cost += crossingCost * CROSSING_UNIT;
    } else if (!horizontal && ni > 0 && ni + 1 < nx && hOcc[nj * nx + ni - 1] > 0 && hOcc[nj * nx + ni] > 0) {
      cost += crossingCost * CROSSING_UNIT;
    }
    return cost;
  }

  /**
   * Removes the collinear points and cuts the path where it leaves the source box and where
   * it enters the target box (where it reaches the border of an enclosing end node).
   */
  private static YList clip(List points, double[] rs, double[] rt, boolean targetOuter, boolean sourceOuter) {
    int n = points.size();
    YPoint first = (YPoint) points.get(0);
    int a = 0;
    // With an enclosing source, the path starts where the search left the source box, and that
    // point is pulled back to the box border.
    if (sourceOuter && n > 1) {
      first = border(rs, (YPoint) points.get(1), first);
    } else if (!sourceOuter) {
      // Leading points inside the closed source box are dropped, so the path starts where it first
      // leaves the box; if no point leaves, it starts at the first point.
      while (a + 1 < n && insideClosed(rs, (YPoint) points.get(a + 1))) {
        a++;
      }
      if (a + 1 < n) {
        first = border(rs, (YPoint) points.get(a), (YPoint) points.get(a + 1));
      }
    }
    YPoint last = (YPoint) points.get(n - 1);
    int b = n - 1;
    if (targetOuter && n > 1) {
      last = border(rt, (YPoint) points.get(n - 2), last);
    } else if (!targetOuter) {
      // b stays above a, so trimming at the target never passes the cut at the source.
      while (b - 1 > a && insideClosed(rt, (YPoint) points.get(b - 1))) {
        b--;
      }
      if (b - 1 >= 0) {
        last = border(rt, (YPoint) points.get(b), (YPoint) points.get(b - 1));
      }
    }
    List pts = new ArrayList();
    pts.add(first);
    for (int k = a + 1; k < b; k++) {
      pts.add(points.get(k));
    }
    pts.add(last);
    YList path = new YList();
    for (int k = 0; k < pts.size(); k++) {
      YPoint p = (YPoint) pts.get(k);
      // Middle points on a straight line are dropped; the first and last points are always kept,
      // even when they equal a neighbour.
      if (k > 0 && k + 1 < pts.size()) {
        YPoint q = (YPoint) pts.get(k - 1), r = (YPoint) pts.get(k + 1);
        if ((q.x == p.x && p.x == r.x) || (q.y == p.y && p.y == r.y)) {
          continue;
        }
      }
      if (!path.isEmpty() && p.equals(path.last()) && k + 1 < pts.size()) {
        continue;
      }
      path.add(p);
    }
    return path;
  }

  private static boolean insideClosed(double[] r, YPoint p) {
    return r[0] <= p.x && p.x <= r[2] && r[1] <= p.y && p.y <= r[3];
  }

  /** Returns where the axis-parallel segment from in (inside r) to out leaves r. */
  private static YPoint border(double[] r, YPoint in, YPoint out) {
    // in must lie inside r. For example, r = (0, 0, 10, 10), in (5, 5) and out (5, 30) give (5,
    // 10).
    if (in.x == out.x) {
      return new YPoint(in.x, out.y > in.y ? Math.min(r[3], out.y) : Math.max(r[1], out.y));
    }
    return new YPoint(out.x > in.x ? Math.min(r[2], out.x) : Math.max(r[0], out.x), in.y);
  }

  /** An axis-parallel loop over the upper right corner of the node. */
  private YList selfLoop(LayoutGraph graph, Node v) {
    // Leaves the top middle, goes up by d, right to d past the node, down to mid height and into
    // the right side; it is not checked against other nodes.
    double x = graph.getX(v), y = graph.getY(v), w = graph.getWidth(v), h = graph.getHeight(v);
    double d = minimumDistance;
    YList path = new YList();
    path.add(new YPoint(x + w / 2, y));
    path.add(new YPoint(x + w / 2, y - d));
    path.add(new YPoint(x + w + d, y - d));
    path.add(new YPoint(x + w + d, y + h / 2));
    path.add(new YPoint(x + w, y + h / 2));
    return path;
  }

  /** A binary heap of states keyed by cost; stale entries are skipped by the caller. */
  private static final class Heap {
    /**
     * A min-heap in which one item may appear several times; the arrays double when full.
     */
    private int[] items = new int[64];
    private double[] keys = new double[64];
    private int size;

    boolean isEmpty() {
      return size == 0;
    }

    void clear() {
      size = 0;
    }

    /**
     * topKey and pop expect a non-empty heap; pop on an empty one throws
     * ArrayIndexOutOfBoundsException.
     */
    double topKey() {
      return keys[0];
    }

    void push(int item, double key) {
      if (size == items.length) {
        int[] ni = new int[size * 2];
        double[] nk = new double[size * 2];
        System.arraycopy(items, 0, ni, 0, size);
        System.arraycopy(keys, 0, nk, 0, size);
        items = ni;
        keys = nk;
      }
      int i = size++;
      while (i > 0 && keys[(i - 1) / 2] > key) {
        items[i] = items[(i - 1) / 2];
        keys[i] = keys[(i - 1) / 2];
        i = (i - 1) / 2;
      }
      items[i] = item;
      keys[i] = key;
    }

    int pop() {
      int top = items[0];
      int item = items[--size];
      double key = keys[size];
      int i = 0;
      while (2 * i + 1 < size) {
        int c = 2 * i + 1;
        if (c + 1 < size && keys[c + 1] < keys[c]) {
          c++;
        }
        if (keys[c] >= key) {
          break;
        }
        items[i] = items[c];
        keys[i] = keys[c];
        i = c;
      }
      items[i] = item;
      keys[i] = key;
      return top;
    }
  }
}
