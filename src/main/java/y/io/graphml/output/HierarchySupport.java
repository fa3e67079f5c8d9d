package y.io.graphml.output;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;

/**
 * Tells the writer which nodes hold nested graphs and what they contain.
 */
public interface HierarchySupport {
  /** Returns whether the node is a group or folder node, written with a nested graph. */
  boolean isNested(Node n);

  /** Returns the separate inner graph of a folder node, or null. */
  Graph getInnerGraph(Node n);

  /** Returns the group or folder node that contains the node, or null. */
  Node getParentNode(Node n);

  /** Returns the node an edge really starts at (inside a folder for an inter-edge). */
  Node getRealSource(Edge e);

  /** Returns the node an edge really ends at (inside a folder for an inter-edge). */
  Node getRealTarget(Edge e);
}
