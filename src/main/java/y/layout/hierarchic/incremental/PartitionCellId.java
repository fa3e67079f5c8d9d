package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Identifies a cell of a {@link PartitionGrid}, or a span of several cells.
 * Instances are created by the grid.
 */
public class PartitionCellId {
  private final ArrayList cells;
  private final boolean span;

  PartitionCellId(ArrayList cells, boolean span) {
    // The list is kept, not copied; the grid builds a new one for every id.
    this.cells = cells;
    this.span = span;
  }

  /** Returns whether this id spans several cells. */
  boolean isSpan() {
    return span;
  }

  /** Returns the column of a single-cell id. */
  ColumnDescriptor getColumn() {
    // Reads only the first cell, so on a span it gives the first pair, and an empty span throws
    // IndexOutOfBoundsException.
    return ((Cell) cells.get(0)).column;
  }

  /** Returns the row of a single-cell id. */
  RowDescriptor getRow() {
    return ((Cell) cells.get(0)).row;
  }

  /** Returns the covered cells as {@link Cell} instances. */
  Collection getCells() {
    return cells;
  }

  /** One cell: a column and a row. */
  static class Cell {
    ColumnDescriptor column;
    RowDescriptor row;

    Cell(RowDescriptor row, ColumnDescriptor column) {
      this.row = row;
      this.column = column;
    }
  }
}
