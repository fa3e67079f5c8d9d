package y.io.graphml.output;

/**
 * Thrown when no serialization handler can write an item.
 */
public class SerializationNotSupportedException extends GraphMLWriteException {
  /**
   * Raised by the writer's context when every handler declines an item.
   */
  public SerializationNotSupportedException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
