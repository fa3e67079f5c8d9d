package y.io.graphml.output;

/**
 * A write event listener that does nothing; subclasses override the steps they need.
 */
public class WriteEventListenerAdapter implements WriteEventListener {
  /**
   * Ignores node steps; override it to add attributes to node tags.
   */
  public void onNodeWriting(WriteEvent ev) {
  }
}
