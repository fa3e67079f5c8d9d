package y.io.graphml.input;

/**
 * Offers input handlers for the keys of a document.
 */
public interface InputHandlerProvider {
  /** Adds handlers for the event's key definition. */
  void onQueryInputHandler(QueryInputHandlersEvent e) throws GraphMLParseException;
}
