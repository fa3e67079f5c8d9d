package y.layout.tree;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Assigns the ports of the edges at a node of a tree. Registered per node
 * under {@link GenericTreeLayouter#PORT_ASSIGNMENT_DPKEY}.
 */
public interface PortAssignment {
  /**
   * Sets the target port of the incoming edge and the source ports of the
   * outgoing edges of the given node, relative to the node center.
   */
  void assignPorts(LayoutGraph graph, Node node);
}
