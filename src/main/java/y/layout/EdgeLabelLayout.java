package y.layout;

/**
 * The layout of an edge label.
 */
public interface EdgeLabelLayout extends LabelLayout {
  /** Returns the label model that places this label. */
  EdgeLabelModel getLabelModel();

  /**
   * Returns the preferred placement bit flags: <code>&amp;7</code> is the position along the edge
   * (1 near source, 2 near target, 4 center), 0x08/0x10/0x20 are side flags.
   */
  byte getPreferredPlacement();
}
