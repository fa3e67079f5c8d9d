package y.view;

import java.awt.RenderingHints;

/**
 * Rendering hint keys of the view.
 */
public class YRenderingHints {
  private YRenderingHints() {
  }

  /**
   * Key of a Double zoom threshold: below it, painters may paint with less detail. No value means
   * full detail.
   */
  public static final RenderingHints.Key PAINT_DETAIL_THRESHOLD_KEY = new Key(1) {
    // Null is accepted so the hint can be cleared, and no value means full detail.
    public boolean isCompatibleValue(Object val) {
      return val == null || val instanceof Double;
    }
  };

  private abstract static class Key extends RenderingHints.Key {
    Key(int id) {
      super(id);
    }
  }
}
