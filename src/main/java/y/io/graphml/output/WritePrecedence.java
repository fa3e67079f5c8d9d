package y.io.graphml.output;

/**
 * Whether a data element is written before or after the children of its element.
 */
public enum WritePrecedence {
  /**
   * Only AFTER_CHILDREN is written after the children; DEFAULT is written before them.
   */
  BEFORE_CHILDREN, DEFAULT, AFTER_CHILDREN
}
