package y.algo;

import org.jgrapht.alg.planar.BoyerMyrvoldPlanarityInspector;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleGraph;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.NodeCursor;

/**
 * Planarity test. The test is handed on to the Boyer-Myrvold planarity inspector of jgrapht,
 * on the simple undirected graph underlying the graph (self-loops and parallel edges do not
 * change planarity).
 */
public class PlanarityChecker {
  /** Creates a checker. */
  public PlanarityChecker() {
  }

  /** Whether the graph can be drawn in the plane without edge crossings. */
  public boolean check(Graph graph) {
    SimpleGraph<Integer, DefaultEdge> simple = new SimpleGraph<Integer, DefaultEdge>(DefaultEdge.class);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Vertices are node indices, so isolated nodes take part too.
      simple.addVertex(Integer.valueOf(nc.node().index()));
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Self-loops are skipped because a jgrapht SimpleGraph does not accept loops.
      if (!e.isSelfLoop()) {
        Integer s = Integer.valueOf(e.source().index());
        Integer t = Integer.valueOf(e.target().index());
        // In an undirected SimpleGraph this check also finds an edge added in the other direction,
        // so parallel and opposite edges collapse into one.
        if (!simple.containsEdge(s, t)) {
          simple.addEdge(s, t);
        }
      }
    }
    return new BoyerMyrvoldPlanarityInspector<Integer, DefaultEdge>(simple).isPlanar();
  }
}
