package y.layout.orthogonal.representation;

/**
 * The direction of a dart in an orthogonal representation. Screen coordinates: y grows
 * downwards, so a DOWN dart leads to a larger y.
 */
public class Direction {
  /** Towards larger x. */
  public static final Direction RIGHT = new Direction(0, "RIGHT");
  /** Towards larger y. */
  public static final Direction DOWN = new Direction(1, "DOWN");
  /** Towards smaller x. */
  public static final Direction LEFT = new Direction(2, "LEFT");
  /** Towards smaller y. */
  public static final Direction UP = new Direction(3, "UP");

  /** Position in clockwise order, starting with RIGHT. */
  final int ordinal;
  private final String name;

  /**
   * The constructor is private, so the four constants are the only instances and identity
   * comparison in matches is exact.
   */
  private Direction(int ordinal, String name) {
    this.ordinal = ordinal;
    this.name = name;
  }

  /** Returns true if this is the given direction. */
  public boolean matches(Direction d) {
    return this == d;
  }

  /** The reverse direction. */
  public Direction opposite() {
    // Equals turning two steps, (ordinal + 2) mod 4. For example, DOWN (1) gives UP (3).
    return ordinal == 0 ? LEFT : ordinal == 1 ? UP : ordinal == 2 ? RIGHT : DOWN;
  }

  public String toString() {
    return name;
  }
}
