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

  private final YList rows = new YList();
  private final YList columns = new YList();
  private boolean columnOrderOptimizationEnabled;
  private boolean rowOrderOptimizationEnabled;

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
    cells.add(new PartitionCellId._b(row, column));
    return new PartitionCellId(cells, false);
  }

  /**
   * Creates the id of a span of cells; the i-th row and the i-th column of the two
   * collections form one cell.
   */
  public PartitionCellId createCellSpanId(Collection rowList, Collection columnList) {
    ArrayList cells = new ArrayList();
    Iterator cit = columnList.iterator();
    for (Iterator rit = rowList.iterator(); rit.hasNext() && cit.hasNext(); ) {
      cells.add(new PartitionCellId._b((RowDescriptor) rit.next(), (ColumnDescriptor) cit.next()));
    }
    return new PartitionCellId(cells, true);
  }

  /** Whether the order of the columns that are not fixed is optimised. Default is false. */
  public boolean isColumnOrderOptimizationEnabled() {
    return columnOrderOptimizationEnabled;
  }

  /** Specifies whether the order of the columns that are not fixed is optimised. */
  public void setColumnOrderOptimizationEnabled(boolean enabled) {
    columnOrderOptimizationEnabled = enabled;
  }

  /** Whether the order of the rows that are not fixed is optimised. Default is false. */
  public boolean isRowOrderOptimizationEnabled() {
    return rowOrderOptimizationEnabled;
  }

  /** Specifies whether the order of the rows that are not fixed is optimised. */
  public void setRowOrderOptimizationEnabled(boolean enabled) {
    rowOrderOptimizationEnabled = enabled;
  }

  /**
   * Optimises the column order: columns that are not fixed are sorted by the barycenter of
   * the columns they are connected to, which shortens the edges between columns.
   */
  void e(LayoutGraph graph) {
    int n = columns.size();
    double[] pos = new double[n];
    for (int i = 0; i < n; i++) {
      pos[i] = i;
    }
    for (int round = 0; round < 4; round++) {
      double[] sum = new double[n];
      int[] count = new int[n];
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        PartitionCellId s = cell(graph, e.source());
        PartitionCellId t = cell(graph, e.target());
        if (s == null || t == null || s.c() == t.c()) {
          continue;
        }
        int si = s.c().index, ti = t.c().index;
        sum[si] += pos[ti];
        count[si]++;
        sum[ti] += pos[si];
        count[ti]++;
      }
      final double[] key = new double[n];
      for (int i = 0; i < n; i++) {
        key[i] = count[i] > 0 ? (sum[i] + pos[i]) / (count[i] + 1) : pos[i];
      }
      reorder(columns, key);
      for (int i = 0; i < n; i++) {
        pos[i] = i;
      }
    }
  }

  /**
   * Optimises the row order: rows that are not fixed move up the more edges leave them
   * towards other rows and down the more edges enter them, so more edges point downward.
   */
  void c(LayoutGraph graph) {
    int n = rows.size();
    int[] in = new int[n];
    int[] out = new int[n];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      PartitionCellId s = cell(graph, e.source());
      PartitionCellId t = cell(graph, e.target());
      if (s != null && t != null && s.b() != t.b()) {
        out[s.b().index]++;
        in[t.b().index]++;
      }
    }
    double[] key = new double[n];
    for (int i = 0; i < n; i++) {
      key[i] = i + 0.75 * (in[i] - out[i]) / (double) Math.max(1, in[i] + out[i]);
    }
    reorder(rows, key);
  }

  private static PartitionCellId cell(LayoutGraph graph, Object node) {
    DataProvider dp = graph.getDataProvider(PARTITION_CELL_DPKEY);
    PartitionCellId id = dp == null ? null : (PartitionCellId) dp.get(node);
    return id == null || id.d() ? null : id;
  }

  /**
   * Sorts the descriptors that are not fixed by the given keys (indexed by the current
   * index) into the slots the fixed ones leave free, then renumbers and sorts the list.
   */
  private static void reorder(YList list, final double[] key) {
    int n = list.size();
    Object[] slots = new Object[n];
    ArrayList free = new ArrayList();
    for (Iterator it = list.iterator(); it.hasNext(); ) {
      Object d = it.next();
      int index = indexOf(d);
      if (isFixed(d)) {
        slots[index] = d;
      } else {
        free.add(d);
      }
    }
    Collections.sort(free, new java.util.Comparator() {
      public int compare(Object o1, Object o2) {
        int i1 = indexOf(o1), i2 = indexOf(o2);
        int c = Double.compare(key[i1], key[i2]);
        return c != 0 ? c : i1 - i2;
      }
    });
    Iterator fit = free.iterator();
    for (int i = 0; i < n; i++) {
      if (slots[i] == null) {
        slots[i] = fit.next();
      }
      if (slots[i] instanceof RowDescriptor) {
        ((RowDescriptor) slots[i]).index = i;
      } else {
        ((ColumnDescriptor) slots[i]).index = i;
      }
    }
    Collections.sort(list);
  }

  private static int indexOf(Object d) {
    return d instanceof RowDescriptor ? ((RowDescriptor) d).index : ((ColumnDescriptor) d).index;
  }

  private static boolean isFixed(Object d) {
    return d instanceof RowDescriptor ? ((RowDescriptor) d).isIndexFixed()
        : ((ColumnDescriptor) d).isIndexFixed();
  }

  /** Returns the layout orientation (0 to 3) that OrientationLayouter registered, or 0. */
  byte d(LayoutGraph graph) {
    OrientationLayouter ol = orientationLayouter(graph);
    return ol == null ? 0 : ol.getOrientation();
  }

  /** Returns whether the registered orientation is mirrored. */
  boolean b(LayoutGraph graph) {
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
    boolean horizontal = o == 1 || o == 3;
    for (YCursor c = columns.cursor(); c.ok(); c.next()) {
      ColumnDescriptor col = (ColumnDescriptor) c.current();
      double p = col.getComputedPosition();
      col.b(t.finalizeTransform(horizontal ? new YPoint(0, p) : new YPoint(p, 0)).x);
    }
    for (YCursor c = rows.cursor(); c.ok(); c.next()) {
      RowDescriptor row = (RowDescriptor) c.current();
      double p = row.getComputedPosition();
      row.c(t.finalizeTransform(horizontal ? new YPoint(p, 0) : new YPoint(0, p)).y);
    }
  }
}
