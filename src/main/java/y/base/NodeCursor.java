package y.base;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends YCursor {
  /** Returns the current node. */
  Node node();
}
