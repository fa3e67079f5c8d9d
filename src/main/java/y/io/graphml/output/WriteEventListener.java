package y.io.graphml.output;

/**
 * Listens to the steps of a GraphML write. The "writing" steps come right after the element's
 * start tag is opened, so attributes may still be added.
 */
public interface WriteEventListener {
  void onGraphWriting(WriteEvent ev);

  void onGraphWritten(WriteEvent ev);

  void onNodeWriting(WriteEvent ev);

  void onNodeWritten(WriteEvent ev);

  void onEdgeWriting(WriteEvent ev);

  void onEdgeWritten(WriteEvent ev);
}
