package y.view;

import y.base.EdgeCursor;

/**
 * Walks all bends of all edges of a graph, in edge order.
 */
public class Graph2DBendCursor extends BendList.ArrayBendCursor {

  /** Creates a cursor over the bends the graph has now. */
  public Graph2DBendCursor(Graph2D graph) {
    // A snapshot: bends added or removed later are not seen.
    super(collect(graph));
  }

  private static Object[] collect(Graph2D graph) {
    BendList all = new BendList();
    // Edges are taken in graph order, and within each edge its bends from source to target.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      for (BendCursor bc = graph.getRealizer(ec.edge()).bends(); bc.ok(); bc.next()) {
        all.addLast(bc.bend());
      }
    }
    return all.toArray();
  }
}
