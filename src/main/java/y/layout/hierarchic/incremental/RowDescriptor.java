package y.layout.hierarchic.incremental;

/**
 * Describes one row of a {@link PartitionGrid}: its index, its minimum height, insets and
 * tightness, and after the layout its computed position and height.
 */
public class RowDescriptor implements Comparable {
  /**
   * Package-private and not final, so code in this package can change it; compareTo reads it
   * directly.
   */
  int index;
  private boolean indexFixed;
  private double minimumHeight;
  private double topInset;
  private double bottomInset;
  private double tightness;
  /**
   * Both computed values stay 0 until code in this package sets them after a layout.
   */
  private double computedPosition;
  private double computedHeight;

  RowDescriptor(int index) {
    this.index = index;
  }

  /** Returns the index of this row; rows are laid out top to bottom by index. */
  public int getIndex() {
    return index;
  }

  /** Whether the row order optimisation keeps this row at its index. Default is false. */
  public boolean isIndexFixed() {
    return indexFixed;
  }

  /** Specifies whether the row order optimisation keeps this row at its index. */
  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  /** Returns the minimum height of the row. Default is 0. */
  public double getMinimumHeight() {
    return minimumHeight;
  }

  /** Sets the minimum height of the row. */
  public void setMinimumHeight(double minimumHeight) {
    this.minimumHeight = minimumHeight;
  }

  /** Returns the space above the topmost node of the row. */
  public double getTopInset() {
    return topInset;
  }

  /** Sets the space above the topmost node of the row. */
  public void setTopInset(double topInset) {
    this.topInset = topInset;
  }

  /** Returns the space below the lowest node of the row. */
  public double getBottomInset() {
    return bottomInset;
  }

  /** Sets the space below the lowest node of the row. */
  public void setBottomInset(double bottomInset) {
    this.bottomInset = bottomInset;
  }

  /** Returns how tightly the row may be packed, between 0 and 1. */
  public double getTightness() {
    return tightness;
  }

  /** Sets how tightly the row may be packed, between 0 and 1. */
  public void setTightness(double tightness) {
    // Stored as given, with no range check here.
    this.tightness = tightness;
  }

  /** Returns the computed upper border of the row; valid after a layout. */
  public double getComputedPosition() {
    return computedPosition;
  }

  /** Returns the computed height of the row; valid after a layout. */
  public double getComputedHeight() {
    return computedHeight;
  }

  /** Sets the computed position. */
  void setComputedPosition(double position) {
    computedPosition = position;
  }

  /** Sets the computed height. */
  void setComputedHeight(double height) {
    computedHeight = height;
  }

  /** Orders rows by index. */
  public int compareTo(Object o) {
    // Negative, zero or positive as this row's index is below, equal to or above the other's. Rows
    // with equal index compare equal. An argument that is not a RowDescriptor throws
    // ClassCastException.
    return index - ((RowDescriptor) o).index;
  }
}
