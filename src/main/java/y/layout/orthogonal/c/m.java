package y.layout.orthogonal.c;

import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * The compaction phase: gives the orthogonal shape integer grid coordinates.
 * <p>
 * Rows: with length reduction (mode 2) each node gets the length of the longest upward path that
 * ends in it, so nodes share rows wherever the orientation allows; otherwise (mode 3) each node
 * gets its own row, its st-number. Columns: each face gets the length of the longest path from
 * the left outer face in the dual graph, and each edge runs in the column of its left face.
 * Every node spans the columns of its edges.
 */
public abstract class m {
  /** 2 = length reduction, 3 = plain rows. */
  protected int lengthMode = 2;

  /** Runs the phase on the representation. */
  public void apply(OrthogonalRepresentation rep) {
    rep.lengthMode = lengthMode;
    int n = rep.n;
    rep.row = new int[n];
    rep.col = new int[rep.m];
    rep.left = new int[n];
    rep.right = new int[n];
    // With at most one node every row, column and span stays 0.
    if (n <= 1) {
      return;
    }
    int[] byNumber = new int[n];
    for (int v = 0; v < n; v++) {
      // Inverts stNumber, which must be a permutation of 0..n-1.
      byNumber[rep.stNumber[v]] = v;
    }
    int[][] adj = rep.adjacency();
    // Nodes are taken in st-order, so the rows of lower-numbered neighbours are final. Example:
    // the path s, a, t with edge s-t gives rows 0, 1, 2.
    for (int i = 0; i < n; i++) {
      int v = byNumber[i];
      if (lengthMode == 3) {
        rep.row[v] = i;
        continue;
      }
      int r = 0;
      for (int j = 0; j < adj[v].length; j++) {
        int w = rep.other(adj[v][j], v);
        if (rep.stNumber[w] < i) {
          r = Math.max(r, rep.row[w] + 1);
        }
      }
      rep.row[v] = r;
    }
    // longest paths in the dual
    int fc = rep.faceCount + 1;
    // One more face than faceCount, for the t* face added by the dual step. Dual edges run from
    // lowFace to highFace.
    int[] indeg = new int[fc];
    int[] cnt = new int[fc];
    for (int e = 0; e < rep.m; e++) {
      if (rep.alive[e]) {
        indeg[rep.highFace[e]]++;
        cnt[rep.lowFace[e]]++;
      }
    }
    int[][] out = new int[fc][];
    for (int f = 0; f < fc; f++) {
      out[f] = new int[cnt[f]];
      cnt[f] = 0;
    }
    for (int e = 0; e < rep.m; e++) {
      if (rep.alive[e]) {
        int f = rep.lowFace[e];
        out[f][cnt[f]++] = e;
      }
    }
    int[] x = new int[fc];
    int[] queue = new int[fc];
    int qh = 0, qt = 0;
    for (int f = 0; f < fc; f++) {
      if (indeg[f] == 0) {
        queue[qt++] = f;
      }
    }
    while (qh < qt) {
      int f = queue[qh++];
      for (int i = 0; i < out[f].length; i++) {
        int g = rep.highFace[out[f][i]];
        // x is the number of dual edges on the longest path reaching this face.
        x[g] = Math.max(x[g], x[f] + 1);
        if (--indeg[g] == 0) {
          queue[qt++] = g;
        }
      }
    }
    for (int e = 0; e < rep.m; e++) {
      if (rep.alive[e]) {
        rep.col[e] = x[rep.lowFace[e]];
      }
    }
    bars(rep);
  }

  /** Each node spans the columns of its input edges (of all its edges if it has none). */
  protected static void bars(OrthogonalRepresentation rep) {
    int[][] adj = rep.adjacency();
    for (int v = 0; v < rep.n; v++) {
      int l = Integer.MAX_VALUE, r = Integer.MIN_VALUE;
      // The second pass runs only if no input edge set a column. A node with no edges keeps
      // MAX_VALUE and MIN_VALUE.
      for (int pass = 0; pass < 2 && l > r; pass++) {
        for (int j = 0; j < adj[v].length; j++) {
          int e = adj[v][j];
          if (pass == 1 || rep.origEdge[e] != null) {
            l = Math.min(l, rep.col[e]);
            r = Math.max(r, rep.col[e]);
          }
        }
      }
      rep.left[v] = l;
      rep.right[v] = r;
    }
  }
}
