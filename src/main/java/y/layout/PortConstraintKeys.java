package y.layout;

/**
 * Data provider keys for port constraints and edge groups.
 */
public class PortConstraintKeys {
  /** Edge to {@link PortConstraint} at its source. */
  public static final Object SOURCE_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY";
  /** Edge to {@link PortConstraint} at its target. */
  public static final Object TARGET_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY";
  /** Edge to group id at its source. */
  public static final Object SOURCE_GROUPID_KEY = "y.layout.PortConstraintKeys.SOURCE_GROUPID_KEY";
  /** Edge to group id at its target. */
  public static final Object TARGET_GROUPID_KEY = "y.layout.PortConstraintKeys.TARGET_GROUPID_KEY";

  /**
   * The class holds only key constants and is never instantiated. Each key is a string named after
   * its field, so keys differ by equals.
   */
  private PortConstraintKeys() {
  }
}
