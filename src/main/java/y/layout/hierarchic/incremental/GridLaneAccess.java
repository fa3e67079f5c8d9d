package y.layout.hierarchic.incremental;

/**
 * Gives the hierarchic layouter access to the package-private parts of the partition grid
 * and swim lane descriptors: the row of a cell and the setters of the computed values.
 */
public final class GridLaneAccess {
  /**
   * Static helpers only; no instances.
   */
  private GridLaneAccess() {
  }

  /** Returns the row of a single-cell id, or null for null and for cell spans. */
  public static RowDescriptor getRow(Object cellId) {
    // The instanceof test also rejects null. A span has no single row, so it yields null too.
    if (!(cellId instanceof PartitionCellId) || ((PartitionCellId) cellId).isSpan()) {
      return null;
    }
    return ((PartitionCellId) cellId).getRow();
  }

  /** Writes the computed position and height of a row. */
  public static void setRowResult(RowDescriptor row, double position, double height) {
    // Needed because the row setters are package-private.
    row.setComputedPosition(position);
    row.setComputedHeight(height);
  }

  /** Writes the computed position, width and index of a swim lane. */
  public static void setLaneResult(SwimLaneDescriptor lane, double position, double width, int index) {
    lane.setComputedLanePosition(position);
    lane.setComputedLaneWidth(width);
    lane.setComputedLaneIndex(index);
  }
}
