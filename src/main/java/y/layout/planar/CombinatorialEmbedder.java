package y.layout.planar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.jgrapht.alg.interfaces.PlanarityTestingAlgorithm;
import org.jgrapht.alg.planar.BoyerMyrvoldPlanarityInspector;
import org.jgrapht.graph.SimpleGraph;

import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * Planarizes a graph and gives it a combinatorial embedding.
 * <p>
 * A maximal planar subgraph is chosen greedily; every other edge is then inserted along a
 * shortest path through the faces of the embedding, and each edge it crosses gets a crossing
 * node. The planarity test and the embedding come from the Boyer-Myrvold algorithm.
 */
public class CombinatorialEmbedder {
  private int rerouteIterations = -1;
  private boolean useBiconnectedComponents = true;
  private boolean useRandomization = true;
  private boolean useEdgeRerouting = true;
  private boolean useFaceMaximization = false;

  /**
   * Sets how often the crossing edges are rerouted (inserted again in another order) to reduce
   * crossings; a negative value selects the default of three rounds.
   */
  public void setRerouteIterations(int i) {
    rerouteIterations = i;
  }

  /** If true, the planar subgraph takes the edges biconnected component by component. */
  public void setUseBiconnectedComponents(boolean b) {
    useBiconnectedComponents = b;
  }

  /** If true, the order in which edges are taken is random. */
  public void setUseRandomization(boolean b) {
    useRandomization = b;
  }

  /** If true, crossing edges are rerouted to reduce crossings. */
  public void setUseEdgeRerouting(boolean b) {
    useEdgeRerouting = b;
  }

  /**
   * If true, several planar subgraphs are tried and the largest one (the one with the most
   * faces) is kept.
   */
  public void setUseFaceMaximization(boolean b) {
    useFaceMaximization = b;
  }

  /** Planarizes and embeds the working graph of the representation. */
  public void embed(OrthogonalRepresentation rep) {
    rep.normalize();
    // Without randomization the generator is seeded with 0, so the shuffles of face maximization
    // and rerouting still run but give the same result on every call.
    Random rnd = useRandomization ? new Random() : new Random(0);
    // A graph that is already planar keeps all its edges and gets only an embedding; nothing is
    // crossed.
    if (embedAlive(rep, true)) {
      return;
    }
    List order = new ArrayList();
    for (int e = 0; e < rep.m; e++) {
      if (rep.alive[e]) {
        order.add(new Integer(e));
      }
    }
    if (useRandomization) {
      Collections.shuffle(order, rnd);
    }
    if (useBiconnectedComponents) {
      final int[] block = rep.blocks();
      // Collections.sort is stable, so the edges of one block keep their shuffled order among
      // themselves.
      Collections.sort(order, new java.util.Comparator() {
        public int compare(Object a, Object b) {
          return block[((Integer) a).intValue()] - block[((Integer) b).intValue()];
        }
      });
    }
    // planar subgraph
    boolean[] best = null;
    int bestCount = -1;
    int rounds = useFaceMaximization ? 4 : 1;
    for (int r = 0; r < rounds; r++) {
      if (r > 0) {
        Collections.shuffle(order, rnd);
      }
      // All edges of the order are dead before each round, so every round builds its subgraph from
      // nothing.
      for (int i = 0; i < order.size(); i++) {
        rep.alive[((Integer) order.get(i)).intValue()] = false;
      }
      int count = addPlanar(rep, order, 0, order.size());
      // A tie in edge count keeps the earlier round.
      if (count > bestCount) {
        bestCount = count;
        best = (boolean[]) rep.alive.clone();
      }
    }
    List rest = new ArrayList();
    for (int i = 0; i < order.size(); i++) {
      int e = ((Integer) order.get(i)).intValue();
      // best is always set, since the first round's count (at least 0) beats -1.
      rep.alive[e] = best[e];
      if (!best[e]) {
        rest.add(new Integer(e));
      }
    }
    // insert the remaining edges
    Object base = rep.save();
    Object bestState = null;
    int bestCrossings = Integer.MAX_VALUE;
    // Rounds of insertion: a negative count gives 4 (one insertion and three reroutes), otherwise
    // count + 1, so 2 gives 3. Every round starts from the same saved subgraph.
    int trials = useEdgeRerouting ? (rerouteIterations < 0 ? 4 : rerouteIterations + 1) : 1;
    for (int r = 0; r < trials; r++) {
      if (r > 0) {
        rep.restore(base);
        // The second round inserts in reverse order and later rounds in a shuffled one; on equal
        // crossing counts the earlier round is kept.
        if (r == 1) {
          Collections.reverse(rest);
        } else {
          Collections.shuffle(rest, rnd);
        }
      }
      for (int i = 0; i < rest.size(); i++) {
        insertEdge(rep, ((Integer) rest.get(i)).intValue());
      }
      int c = rep.crossingCount();
      if (c < bestCrossings) {
        bestCrossings = c;
        bestState = rep.save();
      }
    }
    rep.restore(bestState);
    embedAlive(rep, true);
  }

  /**
   * Adds the edges order[from..to) to the planar subgraph, one after the other as long as the
   * graph stays planar; a run of edges that keeps it planar is added with one test.
   */
  private static int addPlanar(OrthogonalRepresentation rep, List order, int from, int to) {
    // Expects order[from..to) to be dead on entry and returns how many of them end up alive. The
    // lower half is decided first, so earlier edges in the order win over later ones; a planar
    // range costs a single test.
    for (int i = from; i < to; i++) {
      rep.alive[((Integer) order.get(i)).intValue()] = true;
    }
    if (embedAlive(rep, false)) {
      return to - from;
    }
    // A single edge that breaks planarity stays out for good.
    if (to - from == 1) {
      rep.alive[((Integer) order.get(from)).intValue()] = false;
      return 0;
    }
    int mid = (from + to) / 2;
    for (int i = mid; i < to; i++) {
      rep.alive[((Integer) order.get(i)).intValue()] = false;
    }
    int c = addPlanar(rep, order, from, mid);
    return c + addPlanar(rep, order, mid, to);
  }

  /** Inserts the dead edge e along a shortest path through the faces, crossing edges. */
  private static void insertEdge(OrthogonalRepresentation rep, int e) {
    // Earlier insertions split edges and added crossing nodes, so rotations and faces are rebuilt
    // before every search.
    embedAlive(rep, true);
    rep.computeFaces();
    int a = rep.src[e], b = rep.tgt[e];
    int fc = rep.faceCount;
    // pred: -2 means not reached, -1 a start face, otherwise the dart of the previous face whose
    // reverse dart lies in this face.
    int[] pred = new int[fc];
    java.util.Arrays.fill(pred, -2);
    int[] queue = new int[fc];
    int qh = 0, qt = 0;
    for (int i = 0; i < rep.deg[a]; i++) {
      // Every face around a is a start face; a face met twice is queued once.
      int f = rep.faceOfDart[rep.dart(rep.rot[a][i], a)];
      if (pred[f] == -2) {
        pred[f] = -1;
        queue[qt++] = f;
      }
    }
    boolean[] goal = new boolean[fc];
    for (int i = 0; i < rep.deg[b]; i++) {
      goal[rep.faceOfDart[rep.dart(rep.rot[b][i], b)]] = true;
    }
    // darts of each face
    int[][] darts = new int[fc][];
    int[] cnt = new int[fc];
    // Darts 2e and 2e + 1 are the two directions of edge e: d >> 1 gives the edge and d ^ 1 the
    // reverse dart.
    for (int d = 0; d < 2 * rep.m; d++) {
      if (rep.alive[d >> 1]) {
        cnt[rep.faceOfDart[d]]++;
      }
    }
    for (int f = 0; f < fc; f++) {
      darts[f] = new int[cnt[f]];
      cnt[f] = 0;
    }
    for (int d = 0; d < 2 * rep.m; d++) {
      if (rep.alive[d >> 1]) {
        int f = rep.faceOfDart[d];
        darts[f][cnt[f]++] = d;
      }
    }
    int found = -1;
    // Breadth-first search over the faces, so the path crosses as few edges as possible; if a and
    // b share a face, nothing is crossed.
    while (qh < qt && found < 0) {
      int f = queue[qh++];
      if (goal[f]) {
        found = f;
        break;
      }
      for (int i = 0; i < darts[f].length; i++) {
        int d = darts[f][i];
        int g = rep.faceOfDart[d ^ 1];
        if (pred[g] == -2) {
          pred[g] = d;
          queue[qt++] = g;
        }
      }
    }
    List crossed = new ArrayList();
    // Walks back from the goal face and prepends, so crossed runs from a to b. If no goal face was
    // reached, found stays -1 and the edge is routed with no crossing.
    for (int f = found; f >= 0 && pred[f] >= 0; f = rep.faceOfDart[pred[f]]) {
      crossed.add(0, new Integer(pred[f] >> 1));
    }
    int[] via = new int[crossed.size()];
    for (int i = 0; i < via.length; i++) {
      // Each crossed edge gets a crossing node, and the nodes go to routeEdge in order from a to
      // b.
      via[i] = rep.splitEdge(((Integer) crossed.get(i)).intValue(), OrthogonalRepresentation.CROSSING, 0, 0);
    }
    rep.alive[e] = true;
    rep.routeEdge(e, via);
  }

  /**
   * Tests the alive edges of the working graph for planarity. If they are planar and setRot is
   * true, the rotation system of the representation becomes their embedding.
   */
  public static boolean embedAlive(OrthogonalRepresentation rep, boolean setRot) {
    // Vertices and edges are the indices of the working graph, so the embedding lists edge indices
    // around each vertex. SimpleGraph accepts no loops and no second edge between the same two
    // vertices.
    SimpleGraph jg = new SimpleGraph(Object.class);
    for (int v = 0; v < rep.n; v++) {
      jg.addVertex(new Integer(v));
    }
    for (int e = 0; e < rep.m; e++) {
      if (rep.alive[e]) {
        jg.addEdge(new Integer(rep.src[e]), new Integer(rep.tgt[e]), new Integer(e));
      }
    }
    BoyerMyrvoldPlanarityInspector in = new BoyerMyrvoldPlanarityInspector(jg);
    if (!in.isPlanar()) {
      return false;
    }
    if (setRot) {
      PlanarityTestingAlgorithm.Embedding emb = in.getEmbedding();
      for (int v = 0; v < rep.n; v++) {
        List around = emb.getEdgesAround(new Integer(v));
        // Each rotation is a new array with one slot more than the degree; deg[v] gives the used
        // length.
        rep.rot[v] = new int[around.size() + 1];
        rep.deg[v] = around.size();
        for (int i = 0; i < around.size(); i++) {
          rep.rot[v][i] = ((Integer) around.get(i)).intValue();
        }
      }
    }
    return true;
  }
}
