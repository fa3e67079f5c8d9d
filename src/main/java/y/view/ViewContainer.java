package y.view;

/**
 * A host of views, such as an application frame.
 */
public interface ViewContainer {
  /** Returns the view that is currently active. */
  Graph2DView getCurrentView();
}
