package y.io.graphml.input;

/**
 * Turns XML nodes into objects; sets the event's result when it can.
 */
public interface DeserializationHandler {
  /**
   * A handler that cannot handle the node returns without setting a result.
   */
  void onHandleDeserialization(DeserializationEvent ev) throws GraphMLParseException;
}
