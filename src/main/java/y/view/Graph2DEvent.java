package y.view;

import java.util.EventObject;

/**
 * Reports a property change on a graph, node or edge.
 */
public class Graph2DEvent extends EventObject {
  private final Object subject;
  private final String propertyName;
  private final Object oldValue;
  private final Object newValue;

  /** Creates an event for the given subject and property. */
  public Graph2DEvent(Graph2D source, Object subject, String propertyName, Object oldValue, Object newValue) {
    // EventObject throws IllegalArgumentException for a null source, so every event has a graph.
    super(source);
    this.subject = subject;
    this.propertyName = propertyName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  /** Returns the graph that fired the event. */
  public Graph2D getGraph2D() {
    // The cast always holds, since the constructor only accepts a Graph2D.
    return (Graph2D) getSource();
  }

  /** Returns the changed graph, node or edge. */
  public Object getSubject() {
    return subject;
  }

  /** Returns the name of the changed property. */
  public String getPropertyName() {
    return propertyName;
  }

  /** Returns the value before the change. */
  public Object getOldValue() {
    return oldValue;
  }

  /** Returns the value after the change. */
  public Object getNewValue() {
    return newValue;
  }
}
