package y.view;

import y.base.Node;

/**
 * A node that carries its realizer.
 */
public class Graph2DNode extends Node {
  NodeRealizer realizer;

  /** Creates the node in g and binds the realizer to it. */
  public Graph2DNode(Graph2D g, NodeRealizer r) {
    super(g);
    realizer = r;
    // The realizer is bound to the node only after super(g) has run.
    r.bindNode(this);
  }
}
