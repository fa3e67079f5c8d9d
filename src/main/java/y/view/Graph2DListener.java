package y.view;

/**
 * Receives Graph2DEvents.
 */
public interface Graph2DListener {
  /** Called when a property of a graph, node or edge changed. */
  void onGraph2DEvent(Graph2DEvent e);
}
