package y.view.tabular;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import y.base.NodeList;
import y.geom.YInsets;
import y.view.NodeRealizer;

/**
 * A group node drawn as a table of nested rows and columns. The table's insets frame the area of
 * the top-level rows and columns; top-level rows are stacked downwards from the top inset and span
 * the width between the left and right insets, top-level columns are placed rightwards and span
 * the height. A row's insets frame its child rows (its left inset is its header), a column's
 * insets frame its child columns (its top inset is its header). The nodes of a row or column are
 * the contents of the group node whose centre lies in it.
 */
public class TableGroupNodeRealizer extends NodeRealizer {
  /** A flag that stays false. */
  public static boolean z;

  private static final Color HEADER_COLOR = new Color(0, 0, 0, 32);
  private static final Color SELECTION_COLOR = new Color(255, 160, 0, 96);

  private Table table;
  private boolean autoResizeTable = true;

  /** Creates a 60 x 60 realizer whose table has one row and one column. */
  public TableGroupNodeRealizer() {
    // addRow and addColumn each call fit. One row of 60 and one column of 60 with zero table
    // insets size the realizer to 60 x 60.
    table = new Table(this);
    table.addRow();
    table.addColumn();
  }

  /** Creates a realizer with the state of the given one; a table is copied. */
  public TableGroupNodeRealizer(NodeRealizer r) {
    // Until table is assigned below, setFrame passes nothing on to the table because of its null
    // check.
    super(r);
    if (r instanceof TableGroupNodeRealizer) {
      TableGroupNodeRealizer t = (TableGroupNodeRealizer) r;
      autoResizeTable = t.autoResizeTable;
      // A deep copy: rows and columns get new instances owned by the new table, so editing the
      // copy leaves the source table unchanged.
      table = t.table.copy(this);
    } else {
      // fit, called by addRow and addColumn, resets the size copied from r to 60 x 60.
      table = new Table(this);
      table.addRow();
      table.addColumn();
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new TableGroupNodeRealizer(r);
  }

  /** Returns the table. */
  public Table getTable() {
    return table;
  }

  /** Returns the x offset of the area of the top-level rows and columns. */
  public double getTableOffsetX() {
    // Table insets start non-null and Table has no setter for them, so no null check is needed
    // here.
    return table.getInsets().left;
  }

  /** Returns the y offset of the area of the top-level rows and columns. */
  public double getTableOffsetY() {
    return table.getInsets().top;
  }

  /** Whether a new size of the realizer is passed on to its last row and last column. */
  public boolean isAutoResizeTable() {
    return autoResizeTable;
  }

  /** Specifies whether a new size of the realizer is passed on to its last row and column. */
  public void setAutoResizeTable(boolean autoResizeTable) {
    this.autoResizeTable = autoResizeTable;
  }

  /** Returns the box of the realizer. */
  public Rectangle2D getBoundingBox() {
    return new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight());
  }

  /**
   * Sets the box. With auto-resize on, a change of width goes to the last column and a change of
   * height to the last row (each with its ancestors).
   */
  public void setFrame(double x, double y, double w, double h) {
    // The deltas must be taken before super.setFrame, which changes what getWidth and getHeight
    // return.
    double dw = w - getWidth();
    double dh = h - getHeight();
    super.setFrame(x, y, w, h);
    if (autoResizeTable && table != null) {
      // A pure move changes nothing here: row and column bounds are computed from the realizer's
      // position.
      if (dw != 0 && table.columnCount() > 0) {
        // Walks down the last column at each level. For example, widening from 200 to 250 adds 50
        // to the last top-level column and to each of its last descendants, so every parent still
        // equals its insets plus its children.
        for (Column c = table.getColumn(table.columnCount() - 1); c != null;
            c = c.columnCount() > 0 ? c.getColumn(c.columnCount() - 1) : null) {
          c.setWidth(c.getWidth() + dw);
        }
      }
      if (dh != 0 && table.rowCount() > 0) {
        for (Row r = table.getRow(table.rowCount() - 1); r != null;
            r = r.rowCount() > 0 ? r.getRow(r.rowCount() - 1) : null) {
          r.setHeight(r.getHeight() + dh);
        }
      }
    }
  }

  /** Sets the box without passing a size change on to the table. */
  void setTableFrame(double x, double y, double w, double h) {
    // Used after row or column sizes are already set. Going through setFrame would add the same
    // delta to the last row or column a second time.
    super.setFrame(x, y, w, h);
  }

  protected void paintNode(Graphics2D g) {
    Rectangle2D box = getBoundingBox();
    if (getFillColor() != null) {
      g.setColor(getFillColor());
      g.fill(box);
    }
    // Rows are painted before columns, so column headers, selection and outlines lie over the
    // rows.
    for (int i = 0; i < table.rowCount(); i++) {
      paintRow(g, table.getRow(i));
    }
    for (int i = 0; i < table.columnCount(); i++) {
      paintColumn(g, table.getColumn(i));
    }
    if (getLineColor() != null) {
      g.setColor(getLineColor());
      g.draw(box);
    }
  }

  private void paintRow(Graphics2D g, Row row) {
    Rectangle2D b = row.calculateBounds();
    if (row.getInsets() != null && row.getInsets().left > 0) {
      g.setColor(HEADER_COLOR);
      g.fill(new Rectangle2D.Double(b.getX(), b.getY(), row.getInsets().left, b.getHeight()));
    }
    // The selection tint goes over the header band, so a selected header looks darker than the
    // rest of the row.
    if (row.isSelected()) {
      g.setColor(SELECTION_COLOR);
      g.fill(b);
    }
    // Without a line colour on the realizer, row outlines are black.
    g.setColor(getLineColor() != null ? getLineColor() : Color.black);
    g.draw(b);
    // Child rows are painted after their parent, so they appear on top.
    for (int i = 0; i < row.rowCount(); i++) {
      paintRow(g, row.getRow(i));
    }
  }

  private void paintColumn(Graphics2D g, Column column) {
    Rectangle2D b = column.calculateBounds();
    if (column.getInsets() != null && column.getInsets().top > 0) {
      g.setColor(HEADER_COLOR);
      g.fill(new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), column.getInsets().top));
    }
    if (column.isSelected()) {
      g.setColor(SELECTION_COLOR);
      g.fill(b);
    }
    g.setColor(getLineColor() != null ? getLineColor() : Color.black);
    g.draw(b);
    for (int i = 0; i < column.columnCount(); i++) {
      paintColumn(g, column.getColumn(i));
    }
  }

  /** Something that holds rows: a table or a row. */
  public interface RowContainer {
    /** Returns the number of child rows. */
    int rowCount();

    /** Returns the child row at the index. */
    Row getRow(int index);
  }

  /** Something that holds columns: a table or a column. */
  public interface ColumnContainer {
    /** Returns the number of child columns. */
    int columnCount();

    /** Returns the child column at the index. */
    Column getColumn(int index);
  }

  /** The table of a realizer: its top-level rows and columns and its insets. */
  public static class Table implements RowContainer, ColumnContainer {
    final TableGroupNodeRealizer realizer;
    final List rows = new ArrayList();
    final List columns = new ArrayList();
    /**
     * Unlike row and column insets, table insets are never null.
     */
    private YInsets insets = new YInsets(0, 0, 0, 0);

    Table(TableGroupNodeRealizer realizer) {
      this.realizer = realizer;
    }

    Table copy(TableGroupNodeRealizer owner) {
      Table t = new Table(owner);
      t.insets = copy(insets);
      for (int i = 0; i < rows.size(); i++) {
        // A top-level row gets the new table as both its table and its parent.
        t.rows.add(((Row) rows.get(i)).copy(t, t));
      }
      for (int i = 0; i < columns.size(); i++) {
        t.columns.add(((Column) columns.get(i)).copy(t, t));
      }
      return t;
    }

    static YInsets copy(YInsets i) {
      // Null stays null. Otherwise a new instance is made, so copies never share an insets object.
      // The constructor order is top, left, bottom, right.
      return i == null ? null : new YInsets(i.top, i.left, i.bottom, i.right);
    }

    /** Returns the insets around the area of the top-level rows and columns. */
    public YInsets getInsets() {
      return insets;
    }

    /** Appends a top-level row of height 60 and fits the realizer to the table. */
    public Row addRow() {
      Row r = new Row(this, this);
      rows.add(r);
      // fit adds the new row's 60 to the height of the realizer and of every parent row.
      fit();
      return r;
    }

    /** Appends a top-level column of width 60 and fits the realizer to the table. */
    public Column addColumn() {
      Column c = new Column(this, this);
      columns.add(c);
      fit();
      return c;
    }

    /** Returns the top-level rows. */
    public List getRows() {
      // Read-only views; changes go through addRow or TableSupport.
      return Collections.unmodifiableList(rows);
    }

    /** Returns the top-level columns. */
    public List getColumns() {
      return Collections.unmodifiableList(columns);
    }

    public int rowCount() {
      return rows.size();
    }

    public Row getRow(int index) {
      return (Row) rows.get(index);
    }

    public int columnCount() {
      return columns.size();
    }

    public Column getColumn(int index) {
      return (Column) columns.get(index);
    }

    /** Returns the innermost row at the point, or null. */
    public Row rowAt(double x, double y) {
      return rowAt(rows, x, y);
    }

    /**
     * The first sibling that contains the point wins, then the search descends into it. If no
     * child contains the point, for example in the header or insets, the parent row is returned.
     */
    private static Row rowAt(List rows, double x, double y) {
      for (int i = 0; i < rows.size(); i++) {
        Row r = (Row) rows.get(i);
        if (r.calculateBounds().contains(x, y)) {
          Row inner = rowAt(r.rows, x, y);
          return inner != null ? inner : r;
        }
      }
      return null;
    }

    /** Returns the innermost column at the point, or null. */
    public Column columnAt(double x, double y) {
      return columnAt(columns, x, y);
    }

    private static Column columnAt(List columns, double x, double y) {
      for (int i = 0; i < columns.size(); i++) {
        Column c = (Column) columns.get(i);
        if (c.calculateBounds().contains(x, y)) {
          Column inner = columnAt(c.columns, x, y);
          return inner != null ? inner : c;
        }
      }
      return null;
    }

    /**
     * Sets the height of every row with child rows to its insets plus the heights of its
     * children (the same for column widths) and the size of the realizer to the table's size.
     */
    void fit() {
      // For example, top inset 10, bottom inset 0 and rows of 60 and 40 give a height of 110. The
      // realizer is sized to the table, not the other way round.
      double h = insets.top + insets.bottom;
      for (int i = 0; i < rows.size(); i++) {
        h += ((Row) rows.get(i)).fit();
      }
      double w = insets.left + insets.right;
      for (int i = 0; i < columns.size(); i++) {
        w += ((Column) columns.get(i)).fit();
      }
      // setTableFrame is used so the new size is not passed to the last row and column again by
      // auto-resize.
      realizer.setTableFrame(realizer.getX(), realizer.getY(), w, h);
    }
  }

  /** A row: a height, optional insets, a selection state and nested rows. */
  public static class Row implements RowContainer {
    final Table table;
    RowContainer parent;
    final List rows = new ArrayList();
    private double height = 60;
    private double minimumHeight;
    private YInsets insets;
    private boolean selected;

    Row(Table table, RowContainer parent) {
      this.table = table;
      this.parent = parent;
    }

    Row copy(Table t, RowContainer p) {
      Row r = new Row(t, p);
      r.height = height;
      r.minimumHeight = minimumHeight;
      r.insets = Table.copy(insets);
      r.selected = selected;
      for (int i = 0; i < rows.size(); i++) {
        r.rows.add(((Row) rows.get(i)).copy(t, r));
      }
      return r;
    }

    double fit() {
      // A leaf row keeps its own height. A row with children takes its insets plus their heights
      // and overwrites any height set before. For example, null insets and children of 60 and 60
      // give 120.
      if (!rows.isEmpty()) {
        double h = insets == null ? 0 : insets.top + insets.bottom;
        for (int i = 0; i < rows.size(); i++) {
          h += ((Row) rows.get(i)).fit();
        }
        height = h;
      }
      return height;
    }

    /** Returns the table or row that holds this row. */
    public RowContainer getParent() {
      return parent;
    }

    /** Returns the index of this row in its parent. */
    public int getIndex() {
      // Yields -1 if the row is not in its parent's list.
      return parent instanceof Table ? ((Table) parent).rows.indexOf(this) : ((Row) parent).rows.indexOf(this);
    }

    /** Appends a child row of height 60 and fits the realizer to the table. */
    public Row addRow() {
      Row r = new Row(table, this);
      rows.add(r);
      // Fits the whole table, so ancestor rows and the realizer grow along with this row.
      table.fit();
      return r;
    }

    /** Returns the height. */
    public double getHeight() {
      return height;
    }

    /** Sets the height; neither the parent nor the realizer changes. */
    public void setHeight(double height) {
      // Callers keep parent sums consistent, as TableSupport.setHeight does.
      this.height = height;
    }

    /** Returns the minimum height. */
    public double getMinimumHeight() {
      return minimumHeight;
    }

    /** Returns the child rows. */
    public List getRows() {
      return Collections.unmodifiableList(rows);
    }

    public int rowCount() {
      return rows.size();
    }

    public Row getRow(int index) {
      return (Row) rows.get(index);
    }

    /** Returns the insets, or null; the left inset is the header. */
    public YInsets getInsets() {
      return insets;
    }

    /** Sets the insets. */
    public void setInsets(YInsets insets) {
      this.insets = insets;
    }

    /** Whether the row is selected. */
    public boolean isSelected() {
      return selected;
    }

    /** Selects or unselects the row. */
    public void setSelected(boolean selected) {
      this.selected = selected;
    }

    /** Returns the bounds of the row in world coordinates. */
    public Rectangle2D calculateBounds() {
      double x;
      double y;
      double w;
      List siblings;
      // Top-level rows span the realizer width minus the table's side insets. For example,
      // realizer x 0, width 200 and insets left 10, right 10 give x 10, width 180.
      if (parent instanceof Table) {
        TableGroupNodeRealizer r = table.realizer;
        YInsets ti = table.getInsets();
        x = r.getX() + ti.left;
        y = r.getY() + ti.top;
        w = r.getWidth() - ti.left - ti.right;
        siblings = table.rows;
      } else {
        Row p = (Row) parent;
        // Recurses up to the table, so the cost grows with nesting depth.
        Rectangle2D pb = p.calculateBounds();
        YInsets pi = p.insets == null ? new YInsets(0, 0, 0, 0) : p.insets;
        x = pb.getX() + pi.left;
        y = pb.getY() + pi.top;
        w = pb.getWidth() - pi.left - pi.right;
        siblings = p.rows;
      }
      // The y offset is the sum of the heights of earlier siblings. For example, parent top inset
      // 20 and earlier siblings of 60 and 40 give the parent's y + 120.
      for (int i = 0; i < siblings.size() && siblings.get(i) != this; i++) {
        y += ((Row) siblings.get(i)).height;
      }
      // The stored height is used as is and is not clipped to the parent's bounds.
      return new Rectangle2D.Double(x, y, w, height);
    }

    /** Returns the contents of the group node whose centre lies in this row. */
    public NodeList getNodes() {
      NodeList nl = new NodeList();
      // A realizer not yet bound to a node yields an empty list.
      if (table.realizer.getNode() != null) {
        new TableSupport().collectContents(table.realizer.getNode(), calculateBounds(), nl);
      }
      return nl;
    }
  }

  /** A column: a width, optional insets, a selection state and nested columns. */
  public static class Column implements ColumnContainer {
    final Table table;
    ColumnContainer parent;
    final List columns = new ArrayList();
    private double width = 60;
    private double minimumWidth;
    private YInsets insets;
    private boolean selected;

    Column(Table table, ColumnContainer parent) {
      this.table = table;
      this.parent = parent;
    }

    Column copy(Table t, ColumnContainer p) {
      Column c = new Column(t, p);
      c.width = width;
      c.minimumWidth = minimumWidth;
      c.insets = Table.copy(insets);
      c.selected = selected;
      for (int i = 0; i < columns.size(); i++) {
        c.columns.add(((Column) columns.get(i)).copy(t, c));
      }
      return c;
    }

    /**
     * Same rule as Row.fit, with left and right insets and widths.
     */
    double fit() {
      if (!columns.isEmpty()) {
        double w = insets == null ? 0 : insets.left + insets.right;
        for (int i = 0; i < columns.size(); i++) {
          w += ((Column) columns.get(i)).fit();
        }
        width = w;
      }
      return width;
    }

    /** Returns the table or column that holds this column. */
    public ColumnContainer getParent() {
      return parent;
    }

    /** Returns the index of this column in its parent. */
    public int getIndex() {
      return parent instanceof Table ? ((Table) parent).columns.indexOf(this) : ((Column) parent).columns.indexOf(this);
    }

    /** Appends a child column of width 60 and fits the realizer to the table. */
    public Column addColumn() {
      Column c = new Column(table, this);
      columns.add(c);
      table.fit();
      return c;
    }

    /** Returns the width. */
    public double getWidth() {
      return width;
    }

    /** Sets the width; neither the parent nor the realizer changes. */
    public void setWidth(double width) {
      this.width = width;
    }

    /** Returns the minimum width. */
    public double getMinimumWidth() {
      return minimumWidth;
    }

    /** Returns the child columns. */
    public List getColumns() {
      return Collections.unmodifiableList(columns);
    }

    public int columnCount() {
      return columns.size();
    }

    public Column getColumn(int index) {
      return (Column) columns.get(index);
    }

    /** Returns the insets, or null; the top inset is the header. */
    public YInsets getInsets() {
      return insets;
    }

    /** Sets the insets. */
    public void setInsets(YInsets insets) {
      this.insets = insets;
    }

    /** Whether the column is selected. */
    public boolean isSelected() {
      return selected;
    }

    /** Selects or unselects the column. */
    public void setSelected(boolean selected) {
      this.selected = selected;
    }

    /** Returns the bounds of the column in world coordinates. */
    public Rectangle2D calculateBounds() {
      double x;
      double y;
      double h;
      List siblings;
      // Top-level columns span the realizer height minus the table's top and bottom insets.
      if (parent instanceof Table) {
        TableGroupNodeRealizer r = table.realizer;
        YInsets ti = table.getInsets();
        x = r.getX() + ti.left;
        y = r.getY() + ti.top;
        h = r.getHeight() - ti.top - ti.bottom;
        siblings = table.columns;
      } else {
        Column p = (Column) parent;
        Rectangle2D pb = p.calculateBounds();
        YInsets pi = p.insets == null ? new YInsets(0, 0, 0, 0) : p.insets;
        x = pb.getX() + pi.left;
        y = pb.getY() + pi.top;
        h = pb.getHeight() - pi.top - pi.bottom;
        siblings = p.columns;
      }
      // The x offset is the sum of the widths of earlier siblings.
      for (int i = 0; i < siblings.size() && siblings.get(i) != this; i++) {
        x += ((Column) siblings.get(i)).width;
      }
      return new Rectangle2D.Double(x, y, width, h);
    }

    /** Returns the contents of the group node whose centre lies in this column. */
    public NodeList getNodes() {
      NodeList nl = new NodeList();
      if (table.realizer.getNode() != null) {
        new TableSupport().collectContents(table.realizer.getNode(), calculateBounds(), nl);
      }
      return nl;
    }
  }
}
