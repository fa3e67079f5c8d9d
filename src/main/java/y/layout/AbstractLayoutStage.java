package y.layout;

/**
 * Base of layout stages: holds the core layouter.
 */
public abstract class AbstractLayoutStage implements LayoutStage {
  /**
   * Set by CanonicMultiStageLayouter each time it builds a chain containing this stage.
   */
  private Layouter core;

  /** Creates a stage without a core. */
  public AbstractLayoutStage() {
  }

  /** Creates a stage with the given core. */
  public AbstractLayoutStage(Layouter core) {
    this.core = core;
  }

  public Layouter getCoreLayouter() {
    return core;
  }

  public void setCoreLayouter(Layouter core) {
    this.core = core;
  }

  /** Returns whether the core can lay out the graph; true without a core. */
  protected boolean canLayoutCore(LayoutGraph graph) {
    // Without a core the stage accepts any graph, and doLayoutCore then does nothing.
    return core == null || core.canLayout(graph);
  }

  /** Runs the core, if there is one. */
  protected void doLayoutCore(LayoutGraph graph) {
    if (core != null) {
      core.doLayout(graph);
    }
  }
}
