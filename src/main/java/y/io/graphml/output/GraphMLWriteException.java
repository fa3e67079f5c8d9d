package y.io.graphml.output;

import java.io.IOException;

/**
 * Thrown when a graph cannot be written as GraphML.
 */
public class GraphMLWriteException extends IOException {
  public GraphMLWriteException(String msg) {
    super(msg);
  }

  public GraphMLWriteException(String msg, Throwable cause) {
    // Keeps the failure that stopped the write as the cause.
    super(msg, cause);
  }
}
