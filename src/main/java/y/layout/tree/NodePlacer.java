package y.layout.tree;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Places the subtrees of the children of a node relative to the node and
 * returns the shape of the whole subtree. Used by {@link GenericTreeLayouter},
 * which reads the placer of each node from
 * {@link GenericTreeLayouter#NODE_PLACER_DPKEY}.
 */
public interface NodePlacer {
  /**
   * Called once per layout run before any subtree is placed.
   */
  void prepare(LayoutGraph graph, Node root);

  /**
   * Arranges the given child shapes (in order) around the shape of the local
   * root, routes the edges to the children and returns the combined shape.
   * All coordinates are in the layout frame of the layouter (top to bottom).
   */
  SubtreeShape placeSubtree(LayoutGraph graph, Node localRoot, SubtreeShape rootShape, SubtreeShape[] children);
}
