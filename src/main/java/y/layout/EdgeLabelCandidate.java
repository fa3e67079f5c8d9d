package y.layout;

import y.geom.YDimension;
import y.geom.YPoint;

/**
 * A possible position of an edge label.
 */
public class EdgeLabelCandidate extends LabelCandidate {
  /** Creates a candidate box at <code>location</code> with the given size. */
  public EdgeLabelCandidate(YPoint location, YDimension size, Object param, EdgeLabelLayout owner) {
    // The internal flag is not given here; use the other constructor to mark a box on the edge.
    super(location, size, param, owner);
  }

  /** Creates a candidate; <code>internal</code> marks a box that lies on the edge. */
  public EdgeLabelCandidate(YPoint location, YDimension size, Object param, EdgeLabelLayout owner,
                            boolean internal) {
    super(location, size, param, owner, internal);
  }
}
