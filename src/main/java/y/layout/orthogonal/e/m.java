package y.layout.orthogonal.e;

import y.base.EdgeMap;
import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * The bends phase that keeps the sketch: it keeps the embedding and the outer face the sketch
 * embedder took from the drawing, and it leads the edges into the ports of the nodes where they
 * arrive. Edges the given map marks (Boolean.TRUE) had no direction in the drawing and are not
 * taken as the st-edge.
 */
public class m extends y.layout.orthogonal.c.c {
  private EdgeMap noLayoutEdges;

  /** Sets the map of edges without a direction in the drawing. */
  public void c(EdgeMap map) {
    noLayoutEdges = map;
  }

  /** Runs the phase on the representation. */
  public void apply(OrthogonalRepresentation rep) {
    // The map is copied only once, so a map already on the representation is kept. Unmarked edges
    // get whatever the given map returns for them.
    if (noLayoutEdges != null && rep.noLayout == null) {
      rep.noLayout = new java.util.HashMap();
      for (int i = 0; i < rep.edges.size(); i++) {
        Object e = rep.edges.get(i);
        rep.noLayout.put(e, noLayoutEdges.get(e));
      }
    }
    // Forced on after any caller setting, right before the inherited phase runs.
    perceivedBends = true;
    super.apply(rep);
  }
}
