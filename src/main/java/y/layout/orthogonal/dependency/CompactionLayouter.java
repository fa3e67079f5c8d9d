package y.layout.orthogonal.dependency;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.orthogonal.representation.OrthogonalRepresentation;
import y.util.Timer;

/**
 *
 * A Layouter that creates the final real coordinates.
 * @see Preprocessor
 * @see Compactor
 */
public class CompactionLayouter {
  public static final int MODE_NONE = 0;
  public static final int MODE_HORIZONTAL = 1;
  public static final int MODE_VERTICAL = 2;
  public static final int MODE_BOTH = 3;

  private OrthogonalRepresentation graph;
  private Preprocessor preprocessor;
  private Compactor compactor;
  private int compactionMode = MODE_BOTH;
  private boolean enabled = false;

  // fields for statistical purposes
  private int timeInit = 0;
  private int timeCompaction = 0;
  private int timePreprocess = 0;
  private int timeRefine = 0;

  /**
   * Sets the orthogonal representation of the graph.
   * @param graph graph
   */
  public void setGraph(OrthogonalRepresentation graph) {
    this.graph = graph;
  }

  /**
   * Sets the compactor used in the {@link #layout(y.base.NodeMap)} routine.
   * @param compactor
   */
  public void setCompactor(Compactor compactor) {
    this.compactor = compactor;
  }

  /**
   * Sets the preprocessor (the layouter that calculates the inital graph-layout)
   * that will be called in the {@link #layout(y.base.NodeMap)}.
   * If no preprocessor is set, the preprocessing phase is skipped.
   * @param preprocessor
   */
  public void setPreprocessor(Preprocessor preprocessor) {
    this.preprocessor = preprocessor;
  }

  /**
   * Sets the compaction mode.The default is MODE_BOTH.
   * @param mode one of MODE_NONE, MODE_HORIZONTAL, MODE_VERTICAL
   * or MODE_BOTH.
   * <table border="2" width="100%" summary="compaction modes" cellspacing="0" cellpadding="2">
   * <thead><td>Mode</td><td>Effect</td></thead>
   * <tr> <td>MODE_NONE</td><td>no compaction</td></tr>
   * <tr> <td>MODE_HORIZONTAL</td><td>horizontal compaction</td></tr>
   * <tr> <td>MODE_VERTICAL</td><td>vertical compaction </td></tr>
   * <tr> <td>MODE_BOTH</td><td>horizontal + vertical compaction </td></tr>
   * </table>
   */
  public void setCompactionMode(int mode) {
    compactionMode = mode;
  }

  /** Get the compaction mode.
   * @return the current compaction mode
   */
  public int getCompactionMode() {
    return compactionMode;
  }

  /**
   * Sets the enabled flag.
   * @param enabled
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Returns the enabled flag.
   */
  public boolean getEnabled() {
    return enabled;
  }


  /**
   * gridData receives one point per node of the representation's graph, replacing any earlier
   * value.
   */
  public void layout(NodeMap gridData) {
    Timer t = new Timer();

    // create the segment lists (0: horizontal, 1: vertical)
    SegmentList horizontal = new SegmentList(0, graph);
    SegmentList vertical = new SegmentList(1, graph);

    // store initialization time (segment net construction time)
    timeInit = (int)t.getElapsedTime();
    t.reset();

    // Without a preprocessor, compaction starts from the coordinates the segment lists already
    // hold, and timePreprocess keeps its earlier value.
    if(preprocessor != null) {
      // calculate the initial placement
      preprocessor.preprocess(graph, horizontal, vertical);
      // store preprocess time (initial node placement time)
      timePreprocess = (int)t.getElapsedTime();
      t.reset();
    }

    // pass the current layout to the compactor
    compactor.compact(graph, horizontal, vertical);
    // store compaction time (optimal node placement time)
    timeCompaction = (int)t.getElapsedTime();
    t.reset();

    //any mode other than MODE_BOTH is handled by the refiner
    if(compactionMode != MODE_BOTH) {
      Refiner refiner = new Refiner();
      refiner.setMode(compactionMode);

      // adjust the layout for the compaction mode
      refiner.refine(graph, horizontal, vertical);


      // store refine time (compaction time)
      timeRefine = (int)t.getElapsedTime();
    }


    // write back calculated coordinates to the grid data
    for(NodeCursor nc = graph.getGraph().nodes(); nc.ok(); nc.next()){
      Node n = nc.node();
      // The y coordinate comes from the vertical segment list and x from the horizontal one, as
      // each node holds one segment in each list.
      int y = vertical.getSegment(n).getCoordinate();
      int x = horizontal.getSegment(n).getCoordinate();
      gridData.set(n, new YPoint(x, y));
    }

    // release the segment lists
    vertical.dispose();
    horizontal.dispose();
  }

  /**
   * Currently does nothing.
   */
  public static void logStatus(SegmentList segmentList, String msg) {}


  /** returns the time that the initialization phase needed */
  public int getTimeInit(){
    return timeInit;
  }

  /** returns the time that the preprocessing phase needed
   *  default is 0 if no preprocessor was used */
  public int getTimePreprocess(){
    return timePreprocess;
  }

  /** returns the time that the compaction phase needed */
  public int getTimeCompaction(){
    return timeCompaction;
  }

  /** returns the time that the refinement phase needed
   *  default is 0 if no refiner was used */
  public int getTimeRefine(){
    return timeRefine;
  }

}
