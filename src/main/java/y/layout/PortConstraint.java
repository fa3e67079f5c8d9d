package y.layout;

/**
 * An immutable constraint on the side of a node where an edge end docks.
 */
public class PortConstraint {
  /** Any side. */
  public static final byte ANY_SIDE = 0;
  /** Top side. */
  public static final byte NORTH = 1;
  /** Bottom side. */
  public static final byte SOUTH = 2;
  /** Right side. */
  public static final byte EAST = 4;
  /** Left side. */
  public static final byte WEST = 8;

  /**
   * Sides are single bits (1, 2, 4, 8), with 0 for any side. The isAt checks use ==, so a combined
   * value matches none of them.
   */
  private final byte side;
  private final boolean strong;

  /**
   * Instances are created only through create.
   */
  private PortConstraint(byte side, boolean strong) {
    this.side = side;
    this.strong = strong;
  }

  /** Returns a weak constraint for the side. */
  public static PortConstraint create(byte side) {
    return new PortConstraint(side, false);
  }

  /** Returns a constraint for the side; a strong one also fixes the port position. */
  public static PortConstraint create(byte side, boolean strong) {
    return new PortConstraint(side, strong);
  }

  public byte getSide() {
    return side;
  }

  public boolean isStrong() {
    return strong;
  }

  public boolean isAtAnySide() {
    return side == ANY_SIDE;
  }

  public boolean isAtNorth() {
    return side == NORTH;
  }

  public boolean isAtSouth() {
    return side == SOUTH;
  }

  public boolean isAtEast() {
    return side == EAST;
  }

  public boolean isAtWest() {
    return side == WEST;
  }

  public boolean equals(Object o) {
    if (!(o instanceof PortConstraint)) {
      return false;
    }
    PortConstraint pc = (PortConstraint) o;
    return pc.side == side && pc.strong == strong;
  }

  public int hashCode() {
    // This value is distinct for every side and strength pair and agrees with equals, e.g. strong
    // EAST gives 9.
    return side * 2 + (strong ? 1 : 0);
  }

  public String toString() {
    return "PortConstraint[side=" + side + ", strong=" + strong + "]";
  }
}
