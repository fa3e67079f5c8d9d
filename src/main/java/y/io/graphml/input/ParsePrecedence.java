package y.io.graphml.input;

/**
 * When an input handler is applied relative to its element: before the element exists,
 * before its children, after its children or after the element is complete.
 */
public enum ParsePrecedence {
  /**
   * Ordinals follow the declaration order, so compareTo ranks the steps from earliest to latest.
   */
  BEFORE_OWNER, BEFORE_CHILDREN, DEFAULT, AFTER_CHILDREN, AFTER_OWNER
}
