package y.io.graphml.output;

/**
 * Listens to a GraphML write: the node step comes right after the node's start tag is opened, so
 * attributes may still be added.
 */
public interface WriteEventListener {
  /**
   * Runs before the node's data and nested graph are written.
   */
  void onNodeWriting(WriteEvent ev);
}
