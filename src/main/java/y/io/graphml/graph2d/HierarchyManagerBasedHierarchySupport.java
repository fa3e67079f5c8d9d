/*
 * Adapts a HierarchyManager to the writer's HierarchySupport queries, passing parent and real edge
 * end lookups straight through.
 */
package y.io.graphml.graph2d;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.output.HierarchySupport;
import y.view.hierarchy.HierarchyManager;

/**
 * Answers the writer's hierarchy queries through a HierarchyManager.
 */
public class HierarchyManagerBasedHierarchySupport implements HierarchySupport {
  private final HierarchyManager hm;

  public HierarchyManagerBasedHierarchySupport(HierarchyManager hm) {
    this.hm = hm;
  }

  public boolean isNested(Node n) {
    return hm.isGroupNode(n) || hm.isFolderNode(n);
  }

  /**
   * Only folder nodes own an inner graph; a group node's children share its graph, so null is
   * returned for it.
   */
  public Graph getInnerGraph(Node n) {
    return hm.isFolderNode(n) ? hm.getInnerGraph(n) : null;
  }

  public Node getParentNode(Node n) {
    return hm.getParentNode(n);
  }

  public Node getRealSource(Edge e) {
    return hm.getRealSource(e);
  }

  public Node getRealTarget(Edge e) {
    return hm.getRealTarget(e);
  }
}
