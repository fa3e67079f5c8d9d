package y.layout;

import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Vector;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

/**
 * Layout stage that wraps another layout algorithm and lets the
 * core layouter compute a layout for the graph in the specified orientation.
 * The graph is rotated (and, depending on the mirror mask, mirrored) before
 * the core layouter runs and is transformed back afterwards.
 * See {@link LayoutOrientation} for the orientation constants.
 */
public class OrientationLayouter extends AbstractLayoutStage implements LayoutOrientation {
  /**
   * This data provider is primarily used to record the source port
   * constraints of all edges for future reference. This can be used to
   * restore the original constraints after the core layouter is run.
   */
  DataProvider sourcePortConstraints;

  /**
   * This data provider wraps the {@link #sourcePortConstraints} data provider
   * It is used to provide the core layouter with port constraints that reflect
   * the orientation of the layout.
   */
  DataProvider orientedSourcePortConstraints;

  /**
   * This data provider is primarily used to record the target port
   * constraints of all edges for future reference. This can be used to
   * restore the original constraints after the core layouter is run.
   */
  DataProvider targetPortConstraints;

  /**
   * This data provider wraps the {@link #targetPortConstraints} data provider
   * It is used to provide the core layouter with port constraints that reflect
   * the orientation of the layout.
   */
  DataProvider orientedTargetPortConstraints;

  /**
   * The orientation currently set for this <code>OrientationLayouter</code>.
   */
  private byte orientation;

  /**
   * The mirror mask to apply. See {@link #setMirrorMask(int)}.
   * Defaults to MIRROR_BOTTOM_TO_TOP.
   */
  private int mirrorMask = MIRROR_BOTTOM_TO_TOP;

  /** Mirror mask constant for no mirroring. */
  public static final int MIRROR_NONE = 0;

  /**
   * Mirror mask constant for vertical mirroring (i.e. swap top and bottom).
   */
  public static final int MIRROR_TOP_TO_BOTTOM = 1;
  /**
   * Mirror mask constant for horizontal mirroring (i.e. swap left and right).
   */
  public static final int MIRROR_RIGHT_TO_LEFT = 2;
  /**
   * Mirror mask constant for vertical mirroring (i.e. swap bottom and top).
   */
  public static final int MIRROR_BOTTOM_TO_TOP = 4;
  /**
   * Mirror mask constant for horizontal mirroring (i.e. swap left and right).
   */
  public static final int MIRROR_LEFT_TO_RIGHT = 8;

  private static final String PARTITION_ORIENTATION_DPKEY = "PARTITION_ORIENTATION_DPKEY";
  
  private static final byte DEFAULT_ORIENTATION = LayoutOrientation.TOP_TO_BOTTOM;
  private static final byte ROTATED_ORIENTATION = LayoutOrientation.LEFT_TO_RIGHT;

  /*
   * Convenience constructor.
   * The orientation will be DEFAULT_ORIENTATION, i.e. TOP_TO_BOTTOM
   * @param core the core layouter.
   */
  public OrientationLayouter(Layouter core) {
    // Runs the default constructor first; the core and orientation are then set explicitly.
    this();
    setCoreLayouter(core);
    setOrientation(DEFAULT_ORIENTATION);
  }
  
  /* 
   * Default constructor. The orientation is set to DEFAULT_ORIENTATION,
   * i.e. TOP_TO_BOTTOM.
   */
  public OrientationLayouter() {
  }

  /**
   * Convenience constructor.
   * @param orientation The orientation property
   */
  public OrientationLayouter(byte orientation) {
    // Leaves the core layouter unset; doLayout then only transforms the graph and back.
    setOrientation(orientation);
  }

  /**
   * Specifies whether the diagram should be laid out to be read
   * from top to bottom (the default), from left to right, or into any of the
   * other two directions.
   * @param orientation The orientation, one of the constants in
   * {@link LayoutOrientation}.
   */
  public void setOrientation(byte orientation) {
    this.orientation = orientation;
  }

  /**
   * Returns the current orientation, i.e one of {@link
   * LayoutOrientation#LEFT_TO_RIGHT}, {@link LayoutOrientation#RIGHT_TO_LEFT},
   * {@link LayoutOrientation#TOP_TO_BOTTOM} or {@link LayoutOrientation#BOTTOM_TO_TOP}.
   * @return The current orientation
   */
  public byte getOrientation() {
    return orientation;
  }

  /**
   * Returns the mirror mask used when applying the current orientation
   * to the output.
   * See {@link OrientationLayouter#setMirrorMask(int)}.
   * @return The mirror mask consisting of zero or more of the constants {@link
   * OrientationLayouter#MIRROR_TOP_TO_BOTTOM}, {@link
   * OrientationLayouter#MIRROR_RIGHT_TO_LEFT},     {@link
   * OrientationLayouter#MIRROR_BOTTOM_TO_TOP}, {@link
   * OrientationLayouter#MIRROR_LEFT_TO_RIGHT} respectively
   * {@link OrientationLayouter#MIRROR_NONE} joined via bitwise OR.
   */
  public int getMirrorMask() {
    return mirrorMask;
  }

  /**
   * Sets a mirror mask that is applied to the final layout result.
   * The mask permits to enable vertical or horizontal mirroring
   * after applying the original orientation to the layout.
   * @param mask The mirror mask to apply. Zero or more of the constants
   * {@link OrientationLayouter#MIRROR_TOP_TO_BOTTOM}, {@link
   * OrientationLayouter#MIRROR_RIGHT_TO_LEFT},     {@link
   * OrientationLayouter#MIRROR_BOTTOM_TO_TOP}, {@link
   * OrientationLayouter#MIRROR_LEFT_TO_RIGHT} joined via bitwise OR.
   */
  public void setMirrorMask(int mask) {
    mirrorMask = mask;
  }

  /**
   * Convenience method for determining whether the
   * current {@link #orientation} is horizontal or vertical.
   * @return true iff the current orientation is horizontal.
   */
  public boolean isHorizontalOrientation() {
    // BOTTOM_TO_TOP counts as vertical, so it never swaps sizes; it only turns points by 180
    // degrees.
    return orientation == LayoutOrientation.LEFT_TO_RIGHT 
        || orientation == LayoutOrientation.RIGHT_TO_LEFT;
  }
  
  /**
   * Delegates to {@link #canLayoutCore(LayoutGraph)}.
   */
  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /*
   * transforms the graph to the current layout orientation, invokes
   * the core layouter, and reverts the transformations on the result.
   */
  public void doLayout(LayoutGraph graph) {
    // tag the graph with the transformer instance
    graph.addDataProvider(PARTITION_ORIENTATION_DPKEY, 
      DataProviders.createConstantDataProvider(this));
    // Prepare and complete run even when there is no core layouter. Every wrapper installed during
    // preparation is therefore removed again.
    prepareOrientationChange(graph);
    if (getCoreLayouter() != null) {
      doLayoutCore(graph);
    }
    completeOrientationChange(graph);
    // The Transformer is created only after completeOrientationChange, so the partition grid
    // finalizes its data against the final, un-rotated and mirrored coordinates.
    OrientationLayouter.Transformer t = 
      new OrientationLayouter.Transformer(graph);
    PartitionGrid pgrid = PartitionGrid.getPartitionGrid(graph);
    if (pgrid != null) {
      // The partition grid is finalized only after the graph is back in its final coordinates.
      pgrid.finalizeOrientationChange(this, t);
    }
    // remove tag
    graph.removeDataProvider(PARTITION_ORIENTATION_DPKEY);
  }

  /**
   * Mirrors all graph elements along the horizontal or vertical axis.
   * If <code>type</code> is zero then the graph is mirrored vertically
   * (i.e. top to bottom). Otherwise, for any other value of
   * <code>type</code> the graph is mirrored horizontally (i.e. left to right).
   */
  private void mirrorGraph(LayoutGraph graph, byte type) {
    // The bounding box is taken once, before anything moves, and all points are mirrored about its
    // center. A box of zero width or zero height is skipped as well, not only an empty graph.
    Rectangle r = graph.getBoundingBox();
    if (r.width <= 0 || r.height <= 0) {
      // empty graph, nothing to do
      return;
    }

    NodeCursor nc;
    EdgeCursor ec;
    DataProvider ledp =
      graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);

    if (type == 0) { // mirror along X-Axis, top to bottom, bottom to top
      /* mirror coordinates of the node centers */
      nc = graph.nodes();
      for (; nc.ok(); nc.next()) {
        Node n = nc.node();
        YPoint c = graph.getCenter(n);
        graph.setCenter(n, OrientationLayouter.flipVertically(c, r));
      }

      // mirror edges
      for (ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();

        // mirror relative source point coordinates
        YPoint srcPixRel = graph.getSourcePointRel(e);
        // Source and target points are relative to the node centers, so mirroring only negates one
        // component; the centers themselves were mirrored above.
        graph.setSourcePointRel(e,
                                    new YPoint(srcPixRel.getX(),
                                                -srcPixRel.getY()));

        // mirror relative target point coordinates
        YPoint tgtPixRel = graph.getTargetPointRel(e);
        graph.setTargetPointRel(e,
                                    new YPoint(tgtPixRel.getX(),
                                                -tgtPixRel.getY()));

        // mirror all edge path points
        Vector path = new Vector();
        YPointCursor bpcs = graph.getPoints(e).points();
        while (bpcs.ok()) {
          path.addElement(
              OrientationLayouter.flipVertically(bpcs.point(), r));
          bpcs.next();
        }
        graph.setPoints(e, new YPointPath(path));

        // mirror all label positions
        if (ledp != null) {
          LabelLayoutData[] lds = (LabelLayoutData[]) ledp.get(e);
          if (lds != null) {
            for (int j = 0; j < lds.length; j++) {
              LabelLayoutData ld = lds[j];
              // retrieve label bounds
              YRectangle bounds = ld.getBounds();
              // mirror center
              YPoint labelCenter =
                      new YPoint(bounds.x + bounds.getWidth()
                              / 2d, bounds.y + bounds.getHeight()
                              / 2d);
              // The data is relative to the source node's center, which is mirrored with its
              // node, so the relative center only changes its sign.
              YPoint mirroredCenter = new YPoint(labelCenter.x, -labelCenter.y);
              // reset label position
              ld.setLocation(mirroredCenter.x - bounds.getWidth()
                                      / 2d, mirroredCenter.y
                                     - bounds.getHeight()
                                      / 2d);
            }
          }
        }
      }
    } else { // mirror along Y-Axis, right to left, left to right
      // mirror coordinates of the node centers
      nc = graph.nodes();
      for (; nc.ok(); nc.next()) {
        Node n = nc.node();
        YPoint c = graph.getCenter(n);
        graph.setCenter(n, OrientationLayouter.flipHorizontally(c, r));
      }

      // mirror edges
      Vector path = new Vector();
      for (ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();

        // mirror relative source point coordinates
        YPoint srcPixRel = graph.getSourcePointRel(e);
        graph.setSourcePointRel(e,
                                    new YPoint(-srcPixRel.getX(),
                                                srcPixRel.getY()));

        // mirror relative target point coordinates
        YPoint tgtPixRel = graph.getTargetPointRel(e);
        graph.setTargetPointRel(e,
                                    new YPoint(-tgtPixRel.getX(),
                                                tgtPixRel.getY()));

        // mirror all edge path points
        path.removeAllElements();
        YPointCursor bpcs = graph.getPoints(e).points();
        while (bpcs.ok()) {
          path.addElement(
              OrientationLayouter.flipHorizontally(bpcs.point(), r));
          bpcs.next();
        }
        graph.setPoints(e, new YPointPath(path));

        // mirror all label positions
        if (ledp != null) {
          LabelLayoutData[] lds = (LabelLayoutData[]) ledp.get(e);
          if (lds != null) {
            for (int j = 0; j < lds.length; j++) {
              LabelLayoutData ld = lds[j];
              // retrieve label bounds
              YRectangle bounds = ld.getBounds();
              // mirror center
              YPoint labelCenter =
                      new YPoint(bounds.x + bounds.getWidth()
                              / 2d, bounds.y + bounds.getHeight()
                              / 2d);
              // The data is relative to the source node's center, which is mirrored with its
              // node, so the relative center only changes its sign.
              YPoint mirroredCenter = new YPoint(-labelCenter.x, labelCenter.y);
              // reset label position
              ld.setLocation(mirroredCenter.x - bounds.getWidth()
                                      / 2d, mirroredCenter.y
                                     - bounds.getHeight()
                                      / 2d);
            }
          }
        }
      }
    }
  }

  /** Flips point around the bounding box's horizontal center axis. */
  private static YPoint flipVertically(YPoint point, Rectangle bounds) {
    // Example: for bounds y = 10 and height = 40, the axis is at 30; y = 15 maps to 2*10 + 40 - 15
    // = 45.
    return new YPoint(point.x, 2*bounds.y+bounds.height - point.y);
  }

  /** Flips point around the bounding box's vertical center axis. */
  private static YPoint flipHorizontally(YPoint point, Rectangle bounds) {
    // Example: for bounds x = 0 and width = 100, x = 20 maps to 80.
    return new YPoint(2*bounds.x+bounds.width - point.x, point.y);
  }

  /**
   * Decides if an orientation implies a mirror operation according to
   * the current mirror mask.
   * @param orientation One of the constants in LayoutOrientation.
   * @return true iff the mirror mask contains the flag that belongs to
   * the given orientation.
   */
  public boolean isOrientationMirrored(byte orientation) {
    boolean result;
    // Each orientation tests only its own bit, so under the default mask only BOTTOM_TO_TOP is
    // mirrored. An unknown orientation is never mirrored.
    switch(orientation) {
      case LayoutOrientation.TOP_TO_BOTTOM:
          result = (mirrorMask & MIRROR_TOP_TO_BOTTOM) != 0;
          break;
      case LayoutOrientation.RIGHT_TO_LEFT:
          result = (mirrorMask & MIRROR_RIGHT_TO_LEFT) != 0;
          break;
      case LayoutOrientation.BOTTOM_TO_TOP:
          result = (mirrorMask & MIRROR_BOTTOM_TO_TOP) != 0;
          break;
      case LayoutOrientation.LEFT_TO_RIGHT:
          result = (mirrorMask & MIRROR_LEFT_TO_RIGHT) != 0;
          break;
      default:
        result = false;
    }
    return result;
  }

  /**
   * Prepares the graph for automatic layout in a non-default orientation.
   */
  protected void prepareOrientationChange(LayoutGraph graph) {
    // The mirroring comes first, in the same frame in which completeOrientationChange mirrors
    // last, so that it is undone there; mirrored after the rotation, a horizontal layout came
    // back turned by 180 degrees.
    if (isOrientationMirrored(orientation)) {
      if (isHorizontalOrientation()) { 
        mirrorGraph(graph, (byte) 0);
      } else {
        mirrorGraph(graph, (byte) 1);
      }
    }

    prepareNodeCenters(graph);
    prepareEdgePoints(graph);
    wrapPortConstraints(graph);
    prepareLabels(graph);
    wrapGroupNodeInsets(graph);
    wrapMinimumNodeSize(graph);
  }
  
  /**
   * Wrap the minimum node size provider with an oriented wrapper.
   * 
   * @param graph The graph that has the data provider.
   */
  private void wrapMinimumNodeSize(LayoutGraph graph) {
    DataProvider p = graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    if (p != null) {
      graph.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, new OrientedNodeSizeProvider(p));
    }
  }
  
  /**
   * Remove the minimum node size wrapper.
   * 
   * @param graph The graph that has the data provider.
   */
  private void unwrapMinimumNodeSize(LayoutGraph graph) {
    DataProvider p = graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    if (p != null) {
      // This expects the wrapper installed by wrapMinimumNodeSize to still be under the key. Any
      // other provider there makes the cast fail.
      DataProvider original = ((OrientedNodeSizeProvider) p).provider;
      graph.removeDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
      graph.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY, original);
    }
  }
  
  /**
   * Wrap the {@link y.layout.grouping.GroupingKeys#GROUP_NODE_INSETS_DPKEY GROUP_NODE_INSETS_DPKEY} 
   * provider with an oriented wrapper.
   * @param layoutGraph the graph that has the data provider.
   */
  private void wrapGroupNodeInsets(LayoutGraph layoutGraph) {
    DataProvider p = layoutGraph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    // The insets are wrapped only for grouped graphs that have a provider; unwrapGroupNodeInsets
    // checks the same condition.
    if (Grouping.isGrouped(layoutGraph) && p != null) {
      layoutGraph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, new OrientedInsetsProvider(p));
    }
  }
  
  /**
   * Removes the {@link y.layout.grouping.GroupingKeys#GROUP_NODE_INSETS_DPKEY 
   * GROUP_NODE_INSETS_DPKEY} wrapper.
   * @param layoutGraph the graph that has the data provider.
   */
  private void unwrapGroupNodeInsets(LayoutGraph layoutGraph) {
    DataProvider p = layoutGraph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    // The instanceof check leaves a provider that replaced the wrapper during layout where it is.
    if (Grouping.isGrouped(layoutGraph) && p instanceof OrientedInsetsProvider) {
      DataProvider original = ((OrientedInsetsProvider) p).provider;
      layoutGraph.removeDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
      layoutGraph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, original);
    }
  }

  /**
   * Prepares the node centers of <code>graph</code> for the core
   * layouter in the currently selected orientation.
   * The coordinates of the nodes are rotated according to the orientation,
   * an operation that can be reverted later using
   * <code>completeNodeCenters()</code>.
   */
  private void prepareNodeCenters(LayoutGraph graph) {
    NodeCursor nc = graph.nodes();
    for (; nc.ok(); nc.next()) {
      Node n = nc.node();
      YPoint c = graph.getCenter(n);
      // A quarter turn swaps the extent of the node, so horizontal orientations exchange width and
      // height. completeNodeCenters swaps them back.
      if (isHorizontalOrientation()) {
        NodeLayout layout = graph.getLayout(n);
        layout.setSize(layout.getHeight(), layout.getWidth());
      }
      // The center is read before the size swap and set again afterwards, so the swap cannot shift
      // the node, whichever corner setSize keeps fixed.
      graph.setCenter(n, prepareTransform(c));
    }
  }

  /**
   * Completes the current orientation change and reverts to the default
   * orientation so that further modifications can be applied on the graph.
   */
  protected void completeOrientationChange(LayoutGraph graph) {
    completeNodeCenters(graph);
    completeEdgePoints(graph);
    restorePortConstraints(graph);
    restoreLabels(graph);
    unwrapGroupNodeInsets(graph);
    unwrapMinimumNodeSize(graph);
    
    // The finished layout is mirrored last, after the rotation has been undone, in the same frame
    // in which prepareOrientationChange mirrored the input first. Mirroring about the bounding box
    // center leaves that box where it is.
    if (isOrientationMirrored(orientation)) {
      if (isHorizontalOrientation()) { 
        mirrorGraph(graph, (byte) 0);
      } else {
        mirrorGraph(graph, (byte) 1);
      }
    }
  }

  /**
   * Rotates all node centers back to the default orientation.
   */
  private void completeNodeCenters(LayoutGraph graph) {
    NodeCursor nc = graph.nodes();
    for (; nc.ok(); nc.next()) {
      Node n = nc.node();
      YPoint c = graph.getCenter(n);
      if (isHorizontalOrientation()) {
        NodeLayout layout = graph.getLayout(n);
        layout.setSize(layout.getHeight(), layout.getWidth());
      }
      graph.setCenter(n, completeTransform(c));
    }
  }

  private void completeEdgePoints(LayoutGraph graph) {
    EdgeCursor ec = graph.edges();
    // Source and target points are handled apart from the bends, because pointCount covers only
    // the bends.
    for (; ec.ok(); ec.next()) {
      EdgeLayout el = graph.getEdgeLayout(ec.edge());

      YPoint sp = el.getSourcePoint();
      el.setSourcePoint(completeTransform(sp));
      YPoint tp = el.getTargetPoint();
      el.setTargetPoint(completeTransform(tp));

      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        p = completeTransform(p);
        el.setPoint(i, p.getX(), p.getY());
      }
    }
  }

  /**
   * Prepares the edge points of <code>graph</code> for the core
   * layouter in the currently selected orientation.
   * The coordinates of the edge points are rotated according to the
   * orientation, an operation that can be reverted later using
   * <code>completeEdgePoints()</code>.
   */
  private void prepareEdgePoints(LayoutGraph graph) {
    EdgeCursor ec = graph.edges();
    for (; ec.ok(); ec.next()) {
      EdgeLayout el = graph.getEdgeLayout(ec.edge());
      YPoint sp = el.getSourcePoint();
      el.setSourcePoint(prepareTransform(sp));
      YPoint tp = el.getTargetPoint();
      el.setTargetPoint(prepareTransform(tp));
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        p = prepareTransform(p);
        el.setPoint(i, p.getX(), p.getY());
      }
    }
  }

  /**
   * Applies the necessary transformation on a point based on the orientation.
   */
  protected YPoint transform(YPoint point, boolean prepare) {
    // Dispatches to the two rotations so that the label code can handle both directions with a
    // single flag.
    return prepare ? prepareTransform(point) : completeTransform(point);
  }

  /**
   * Rotates a point according to the set orientation for the automatic
   * layouter.
   */
  protected YPoint prepareTransform(YPoint point) {
    switch (orientation) {
      default: 
      case LayoutOrientation.TOP_TO_BOTTOM:
        return point;
      case LayoutOrientation.LEFT_TO_RIGHT:
        // LEFT_TO_RIGHT maps (x, y) to (-y, x); for example (3, 1) becomes (-1, 3), and
        // completeTransform maps it back to (3, 1). Unknown orientations fall through to the
        // identity, here and in completeTransform.
        return new YPoint(-point.getY(), point.getX());
      case LayoutOrientation.BOTTOM_TO_TOP:
        return new YPoint(-point.getX(), -point.getY());
      case LayoutOrientation.RIGHT_TO_LEFT:
        return new YPoint(point.getY(), -point.getX());
    }
  }

  /**
   * Reverts the rotation of a point by the default orientation according
   * to the current orientation for the automatic layouter.
   */
  protected YPoint completeTransform(YPoint p) {
    switch (orientation) {
      default: 
      case LayoutOrientation.TOP_TO_BOTTOM:
        return p;
      case LayoutOrientation.LEFT_TO_RIGHT:
        // Each case is the inverse of the matching case in prepareTransform. Changing one without
        // the other leaves the layout rotated.
        return new YPoint(p.getY(), -p.getX());
      case LayoutOrientation.BOTTOM_TO_TOP:
        return new YPoint(-p.getX(), -p.getY());
      case LayoutOrientation.RIGHT_TO_LEFT:
        return new YPoint(-p.getY(), p.getX());
    }
  }

  private void restorePortConstraints(LayoutGraph graph) {
    // A null field means no provider existed under the key, and none was wrapped, so nothing is
    // added back.
    if (sourcePortConstraints != null) {
      graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
                            sourcePortConstraints);
      sourcePortConstraints = null;
      orientedSourcePortConstraints = null;
    }
    if (targetPortConstraints != null) {
      graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
                            targetPortConstraints);
      targetPortConstraints = null;
      orientedTargetPortConstraints = null;
    }
  }

  private void restoreLabels(LayoutGraph graph) {
    transformLabels(graph, false);
  }

  private void wrapPortConstraints(LayoutGraph graph) {
    // The original providers are kept in fields until restorePortConstraints runs. One instance
    // must not run two layouts at the same time, because the second run would overwrite these
    // fields.
    this.sourcePortConstraints = graph.getDataProvider(
        PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    if(sourcePortConstraints != null) {
      this.orientedSourcePortConstraints = 
          new OrientedPortConstraintProvider(sourcePortConstraints);
      graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
                            orientedSourcePortConstraints);
    }
    this.targetPortConstraints = graph.getDataProvider(PortConstraintKeys.
        TARGET_PORT_CONSTRAINT_KEY);
    if(targetPortConstraints != null) {
      this.orientedTargetPortConstraints = 
          new OrientedPortConstraintProvider(targetPortConstraints);
      graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
                            orientedTargetPortConstraints);
    }
  }

  /**
   * Applies the transformation given by {@link #prepareTransform(y.geom.YPoint)}
   * to all node and edge labels.
   */
  private void prepareLabels(LayoutGraph graph) {
    transformLabels(graph, true);
  }

  /**
   * Applies the transformation given by {@link #prepareTransform(y.geom.YPoint)}
   * or {@link #completeTransform(y.geom.YPoint)}
   * to all node and edge labels.
   */
  private void transformLabels(LayoutGraph graph, boolean prepare) {
    DataProvider ndp =
      graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    if (ndp != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        LabelLayoutData[] lds = (LabelLayoutData[]) ndp.get(nc.node());
        // Nodes without labels or with an empty array are skipped.
        if (lds != null && lds.length > 0) {
          for (int i = 0; i < lds.length; i++) {
            transformLabel(lds[i], prepare);
          }
        }
      }
    }

    DataProvider edp =
      graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    if (edp != null) {
      EdgeCursor ec = graph.edges();
      for (; ec.ok(); ec.next()) {
        LabelLayoutData[] lds = (LabelLayoutData[]) edp.get(ec.edge());
        // A null label array is skipped.
        if (lds != null) {
          for (int i = 0; i < lds.length; i++) {
            transformEdgeLabel(lds[i], prepare);
          }
        }
      }
    }
  }

  private void transformLabel(LabelLayoutData ld, boolean prepare) {
    // transform label layout coordinates to center point
    YPoint p = transform(new YPoint(ld.getX() + ld.getWidth()/2.0,
            ld.getY() + ld.getHeight()/2.0), prepare);
    // The center is computed before the size swap, and the location is rebuilt from that center
    // afterwards, so the swap cannot move the label.
    if (isHorizontalOrientation()) {
      ld.setSize(ld.getHeight(), ld.getWidth());
    }
    // Preparing always negates x. Completing negates x for vertical orientations but y for
    // horizontal ones, because by then the rotation has turned the mirror axis.
    if (isOrientationMirrored(orientation)) {
      // mirrored as the graph is: before the rotation when preparing, after it when completing
      p = prepare || !isHorizontalOrientation()
          ? new YPoint(-p.getX(), p.getY()) : new YPoint(p.getX(), -p.getY());
    }
    // transform label center to layout coordinates
    ld.setLocation(p.getX() - ld.getWidth()/2.0, p.getY() - ld.getHeight()/2.0);
  }

  private void transformEdgeLabel(LabelLayoutData ld, boolean prepare) {
    // transform label layout coordinates to center point
    YPoint p = transform(new YPoint(ld.getX() + ld.getWidth()/2.0,
            ld.getY() + ld.getHeight()/2.0), prepare);
    // The width and height swap after the center has been read and before the location is
    // rewritten, so the label keeps its center through the 90 degree turn. Edge label locations
    // get no sign change here; mirroring only touches the preferred placement below.
    if (isHorizontalOrientation()) {
      ld.setSize(ld.getHeight(), ld.getWidth());
    }
    // transform label center to layout coordinates
    ld.setLocation(p.getX() - ld.getWidth()/2.0, p.getY() - ld.getHeight()/2.0);
    if (isOrientationMirrored(orientation)) {
      // keep the position along the edge, swap the two side flags (a mirror swaps the sides)
      int anchor = ld.getPreferredPlacement() & 0x07;
      int flip =  ld.getPreferredPlacement() & 0x38;
      if ((flip & 0x08) != 0) {
        anchor |= 0x08;
      }
      if ((flip & 0x10) != 0) {
        anchor |= 0x20;
      }
      if ((flip & 0x20) != 0) {
        anchor |= 0x10;
      }
      ld.setPreferredPlacement((byte) anchor);
    }
  }
  
  /**
   * Creates a new {@link YInsets} instance that represents the
   * specified {@link Insets} according to the current orientation.
   * 
   * @param insets The insets.
   * @return A new instance reflecting the given insets.
   */
  public YInsets createOrientedInsets(Insets insets) {
    return createOrientedInsets(new YInsets(insets));
  }
  
  /**
   * Creates a new {@link YInsets} instance that represents the
   * specified {@link YInsets} according to the current orientation.
   * 
   * @param in The insets.
   * @return A new instance reflecting the given insets.
   */
  public YInsets createOrientedInsets(YInsets in) {
    switch (orientation) {    
    case LayoutOrientation.LEFT_TO_RIGHT:
      // With top = 1, left = 2, bottom = 3 and right = 4, LEFT_TO_RIGHT passes (2, 3, 4, 1) to the
      // constructor, in the same argument order as the default case.
      return new YInsets(in.left, in.bottom, in.right, in.top);
    case LayoutOrientation.BOTTOM_TO_TOP:
      return new YInsets(in.bottom, in.left, in.top, in.right);
    case LayoutOrientation.RIGHT_TO_LEFT:
      return new YInsets(in.right, in.top, in.left, in.bottom);
    default:
      return new YInsets(in.top, in.left, in.bottom, in.right);
    }
  }
  
  /**
   * Creates a new {@link YDimension} instance that represents the
   * specified {@link YDimension} according to the current orientation.
   * @param in The dimension.
   * @return A new instance reflecting the given dimension.
   */
  public YDimension createOrientedNodeSize(YDimension in) {
    switch (orientation) {
    case LayoutOrientation.LEFT_TO_RIGHT:
    case LayoutOrientation.RIGHT_TO_LEFT:
      // Both horizontal orientations swap width and height, matching the size swap in
      // prepareNodeCenters.
      return new YDimension(in.getHeight(), in.getWidth());
    default:
      return new YDimension(in.getWidth(), in.getHeight());
    }
  }

  /**
   * Transformation object delivered to the partition grid.
   * @see PartitionGrid#finalizeOrientationChange(OrientationLayouter, OrientationLayouter.Transformer)
   */
  public final class Transformer {
    private LayoutGraph graph;
    Transformer(LayoutGraph g) {
      graph = g;
    }

    /** Transforms the given point back to the coordinates of the final layout. */
    public YPoint finalizeTransform(YPoint p) {
      // The bounding box is read on each call, so it reflects the completed layout. Mirroring
      // comes after completeTransform, which matches the order in completeOrientationChange.
      Rectangle r = graph.getBoundingBox();
      p = completeTransform(p);
      if (isOrientationMirrored(orientation)) {
        if (isHorizontalOrientation()) {
          return OrientationLayouter.flipVertically(p, r);
        } else {
          return OrientationLayouter.flipHorizontally(p, r);
        }
      }
      return p;
    }
  }

  /*
   * Generic wrapper for port constraint data providers. 
   */
  private class OrientedPortConstraintProvider extends DataProviderAdapter {
    DataProvider provider;
    
    OrientedPortConstraintProvider(DataProvider provider) {
      this.provider = provider;
    }
    public Object get(Object item) {
      PortConstraint pc = (PortConstraint) provider.get(item);
      // The side is mirrored first and then rotated by the switch below, the same order in which
      // the graph itself is changed. Null constraints and constraints at any side are never
      // changed. A new constraint is always created, so the one in the wrapped provider is left as
      // it is.
      if (pc != null && !pc.isAtAnySide() && isOrientationMirrored(getOrientation())) {
        // The graph is mirrored before it is rotated (see prepareOrientationChange), and so is
        // the side.
        byte side = pc.getSide();
        if (isHorizontalOrientation()) {
          side = side == PortConstraint.NORTH ? PortConstraint.SOUTH
              : side == PortConstraint.SOUTH ? PortConstraint.NORTH : side;
        } else {
          side = side == PortConstraint.EAST ? PortConstraint.WEST
              : side == PortConstraint.WEST ? PortConstraint.EAST : side;
        }
        pc = PortConstraint.create(side, pc.isStrong());
      }
      if (pc != null && !pc.isAtAnySide()) {
        boolean strong = pc.isStrong();
        switch (getOrientation()) {
          case LayoutOrientation.LEFT_TO_RIGHT:
            switch (pc.getSide()) {
              case PortConstraint.NORTH:
                // Under LEFT_TO_RIGHT the sides go NORTH to EAST, EAST to SOUTH, SOUTH to WEST and
                // WEST to NORTH.
                return PortConstraint.create(PortConstraint.EAST, strong);
              case PortConstraint.SOUTH:
                return PortConstraint.create(PortConstraint.WEST, strong);
              case PortConstraint.EAST:
                return PortConstraint.create(PortConstraint.SOUTH, strong);
              case PortConstraint.WEST:
                return PortConstraint.create(PortConstraint.NORTH, strong);
            }
            break;
          case LayoutOrientation.BOTTOM_TO_TOP:
            switch (pc.getSide()) {
              // turned by 180 degrees; the default mirror mask swaps east and west back above
              case PortConstraint.WEST:
                return PortConstraint.create(PortConstraint.EAST, strong);
              case PortConstraint.EAST:
                return PortConstraint.create(PortConstraint.WEST, strong);
              case PortConstraint.NORTH:
                return PortConstraint.create(PortConstraint.SOUTH, strong);
              case PortConstraint.SOUTH:
                return PortConstraint.create(PortConstraint.NORTH, strong);
            }
            break;
          case LayoutOrientation.RIGHT_TO_LEFT:
            switch (pc.getSide()) {
              case PortConstraint.NORTH:
                return PortConstraint.create(PortConstraint.WEST, strong);
              case PortConstraint.SOUTH:
                return PortConstraint.create(PortConstraint.EAST, strong);
              case PortConstraint.EAST:
                return PortConstraint.create(PortConstraint.NORTH, strong);
              case PortConstraint.WEST:
                return PortConstraint.create(PortConstraint.SOUTH, strong);
            }
            break;
          default:
              return pc;            
        }
      }
      return pc;
    }
  }
  
  /*
   * Generic wrapper for node size data providers.
   */
  class OrientedNodeSizeProvider extends DataProviderAdapter {
    
    DataProvider provider;
    
    OrientedNodeSizeProvider(DataProvider provider) {
      this.provider = provider;
    }
    
    public Object get(Object dataHolder) {
      Object result = provider.get(dataHolder);
      // Values that are not YDimension, including null, are returned unchanged.
      if (result instanceof YDimension) {
        result = createOrientedNodeSize((YDimension) result);
      }
      
      return result;
    }
  }
  
  /*
   * Generic wrapper for insets data providers.
   */
  class OrientedInsetsProvider extends DataProviderAdapter {
    
    DataProvider provider;
    
    OrientedInsetsProvider(DataProvider provider) {
      this.provider = provider;
    }
    
    public Object get(Object dataHolder) {
      Object result = provider.get(dataHolder);
      // Both Insets and YInsets come back as YInsets. Any other value, including null, is returned
      // unchanged.
      if (result instanceof YInsets) {
        YInsets insets = (YInsets) result;
        result = createOrientedInsets(insets);
      } else if (result instanceof Insets) {
        Insets insets = (Insets) result;
        result = createOrientedInsets(new YInsets(insets));
      }
      
      return result;
    }
  }

}
