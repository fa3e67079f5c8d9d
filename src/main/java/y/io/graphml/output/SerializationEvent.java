/*
 * Carries one item through the serialization handlers; the writer's context creates a fresh event
 * per handler and stops at the first that sets handled.
 */
package y.io.graphml.output;

import java.util.EventObject;

/**
 * Asks the serialization handlers to write an item.
 */
public class SerializationEvent extends EventObject {
  private final GraphMLWriteContext context;
  private final Object item;
  /**
   * Starts false; a handler that wrote the item sets it to end the search.
   */
  private boolean handled;

  public SerializationEvent(Object source, GraphMLWriteContext context, Object item) {
    super(source);
    this.context = context;
    this.item = item;
  }

  public GraphMLWriteContext getContext() {
    return context;
  }

  public Object getItem() {
    return item;
  }

  /** Returns the context's writer. */
  public XmlWriter getWriter() {
    return context.getWriter();
  }

  public void setHandled(boolean handled) {
    this.handled = handled;
  }

  public boolean isHandled() {
    return handled;
  }
}
