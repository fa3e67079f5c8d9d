package y.layout.orthogonal.b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.geom.YPoint;
import y.layout.grouping.Grouping;
import y.layout.orthogonal.c.b;
import y.layout.orthogonal.e.f;
import y.layout.orthogonal.e.j;
import y.layout.orthogonal.e.r;
import y.layout.orthogonal.representation.OrthogonalRepresentation;
import y.layout.planar.CombinatorialEmbedder;

/**
 * The group-aware orthogonal core layouter.
 * <p>
 * The content of each group is laid out first, innermost groups first; a group then becomes a
 * box around its content (plus insets) and is laid out with its siblings, and its content moves
 * along. Each edge is laid out on the level of the innermost group that holds both of its ends;
 * where an end lies deeper inside a group, the edge is led on from the group's border to it.
 */
public class b_2 extends CanonicMultiStageLayouter {
  /**
   * k() keeps this at least 1, so the divisions by grid in layoutLevel never divide by zero.
   */
  private int grid = 25;
  private boolean rerouting = true;
  private boolean lengthReduction = true;

  /** Creates the layouter: no parallel edge layouter, no component layouter. */
  public b_2() {
    setParallelEdgeLayouterEnabled(false);
    setComponentLayouterEnabled(false);
  }

  /** Quality switch: if true, crossing edges are rerouted to reduce crossings. */
  public void s(boolean b) {
    rerouting = b;
  }

  /** Quality switch: if true, lengths are reduced. */
  public void r(boolean b) {
    lengthReduction = b;
  }

  /** Sets the grid size. */
  public void k(int grid) {
    this.grid = Math.max(1, grid);
  }

  /** Returns the grid size. */
  public int re() {
    return grid;
  }

  /** Returns true. */
  public boolean canLayoutCore(LayoutGraph g) {
    return true;
  }

  /** Lays out g, groups as boxes enclosing their content. */
  public void doLayoutCore(LayoutGraph g) {
    Map paths = new HashMap();
    // Without groups the whole graph is laid out in one run and written back by the
    // representation.
    if (!Grouping.isGrouped(g)) {
      OrthogonalRepresentation rep = new OrthogonalRepresentation(g, grid);
      core().run(rep);
      rep.write();
      b.placeEdgeLabels(g, rep.paths);
      return;
    }
    Grouping gr = new Grouping(g);
    Map levelEdges = new HashMap();
    // Fills paths with flat absolute coordinates x0, y0, x1, y1, ... per edge, and levelEdges with
    // the edges of each group's level.
    layoutLevel(g, gr, gr.getRoot(), paths, levelEdges);
    // an edge between a group and a node inside it runs straight up from the inner node to the
    // top border of the group
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Edges left over here are those between a group and one of its descendants, which
      // layoutLevel skips.
      if (paths.get(e) != null || e.isSelfLoop()) {
        continue;
      }
      boolean down = inside(gr, e.target(), e.source());
      if (down || inside(gr, e.source(), e.target())) {
        Node group = down ? e.source() : e.target(), inner = down ? e.target() : e.source();
        // The search starts at the top side and falls back to the top if no side is free.
        int side = freeSide(g, gr, group, inner, 0);
        double[] b = bandPoint(g, group, side, inner, 0), t = end(g, gr, inner, side);
        double[] p = new double[]{b[0], b[1], t[0], t[1]};
        // Two points, from the group border to the inner end, reversed when the group is the
        // target so the path runs from source to target.
        paths.put(e, down ? p : new double[]{p[2], p[3], p[0], p[1]});
      }
    }
    for (Iterator it = paths.keySet().iterator(); it.hasNext(); ) {
      Edge e = (Edge) it.next();
      double[] p = (double[]) paths.get(e);
      EdgeLayout el = g.getLayout(e);
      el.clearPoints();
      // Inner pairs become bends: a path of length 8 gives bends (p2, p3) and (p4, p5).
      for (int k = 2; k < p.length - 2; k += 2) {
        el.addPoint(p[k], p[k + 1]);
      }
      // Ports are offsets from the node centres.
      el.setSourcePoint(new YPoint(p[0] - g.getCenterX(e.source()), p[1] - g.getCenterY(e.source())));
      int l = p.length;
      el.setTargetPoint(new YPoint(p[l - 2] - g.getCenterX(e.target()), p[l - 1] - g.getCenterY(e.target())));
    }
    b.placeEdgeLabels(g, paths);
    gr.dispose();
  }

  /**
   * A fresh core per run, built from the current grid and switches, so setter changes apply to the
   * next layout.
   */
  private b core() {
    b lcc = new b();
    lcc.m(grid);
    lcc.b(new r());
    CombinatorialEmbedder emb = new CombinatorialEmbedder();
    emb.setUseRandomization(false);
    emb.setUseEdgeRerouting(rerouting);
    lcc.b(emb);
    lcc.b(new f());
    j cl = new j();
    cl.q(lengthReduction ? 2 : 3);
    lcc.b(cl);
    return lcc;
  }

  private void layoutLevel(LayoutGraph g, Grouping gr, Node group, Map paths, Map levelEdges) {
    NodeList children = gr.getChildren(group);
    if (children == null || children.isEmpty()) {
      return;
    }
    double ins = grid;
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
      Node c = nc.node();
      // Recursion first, so inner groups are sized before their level is laid out. A group without
      // content keeps its size.
      if (gr.isGroupNode(c) && gr.getChildren(c) != null && !gr.getChildren(c).isEmpty()) {
        layoutLevel(g, gr, c, paths, levelEdges);
        double[] bb = bounds(g, gr, c, paths, levelEdges);
        // Inset of one grid on each side. Content from (0,0) to (100,50) with grid 25 gives a
        // 150x100 group centred at (50,25).
        g.setSize(c, bb[2] - bb[0] + 2 * ins, bb[3] - bb[1] + 2 * ins);
        g.setCenter(c, (bb[0] + bb[2]) / 2, (bb[1] + bb[3]) / 2);
      }
    }
    // edges of this level: both ends below group, different representatives
    YList edges = new YList();
    Map repMap = new HashMap();
    List mine = new ArrayList();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node a = gr.getRepresentative(e.source(), group);
      Node z = gr.getRepresentative(e.target(), group);
      // A null representative means that end is not below this group. Edges touching the group
      // itself are left to doLayoutCore.
      if (a == null || z == null || e.source() == group || e.target() == group) {
        continue;
      }
      // Edges whose ends share a representative belong to a deeper level. A self-loop counts here
      // only if its node is a direct child.
      if (a != z || (e.isSelfLoop() && a == e.source())) {
        edges.add(e);
        repMap.put(e.source(), a);
        // Each node always maps to the same representative for this group, so overwriting is
        // consistent.
        repMap.put(e.target(), z);
        mine.add(e);
      }
    }
    // Lets move() and bounds() of enclosing groups find these edges.
    levelEdges.put(group, mine);
    // Centres before the run, used to work out how far each child moved.
    double[][] old = new double[children.size()][];
    int i = 0;
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
      old[i++] = new double[]{g.getCenterX(nc.node()), g.getCenterY(nc.node())};
    }
    OrthogonalRepresentation rep = new OrthogonalRepresentation(g, grid, children, edges, repMap);
    core().run(rep);
    i = 0;
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
      Node c = nc.node();
      int v = ((Integer) rep.index.get(c)).intValue();
      // The shift is rounded to whole grid steps: a move of 37 with grid 25 gives 25.
      double dx = Math.round((rep.cx[v] - old[i][0]) / grid) * grid;
      double dy = Math.round((rep.cy[v] - old[i][1]) / grid) * grid;
      i++;
      if (gr.isGroupNode(c)) {
        move(g, gr, c, dx, dy, paths, levelEdges);
      }
      g.setSize(c, rep.width[v], rep.height[v]);
      g.setCenter(c, rep.cx[v], rep.cy[v]);
    }
    for (int k = 0; k < mine.size(); k++) {
      Edge e = (Edge) mine.get(k);
      double[] p = (double[]) rep.paths.get(e);
      if (p == null) {
        continue;
      }
      List l = new ArrayList();
      // The source lies deeper: the way from the border to it is built and then reversed, so the
      // path starts at the source.
      if (e.source() != repMap.get(e.source())) {
        enter(g, gr, (Node) repMap.get(e.source()), e.source(), p[0], p[1], l);
        java.util.Collections.reverse(l);
      }
      for (int q = 0; q < p.length; q += 2) {
        l.add(new double[]{p[q], p[q + 1]});
      }
      if (e.target() != repMap.get(e.target())) {
        enter(g, gr, (Node) repMap.get(e.target()), e.target(), p[p.length - 2], p[p.length - 1], l);
      }
      // Flattened into the same x, y layout used by doLayoutCore.
      double[] r = new double[2 * l.size()];
      for (int q = 0; q < l.size(); q++) {
        r[2 * q] = ((double[]) l.get(q))[0];
        r[2 * q + 1] = ((double[]) l.get(q))[1];
      }
      paths.put(e, r);
    }
  }

  /**
   * Adds the points that lead from (px, py) on the border of group c to node v inside it: first
   * into the inset band along that border, then along the band (which the content leaves free)
   * round to the side from which the way straight to v passes no other node, then to v.
   */
  private void enter(LayoutGraph g, Grouping gr, Node c, Node v, double px, double py, List l) {
    double half = grid / 2.0;
    // The tolerance absorbs rounding when finding the border the point lies on. A point on neither
    // top, bottom nor left counts as right (side 1).
    boolean top = py <= g.getY(c) + 1e-6, bottom = py >= g.getY(c) + g.getHeight(c) - 1e-6;
    int from = top ? 0 : bottom ? 2 : px <= g.getX(c) + 1e-6 ? 3 : 1;
    // On the top or bottom border, step half a grid vertically into the band; on the sides,
    // horizontally.
    if (from % 2 == 0) {
      l.add(new double[]{px, py + (top ? half : -half)});
    } else {
      l.add(new double[]{px + (from == 3 ? half : -half), py});
    }
    int to = freeSide(g, gr, c, v, from);
    // clockwise round the band: top, right, bottom, left
    for (int side = from; side != to; side = (side + 1) % 4) {
      double[] a = bandPoint(g, c, side, null, half), b = bandPoint(g, c, (side + 1) % 4, null, half);
      // On top and bottom the corner takes x from the next side and y from this one; on left and
      // right it is the other way round.
      l.add(new double[]{side % 2 == 0 ? b[0] : a[0], side % 2 == 0 ? a[1] : b[1]});
    }
    l.add(bandPoint(g, c, to, v, half));
    l.add(end(g, gr, v, to));
  }

  /** Where a way from side (as in bandPoint) ends at v: its centre, or its border if a group. */
  private static double[] end(LayoutGraph g, Grouping gr, Node v, int side) {
    // A node with no children, or a group without content, is reached at its centre.
    if (gr.getChildren(v) == null || gr.getChildren(v).isEmpty()) {
      return new double[]{g.getCenterX(v), g.getCenterY(v)};
    }
    return bandPoint(g, v, side, v, 0);
  }

  /**
   * The point at inset d on side (0 top, 1 right, 2 bottom, 3 left) of group c, level with the
   * centre of v (any point of the side if v is null).
   */
  private static double[] bandPoint(LayoutGraph g, Node c, int side, Node v, double d) {
    // The coordinate along the side comes from v, so the way from the band to v is straight and
    // perpendicular to the side.
    double x = v == null ? g.getCenterX(c) : g.getCenterX(v), y = v == null ? g.getCenterY(c) : g.getCenterY(v);
    switch (side) {
      case 0: return new double[]{x, g.getY(c) + d};
      case 1: return new double[]{g.getX(c) + g.getWidth(c) - d, y};
      case 2: return new double[]{x, g.getY(c) + g.getHeight(c) - d};
      default: return new double[]{g.getX(c) + d, y};
    }
  }

  /**
   * The first side of group c, from the given one on clockwise, from which the way straight to v
   * inside it passes no other node.
   */
  private static int freeSide(LayoutGraph g, Grouping gr, Node c, Node v, int first) {
    NodeList desc = gr.getDescendants(c);
    for (int k = 0; k < 4; k++) {
      int side = (first + k) % 4;
      double[] a = bandPoint(g, c, side, v, 0), b = end(g, gr, v, side);
      double x0 = Math.min(a[0], b[0]), x1 = Math.max(a[0], b[0]);
      double y0 = Math.min(a[1], b[1]), y1 = Math.max(a[1], b[1]);
      boolean free = true;
      for (NodeCursor nc = desc.nodes(); nc.ok() && free; nc.next()) {
        Node w = nc.node();
        // v itself and groups that contain v do not block. Boxes that only touch do not block
        // either.
        free = w == v || inside(gr, v, w) || !(x1 > g.getX(w) && x0 < g.getX(w) + g.getWidth(w)
            && y1 > g.getY(w) && y0 < g.getY(w) + g.getHeight(w));
      }
      if (free) {
        return side;
      }
    }
    // No side is free: the starting side is used.
    return first;
  }

  /** Returns true if v lies inside group (at any depth). */
  private static boolean inside(Grouping gr, Node v, Node group) {
    // Strict: v is not inside itself. Walks up the parent chain to the top.
    for (Node p = gr.getParent(v); p != null; p = gr.getParent(p)) {
      if (p == group) {
        return true;
      }
    }
    return false;
  }

  /** Moves the content of group c: its descendants and the edges laid out inside it. */
  private void move(LayoutGraph g, Grouping gr, Node c, double dx, double dy, Map paths,
                    Map levelEdges) {
    NodeList desc = gr.getDescendants(c);
    for (NodeCursor nc = desc.nodes(); nc.ok(); nc.next()) {
      Node d = nc.node();
      g.setCenter(d, g.getCenterX(d) + dx, g.getCenterY(d) + dy);
    }
    List groups = new ArrayList();
    groups.add(c);
    for (NodeCursor nc = desc.nodes(); nc.ok(); nc.next()) {
      groups.add(nc.node());
    }
    for (int k = 0; k < groups.size(); k++) {
      // Entries exist only for groups; other nodes give null, which the loop skips.
      List mine = (List) levelEdges.get(groups.get(k));
      for (int q = 0; mine != null && q < mine.size(); q++) {
        double[] p = (double[]) paths.get(mine.get(q));
        for (int t = 0; p != null && t < p.length; t += 2) {
          // Shifts the arrays in place; paths holds the same arrays.
          p[t] += dx;
          p[t + 1] += dy;
        }
      }
    }
  }

  /** Bounds {minX, minY, maxX, maxY} of the content of group c. */
  private double[] bounds(LayoutGraph g, Grouping gr, Node c, Map paths, Map levelEdges) {
    // Called only for groups with children, so at least one node replaces these start values.
    double[] bb = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    NodeList desc = gr.getDescendants(c);
    for (NodeCursor nc = desc.nodes(); nc.ok(); nc.next()) {
      Node d = nc.node();
      bb[0] = Math.min(bb[0], g.getX(d));
      bb[1] = Math.min(bb[1], g.getY(d));
      bb[2] = Math.max(bb[2], g.getX(d) + g.getWidth(d));
      bb[3] = Math.max(bb[3], g.getY(d) + g.getHeight(d));
    }
    List groups = new ArrayList();
    groups.add(c);
    for (NodeCursor nc = desc.nodes(); nc.ok(); nc.next()) {
      groups.add(nc.node());
    }
    for (int k = 0; k < groups.size(); k++) {
      List mine = (List) levelEdges.get(groups.get(k));
      for (int q = 0; mine != null && q < mine.size(); q++) {
        double[] p = (double[]) paths.get(mine.get(q));
        for (int t = 0; p != null && t < p.length; t += 2) {
          // Bends count as well, so the group box also encloses the routes laid out inside it.
          bb[0] = Math.min(bb[0], p[t]);
          bb[1] = Math.min(bb[1], p[t + 1]);
          bb[2] = Math.max(bb[2], p[t]);
          bb[3] = Math.max(bb[3], p[t + 1]);
        }
      }
    }
    return bb;
  }
}
