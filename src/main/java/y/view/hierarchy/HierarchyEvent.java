package y.view.hierarchy;

import java.util.EventObject;

import y.base.Graph;

/**
 * Reports a change in a graph hierarchy. Types: 6 a node changed kind (data: the Node);
 * 7 an edge became or stopped being an inter-edge (data: the Edge); 8 nodes got a new parent
 * (data: a NodeList, context: the previous parent of its first node).
 */
public class HierarchyEvent extends EventObject {
  /** Type: a node changed kind. */
  public static final int NODE_KIND_CHANGED = 6;
  /** Type: an inter-edge changed. */
  public static final int INTER_EDGE_CHANGED = 7;
  /** Type: nodes were regrouped. */
  public static final int SUBGRAPH_GROUPED = 8;

  private final int type;
  private final Object data;
  private final Graph graph;
  /**
   * HierarchyManager passes a null context for types 6 and 7. For type 8 it passes the old parent,
   * which is null for a top-level node.
   */
  private final Object context;

  /** Creates an event. */
  public HierarchyEvent(HierarchyManager source, int type, Object data, Graph graph, Object context) {
    super(source);
    this.type = type;
    this.data = data;
    this.graph = graph;
    this.context = context;
  }

  /** Returns the hierarchy that changed. */
  public HierarchyManager getHierarchy() {
    // The cast always holds, because the constructor only takes a HierarchyManager as its source.
    return (HierarchyManager) getSource();
  }

  /** Returns the type. */
  public int getType() {
    return type;
  }

  /** Returns the changed node, edge or node list. */
  public Object getData() {
    return data;
  }

  /** Returns the graph the change happened in. */
  public Graph getGraph() {
    return graph;
  }

  /** Returns extra information: the previous parent for type 8. */
  public Object getContext() {
    return context;
  }
}
