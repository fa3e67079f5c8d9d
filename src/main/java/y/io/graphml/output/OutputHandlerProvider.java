package y.io.graphml.output;

/**
 * Offers output handlers for a write.
 */
public interface OutputHandlerProvider {
  /**
   * Adds handlers with their scopes; called once at the start of each write.
   */
  void onQueryOutputHandler(QueryOutputHandlersEvent ev) throws GraphMLWriteException;
}
