package y.io.graphml.output;

import java.util.ArrayList;
import java.util.List;

import y.io.graphml.KeyScope;

/**
 * Asks the output handler providers for their handlers.
 */
public class QueryOutputHandlersEvent {
  private final GraphMLWriteContext context;
  private final List handlers = new ArrayList();
  private final List scopes = new ArrayList();

  public QueryOutputHandlersEvent(GraphMLWriteContext context) {
    this.context = context;
  }

  public GraphMLWriteContext getContext() {
    return context;
  }

  /** Adds a handler for the elements of the scope. */
  public void addOutputHandler(OutputHandler h, KeyScope scope) {
    // Handler and scope lists stay parallel; the writer numbers the keys by this index.
    handlers.add(h);
    scopes.add(scope);
  }

  List getHandlers() {
    return handlers;
  }

  List getScopes() {
    return scopes;
  }
}
