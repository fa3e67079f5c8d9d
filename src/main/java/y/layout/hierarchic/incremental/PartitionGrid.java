package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.LayoutOrientation;
import y.layout.OrientationLayouter;

/**
 * A grid of rows and columns for the hierarchic layout. The grid is registered as a
 * graph-level data provider under {@link #PARTITION_GRID_DPKEY}; nodes are assigned to its
 * cells through {@link #PARTITION_CELL_DPKEY}.
 */
public class PartitionGrid {
  /** Graph-level key: graph to PartitionGrid. */
  public static final Object PARTITION_GRID_DPKEY = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_GRID_DPKEY";
  /** Node key: node to {@link PartitionCellId}; null means no cell. */
  public static final Object PARTITION_CELL_DPKEY = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_CELL_DPKEY";
  /** Key under which OrientationLayouter registers itself for the grid. */
  private static final String PARTITION_ORIENTATION_DPKEY = "PARTITION_ORIENTATION_DPKEY";

  /**
   * Position i in each list holds the descriptor with index i; getRow, getColumn and optimize rely
   * on this.
   */
  private final YList rows = new YList();
  private final YList columns = new YList();

  /** Creates a grid with the given numbers of rows and columns. */
  public PartitionGrid(int rowCount, int columnCount) {
    for (int i = 0; i < rowCount; i++) {
      rows.add(new RowDescriptor(i));
    }
    for (int i = 0; i < columnCount; i++) {
      columns.add(new ColumnDescriptor(i));
    }
  }

  /** Returns the grid registered with the graph, or null if there is none. */
  public static PartitionGrid getPartitionGrid(LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider(PARTITION_GRID_DPKEY);
    return dp == null ? null : (PartitionGrid) dp.get(graph);
  }

  /** Returns the row descriptors in index order. */
  public YList getRows() {
    return rows;
  }

  /** Returns the column descriptors in index order. */
  public YList getColumns() {
    return columns;
  }

  /** Returns the row with the given index. */
  public RowDescriptor getRow(int index) {
    return (RowDescriptor) rows.get(index);
  }

  /** Returns the column with the given index. */
  public ColumnDescriptor getColumn(int index) {
    return (ColumnDescriptor) columns.get(index);
  }

  /** Creates the id of the cell at the given row and column index. */
  public PartitionCellId createCellId(int rowIndex, int columnIndex) {
    return createCellId(getRow(rowIndex), getColumn(columnIndex));
  }

  /** Creates the id of the cell at the given row and column. */
  public PartitionCellId createCellId(RowDescriptor row, ColumnDescriptor column) {
    ArrayList cells = new ArrayList(1);
    cells.add(new PartitionCellId.Cell(row, column));
    return new PartitionCellId(cells, false);
  }

  /**
   * Creates the id of a span of cells; the i-th row and the i-th column of the two
   * collections form one cell.
   */
  public PartitionCellId createCellSpanId(Collection rowList, Collection columnList) {
    ArrayList cells = new ArrayList();
    Iterator cit = columnList.iterator();
    // Pairs rows and columns until the shorter collection ends: 3 rows and 2 columns give 2 cells.
    for (Iterator rit = rowList.iterator(); rit.hasNext() && cit.hasNext(); ) {
      cells.add(new PartitionCellId.Cell((RowDescriptor) rit.next(), (ColumnDescriptor) cit.next()));
    }
    return new PartitionCellId(cells, true);
  }

  /**
   * Whether the order of the columns that are not fixed is optimised. False here; a subclass
   * enables it by overriding.
   */
  public boolean isColumnOrderOptimizationEnabled() {
    return false;
  }

  /**
   * Whether the order of the rows that are not fixed is optimised. False here; a subclass
   * enables it by overriding.
   */
  public boolean isRowOrderOptimizationEnabled() {
    return false;
  }

  /**
   * Optimises the column order: the columns that are not fixed are permuted so that the edges
   * between columns get as short as possible.
   */
  void optimizeColumnOrder(LayoutGraph graph) {
    optimize(graph, columns, false);
  }

  /**
   * Optimises the row order: the rows that are not fixed are permuted so that as few edges
   * as possible point upward and the edges between rows get short.
   */
  void optimizeRowOrder(LayoutGraph graph) {
    optimize(graph, rows, true);
  }

  /**
   * Tries the orders of the descriptors that are not fixed (all orders for up to seven of
   * them, else swaps of neighbours) and keeps the cheapest; fixed ones keep their index.
   */
  private static void optimize(LayoutGraph graph, YList list, boolean rowsMode) {
    int n = list.size();
    // w[a][b] counts edges from the cell with index a to index b; edges inside one row or column
    // land on the diagonal and cost nothing.
    int[][] w = new int[n][n];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      PartitionCellId s = cell(graph, ec.edge().source());
      PartitionCellId t = cell(graph, ec.edge().target());
      // Nodes without a cell or in a span are skipped.
      if (s != null && t != null) {
        int a = rowsMode ? s.getRow().index : s.getColumn().index;
        int b = rowsMode ? t.getRow().index : t.getColumn().index;
        w[a][b]++;
      }
    }
    ArrayList free = new ArrayList();
    int[] perm = new int[n];
    for (int i = 0; i < n; i++) {
      perm[i] = i;
      if (!isFixed(list.get(i))) {
        free.add(new Integer(i));
      }
    }
    // Only these positions are permuted; a fixed descriptor keeps its position and thus its index.
    int[] slots = new int[free.size()];
    for (int i = 0; i < slots.length; i++) {
      slots[i] = ((Integer) free.get(i)).intValue();
    }
    int[] best = (int[]) perm.clone();
    // One-element array so the recursion in permute can lower the shared best cost.
    double[] bestCost = {cost(w, perm, rowsMode)};
    // Seven free descriptors give at most 5040 orders. Beyond that, neighbour swaps repeat until a
    // full pass finds no strictly cheaper order, which ends the loop.
    if (slots.length <= 7) {
      permute(w, perm, slots, 0, rowsMode, best, bestCost);
    } else {
      for (boolean improved = true; improved; ) {
        improved = false;
        for (int i = 0; i + 1 < slots.length; i++) {
          // Swaps in best directly and swaps back when the cost does not drop.
          swap(best, slots[i], slots[i + 1]);
          double c = cost(w, best, rowsMode);
          if (c < bestCost[0]) {
            bestCost[0] = c;
            improved = true;
          } else {
            swap(best, slots[i], slots[i + 1]);
          }
        }
      }
    }
    // Snapshot in the old order, so items[best[i]] still finds the descriptor that was at position
    // best[i] while indices are rewritten.
    Object[] items = list.toArray();
    for (int i = 0; i < n; i++) {
      // best[i] is the descriptor that gets index i
      if (rowsMode) {
        ((RowDescriptor) items[best[i]]).index = i;
      } else {
        ((ColumnDescriptor) items[best[i]]).index = i;
      }
    }
    // Re-sorts by the new indices so that list position equals index again.
    Collections.sort(list);
  }

  private static void permute(int[][] w, int[] perm, int[] slots, int k, boolean rowsMode, int[] best, double[] bestCost) {
    if (k == slots.length) {
      double c = cost(w, perm, rowsMode);
      // Strict comparison keeps the earliest of equally cheap orders, so the start order wins all
      // ties.
      if (c < bestCost[0]) {
        bestCost[0] = c;
        System.arraycopy(perm, 0, best, 0, perm.length);
      }
      return;
    }
    for (int i = k; i < slots.length; i++) {
      // Each swap is undone after the recursive call, so perm is unchanged when permute returns.
      swap(perm, slots[k], slots[i]);
      permute(w, perm, slots, k + 1, rowsMode, best, bestCost);
      swap(perm, slots[k], slots[i]);
    }
  }

  private static void swap(int[] a, int i, int j) {
    int t = a[i];
    a[i] = a[j];
    a[j] = t;
  }

  /** perm[i] is the descriptor at position i; rows also pay for every upward edge. */
  private static double cost(int[][] w, int[] perm, boolean rowsMode) {
    int n = perm.length;
    int[] pos = new int[n];
    for (int i = 0; i < n; i++) {
      pos[perm[i]] = i;
    }
    double c = 0;
    for (int a = 0; a < n; a++) {
      for (int b = 0; b < n; b++) {
        if (w[a][b] > 0) {
          // Each edge costs the distance between its positions. Rows add 2n per upward edge, more
          // than any distance: with n = 3, position 2 to 0 costs 2 + 6 = 8, the reverse 2.
          c += w[a][b] * (Math.abs(pos[a] - pos[b]) + (rowsMode && pos[a] > pos[b] ? 2 * n : 0));
        }
      }
    }
    return c;
  }

  private static PartitionCellId cell(LayoutGraph graph, Object node) {
    DataProvider dp = graph.getDataProvider(PARTITION_CELL_DPKEY);
    PartitionCellId id = dp == null ? null : (PartitionCellId) dp.get(node);
    return id == null || id.isSpan() ? null : id;
  }

  private static boolean isFixed(Object d) {
    return d instanceof RowDescriptor ? ((RowDescriptor) d).isIndexFixed()
        : ((ColumnDescriptor) d).isIndexFixed();
  }

  /** Returns the layout orientation that OrientationLayouter registered, or TOP_TO_BOTTOM. */
  byte layoutOrientation(LayoutGraph graph) {
    OrientationLayouter ol = orientationLayouter(graph);
    // Without a registered OrientationLayouter the grid assumes top to bottom.
    return ol == null ? LayoutOrientation.TOP_TO_BOTTOM : ol.getOrientation();
  }

  /** Returns whether the registered orientation is mirrored. */
  boolean isLayoutMirrored(LayoutGraph graph) {
    OrientationLayouter ol = orientationLayouter(graph);
    return ol != null && ol.isOrientationMirrored(ol.getOrientation());
  }

  private static OrientationLayouter orientationLayouter(LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider(PARTITION_ORIENTATION_DPKEY);
    Object o = dp == null ? null : dp.get(graph);
    return o instanceof OrientationLayouter ? (OrientationLayouter) o : null;
  }

  /**
   * Maps the computed row and column positions, given in the coordinates of the core layout,
   * to the final coordinates of the oriented layout.
   */
  public void finalizeOrientationChange(OrientationLayouter layouter, OrientationLayouter.Transformer t) {
    byte o = layouter.getOrientation();
    // In left-to-right and right-to-left layouts the axes swap: a column's core position is
    // transformed as y and a row's as x. Columns always read x, rows y; the other coordinate is 0.
    boolean horizontal = o == LayoutOrientation.LEFT_TO_RIGHT || o == LayoutOrientation.RIGHT_TO_LEFT;
    for (YCursor c = columns.cursor(); c.ok(); c.next()) {
      ColumnDescriptor col = (ColumnDescriptor) c.current();
      double p = col.getComputedPosition();
      col.setComputedPosition(t.finalizeTransform(horizontal ? new YPoint(0, p) : new YPoint(p, 0)).x);
    }
    for (YCursor c = rows.cursor(); c.ok(); c.next()) {
      RowDescriptor row = (RowDescriptor) c.current();
      double p = row.getComputedPosition();
      row.setComputedPosition(t.finalizeTransform(horizontal ? new YPoint(p, 0) : new YPoint(0, p)).y);
    }
  }
}
