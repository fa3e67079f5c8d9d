package y.io.graphml.input;

import java.io.IOException;

/**
 * Thrown when a GraphML document cannot be read into a graph.
 */
public class GraphMLParseException extends IOException {
  public GraphMLParseException(String msg) {
    super(msg);
  }

  /**
   * Keeps the underlying parser or configuration failure as the cause.
   */
  public GraphMLParseException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
