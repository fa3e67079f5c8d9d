package y.view.hierarchy;

/**
 * When enabled, a group realizer's bounds enclose exactly its children plus its insets.
 */
public interface AutoBoundsFeature {
  /** Whether the bounds follow the children. */
  boolean isAutoBoundsEnabled();

  /** Makes the bounds follow the children, or not. */
  void setAutoBoundsEnabled(boolean enabled);
}
