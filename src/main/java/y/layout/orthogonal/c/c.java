package y.layout.orthogonal.c;

import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * The bends phase: turns the planar embedding into the shape of an orthogonal drawing.
 * <p>
 * The embedded graph is made connected and biconnected by augmentation edges that keep the
 * embedding planar. An edge of the outer face becomes the st-edge, the st-numbering orients every
 * edge upwards, and the faces with their dual edges (from the left to the right face of each
 * edge) fix the left-to-right order. The compaction phase turns this into grid rows and columns:
 * each edge then runs straight along its column between the rows of its ends, and the only
 * bends are where an edge is led into a port of a node, around a crossing or through a bend node.
 */
public abstract class c {
  /** If true, ports are placed where the edges arrive, which saves perceived bends. */
  protected boolean perceivedBends;

  /** Runs the phase on the representation. */
  public void apply(OrthogonalRepresentation rep) {
    // Copied before the empty-graph return, so the representation carries this setting even when
    // nothing else is computed.
    rep.perceivedBends = perceivedBends;
    // An empty graph leaves s, t, stNumber, lowFace and highFace as they were.
    if (rep.n == 0) {
      return;
    }
    // Components must be joined first: biconnect only joins blocks that meet at a node and never
    // links separate components.
    connect(rep);
    biconnect(rep);
    // The augmentation edges split faces, so faceOfDart and faceCount are only valid after this
    // call.
    rep.computeFaces();
    // A single node has no edge to act as st-edge, so s and t are both node 0. The face arrays of
    // length m stay all zero.
    if (rep.n == 1) {
      rep.s = rep.t = 0;
      rep.stNumber = new int[1];
      rep.lowFace = new int[rep.m];
      rep.highFace = new int[rep.m];
      return;
    }
    int outer = chooseOuterFace(rep);
    int stDart = chord(rep, outer);
    // A chord changes the faces again, so the outer face is taken as the face that the chord's
    // dart now bounds.
    if (stDart >= 0) {
      rep.computeFaces();
      outer = rep.faceOfDart[stDart];
    } else {
      stDart = chooseStDart(rep, outer);
    }
    // The st-edge runs from s to t, so the numbering that follows runs from s to t.
    rep.s = rep.dartSource(stDart);
    rep.t = rep.dartTarget(stDart);
    stNumbering(rep);
    dual(rep, outer, stDart);
  }

  /** The outer face: the sketch's, else the face with the most darts. */
  protected int chooseOuterFace(OrthogonalRepresentation rep) {
    // outerDart may be -1, out of range or on a removed edge; in those cases the largest face is
    // used instead.
    if (rep.outerDart >= 0 && rep.outerDart < 2 * rep.m && rep.alive[rep.outerDart >> 1]) {
      return rep.faceOfDart[rep.outerDart];
    }
    int[] size = new int[rep.faceCount];
    int best = 0;
    for (int d = 0; d < 2 * rep.m; d++) {
      if (rep.alive[d >> 1]) {
        int f = rep.faceOfDart[d];
        size[f]++;
        // Running maximum. Ties go to the face that reached the count first in dart order.
        if (size[f] > size[best]) {
          best = f;
        }
      }
    }
    return best;
  }

  /**
   * Adds an augmentation edge through the outer face between an input node of it and the node
   * half-way round the face, and returns its dart from the first to the second node, or -1 if the
   * face has no such pair of nodes that are not yet adjacent. As the st-edge this edge is not
   * drawn, so no edge has to run round the whole drawing.
   */
  protected int chord(OrthogonalRepresentation rep, int outer) {
    // Nodes are taken as the sources of the face's darts in face order; a node met twice on the
    // face is listed twice.
    int[] darts = rep.faceDarts(outer);
    int k = darts.length;
    for (int i = 0; i < k; i++) {
      int a = rep.dartSource(darts[i]);
      if (rep.kind[a] != OrthogonalRepresentation.REAL) {
        continue;
      }
      for (int j = 0; j < k / 2 - 1; j++) {
        // Offsets alternate around the opposite point, nearest first. For k = 8 they are 4, 3, 5.
        // Adding k keeps the value non-negative before the modulo. For k < 4 the loop does not
        // run.
        int o = (i + k / 2 + (j % 2 == 0 ? j / 2 : -(j / 2 + 1)) + k) % k;
        int b = rep.dartSource(darts[o]);
        if (b == a || rep.kind[b] != OrthogonalRepresentation.REAL || adjacent(rep, a, b)) {
          continue;
        }
        // a is entered by darts[i-1] and left by darts[i]; b likewise by darts[o-1], darts[o]
        int inA = darts[(i + k - 1) % k] >> 1, inB = darts[(o + k - 1) % k] >> 1;
        // The edge is moved in both rotations next to the edge by which the face enters that node,
        // so it runs inside the outer face.
        int f = rep.addEdge(a, b, null);
        rep.removeRot(a, f);
        rep.insertRot(a, inA, f, true);
        rep.removeRot(b, f);
        rep.insertRot(b, inB, f, true);
        // The dart from a, so a becomes s.
        return rep.dart(f, a);
      }
    }
    return -1;
  }

  /**
   * Linear scan of a's rotation, used so that no parallel chord is added.
   */
  private static boolean adjacent(OrthogonalRepresentation rep, int a, int b) {
    for (int i = 0; i < rep.deg[a]; i++) {
      if (rep.other(rep.rot[a][i], a) == b) {
        return true;
      }
    }
    return false;
  }

  /** A dart of the outer face for the st-edge, preferring an input edge between input nodes. */
  protected int chooseStDart(OrthogonalRepresentation rep, int outer) {
    // Scores: both ends input nodes 4, input edge 2, input edge not marked noLayout 1, so the
    // maximum is 7. Strict > keeps the first dart with the best score. A null noLayout map counts
    // as unmarked.
    int best = -1, bestScore = -1;
    for (int d = 0; d < 2 * rep.m; d++) {
      int e = d >> 1;
      if (!rep.alive[e] || rep.faceOfDart[d] != outer) {
        continue;
      }
      int score = 0;
      if (rep.kind[rep.src[e]] == OrthogonalRepresentation.REAL
          && rep.kind[rep.tgt[e]] == OrthogonalRepresentation.REAL) {
        score += 4;
      }
      if (rep.origEdge[e] != null) {
        score += 2;
        if (rep.noLayout == null || !Boolean.TRUE.equals(rep.noLayout.get(rep.origEdge[e]))) {
          score += 1;
        }
      }
      if (score > bestScore) {
        bestScore = score;
        best = d;
      }
    }
    return best;
  }

  /** Joins the components by augmentation edges. */
  static void connect(OrthogonalRepresentation rep) {
    // The adjacency is taken before any edge is added, so the search sees only the original
    // components. comp holds the first node of each component.
    int[][] adj = rep.adjacency();
    int[] comp = new int[rep.n];
    java.util.Arrays.fill(comp, -1);
    int[] stack = new int[rep.n];
    for (int v = 0; v < rep.n; v++) {
      if (comp[v] >= 0) {
        continue;
      }
      if (v > 0) {
        // The first node of every later component is joined to node 0. Node 0's own component
        // needs no edge.
        rep.addEdge(0, v, null);
      }
      int sp = 0;
      stack[sp++] = v;
      comp[v] = v;
      while (sp > 0) {
        int u = stack[--sp];
        for (int i = 0; i < adj[u].length; i++) {
          int w = rep.other(adj[u][i], u);
          if (comp[w] < 0) {
            comp[w] = v;
            stack[sp++] = w;
          }
        }
      }
    }
  }

  /**
   * Adds augmentation edges until the graph is biconnected: wherever two consecutive edges around
   * a node belong to different blocks, their other ends are joined inside the face between them.
   */
  static void biconnect(OrthogonalRepresentation rep) {
    // One edge per round: blocks() is recomputed after each edge, because every added edge merges
    // blocks.
    boolean changed = true;
    while (changed) {
      changed = false;
      int[] block = rep.blocks();
      for (int v = 0; v < rep.n && !changed; v++) {
        int k = rep.deg[v];
        // A node with one edge has no pair of consecutive edges.
        for (int i = 0; i < k && k > 1; i++) {
          int e1 = rep.rot[v][i], e2 = rep.rot[v][(i + 1) % k];
          if (block[e1] != block[e2]) {
            int a = rep.other(e1, v), b = rep.other(e2, v);
            int f = rep.addEdge(a, b, null);
            rep.removeRot(a, f);
            // Placed after e1 at a and next to e2 at b, so the edge lies in the face between e1
            // and e2.
            rep.insertRot(a, e1, f, false);
            rep.removeRot(b, f);
            rep.insertRot(b, e2, f, true);
            changed = true;
            break;
          }
        }
      }
    }
  }

  /** st-numbering of the biconnected graph (rep.s, rep.t given). */
  static void stNumbering(OrthogonalRepresentation rep) {
    // The linear list method of st-numbering: a depth-first search, low points, then nodes are
    // inserted before or after their parent according to the sign of their low point.
    int n = rep.n;
    int[][] adj = rep.adjacency();
    int[] pre = new int[n];
    int[] parent = new int[n];
    int[] order = new int[n];
    java.util.Arrays.fill(pre, -1);
    // iterative dfs from s whose first step goes to t
    int cnt = 0;
    // The search is iterative so long paths do not exhaust the call stack. pos[v] is the next
    // adjacency index of v.
    int[] stack = new int[n];
    int[] pos = new int[n];
    int sp = 0;
    // s gets preorder 0 and t gets 1 with parent s, so the st-edge is a tree edge and the search
    // continues from t.
    pre[rep.s] = cnt;
    order[cnt++] = rep.s;
    parent[rep.s] = -1;
    pre[rep.t] = cnt;
    order[cnt++] = rep.t;
    parent[rep.t] = rep.s;
    stack[sp++] = rep.s;
    stack[sp++] = rep.t;
    while (sp > 0) {
      int v = stack[sp - 1];
      if (pos[v] < adj[v].length) {
        int w = rep.other(adj[v][pos[v]++], v);
        if (pre[w] < 0) {
          pre[w] = cnt;
          order[cnt++] = w;
          parent[w] = v;
          stack[sp++] = w;
        }
      } else {
        sp--;
      }
    }
    int[] low = new int[n];
    // Reverse preorder visits children before parents, so each child's low is final when it is
    // read. low holds a node, not a number.
    for (int i = cnt - 1; i >= 0; i--) {
      int v = order[i];
      int l = v;
      for (int j = 0; j < adj[v].length; j++) {
        int w = rep.other(adj[v][j], v);
        int c = parent[w] == v ? low[w] : w;
        // Every edge to the parent is skipped, so a tree edge never lowers low.
        if (w != parent[v] && pre[c] < pre[l]) {
          l = c;
        }
      }
      low[v] = l;
    }
    int[] next = new int[n];
    int[] prev = new int[n];
    boolean[] minus = new boolean[n];
    next[rep.s] = rep.t;
    prev[rep.s] = -1;
    prev[rep.t] = rep.s;
    next[rep.t] = -1;
    minus[rep.s] = true;
    // s and t are already in the list. If v goes before p, p's sign turns plus; if v goes after p,
    // p's sign turns minus.
    for (int i = 2; i < cnt; i++) {
      int v = order[i];
      int p = parent[v];
      if (minus[low[v]]) {
        // before p
        int q = prev[p];
        prev[v] = q;
        next[v] = p;
        prev[p] = v;
        if (q >= 0) {
          next[q] = v;
        }
        minus[p] = false;
      } else {
        int q = next[p];
        next[v] = q;
        prev[v] = p;
        next[p] = v;
        if (q >= 0) {
          prev[q] = v;
        }
        minus[p] = true;
      }
    }
    rep.stNumber = new int[n];
    int head = rep.s;
    while (prev[head] >= 0) {
      head = prev[head];
    }
    int k = 0;
    for (int v = head; v >= 0; v = next[v]) {
      rep.stNumber[v] = k++;
    }
  }

  /** Dual edges from the left to the right face of every edge, with the outer face split. */
  static void dual(OrthogonalRepresentation rep, int outer, int stDart) {
    // The outer face is split into s*, the face index it already has, and t*, a new index
    // faceCount. Only sStarDart keeps s*.
    int e0 = stDart >> 1;
    int du0 = rep.dart(e0, rep.s);
    // flip makes the outer side of the st-edge its low face in both cases, so lowFace[e0] is
    // always s*.
    boolean flip = rep.faceOfDart[du0] != outer;
    int sStarDart = flip ? du0 ^ 1 : du0;
    int tStar = rep.faceCount;
    rep.lowFace = new int[rep.m];
    rep.highFace = new int[rep.m];
    for (int e = 0; e < rep.m; e++) {
      if (!rep.alive[e]) {
        continue;
      }
      // The dart of each edge is taken in the direction of increasing st-number.
      boolean up = rep.stNumber[rep.src[e]] < rep.stNumber[rep.tgt[e]];
      int du = up ? 2 * e : 2 * e + 1;
      int dd = du ^ 1;
      int fu = rep.faceOfDart[du] == outer && du != sStarDart ? tStar : rep.faceOfDart[du];
      int fd = rep.faceOfDart[dd] == outer && dd != sStarDart ? tStar : rep.faceOfDart[dd];
      rep.lowFace[e] = flip ? fd : fu;
      rep.highFace[e] = flip ? fu : fd;
    }
  }
}
