package y.layout.orthogonal.dependency;

/**
 * An ordering of two segments of one segment list: a lies after b (has the larger coordinate).
 */
public class Constraint {
  private final Segment a;
  private final Segment b;
  private final SegmentList list;

  /** Creates the constraint "a after b" in the given list. */
  public Constraint(Segment a, Segment b, SegmentList list) {
    this.a = a;
    this.b = b;
    this.list = list;
  }

  /** Adds the ordering to the list; afterwards list.hasPath(a, b) is true. */
  public void apply() {
    // The longest paths are updated only if they were already computed.
    list.addConstraint(a, b);
  }

  /** Returns true if the current coordinates already keep the ordering. */
  public boolean isSatisfied() {
    // Strict: equal coordinates do not keep the ordering.
    return a.getCoordinate() > b.getCoordinate();
  }
}
