package y.layout;

import java.awt.Rectangle;

/**
 * Read-only geometry of a graph, keyed by the data holder objects of its nodes and edges.
 */
public interface GraphLayout {
  /** Returns the layout of the given node. */
  NodeLayout getNodeLayout(Object node);

  /** Returns the layout of the given edge. */
  EdgeLayout getEdgeLayout(Object edge);

  /** Returns the label layouts of the given node. */
  NodeLabelLayout[] getNodeLabelLayout(Object node);

  /** Returns the label layouts of the given edge. */
  EdgeLabelLayout[] getEdgeLabelLayout(Object edge);

  /** Returns the bounds of the whole layout. */
  Rectangle getBoundingBox();
}
