package y.view.hierarchy;

import y.base.Graph;
import y.view.Graph2D;
import y.view.NodeRealizer;

/**
 * Creates the inner graphs of folder nodes and the realizers of new group and folder nodes; new
 * nodes get copies of the current defaults.
 */
public class DefaultHierarchyGraphFactory {
  private NodeRealizer defaultGroupNodeRealizer;
  private NodeRealizer defaultFolderNodeRealizer;

  /** Creates a factory with an open and a closed GroupNodeRealizer as defaults. */
  public DefaultHierarchyGraphFactory() {
    defaultGroupNodeRealizer = new GroupNodeRealizer();
    // The folder default is a closed GroupNodeRealizer, so folders made from it paint the plus
    // icon.
    GroupNodeRealizer folder = new GroupNodeRealizer();
    folder.setGroupClosed(true);
    defaultFolderNodeRealizer = folder;
  }

  /** Returns the default realizer of group nodes. */
  public NodeRealizer getDefaultGroupNodeRealizer() {
    return defaultGroupNodeRealizer;
  }

  /** Sets the default realizer of group nodes. */
  public void setDefaultGroupNodeRealizer(NodeRealizer r) {
    defaultGroupNodeRealizer = r;
  }

  /** Returns the default realizer of folder nodes. */
  public NodeRealizer getDefaultFolderNodeRealizer() {
    return defaultFolderNodeRealizer;
  }

  /** Sets the default realizer of folder nodes. */
  public void setDefaultFolderNodeRealizer(NodeRealizer r) {
    defaultFolderNodeRealizer = r;
  }

  /** Returns a copy of the default group realizer. */
  public NodeRealizer createGroupNodeRealizer() {
    // The setters accept null; creating a realizer after that throws a NullPointerException.
    return defaultGroupNodeRealizer.createCopy();
  }

  /** Returns a copy of the default folder realizer. */
  public NodeRealizer createFolderNodeRealizer() {
    return defaultFolderNodeRealizer.createCopy();
  }

  /** Creates an empty inner graph of the same kind as the parent graph. */
  public Graph createGraph(Graph parent) {
    // A null parent gives a plain Graph2D; otherwise the parent graph decides the kind of the
    // inner graph.
    return parent != null ? parent.createGraph() : new Graph2D();
  }
}
