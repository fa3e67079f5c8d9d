package y.layout.orthogonal.dependency;

import y.base.Node;
import y.base.YList;

/**
 * A maximal chain of nodes of an orthogonal representation that share one coordinate: x for the
 * segments of the horizontal list (chains of vertical darts), y for those of the vertical list.
 * Its nodes are ordered by their other coordinate.
 */
public class Segment {
  private final int index;
  private final YList nodes = new YList();
  private int coordinate;
  private int initial;
  private Segment min;
  private Segment max;
  private Node node;

  /**
   * The initial coordinate is fixed here and is what Refiner restores.
   */
  Segment(int index, int coordinate) {
    this.index = index;
    this.coordinate = coordinate;
    this.initial = coordinate;
  }

  /** The index of the segment within its list. */
  public int getIndex() {
    return index;
  }

  /** The coordinate of the segment. */
  public int getCoordinate() {
    return coordinate;
  }

  /** Sets the coordinate of the segment. */
  public void setCoordinate(int c) {
    coordinate = c;
  }

  /** The coordinate the segment had when it was created. */
  public int getInitialCoordinate() {
    return initial;
  }

  /** The segment of the other list at the end with the smaller coordinate. */
  public Segment getMinSegment() {
    return min;
  }

  /** The segment of the other list at the end with the larger coordinate. */
  public Segment getMaxSegment() {
    return max;
  }

  /** Sets the end segments of the other list at the first and the last node. */
  public void setEndSegments(Segment atFirstNode, Segment atLastNode) {
    // This matches min and max only because SegmentList sorts the nodes by ascending other
    // coordinate.
    min = atFirstNode;
    max = atLastNode;
  }

  /** Sets the node of this segment in a dependency graph. */
  public void setNode(Node n) {
    // Stays null until a dependency graph sets it.
    node = n;
  }

  /** The node of this segment in a dependency graph. */
  public Node getNode() {
    return node;
  }

  /** The nodes of the segment, ordered along it. */
  public YList getNodes() {
    return nodes;
  }

  public String toString() {
    return "Segment[" + index + " at " + coordinate + "]";
  }
}
