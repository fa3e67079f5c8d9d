package y.view;

import y.geom.YDimension;

/**
 * Limits on a node's size.
 */
public interface SizeConstraintProvider {
  /** Returns the minimum size, or null. */
  YDimension getMinimumSize();

  /** Returns the maximum size, or null. */
  YDimension getMaximumSize();
}
