package y.layout;

import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Places node labels from model parameters.
 */
public interface NodeLabelModel {
  /** Returns the parameter used when a label has none. */
  Object getDefaultParameter();

  /** Returns the upper left corner of a label of the given size placed by <code>param</code>. */
  YPoint getLabelPlacement(YDimension labelSize, NodeLayout node, Object param);

  /** Returns the parameter that fits the given label box best. */
  Object createModelParameter(YRectangle labelBox, NodeLayout node);

  /** Returns the {@link NodeLabelCandidate}s this model allows for the label. */
  YList getLabelCandidates(NodeLabelLayout label, NodeLayout node);
}
