package y.layout;

import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Places edge labels from model parameters.
 */
public interface EdgeLabelModel {
  /** Returns the parameter used when a label has none. */
  Object getDefaultParameter();

  /** Returns the parameter that fits the given label box best. */
  Object createModelParameter(YRectangle box, EdgeLayout edge, NodeLayout source, NodeLayout target);

  /** Returns the upper left corner of a label of the given size placed by <code>param</code>. */
  YPoint getLabelPlacement(YDimension size, EdgeLayout edge, NodeLayout source, NodeLayout target,
                           Object param);

  /** Returns the {@link EdgeLabelCandidate}s this model allows for the label. */
  YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target);
}
