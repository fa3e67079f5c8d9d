package y.layout.hierarchic.incremental;

/**
 * Describes one column of a {@link PartitionGrid}: its index, its minimum width, insets and
 * tightness, and after the layout its computed position and width.
 */
public class ColumnDescriptor implements Comparable {
  /**
   * Package-private and mutable because the column order optimisation rewrites it and then
   * re-sorts the grid's column list, so getIndex can change after a layout.
   */
  int index;
  private boolean indexFixed;
  private double minimumWidth;
  private double leftInset;
  private double rightInset;
  private double tightness;
  private double computedPosition;
  private double computedWidth;

  /**
   * Only code of this package creates columns; the grid passes 0 to column count minus 1.
   */
  ColumnDescriptor(int index) {
    this.index = index;
  }

  /** Returns the index of this column; columns are laid out left to right by index. */
  public int getIndex() {
    return index;
  }

  /** Whether the column order optimisation keeps this column at its index. Default is false. */
  public boolean isIndexFixed() {
    return indexFixed;
  }

  /** Specifies whether the column order optimisation keeps this column at its index. */
  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  /** Returns the minimum width of the column. Default is 0. */
  public double getMinimumWidth() {
    return minimumWidth;
  }

  /** Sets the minimum width of the column. */
  public void setMinimumWidth(double minimumWidth) {
    this.minimumWidth = minimumWidth;
  }

  /** Returns the space left of the leftmost node of the column. */
  public double getLeftInset() {
    return leftInset;
  }

  /** Sets the space left of the leftmost node of the column. */
  public void setLeftInset(double leftInset) {
    this.leftInset = leftInset;
  }

  /** Returns the space right of the rightmost node of the column. */
  public double getRightInset() {
    return rightInset;
  }

  /** Sets the space right of the rightmost node of the column. */
  public void setRightInset(double rightInset) {
    this.rightInset = rightInset;
  }

  /** Returns how tightly the column may be packed, between 0 and 1. */
  public double getTightness() {
    return tightness;
  }

  /** Sets how tightly the column may be packed, between 0 and 1. */
  public void setTightness(double tightness) {
    // Stored as given; nothing here clamps the value to the range 0 to 1.
    this.tightness = tightness;
  }

  /** Returns the computed left border of the column; valid after a layout. */
  public double getComputedPosition() {
    return computedPosition;
  }

  /** Returns the computed width of the column; valid after a layout. */
  public double getComputedWidth() {
    return computedWidth;
  }

  /** Sets the computed position. */
  void setComputedPosition(double position) {
    computedPosition = position;
  }

  /** Sets the computed width. */
  void setComputedWidth(double width) {
    computedWidth = width;
  }

  /** Orders columns by index, that is left to right. */
  public int compareTo(Object o) {
    // Subtraction cannot overflow with the indices the grid assigns, 0 to count minus 1. Comparing
    // with anything but a ColumnDescriptor throws ClassCastException.
    return index - ((ColumnDescriptor) o).index;
  }
}
