package y.view.hierarchy;

/**
 * Receives changes of a graph hierarchy.
 */
public interface HierarchyListener {
  /** Called after the hierarchy changed. */
  void hierarchyChange(HierarchyEvent e);
}
