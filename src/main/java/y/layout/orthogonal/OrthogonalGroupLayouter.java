package y.layout.orthogonal;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.YList;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.EdgeLabelLayout;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.labeling.GreedyMISLabeling;
import y.layout.orthogonal.b.b_2;

/**
 * This is a layout algorithm that arranges nodes and edges orthogonally.
 * <p>
 * This class supports the following features:<br>
 * <ul><li>orthogonal drawing
 *     <li>position edge labels ({@link #setIntegratedEdgeLabelingEnabled(boolean)}.
 *     </ul>
 *
 * @see #setIntegratedEdgeLabelingEnabled(boolean)
 */
public class OrthogonalGroupLayouter extends CanonicMultiStageLayouter {
  // label translator stage that additionally places self-loop labels
  private LayoutStage labelTranslatorStage;
  // the core layouter
  private b_2 coreLayouter;
  // if true then edge labels are considered during layout
  private boolean integratedEdgeLabelingEnabled = false;
  // if true then node labels are considered during layout
  private boolean considerNodeLabelsEnabled = false;

  // layout quality value
  private double layoutQuality;

  /**
   * Creates a new <code>OrthogonalGroupLayouter</code>.
   */
  public OrthogonalGroupLayouter() {
    super();
    coreLayouter = new b_2();
    labelTranslatorStage = new SelfLoopLabelLayouter();

    setGroupNodeHidingEnabled(false);
    setParallelEdgeLayouterEnabled(coreLayouter.isParallelEdgeLayouterEnabled());
    setComponentLayouter(coreLayouter.getComponentLayouter());
    setComponentLayouterEnabled(coreLayouter.isComponentLayouterEnabled());

    setLayoutQuality(1);
  }

  /**
   * Specifies whether node labels should be considered during the layout.
   */
  public void setConsiderNodeLabelsEnabled(boolean b) {
    considerNodeLabelsEnabled = b;
    // Re-runs the edge-label setter so the label stage is re-configured with the new node-label
    // flag; both setters share that one place that decides whether the label layouter is enabled.
    setIntegratedEdgeLabelingEnabled(integratedEdgeLabelingEnabled);
  }

  /**
   * Returns whether node labels are considered during the layout.
   */
  public boolean isConsiderNodeLabelsEnabled() {
    LayoutStage s = getLabelLayouter();
    if (s instanceof LabelLayoutTranslator) {
      return ((LabelLayoutTranslator)s).isTranslateNodeLabelsEnabled();
    } else if (considerNodeLabelsEnabled) {
      // The flag says node labels should be considered, but the registered label stage cannot
      // report it, so the state is inconsistent.
      throw new IllegalStateException("No LabelLayoutTranslator registered");
    } else {
      return false;
    }
  }

  /**
   * Specifies whether edge labels should be considered during the layout.
   */
  public void setIntegratedEdgeLabelingEnabled(boolean b) {
    integratedEdgeLabelingEnabled = b;
    // The label stage is needed if either edge or node labels are considered; when both flags are
    // false it is disabled.
    if (integratedEdgeLabelingEnabled || considerNodeLabelsEnabled) {
      setLabelLayouter(labelTranslatorStage);
      LayoutStage s = getLabelLayouter();
      if (s instanceof LabelLayoutTranslator) {
        ((LabelLayoutTranslator)s).setTranslateEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
        ((LabelLayoutTranslator)s).setWriteBackEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
        ((LabelLayoutTranslator)s).setTranslateNodeLabelsEnabled(considerNodeLabelsEnabled);
      }
      setLabelLayouterEnabled(true);
      // With debugMode at 0 this returns and leaves the label layouter enabled; otherwise
      // execution falls through and disables it again.
      if (OrthogonalLayouter.debugMode == 0)
        return;
    }
    setLabelLayouterEnabled(false);
  }

  /**
   * Returns if the layouter considers edge labels.
   */
  public boolean isIntegratedEdgeLabelingEnabled() {
    LayoutStage s = getLabelLayouter();
    if (s instanceof LabelLayoutTranslator) {
      return (((LabelLayoutTranslator)s).isTranslateEdgeLabelsEnabled() &&
              ((LabelLayoutTranslator)s).isWriteBackEdgeLabelsEnabled());
    } else if (integratedEdgeLabelingEnabled) {
      throw new IllegalStateException("No LabelLayoutTranslator registered");
    } else {
      return false;
    }
  }

  /**
   * Sets the layout quality value.
   * @param layoutQuality layout quality value.
   */
  public void setLayoutQuality(double layoutQuality) {
    // Thresholds on the quality value: at 0.5 or more both core options are on, from 0.2 up to 0.5
    // only the second, below 0.2 neither. For example, 0.3 gives false and true.
    coreLayouter.s( !(layoutQuality < 0.5) );
    coreLayouter.r( !(layoutQuality < 0.2) );
    this.layoutQuality = layoutQuality;
  }

  /**
   * Returns the layout quality value.
   */
  public double getLayoutQuality() {
    return layoutQuality;
  }

  /**
   * Sets the grid size for the orthogonal layout.
   */
  public void setGrid(int grid) {
  	coreLayouter.k(grid);
  }

  /**
   * Sets the component layouter.
   */
  public void setComponentLayouter(LayoutStage cl) {
    super.setComponentLayouter(cl);
  }

  public int getGrid() {
  	return coreLayouter.re();
  }

  /**
   * Checks whether the layout algorithm can be applied on the given graph.
   * @return <code>true</code> iff algorithm can be applied,
   *  <code>false</code> otherwise.
   */
  protected boolean canLayoutCore(LayoutGraph g) {
    return coreLayouter.canLayoutCore(g);
  }

  /**
   * Performs the orthogonal layout algorithm on the given graph.
   * @param g the graph to be laid out.
   */
  protected void doLayoutCore(LayoutGraph g) {
    // Hands the current component layouter to the core first, because a replacement set through
    // setComponentLayouter is stored only in this class.
    coreLayouter.setComponentLayouter(this.getComponentLayouter());
    coreLayouter.doLayoutCore(g);
  }


  public void doLayout(LayoutGraph g) {
    // Grid spacing and component spacing both take the grid size, so components stay aligned on
    // the same grid.
    if(this.getComponentLayouter() instanceof ComponentLayouter) {
      ComponentLayouter cl = (ComponentLayouter)this.getComponentLayouter();
      cl.setGridSpacing(this.getGrid());
      cl.setComponentSpacing(this.getGrid());
    }
    super.doLayout(g);
  }

  /**
   * Label translator that afterwards places the labels of self-loops, which are collected here and
   * labeled separately.
   */
  class SelfLoopLabelLayouter extends LabelLayoutTranslator {
    public void doLayout(LayoutGraph graph) {
      int dm = OrthogonalLayouter.debugMode;
      super.doLayout(graph);
      // collect the labels of self-loops and place them afterwards
      if (isTranslateEdgeLabelsEnabled() && getCoreLayouter() != null) {
        YList selfloopLabels = new YList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          // A nonzero debug mode stops collecting and returns before any self-loop label is
          // placed.
          if (dm != 0)
            return;
          if (e.isSelfLoop()) {
            EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(e);
            for (int i = 0; i < labels.length; i++) {
              selfloopLabels.add(labels[i]);
              if (dm != 0)
                break;
            }
          }
          if (dm != 0)
            break;
        }

        // place the self-loop labels with greedy MIS labeling
        GreedyMISLabeling ll = new GreedyMISLabeling();
        // An empty node-label list is passed, so only the collected self-loop edge labels are
        // placed.
        ll.label(graph, new YList(), selfloopLabels);
      }
    }

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }
  }
}
