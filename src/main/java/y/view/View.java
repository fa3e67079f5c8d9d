package y.view;

/**
 * Something that displays a Graph2D and can be told to repaint.
 */
public interface View {
  /** Repaints the whole view. */
  void updateView();

  /** Repaints the given world area of the view. */
  void updateView(double x, double y, double w, double h);
}
