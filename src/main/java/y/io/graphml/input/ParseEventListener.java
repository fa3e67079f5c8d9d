package y.io.graphml.input;

/**
 * Listens to a GraphML read: the node step comes when a node element is begun.
 */
public interface ParseEventListener {
  /**
   * May throw to abort the read; b then calls no later listeners.
   */
  void onNodeParsing(ParseEvent ev) throws GraphMLParseException;
}
