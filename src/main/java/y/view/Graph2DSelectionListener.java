package y.view;

/**
 * Receives selection changes of graph items.
 */
public interface Graph2DSelectionListener {
  /** Called when the selection state of an item changed. */
  void onGraph2DSelectionEvent(Graph2DSelectionEvent e);
}
