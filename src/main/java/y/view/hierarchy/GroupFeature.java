package y.view.hierarchy;

import y.geom.YInsets;

/**
 * The state that group and folder realizers share.
 */
public interface GroupFeature {
  /** Whether the realizer shows a closed group (a folder). */
  boolean isGroupClosed();

  /** Sets the space between the group border and its content. */
  void setBorderInsets(YInsets insets);
}
