package y.view;

import java.util.EventObject;

import y.base.Edge;
import y.base.Node;

/**
 * Reports that the selection state of one graph item changed.
 */
public class Graph2DSelectionEvent extends EventObject {
  private final Object subject;

  /** Creates an event for the given item of the graph. */
  public Graph2DSelectionEvent(Graph2D graph, Object subject) {
    // The graph is the event source; getGraph2D casts it back.
    super(graph);
    this.subject = subject;
  }

  /** Returns the graph of the item. */
  public Graph2D getGraph2D() {
    return (Graph2D) getSource();
  }

  /** Returns the node, edge, bend or label whose selection changed. */
  public Object getSubject() {
    return subject;
  }

  /** Whether the subject is a node. */
  public boolean isNodeSelection() {
    // For a bend or label subject, both isNodeSelection and isEdgeSelection return false.
    return subject instanceof Node;
  }

  /** Whether the subject is an edge. */
  public boolean isEdgeSelection() {
    return subject instanceof Edge;
  }
}
