package y.io.graphml.input;

/**
 * Reads the <code>data</code> of one key.
 */
public interface InputHandler {
  /** Returns when the handler runs. */
  ParsePrecedence getPrecedence();

  /** Reads the data element of the current element. */
  void parseData(GraphMLParseContext ctx, org.w3c.dom.Node data) throws GraphMLParseException;

  /** Called when the current element has no data for the key. */
  void applyDefault(GraphMLParseContext ctx) throws GraphMLParseException;
}
