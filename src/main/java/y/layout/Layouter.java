package y.layout;

/**
 * A layout algorithm.
 */
public interface Layouter {
  /** Node to id object. */
  Object NODE_ID_DPKEY = "y.layout.Layouter.NODE_ID_DPKEY";
  /** Edge to id object. */
  Object EDGE_ID_DPKEY = "y.layout.Layouter.EDGE_ID_DPKEY";
  /** Node to boolean: the node is selected. */
  Object SELECTED_NODES = "y.layout.Layouter.SELECTED_NODES";
  /** Edge to boolean: the edge is selected. */
  Object SELECTED_EDGES = "y.layout.Layouter.SELECTED_EDGES";

  /** Returns whether this layouter can lay out the graph. */
  boolean canLayout(LayoutGraph graph);

  /** Lays out the graph. */
  void doLayout(LayoutGraph graph);
}
