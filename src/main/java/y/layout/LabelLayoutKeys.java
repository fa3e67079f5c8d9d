package y.layout;

/**
 * Data provider keys under which labels are handed to core layouters as {@link LabelLayoutData}.
 */
public class LabelLayoutKeys {
  /** Edge to LabelLayoutData[], parallel to the edge's label layouts. */
  public static final Object EDGE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";
  /** Node to LabelLayoutData[], parallel to the node's label layouts. */
  public static final Object NODE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";

  /**
   * Holds constants only. Providers under these keys return LabelLayoutData arrays in the same
   * order as the owner's label layouts.
   */
  private LabelLayoutKeys() {
  }
}
