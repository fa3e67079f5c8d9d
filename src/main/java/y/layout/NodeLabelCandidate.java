package y.layout;

import y.geom.YDimension;
import y.geom.YPoint;

/**
 * A possible position of a node label.
 */
public class NodeLabelCandidate extends LabelCandidate {
  /** Creates a candidate box at <code>location</code> with the given size. */
  public NodeLabelCandidate(YPoint location, YDimension size, Object param, NodeLabelLayout owner) {
    // All behaviour comes from LabelCandidate. This type only limits the owner to node labels.
    super(location, size, param, owner);
  }
}
