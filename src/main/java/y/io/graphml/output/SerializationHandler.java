package y.io.graphml.output;

/**
 * Writes items as XML; marks the event handled when it did.
 */
public interface SerializationHandler {
  /**
   * Leaving the event unhandled passes the item on to the next, older handler.
   */
  void onHandleSerialization(SerializationEvent ev) throws GraphMLWriteException;
}
