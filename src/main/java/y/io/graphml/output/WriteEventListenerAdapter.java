package y.io.graphml.output;

/**
 * A write event listener that does nothing; subclasses override the steps they need.
 */
public class WriteEventListenerAdapter implements WriteEventListener {
  public void onGraphWriting(WriteEvent ev) {
  }

  public void onGraphWritten(WriteEvent ev) {
  }

  public void onNodeWriting(WriteEvent ev) {
  }

  public void onNodeWritten(WriteEvent ev) {
  }

  public void onEdgeWriting(WriteEvent ev) {
  }

  public void onEdgeWritten(WriteEvent ev) {
  }
}
