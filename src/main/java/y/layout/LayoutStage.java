package y.layout;

/**
 * A layouter that wraps a core layouter.
 */
public interface LayoutStage extends Layouter {
  /** Returns the core layouter. */
  Layouter getCoreLayouter();

  /** Sets the core layouter. */
  void setCoreLayouter(Layouter core);
}
