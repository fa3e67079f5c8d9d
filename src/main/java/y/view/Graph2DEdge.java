package y.view;

import y.base.Edge;
import y.base.Node;

/**
 * An edge that carries its realizer.
 */
public class Graph2DEdge extends Edge {
  /**
   * Package-private so that Graph2D code can reach the realizer without a lookup.
   */
  EdgeRealizer realizer;

  /**
   * Creates the edge in g, placed next to the reference edges as Graph.createEdge does, and binds
   * the realizer to it.
   */
  public Graph2DEdge(Graph2D g, Node source, Edge sourceRef, Node target, Edge targetRef,
      int sourceRel, int targetRel, EdgeRealizer r) {
    // The edge must be created in g before the realizer is bound, so that getGraph2D on the
    // realizer finds the graph.
    super(g, source, sourceRef, target, targetRef, sourceRel, targetRel);
    realizer = r;
    // r must not be null.
    r.bindEdge(this);
  }
}
