/*
 * Places an edge label at one of nine fixed spots along the edge path, which runs from the
 * absolute source port through the bends to the absolute target port. A spot is reached by walking
 * a fraction of the path length and then, for the side groups, shifting perpendicular to the edge.
 * createModelParameter and getLabelCandidates both try every position through getLabelPlacement.
 */
package y.layout;


import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * An edge label model with nine fixed positions. The parameter is an Integer: 1, 2, 4 lie on one
 * side of the edge, 8, 16, 32 on the edge and 64, 128, 256 on the other side; within each group
 * the positions are near source, center and near target.
 */
public class DiscreteEdgeLabelModel implements EdgeLabelModel {
  /**
   * A value's index sets the ratio (index % 3) and the side (index / 3 - 1).
   */
  private static final int[] POSITIONS = {1, 2, 4, 8, 16, 32, 64, 128, 256};
  private static final double[] RATIOS = {0.05, 0.5, 0.95};

  /** Creates the model. */
  public DiscreteEdgeLabelModel() {
  }

  /**
   * 16 is index 4: halfway along the path, on the edge.
   */
  public Object getDefaultParameter() {
    return new Integer(16);
  }

  public Object createModelParameter(YRectangle box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    Object best = getDefaultParameter();
    double bestDist = Double.MAX_VALUE;
    for (int i = 0; i < POSITIONS.length; i++) {
      Integer p = new Integer(POSITIONS[i]);
      YPoint q = getLabelPlacement(box, edge, source, target, p);
      // Measures squared distance to the box's upper-left corner; the strict < keeps the earlier
      // position on ties.
      double d = (q.x - box.x) * (q.x - box.x) + (q.y - box.y) * (q.y - box.y);
      if (d < bestDist) {
        bestDist = d;
        best = p;
      }
    }
    return best;
  }

  public YPoint getLabelPlacement(YDimension size, EdgeLayout edge, NodeLayout source, NodeLayout target,
                                  Object param) {
    // A parameter that is not an Integer is treated as 16.
    int pos = param instanceof Integer ? ((Integer) param).intValue() : 16;
    int index = 0;
    // An unknown value stops at the last index, so it acts like 256: near target, side +1.
    while (index < POSITIONS.length - 1 && POSITIONS[index] != pos) {
      index++;
    }
    double ratio = RATIOS[index % 3];
    int side = index / 3 - 1;
    YPoint[] path = new YPoint[edge.pointCount() + 2];
    // Ports are relative to node centers, so each is added to its node's center; bends are already
    // absolute.
    path[0] = new YPoint(source.getX() + source.getWidth() / 2 + edge.getSourcePoint().x,
        source.getY() + source.getHeight() / 2 + edge.getSourcePoint().y);
    for (int i = 0; i < edge.pointCount(); i++) {
      path[i + 1] = edge.getPoint(i);
    }
    path[path.length - 1] = new YPoint(target.getX() + target.getWidth() / 2 + edge.getTargetPoint().x,
        target.getY() + target.getHeight() / 2 + edge.getTargetPoint().y);
    double total = 0;
    for (int i = 1; i < path.length; i++) {
      total += distance(path[i - 1], path[i]);
    }
    double rest = total * ratio;
    for (int i = 1; i < path.length; i++) {
      double len = distance(path[i - 1], path[i]);
      // The last segment also takes any rounding overshoot, with t capped at 1; a zero-length
      // segment yields t = 0.
      if (rest <= len || i == path.length - 1) {
        double t = len > 0 ? Math.min(1, rest / len) : 0;
        double dx = path[i].x - path[i - 1].x;
        double dy = path[i].y - path[i - 1].y;
        double cx = path[i - 1].x + t * dx;
        double cy = path[i - 1].y + t * dy;
        if (side != 0 && len > 0) {
          // Shifts by half the label's diagonal plus 2 along the normal (-dy, dx), so the label
          // clears the line; side -1 goes the other way.
          double off = side * (Math.sqrt(size.getWidth() * size.getWidth() + size.getHeight() * size.getHeight()) / 2 + 2);
          cx -= dy / len * off;
          cy += dx / len * off;
        }
        // Converts the computed center into the label's upper-left corner.
        return new YPoint(cx - size.getWidth() / 2, cy - size.getHeight() / 2);
      }
      rest -= len;
    }
    return new YPoint(path[0].x - size.getWidth() / 2, path[0].y - size.getHeight() / 2);
  }

  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YList candidates = new YList();
    YRectangle box = label.getBox();
    for (int i = 0; i < POSITIONS.length; i++) {
      Integer p = new Integer(POSITIONS[i]);
      // Only the middle group (8, 16, 32) is marked internal, as lying on the edge.
      candidates.add(new EdgeLabelCandidate(getLabelPlacement(box, edge, source, target, p), box, p, label,
          i / 3 == 1));
    }
    return candidates;
  }

  private static double distance(YPoint a, YPoint b) {
    return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
  }
}
