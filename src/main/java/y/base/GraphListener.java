package y.base;

/**
 * Receives the structural events of a graph.
 */
public interface GraphListener {
  /** Called for every event the graph fires. */
  void onGraphEvent(GraphEvent e);
}
