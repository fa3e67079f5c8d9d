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
    this.cells = cells;
    this.span = span;
  }

  /** Returns whether this id spans several cells. */
  boolean d() {
    return span;
  }

  /** Returns the column of a single-cell id. */
  ColumnDescriptor c() {
    return ((_b) cells.get(0)).b;
  }

  /** Returns the row of a single-cell id. */
  RowDescriptor b() {
    return ((_b) cells.get(0)).c;
  }

  /** Returns the covered cells as {@link _b} instances. */
  Collection e() {
    return cells;
  }

  /** One cell: a column and a row. */
  static class _b {
    ColumnDescriptor b;
    RowDescriptor c;

    _b(RowDescriptor row, ColumnDescriptor column) {
      c = row;
      b = column;
    }
  }
}
