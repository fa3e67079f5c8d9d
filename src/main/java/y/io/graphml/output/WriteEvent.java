/*
 * Hands listeners the writer as source and its context, whose current object is the node whose
 * start tag is open.
 */
package y.io.graphml.output;

import java.util.EventObject;

/**
 * Reports one step of a GraphML write.
 */
public class WriteEvent extends EventObject {
  private final GraphMLWriteContext context;

  public WriteEvent(Object source, GraphMLWriteContext context) {
    super(source);
    this.context = context;
  }

  public GraphMLWriteContext getContext() {
    return context;
  }
}
