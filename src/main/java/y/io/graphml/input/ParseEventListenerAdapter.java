package y.io.graphml.input;

/**
 * A parse event listener that does nothing; subclasses override the steps they need.
 */
public class ParseEventListenerAdapter implements ParseEventListener {
  /**
   * Ignores node steps; override it to act when a node begins.
   */
  public void onNodeParsing(ParseEvent ev) throws GraphMLParseException {
  }
}
