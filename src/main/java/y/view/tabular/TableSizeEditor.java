/*
 * Lets the user drag the borders of a table group node's rows and columns to resize them. A press
 * is first checked by isValidStartPosition, which finds the border under the pointer, the
 * innermost row or column on its near side and, for interior borders, the innermost one beyond it.
 * These fields, the zone and the start point form the drag state that every later step reads.
 * mousePressed fixes the allowed delta range from the resize policy and adds preview drawables,
 * mouseDragged clamps the pointer offset into that range and redraws the previews, and
 * mouseReleased writes the offset into the table before cancelResize removes the previews, resets
 * the state and stops editing. getCursor and startsEditing also run isValidStartPosition, so the
 * state is rebuilt on each press instead of being kept from hovering.
 */
package y.view.tabular;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YInsets;
import y.geom.YRectangle;
import y.view.BendList;
import y.view.Drawable;
import y.view.Graph2D;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.NodeRealizer;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.ColumnContainer;
import y.view.tabular.TableGroupNodeRealizer.Row;
import y.view.tabular.TableGroupNodeRealizer.RowContainer;
import y.view.tabular.TableGroupNodeRealizer.Table;

/**
 * Edit mode that allows resizing of rows/columns in a {@link y.view.tabular.TableGroupNodeRealizer}.
 * This edit mode allows resizing of rows/columns. With this edit mode rows/columns can
 * be resized by dragging the row border to the top or bottom or
 * by dragging column border to the left or right.
 *
 */
public class TableSizeEditor extends BaseEditMode {
  /**
   * Resize policy that limits resizing by the centers of the nodes in the
   * resized rows/columns.
   */
  public static final byte RESIZE_POLICY_CONSIDER_CENTER = 1;

  /**
   * Resize policy that limits resizing by the bounds of the nodes in the
   * resized rows/columns.
   */
  public static final byte RESIZE_POLICY_CONSIDER_BOUNDS = 2;

  /**
   * Resize policy that ignores the nodes in the resized rows/columns.
   * Only the bounds of the children of the group node limit the resizing
   * of outermost rows/columns.
   */
  public static final byte RESIZE_POLICY_IGNORE_CONTENT = 3;

  /** Indicates the editor's current resize policy. */
  private byte resizePolicy;

  // the table whose rows or columns are resized,
  // set by isValidStartPosition()
  protected TableGroupNodeRealizer.Table table = null;

  /**
   * Innermost (leaf) row on the near side of the dragged border, found by descending through
   * nested rows; null while a column is being resized.
   */
  protected TableGroupNodeRealizer.Row activeRow = null;
  /**
   * Innermost row just beyond an interior row border; it stays null for outer table borders and
   * for the last row, so a second neighbour only exists between two rows.
   */
  protected TableGroupNodeRealizer.Row secondActiveRow = null;

  /**
   * Innermost column on the near side of the dragged border; null while a row is being resized.
   */
  protected TableGroupNodeRealizer.Column activeColumn = null;
  /**
   * Innermost column just right of an interior column border; null for outer borders and the last
   * column.
   */
  protected TableGroupNodeRealizer.Column secondActiveColumn = null;
  /**
   * Border zones of a rectangle. Outer table borders can yield any of the four, while interior
   * borders are only taken as the bottom of a row or the right of a column.
   */
  private static final byte ZONE_NONE = 0;
  private static final byte ZONE_TOP = 1;
  private static final byte ZONE_LEFT = 2;
  private static final byte ZONE_BOTTOM = 3;
  private static final byte ZONE_RIGHT = 4;
  private byte activeZone = ZONE_NONE;

  //defines in how many pixel far from the node's frame
  //the handle is used to enter resizing mode
  private double epsilon = 5;

  // the mouse coords at the start of dragging the mouse
  private double startX;
  /**
   * Together with startX this is the pointer position at press; drag deltas are measured from it.
   */
  private double startY;

  // the bounds of the active row or column
  //bounds of second active row or column are only allocated if a second one is active
  private Rectangle2D activeBounds;
  /**
   * Allocated in mousePressed only when hasSecondActive is true; mouseDragged reads it only under
   * the same condition.
   */
  private Rectangle2D secondActiveBounds;
  /**
   * Table frame at press, captured only when the table preview is enabled, and offset by the delta
   * while dragging.
   */
  private Rectangle2D tableBounds;

  // the lower and upper limits of the resizing delta
  private double minDelta;
  /**
   * minDelta and maxDelta bound both dx and dy; they start unbounded and are narrowed by
   * updateDeltaLimits for the active zone.
   */
  private double maxDelta;

  //the actual deltas
  protected double dx;
  /**
   * dx and dy hold the clamped offsets; only the one matching the zone (dy for rows, dx for
   * columns) is applied on release.
   */
  protected double dy;

  //those drawables are used to avoid constant creation of new drawables
  // and to replace already set old ones with newly created ones
  private TableEditDrawables.DrawableSlot primaryDrawable;
  /**
   * Each slot is added to the view once per drag and then only has its content swapped, so
   * repeated drag events do not add new drawables to the view.
   */
  private TableEditDrawables.DrawableSlot secondaryDrawable;
  private TableEditDrawables.DrawableSlot tableDrawableHolder;

  /**
   * activeResizeDrawable serves both the active row and the active column, since only one of them
   * is set per drag; the second and table drawables are likewise created lazily and reused.
   */
  private TableEditDrawables.MoveDrawable activeResizeDrawable;
  private TableEditDrawables.MoveDrawable secondActiveResizeDrawable;
  private TableEditDrawables.MoveDrawable tableResizeDrawable;
  /**
   * When false, no table outline is previewed and tableBounds is not captured.
   */
  private boolean tableResizeDrawableEnabled = true;

  /**
   * True when the border's far neighbour is resized as well, which keeps the border's other side
   * in place instead of moving the remaining rows or columns.
   */
  private boolean hasSecondActive;

  /**
   * Supplies the bound subtracted from a row or column size in the limit methods and performs the
   * content-aware resizing and content moves.
   */
  private TableSupport tableSupport;

  /**
   * Initializes a new <code>TableSizeEditor</code> instance.
   */
  public TableSizeEditor() {
    // Bounds-based limiting is the default policy; slots exist from the start so cancelResize can
    // test them before any drag.
    this.resizePolicy = RESIZE_POLICY_CONSIDER_BOUNDS;
    this.tableSupport = new TableSupport();
    this.primaryDrawable = new TableEditDrawables.DrawableSlot();
    this.secondaryDrawable = new TableEditDrawables.DrawableSlot();
    this.tableDrawableHolder = new TableEditDrawables.DrawableSlot();
  }

  /**
   * The helper is read whenever limits are computed and whenever a resize is applied, so a
   * replacement takes effect on the next press.
   */
  public TableSupport getTableSupport() {
    return this.tableSupport;
  }

  public void setTableSupport(final TableSupport tableSupport) {
    this.tableSupport = tableSupport;
  }

  /**
   * Determines if the specified mouse coordinate is a valid position to enter
   * table cell resizing mode.
   *
   * @param x The x-coordinate of the input event
   * @param y The y-coordinate of the input event.
   */
  public boolean isValidStartPosition(double x, double y) {
    // Starts from a cleared state so fields left by an earlier hover or press cannot leak into
    // this result.
    resetState();

    if (view != null) {

      Node node = new HitInfo(view, x, y, true).getHitNode();
      if ((null != node)) {

        Graph2D graph2D = view.getGraph2D();
        // Only a hit on the node drawn by this editor's tableRealizer qualifies; the realizer is
        // compared by identity.
        if (graph2D != null && graph2D.getRealizer(node) == tableRealizer) {
          // The table frame is tested first, so a press within epsilon of the outer border wins
          // over any row or column border at the same spot.
          byte zone = getHitZone(new YRectangle(tableRealizer.getX(),
                                                tableRealizer.getY(),
                                                tableRealizer.getWidth(),
                                                tableRealizer.getHeight()
          ), x, y, getEpsilon());

          if (zone != ZONE_NONE) {
            //check if we are at a table boundary
            activeZone = zone;
            table = tableRealizer.getTable();

            // For an outer border the code descends to the leaf touching that edge, taking the
            // first child for top or left and the last child for bottom or right; no second
            // neighbour is set, so such a drag moves one edge of the table.
            switch (zone) {
              case ZONE_TOP:
                TableGroupNodeRealizer.Row row = tableRealizer.getTable().
                        getRow(0);

                while (!row.getRows().isEmpty()) {
                  row = row.getRow(0);
                }

                activeRow = row;
                return true;
              case ZONE_LEFT:
                TableGroupNodeRealizer.Column column = tableRealizer.getTable().
                        getColumn(0);

                while (!column.getColumns().isEmpty()) {
                  column = column.getColumn(0);
                }

                activeColumn = column;
                return true;
              case ZONE_BOTTOM:
                List rows = tableRealizer.getTable().getRows();
                row = (TableGroupNodeRealizer.Row) rows.get(rows.size() - 1);

                while (!row.getRows().isEmpty()) {
                  rows = row.getRows();
                  row = (TableGroupNodeRealizer.Row) rows.get(rows.size() - 1);
                }

                activeRow = row;
                return true;
              case ZONE_RIGHT:
                List columns = tableRealizer.getTable().getColumns();
                column = (TableGroupNodeRealizer.Column) columns.get(columns.
                        size() - 1);

                while (!column.getColumns().isEmpty()) {
                  columns = column.getColumns();
                  column = (TableGroupNodeRealizer.Column) columns.get(columns.
                          size() - 1);
                }

                activeColumn = column;
                return true;
            }
            return true;
          } else {
            //check if we are near a row boundary
            TableGroupNodeRealizer.Row row = tableRealizer.getTable().rowAt(x, y);
            if (row != null) {
              Rectangle2D bounds = row.calculateBounds();
              if (getHitZone(new YRectangle(bounds.getX(),
                                            bounds.getY(),
                                            bounds.getWidth(),
                                            bounds.getHeight()
              ), x, y, getEpsilon()) == ZONE_BOTTOM) {
                activeZone = ZONE_BOTTOM;
                // The bottom edge of a row is also the bottom edge of its last leaf, so the
                // deepest last child becomes the active row.
                TableGroupNodeRealizer.Row deepestRow = row;

                while (!deepestRow.getRows().isEmpty()) {
                  List rows = deepestRow.getRows();
                  deepestRow = (TableGroupNodeRealizer.Row) rows.get(rows.
                          size() - 1);
                }

                activeRow = deepestRow;
                TableGroupNodeRealizer.Row nextRow = null;

                // determine the row below
                for (RowContainer container = deepestRow;
                     container instanceof TableGroupNodeRealizer.Row;
                     container = ((Row) container).getParent()) {
                  Row r = (Row) container;
                  int index = r.getIndex();

                  if (r.getParent().rowCount() > index + 1) {
                    nextRow = r.getParent().getRow(index + 1);
                    break;
                  }
                }

                // When no level has a following sibling the border is the table's last one and
                // secondActiveRow stays null.
                if (nextRow != null) {
                  while (nextRow.rowCount() > 0) {
                    nextRow = nextRow.getRow(0);
                  }

                  secondActiveRow = nextRow;
                }

                return true;
              }
            }

            //check if we are near a column boundary
            TableGroupNodeRealizer.Column column = tableRealizer.getTable().columnAt(x, y);
            if (column != null) {
              Rectangle2D bounds = column.calculateBounds();
              if (getHitZone(new YRectangle(bounds.getX(),
                                            bounds.getY(),
                                            bounds.getWidth(),
                                            bounds.getHeight()
              ), x, y, getEpsilon()) == ZONE_RIGHT) {
                activeZone = ZONE_RIGHT;
                TableGroupNodeRealizer.Column deepestColumn = column;

                while (!deepestColumn.getColumns().isEmpty()) {
                  List columns = deepestColumn.getColumns();
                  deepestColumn = (TableGroupNodeRealizer.Column) columns.get(
                          columns.size() - 1);
                }

                activeColumn = deepestColumn;
                TableGroupNodeRealizer.Column nextColumn = null;

                // determine the column to the right
                for (ColumnContainer container = deepestColumn;
                     container instanceof TableGroupNodeRealizer.Column;
                     container = ((Column) container).getParent()) {
                  Column col = (Column) container;
                  int index = col.getIndex();

                  if (col.getParent().columnCount() > index + 1) {
                    nextColumn = col.getParent().getColumn(index + 1);
                    break;
                  }
                }

                if (nextColumn != null) {
                  while (nextColumn.columnCount() > 0) {
                    nextColumn = nextColumn.getColumn(0);
                  }

                  secondActiveColumn = nextColumn;
                }

                return true;
              }
            }
          }
        }
      }
    }

    // No view, no hit on the edited node, or no border within epsilon.
    return false;
  }

  protected boolean isModifierPressed(Mouse2DEvent e) {
    // Holding shift while pressing turns on the mode that resizes both neighbours of a border.
    return (e.getModifiers() & MouseEvent.SHIFT_DOWN_MASK) != 0;
  }

  // returns the border zone of the given rectangle that contains the
  // given x,y-coordinates using the given epsilon
  private byte getHitZone(YRectangle rect, double x, double y, double epsilon) {
    // Builds four strips 2*epsilon wide centred on the edges and tests left, right, top, bottom in
    // that order, so corners report left or right. Example: rect x=100, y=50, w=200, h=80, epsilon
    // 5 gives a left strip from x 95 to 105 and y 45 to 135; the point (102, 47) also lies in the
    // top strip but returns ZONE_LEFT.
    YRectangle start = new YRectangle(rect.x - epsilon,
                                      rect.y - epsilon,
                                      2.0 * epsilon,
                                      rect.height + (2.0 * epsilon)
    );
    if (start.contains(x, y)) {
      return ZONE_LEFT;
    }

    YRectangle end = new YRectangle(rect.x + rect.width - epsilon,
                                    rect.y - epsilon,
                                    2.0 * epsilon,
                                    rect.height + (2.0 * epsilon)
    );
    if (end.contains(x, y)) {
      return ZONE_RIGHT;
    }

    YRectangle top = new YRectangle(rect.x - epsilon,
                                    rect.y - epsilon,
                                    rect.width + (2.0 * epsilon),
                                    2.0 * epsilon
    );
    if (top.contains(x, y)) {
      return ZONE_TOP;
    }

    YRectangle bottom = new YRectangle(rect.x - epsilon,
                                       rect.y + rect.height - epsilon,
                                       rect.width + (2.0 * epsilon),
                                       2.0 * epsilon
    );
    if (bottom.contains(x, y)) {
      return ZONE_BOTTOM;
    }

    return ZONE_NONE;
  }

  private void resetState() {
    activeRow = null;
    secondActiveRow = null;
    activeColumn = null;
    secondActiveColumn = null;
    activeZone = ZONE_NONE;
    table = null;
    hasSecondActive = false;
  }

  // computes the allowed range of the resizing delta for the active zone
  private void updateDeltaLimits() {
    // Growth is unbounded by default; only directions that shrink a row or column are limited.
    minDelta = -Double.MAX_VALUE;
    maxDelta = Double.MAX_VALUE;

    switch (activeZone) {
      // Moving the top edge down (positive dy) shrinks the first row, so only the upper limit is
      // set. Example: if getMinRowDelta returns 20, dy is capped at 20.
      case ZONE_TOP:
        if (activeRow != null) {
          maxDelta = getMinRowDelta(activeRow, tableRealizer);
        }

        return;
      // A negative dy shrinks the active row, so its allowed shrink is negated into minDelta; a
      // positive dy shrinks the second row only when that row is resized too.
      case ZONE_BOTTOM:
        if (activeRow != null) {
          minDelta = -getMaxRowDelta(activeRow, tableRealizer);
        }
        if (hasSecondActive && secondActiveRow != null) {
          maxDelta = getMinRowDelta(secondActiveRow, tableRealizer);
        }
        return;
      // Column counterpart of the top case: a positive dx shrinks the first column.
      case ZONE_LEFT:
        if (activeColumn != null) {
          maxDelta = getMinColumnDelta(activeColumn, tableRealizer);
        }

        return;
      // Column counterpart of the bottom case: negative dx shrinks the active column, positive dx
      // the second column.
      case ZONE_RIGHT:
        if (activeColumn != null) {
          minDelta = -getMaxColumnDelta(activeColumn, tableRealizer);
        }
        if (hasSecondActive && secondActiveColumn != null) {
          maxDelta = getMinColumnDelta(secondActiveColumn, tableRealizer);
        }

        return;
    }
  }

  /**
   * Returns how far the row's top edge may move down. It starts from the row height minus
   * tableSupport.b(row) and narrows it by what lies below the inner top edge; 0 means no
   * shrinking.
   */
  private double getMinRowDelta(TableGroupNodeRealizer.Row row,
                                TableGroupNodeRealizer ownerRealizer) {
    double maxShrink = row.getHeight() - tableSupport.b(row);
    YInsets insets = row.getInsets();
    Graph2D graph2D = view.getGraph2D();
    if (graph2D != null && ownerRealizer != null) {
      // Inner top edge: the row's top plus its top inset. Example: top 100, inset 10 gives 110.
      double rowBounds = row.calculateBounds().getMinY();

      if (insets != null) {
        rowBounds += insets.top;
      }

      byte policy = this.getResizePolicy();
      //only the children of the group node limit the outermost row
      if (RESIZE_POLICY_IGNORE_CONTENT == policy) {
        boolean isFirst = true;

        // Walks from the row up to the table and keeps isFirst true only if every level, the row
        // included, is the first child, meaning the row touches the table's top.
        for (RowContainer container = row;
             container instanceof TableGroupNodeRealizer.Row; ) {
          TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row) container;

          isFirst &= (r.getIndex() == 0);
          container = r.getParent();
        }

        if (isFirst) {
          Rectangle2D children = getChildrenBounds(ownerRealizer);

          // An empty children rectangle (non-positive size) means there are no children and no
          // limit applies.
          if ((0.0 < children.getWidth()) && (0.0 < children.getHeight())) {
            // A child already above the inner edge forbids any shrinking; otherwise the gap to the
            // topmost child caps it.
            if (children.getY() < rowBounds) {
              return 0.0;
            }

            if (maxShrink > children.getY() - rowBounds) {
              maxShrink = children.getY() - rowBounds;
            }
          }
        }

        return maxShrink;
      } else {
        // Every node in the row caps the shrink by the distance from the inner edge to its centre
        // or its top, depending on the policy. Example: inner edge 110 and a node at y 130 give at
        // most 20.
        NodeCursor nc = row.getNodes().nodes();

        while (nc.ok()) {
          NodeRealizer nr = graph2D.getRealizer(nc.node());
          double origin = 0;

          if (RESIZE_POLICY_CONSIDER_CENTER == policy) {
            origin = nr.getCenterY();
          }

          if (RESIZE_POLICY_CONSIDER_BOUNDS == policy) {
            origin = nr.getY();
          }

          if (origin < rowBounds) {
            return 0.0;
          }

          if (origin - rowBounds < maxShrink) {
            maxShrink = origin - rowBounds;
          }

          nc.next();
        }
      }
    }

    return maxShrink;
  }

  /**
   * Returns how far the row's bottom edge may move up, as a positive amount that updateDeltaLimits
   * negates; built like getMinRowDelta but from the inner bottom edge.
   */
  private double getMaxRowDelta(TableGroupNodeRealizer.Row row,
                                TableGroupNodeRealizer ownerRealizer) {
    double maxShrink = row.getHeight() - tableSupport.b(row);
    YInsets insets = row.getInsets();
    Graph2D graph2D = view.getGraph2D();

    if (graph2D != null && ownerRealizer != null) {
      double rowBounds = row.calculateBounds().getMaxY();

      if (insets != null) {
        rowBounds -= insets.bottom;
      }

      byte policy = this.getResizePolicy();
      //only the children of the group node limit the outermost row
      if (RESIZE_POLICY_IGNORE_CONTENT == policy) {
        boolean isLast = true;

        // The container is replaced by the parent before the test, so each row's index is compared
        // with its own parent's row count, the last step being the table's top-level rows.
        for (RowContainer container = row;
             container instanceof TableGroupNodeRealizer.Row; ) {
          TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row) container;

          container = r.getParent();
          isLast &= (r.getIndex() == container.rowCount() - 1);
        }

        if (isLast) {
          Rectangle2D children = getChildrenBounds(ownerRealizer);

          if ((0.0 < children.getWidth()) && (0.0 < children.getHeight())) {
            if (children.getMaxY() > rowBounds) {
              return 0.0;
            }

            if (maxShrink > rowBounds - children.getMaxY()) {
              maxShrink = rowBounds - children.getMaxY();
            }
          }
        }

        return maxShrink;
      } else {
        // Nodes cap the shrink by the distance from their centre or bottom edge up to the inner
        // bottom edge; a node reaching below that edge gives 0.
        NodeCursor nc = row.getNodes().nodes();

        while (nc.ok()) {
          NodeRealizer nr = graph2D.getRealizer(nc.node());
          double origin = 0;

          if (policy == RESIZE_POLICY_CONSIDER_CENTER) {
            origin = nr.getCenterY();
          }

          if (policy == RESIZE_POLICY_CONSIDER_BOUNDS) {
            origin = nr.getY() + nr.getHeight();
          }

          if (origin > rowBounds) {
            return 0.0;
          }

          if (rowBounds - origin < maxShrink) {
            maxShrink = rowBounds - origin;
          }

          nc.next();
        }
      }
    }

    return maxShrink;
  }

  /**
   * Column counterpart of getMinRowDelta: how far the left edge may move right, limited from the
   * inner left edge (left plus left inset).
   */
  private double getMinColumnDelta(TableGroupNodeRealizer.Column column,
                                   TableGroupNodeRealizer ownerRealizer) {
    double maxShrink = column.getWidth() - tableSupport.b(column);
    YInsets insets = column.getInsets();
    Graph2D graph2D = view.getGraph2D();

    if (graph2D != null && ownerRealizer != null) {
      double columnBounds = column.calculateBounds().getMinX();

      if (insets != null) {
        columnBounds += insets.left;
      }

      byte policy = this.getResizePolicy();
      //only the children of the group node limit the outermost column
      if (RESIZE_POLICY_IGNORE_CONTENT == policy) {
        boolean isFirst = true;

        // isFirst survives only if the column and every enclosing column are first children, so
        // only the table's leftmost column is limited by the group's children.
        for (ColumnContainer container = column;
             container instanceof TableGroupNodeRealizer.Column; ) {
          TableGroupNodeRealizer.Column col = (TableGroupNodeRealizer.Column) container;

          isFirst &= (col.getIndex() == 0);
          container = col.getParent();
        }

        if (isFirst) {
          Rectangle2D children = getChildrenBounds(ownerRealizer);

          if ((0.0 < children.getWidth()) && (0.0 < children.getHeight())) {
            if (children.getX() < columnBounds) {
              return 0.0;
            }

            if (maxShrink > children.getX() - columnBounds) {
              maxShrink = children.getX() - columnBounds;
            }
          }
        }

        return maxShrink;
      } else {
        // Nodes cap the shrink by their centre or left edge; one lying left of the inner edge
        // gives 0.
        NodeCursor nc = column.getNodes().nodes();

        while (nc.ok()) {
          Node node = nc.node();
          double origin = 0;

          if (policy == RESIZE_POLICY_CONSIDER_CENTER) {
            origin = graph2D.getRealizer(node).getCenterX();
          }

          if (policy == RESIZE_POLICY_CONSIDER_BOUNDS) {
            origin = graph2D.getRealizer(node).getX();
          }

          if (origin < columnBounds) {
            return 0.0;
          }

          if (origin - columnBounds < maxShrink) {
            maxShrink = origin - columnBounds;
          }

          nc.next();
        }
      }
    }

    return maxShrink;
  }

  /**
   * Column counterpart of getMaxRowDelta: how far the right edge may move left, returned positive
   * for updateDeltaLimits to negate.
   */
  private double getMaxColumnDelta(TableGroupNodeRealizer.Column column,
                                   TableGroupNodeRealizer ownerRealizer) {
    double maxShrink = column.getWidth() - tableSupport.b(column);
    YInsets insets = column.getInsets();
    Graph2D graph2D = view.getGraph2D();
    if (graph2D != null && ownerRealizer != null) {
      double columnBounds = column.calculateBounds().getMaxX();

      if (insets != null) {
        columnBounds -= insets.right;
      }

      byte policy = this.getResizePolicy();
      //only the children of the group node limit the outermost column
      if (RESIZE_POLICY_IGNORE_CONTENT == policy) {
        boolean isLast = true;

        // The parent is taken before the index test, so each column is compared with its own
        // parent's column count.
        for (TableGroupNodeRealizer.ColumnContainer container = column;
             container instanceof TableGroupNodeRealizer.Column; ) {
          TableGroupNodeRealizer.Column col = (TableGroupNodeRealizer.Column) container;

          container = col.getParent();
          isLast &= (col.getIndex() == container.columnCount() - 1);
        }

        if (isLast) {
          Rectangle2D children = getChildrenBounds(ownerRealizer);

          if ((children.getWidth() > 0.0D) && (children.getHeight() > 0.0D)) {
            if (children.getMaxX() > columnBounds) {
              return 0.0;
            }

            if (maxShrink > columnBounds - children.getMaxX()) {
              maxShrink = columnBounds - children.getMaxX();
            }
          }
        }

        return maxShrink;
      } else {
        // Nodes cap the shrink by their centre or right edge; one extending past the inner right
        // edge gives 0.
        NodeCursor nc = column.getNodes().nodes();

        while (nc.ok()) {
          Node node = nc.node();

          double origin = 0;

          if (policy == RESIZE_POLICY_CONSIDER_CENTER) {
            origin = graph2D.getRealizer(node).getCenterX();
          }

          if (policy == RESIZE_POLICY_CONSIDER_BOUNDS) {
            origin = graph2D.getRealizer(node).getX() +
                     graph2D.getRealizer(node).getWidth();
          }

          if (origin > columnBounds) {
            return 0.0;
          }

          if (columnBounds - origin < maxShrink) {
            maxShrink = columnBounds - origin;
          }

          nc.next();
        }
      }
    }

    return maxShrink;
  }

  /**
   * Unions the bounds of the group node's children.
   */
  private Rectangle2D getChildrenBounds(TableGroupNodeRealizer ownerRealizer) {
    // Starts as an empty rectangle with negative width and height, which calcUnionRect grows. It
    // stays empty without a hierarchy manager, for a node outside this graph, a non-group node or
    // a group without children, and callers detect that through their positive-size test.
    Rectangle2D.Double childrenBounds = new Rectangle2D.Double(0.0D, 0.0D, -1.0D, -1.0D);
    Graph2D graph2D = view.getGraph2D();
    HierarchyManager hierarchyManager = graph2D.getHierarchyManager();

    if (hierarchyManager != null) {
      Node node = ownerRealizer.getNode();

      if ((null != node) && (node.getGraph() == graph2D) &&
          hierarchyManager.isGroupNode(node)) {
        for (NodeCursor nc = hierarchyManager.getChildren(node); nc.ok(); nc.
                next()) {
          NodeRealizer nr = graph2D.getRealizer(nc.node());

          nr.calcUnionRect(childrenBounds);
        }
      }
    }

    return childrenBounds;
  }

  //invoked when mouse is pressed or mode is entered
  // via mouse press
  protected void mousePressed(double x, double y, boolean isSecondActiveMode) {
    // An invalid start clears the drawables and leaves editing.
    if (!isValidStartPosition(x, y)) {
      cancelResize();
      return;
    }

    if (tableRealizer == null) {
      cancelResize();
      return;
    }

    this.startX = x;
    this.startY = y;
    this.dx = 0;
    this.dy = 0;

    // The far neighbour joins the drag when shift is held or the policy ignores content, and only
    // if the start check found one.
    this.hasSecondActive = ((isSecondActiveMode ||
                             RESIZE_POLICY_IGNORE_CONTENT == getResizePolicy()) &&
                            (secondActiveColumn != null || secondActiveRow != null));

    // Must follow the line above because the limits for bottom and right borders depend on
    // hasSecondActive.
    this.updateDeltaLimits();

    // Bounds are captured once at press; mouseDragged derives every preview frame from them plus
    // the delta instead of re-measuring the model.
    if (activeRow != null) {
      activeBounds = activeRow.calculateBounds();
      primaryDrawable.setDrawable(createRowResizeDrawable(activeRow, activeBounds));
      if (hasSecondActive) {
        this.secondActiveBounds = secondActiveRow.calculateBounds();
        secondaryDrawable.setDrawable(createRowResizeDrawable(secondActiveRow,
                                                    secondActiveBounds));
      }
    } else {
      if (activeColumn != null) {
        activeBounds = activeColumn.calculateBounds();
        primaryDrawable.setDrawable(createColumnResizeDrawable(activeColumn,
                                                     activeBounds));
        if (hasSecondActive) {
          this.secondActiveBounds = secondActiveColumn.calculateBounds();
          secondaryDrawable.setDrawable(createColumnResizeDrawable(secondActiveColumn,
                                                         secondActiveBounds));
        }
      }

    }

    if (activeRow != null || activeColumn != null) {
      view.addDrawable(primaryDrawable);
      if (hasSecondActive) {
        view.addDrawable(secondaryDrawable);
      }

      // With the table preview on, only its area is repainted and the row or column previews are
      // not repainted separately.
      if (isTableResizeDrawableEnabled()) {
        this.tableBounds = new Rectangle2D.Double(tableRealizer.getX(),
                                                  tableRealizer.getY(),
                                                  tableRealizer.getWidth(),
                                                  tableRealizer.getHeight());

        tableDrawableHolder.setDrawable(createTableResizeDrawable(tableRealizer.
                getTable(), tableBounds));
        view.addDrawable(tableDrawableHolder);
        view.updateView(tableDrawableHolder.getBounds());
        return;
      }

      view.updateView(primaryDrawable.getBounds());
      if (hasSecondActive) {
        view.updateView(secondaryDrawable.getBounds());
      }
    } else {
      // A successful start check is expected to leave activeRow or activeColumn set; otherwise
      // this is reported as an illegal state.
      throw new IllegalStateException("A resize action was started although no row or " +
                                      "column was set to be resized.");
    }
  }

  //invoked if mouse is dragged while in resize mode
  protected void mouseDragged(double x, double y) {
    // Both offsets are clamped into the same range. Example: startY 200, pointer y 250, maxDelta
    // 20 gives dy 20.
    this.dx = Math.min(Math.max(x - startX, minDelta), maxDelta);
    this.dy = Math.min(Math.max(y - startY, minDelta), maxDelta);

    switch (activeZone) {
      // The top edge follows dy while the bottom stays fixed, so height shrinks by the same
      // amount; the table preview moves its top edge identically.
      case ZONE_TOP:
        primaryDrawable.setDrawable(createRowResizeDrawable(activeRow,
                new Rectangle2D.Double(activeBounds.getX(),
                                       activeBounds.getY() + dy,
                                       activeBounds.getWidth(),
                                       activeBounds.getHeight() - dy)));
        if (isTableResizeDrawableEnabled()) {
          tableDrawableHolder.setDrawable(createTableResizeDrawable(table,
                  new Rectangle2D.Double(tableBounds.getX(),
                                         tableBounds.getY() + dy,
                                         tableBounds.getWidth(),
                                         tableBounds.getHeight() - dy)));
        }
        break;
      // Left-edge counterpart of the top case using dx.
      case ZONE_LEFT:
        primaryDrawable.setDrawable(createColumnResizeDrawable(activeColumn,
                new Rectangle2D.Double(activeBounds.getX() + dx,
                                       activeBounds.getY(),
                                       activeBounds.getWidth() - dx,
                                       activeBounds.getHeight())));
        if (isTableResizeDrawableEnabled()) {
          tableDrawableHolder.setDrawable(createTableResizeDrawable(table,
                  new Rectangle2D.Double(tableBounds.getX() + dx,
                                         tableBounds.getY(),
                                         tableBounds.getWidth() - dx,
                                         tableBounds.getHeight())));
        }
        break;
      // The bottom edge grows by dy; the second row, if any, moves its top by dy and loses the
      // same height, so the pair's total height is unchanged.
      case ZONE_BOTTOM:
        primaryDrawable.setDrawable(createRowResizeDrawable(activeRow,
                new Rectangle2D.Double(activeBounds.getX(),
                                       activeBounds.getY(),
                                       activeBounds.getWidth(),
                                       activeBounds.getHeight() + dy)));
        if (hasSecondActive) {
          secondaryDrawable.setDrawable(createRowResizeDrawable(secondActiveRow,
                  new Rectangle2D.Double(secondActiveBounds.getX(),
                                         secondActiveBounds.getY() + dy,
                                         secondActiveBounds.getWidth(),
                                         secondActiveBounds.getHeight() -
                                         dy)));
          // With a second neighbour the outer size stays the same, so the table preview is not
          // updated.
          break;
        }

        if (isTableResizeDrawableEnabled()) {
          tableDrawableHolder.setDrawable(createTableResizeDrawable(table,
                  new Rectangle2D.Double(tableBounds.getX(),
                                         tableBounds.getY(),
                                         tableBounds.getWidth(),
                                         tableBounds.getHeight() + dy)));
        }
        break;
      // Right-edge counterpart of the bottom case using dx.
      case ZONE_RIGHT:
        primaryDrawable.setDrawable(createColumnResizeDrawable(activeColumn,
                new Rectangle2D.Double(activeBounds.getX(),
                                       activeBounds.getY(),
                                       activeBounds.getWidth() + dx,
                                       activeBounds.getHeight())));
        if (hasSecondActive) {
          secondaryDrawable.setDrawable(createColumnResizeDrawable(secondActiveColumn,
                  new Rectangle2D.Double(secondActiveBounds.getX() + dx,
                                         secondActiveBounds.getY(),
                                         secondActiveBounds.getWidth() - dx,
                                         secondActiveBounds.getHeight())));
          break;
        }

        if (isTableResizeDrawableEnabled()) {
          tableDrawableHolder.setDrawable(createTableResizeDrawable(table,
                  new Rectangle2D.Double(tableBounds.getX(),
                                         tableBounds.getY(),
                                         tableBounds.getWidth() + dx,
                                         tableBounds.getHeight())));
        }
        break;
    }

    // Repaints all views of the graph so the updated previews become visible.
    view.getGraph2D().updateViews();
  }

  //invoked when mouse is released and mode is left
  protected void mouseReleased(double x, double y) {
    // Must run before cancelResize, which clears the active rows, columns and zone that this step
    // reads.
    assignNewBounds();
    this.cancelResize();
  }

  //this method actually does the resizing
  protected void assignNewBounds() {
    // Applies the clamped delta to the model between pre and post events; finally makes sure the
    // post event is fired even on an early return or an exception.
    Node node = tableRealizer.getNode();
    Graph2D graph2D = (Graph2D) node.getGraph();

    if (null != graph2D && (activeRow != null || activeColumn != null)) {
      graph2D.firePreEvent();
      try {
        // backup realizers for undo
        graph2D.backupRealizers(new NodeList(node).nodes());

        // resize the edited realizer directly if it is still the node's realizer
        NodeRealizer nodeRealizer = graph2D.getRealizer(node);

        if (nodeRealizer == tableRealizer) {
          //resize rows
          if (activeRow != null) {
            applyRowResize(graph2D, tableRealizer, activeRow,
                           secondActiveRow);
            return;
          }

          //resize columns
          if (activeColumn != null) {
            applyColumnResize(graph2D, tableRealizer, activeColumn,
                              secondActiveColumn);
          }
          return;
        }

        // otherwise map the rows / columns to the node's current table realizer
        if (nodeRealizer instanceof TableGroupNodeRealizer) {
          TableGroupNodeRealizer table = (TableGroupNodeRealizer) nodeRealizer;

          // perform action for row resizing
          if (activeRow != null) {
            // One path list is passed to both mapping calls for the active and second row.
            java.util.List path = new ArrayList();
            applyRowResize(graph2D, table,
                           TableSupport.b(activeRow, table, path),
                           secondActiveRow == null ? null : TableSupport.b(
                                   secondActiveRow, table, path));
            return;
          }

          // perform action for column resizing
          if (activeColumn != null) {
            java.util.List path = new ArrayList();
            applyColumnResize(graph2D, table,
                              TableSupport.b(activeColumn, table, path),
                              secondActiveColumn == null ? null : TableSupport.
                              b(secondActiveColumn, table, path));
          }
        }
      } finally {
        graph2D.firePostEvent();
      }
    }
  }

  /**
   * Applies a column resize. Under the ignore-content policy the widths are set directly and the
   * table frame moves only for outermost columns; other policies resize through tableSupport.
   */
  private void applyColumnResize(Graph2D graph2D, TableGroupNodeRealizer table,
                                 Column resizeColumn,
                                 Column secondActiveColumn) {
    //resize the columns directly and resize the table for outermost columns
    if (RESIZE_POLICY_IGNORE_CONTENT == this.getResizePolicy()) {
      switch (this.activeZone) {
        // Dragging the left edge right (positive dx) narrows the column. When it is a first child,
        // each enclosing column narrows too, and isFirst records whether every level starts there.
        case ZONE_LEFT:
          resizeColumn.setWidth(resizeColumn.getWidth() - dx);
          if (resizeColumn.getIndex() == 0) {
            boolean isFirst = true;

            for (ColumnContainer container = resizeColumn.getParent();
                 container instanceof TableGroupNodeRealizer.Column; ) {
              TableGroupNodeRealizer.Column col = (TableGroupNodeRealizer.Column) container;
              col.setWidth(col.getWidth() - dx);
              container = col.getParent();
              isFirst &= (col.getIndex() == 0);
            }

            // A truly leftmost column moves the table's left edge. Example: dx 10, table x 0 and
            // width 300 give x 10 and width 290, set without auto-bounds so the group does not
            // readjust.
            if (isFirst) {
              setFrameWithoutAutoBounds(table, table.getX() + dx,
                                        table.getY(),
                                        table.getWidth() - dx,
                                        table.getHeight());
            }
          }
          break;

        // The right edge grows by dx; a last child also widens its enclosing columns, and the
        // table widens only when the column is last at every level.
        case ZONE_RIGHT:
          resizeColumn.setWidth(resizeColumn.getWidth() + dx);
          if (resizeColumn.getIndex() == (resizeColumn.getParent().
                                          columnCount() - 1)) {
            boolean isLast = true;
            for (ColumnContainer container = resizeColumn.getParent();
                 container instanceof TableGroupNodeRealizer.Column; ) {
              TableGroupNodeRealizer.Column col = (TableGroupNodeRealizer.Column) container;

              col.setWidth(col.getWidth() + dx);
              container = col.getParent();
              isLast &= (col.getIndex() ==
                         (container.columnCount() - 1));
            }

            if (isLast) {
              setFrameWithoutAutoBounds(table, table.getX(), table.getY(),
                                        table.getWidth() + dx,
                                        table.getHeight());
            }
          }
          // The second column loses the width the first gained; if it is a first child its
          // enclosing columns lose it too, so the border moves without shifting the columns
          // further right.
          if (hasSecondActive) {
            secondActiveColumn.setWidth(secondActiveColumn.getWidth() -
                                        dx);
            if (secondActiveColumn.getIndex() == 0) {
              for (ColumnContainer container = secondActiveColumn.
                      getParent();
                   container instanceof TableGroupNodeRealizer.Column; ) {
                TableGroupNodeRealizer.Column col = (TableGroupNodeRealizer.Column) container;

                col.setWidth(col.getWidth() - dx);
                container = col.getParent();
              }
            }
          }
      }

      return;
    }
    switch (activeZone) {
      // Contents inside the table's bounding box are collected before the frame moves, so that the
      // same nodes and bends are then shifted by dx along with the table.
      case ZONE_LEFT:
        tableSupport.setWidth(resizeColumn,
                              resizeColumn.getWidth() - dx, true);

        NodeList nodes = new NodeList();
        tableSupport.collectContents(table.getNode(),
                                     table.getBoundingBox(), nodes);
        BendList bends = new BendList();
        tableSupport.collectBends(graph2D, table.getBoundingBox(),
                                  bends);
        table.setFrame(table.getX() + dx, table.getY(),
                       table.getWidth(), table.getHeight());
        tableSupport.moveContents(graph2D, nodes, bends, dx, 0);
        return;
      // Only the active column changes here unless the neighbour is resized too, in which case it
      // shrinks by the same dx.
      case ZONE_RIGHT:
        tableSupport.setWidth(resizeColumn,
                              resizeColumn.getWidth() + dx, false);
        if (hasSecondActive) {
          tableSupport.setWidth(secondActiveColumn,
                  secondActiveColumn.getWidth() - dx, true);
          return;
        }
    }
  }

  /**
   * Row counterpart of applyColumnResize, using dy and heights.
   */
  private void applyRowResize(Graph2D graph2D, TableGroupNodeRealizer table,
                              Row resizeRow, Row secondActiveRow) {
    //resize the rows directly and resize the table for outermost rows
    if (RESIZE_POLICY_IGNORE_CONTENT == this.getResizePolicy()) {
      switch (this.activeZone) {
        // Dragging the top edge down narrows the first row and, for first children, their
        // enclosing rows; only a row that is first at every level moves the table's top edge.
        case ZONE_TOP:
          resizeRow.setHeight(resizeRow.getHeight() - dy);
          if (resizeRow.getIndex() == 0) {
            boolean isFirst = true;

            for (RowContainer container = resizeRow.getParent();
                 container instanceof TableGroupNodeRealizer.Row; ) {
              TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row) container;

              r.setHeight(r.getHeight() - dy);
              container = r.getParent();
              isFirst &= r.getIndex() == 0;
            }

            if (isFirst) {
              setFrameWithoutAutoBounds(table, table.getX(),
                                        table.getY() + dy,
                                        table.getWidth(),
                                        table.getHeight() - dy);
            }
          }
          break;

        // The bottom edge grows by dy; last children pass the growth to their enclosing rows, and
        // the table grows only when the row is last at every level.
        case ZONE_BOTTOM:
          resizeRow.setHeight(resizeRow.getHeight() + dy);
          if (resizeRow.getIndex() == (resizeRow.getParent().rowCount() - 1)) {
            boolean isLast = true;
            for (RowContainer container = resizeRow.getParent();
                 container instanceof TableGroupNodeRealizer.Row; ) {
              TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row) container;

              r.setHeight(r.getHeight() + dy);
              container = r.getParent();
              isLast &= (r.getIndex() == (container.rowCount() - 1));
            }

            if (isLast) {
              setFrameWithoutAutoBounds(table, table.getX(), table.getY(),
                                        table.getWidth(),
                                        table.getHeight() + dy);
            }
          }
          // The row below gives up the height the active row gained, and its enclosing rows too
          // when it is a first child.
          if (hasSecondActive) {
            secondActiveRow.setHeight(secondActiveRow.getHeight() - dy);
            if (secondActiveRow.getIndex() == 0) {
              for (RowContainer container = secondActiveRow.getParent();
                   container instanceof TableGroupNodeRealizer.Row; ) {
                TableGroupNodeRealizer.Row r = (TableGroupNodeRealizer.Row) container;

                r.setHeight(r.getHeight() - dy);
                container = r.getParent();
              }
            }
          }
      }

      return;
    }
    switch (activeZone) {
      case ZONE_TOP:
        // Contents are gathered from the pre-move bounding box so they can be shifted by dy
        // together with the table's frame.
        tableSupport.setHeight(resizeRow,
                               resizeRow.getHeight() - dy, true);
        NodeList nodes = new NodeList();
        tableSupport.collectContents(table.getNode(),
                                     table.getBoundingBox(), nodes);
        BendList bends = new BendList();
        tableSupport.collectBends(graph2D, table.getBoundingBox(),
                                  bends);
        table.setFrame(table.getX(), table.getY() + dy,
                       table.getWidth(), table.getHeight());
        tableSupport.moveContents(graph2D, nodes, bends, 0, dy);
        return;
      case ZONE_BOTTOM:
        tableSupport.setHeight(resizeRow,
                               resizeRow.getHeight() + dy, false);
        if (hasSecondActive) {
          tableSupport.setHeight(secondActiveRow,
                                 secondActiveRow.getHeight() - dy,
                                 true);
          return;
        }
    }
  }

  /**
   * Sets the frame with auto-bounds and automatic table resizing switched off, so the table and
   * the group react only to the new frame; each flag is switched off only if it was on and
   * restored in its own finally block, even when setFrame throws.
   */
  private void setFrameWithoutAutoBounds(TableGroupNodeRealizer table,
                                         double x, double y, double width,
                                         double height) {
    AutoBoundsFeature autoBoundsFeature = table.getAutoBoundsFeature();
    boolean autoBoundsEnabled = autoBoundsFeature != null &&
                                autoBoundsFeature.isAutoBoundsEnabled();
    if (autoBoundsEnabled) {
      autoBoundsFeature.setAutoBoundsEnabled(false);
    }
    try {
      boolean autoResizeTable = table.isAutoResizeTable();
      if (autoResizeTable) {
        table.setAutoResizeTable(false);
      }
      try {
        table.setFrame(x, y, width, height);
      } finally {
        if (autoResizeTable) {
          table.setAutoResizeTable(autoResizeTable);
        }
      }
    } finally {
      if (autoBoundsEnabled) {
        autoBoundsFeature.setAutoBoundsEnabled(autoBoundsEnabled);
      }
    }
  }

  /**
   * Removes each slot from the view only if it holds a drawable, which marks that it was added
   * during this drag; also used when a press is not on a border, so that leaving the mode always
   * clears the previews.
   */
  private void cancelResize() {
    resetState();

    if (primaryDrawable.getDrawable() != null) {
      primaryDrawable.setDrawable(null);
      view.removeDrawable(primaryDrawable);
    }

    if (secondaryDrawable.getDrawable() != null) {
      secondaryDrawable.setDrawable(null);
      view.removeDrawable(secondaryDrawable);
    }

    if (tableDrawableHolder.getDrawable() != null) {
      tableDrawableHolder.setDrawable(null);
      view.removeDrawable(tableDrawableHolder);
    }

    view.getGraph2D().updateViews();
    // Ends the mode; the override below also restores the default cursor.
    stopEditing();
  }

  /**
   * Reuses one drawable and picks its orientation from the table insets. Example: top inset 20 and
   * left inset 0 give column style with inset 20; equal insets give row style with the left inset;
   * when TableGroupNodeRealizer.z is true the first branch also switches to row style with the
   * left inset.
   */
  protected Drawable createTableResizeDrawable(Table table, Rectangle2D r) {
    if (tableResizeDrawable == null) {
      tableResizeDrawable = new TableEditDrawables.MoveDrawable();
    }

    // With a null table only the frame is updated and the previous orientation is kept.
    if (table != null) {
      YInsets insets = table.getInsets();
      if (insets.top > insets.left) {
        tableResizeDrawable.setRowMovement(false);
        tableResizeDrawable.setInset(insets.top);
        if (TableGroupNodeRealizer.z) {
          tableResizeDrawable.setRowMovement(true);
          tableResizeDrawable.setInset(insets.left);
        }
      } else {
        tableResizeDrawable.setRowMovement(true);
        tableResizeDrawable.setInset(insets.left);
      }
    }

    // The frame is replaced on every call, so the returned drawable always shows the last
    // rectangle passed in.
    tableResizeDrawable.setFrame(r.getX(), r.getY(),
                                r.getWidth(), r.getHeight());
    return tableResizeDrawable;
  }

  /**
   * Returns the reused drawable for activeRow or secondActiveRow, matched by identity; any other
   * row, or null, yields null, which leaves the slot empty.
   */
  protected Drawable createRowResizeDrawable(Row row, Rectangle2D bounds) {
    TableEditDrawables.MoveDrawable resizeDrawable;
    if (row != null && row == activeRow) {
      if (activeResizeDrawable == null) {
        activeResizeDrawable = new TableEditDrawables.MoveDrawable();
      }

      resizeDrawable = activeResizeDrawable;
    } else {
      if (row == null || row != this.secondActiveRow) {
        return null;
      }

      if (secondActiveResizeDrawable == null) {
        secondActiveResizeDrawable = new TableEditDrawables.MoveDrawable();
      }

      resizeDrawable = secondActiveResizeDrawable;
    }

    // Rows preview in row style using their left inset.
    if (row.getInsets() != null) {
      resizeDrawable.setRowMovement(true);
      resizeDrawable.setInset(row.getInsets().left);
    }

    resizeDrawable.setFrame(bounds.getX(), bounds.getY(),
                                   bounds.getWidth(), bounds.getHeight());
    return resizeDrawable;
  }

  /**
   * Column counterpart matched against activeColumn and secondActiveColumn; it shares
   * activeResizeDrawable with the row version.
   */
  protected Drawable createColumnResizeDrawable(Column column,
          Rectangle2D bounds) {
    TableEditDrawables.MoveDrawable resizeDrawable;
    if (column != null && column == activeColumn) {
      if (activeResizeDrawable == null) {
        activeResizeDrawable = new TableEditDrawables.MoveDrawable();
      }

      resizeDrawable = activeResizeDrawable;
    } else {
      if (column == null || column != secondActiveColumn) {
        return null;
      }

      if (secondActiveResizeDrawable == null) {
        secondActiveResizeDrawable = new TableEditDrawables.MoveDrawable();
      }

      resizeDrawable = secondActiveResizeDrawable;
    }

    // Columns preview in column style using their top inset.
    if (column.getInsets() != null) {
      resizeDrawable.setRowMovement(false);
      resizeDrawable.setInset(column.getInsets().top);
    }

    resizeDrawable.setFrame(bounds.getX(), bounds.getY(),
                                   bounds.getWidth(), bounds.getHeight());
    return resizeDrawable;
  }

  /**
   * Returns the resize policy this instance currently uses when performing
   * resizing of rows/columns.
   * The default value is {@link #RESIZE_POLICY_CONSIDER_BOUNDS}
   *
   * @see #RESIZE_POLICY_CONSIDER_CENTER
   * @see #RESIZE_POLICY_CONSIDER_BOUNDS
   * @see #RESIZE_POLICY_IGNORE_CONTENT
   * @see y.view.hierarchy.HierarchyManager
   * @see #setResizePolicy(byte)
   */
  public byte getResizePolicy() {
    return resizePolicy;
  }

  /**
   * Sets the resize policy this instance currently uses when performing
   * resizing of rows/columns.
   * The default value is {@link #RESIZE_POLICY_CONSIDER_BOUNDS}
   *
   * @param resizePolicy <ul>
   *                     <li>{@link #RESIZE_POLICY_CONSIDER_CENTER}</li>
   *                     <li>{@link #RESIZE_POLICY_CONSIDER_BOUNDS}</li>
   *                     <li>{@link #RESIZE_POLICY_IGNORE_CONTENT}</li>
   *                     </ul>
   * @see #RESIZE_POLICY_CONSIDER_CENTER
   * @see #RESIZE_POLICY_CONSIDER_BOUNDS
   * @see #RESIZE_POLICY_IGNORE_CONTENT
   * @see y.view.hierarchy.HierarchyManager
   * @see #getResizePolicy()
   */
  public void setResizePolicy(byte resizePolicy) {
    // Only the three policy constants are stored; any other value is rejected with
    // IllegalArgumentException before anything is stored. The policy is read at press and at
    // release, so a change during a drag can mix limits and apply rules.
    switch (resizePolicy) {
      case RESIZE_POLICY_CONSIDER_CENTER:
      case RESIZE_POLICY_CONSIDER_BOUNDS:
      case RESIZE_POLICY_IGNORE_CONTENT:
        this.resizePolicy = resizePolicy;
        if (TableGroupNodeRealizer.z) {
          break;
        }
        return;
      default:
        break;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Determines whether or not the drawable that displays the resized table
   * is enabled.
   * The default is <code>true</code>.
   * If enabled, the new size of the table is shown while rows/columns
   * are resized.
   *
   * @return <code>true</code> if table resize drawable is drawn and
   *         used during row/column resizing.
   * @see #setTableResizeDrawableEnabled(boolean)
   */
  public boolean isTableResizeDrawableEnabled() {
    return tableResizeDrawableEnabled;
  }

  /**
   * Sets whether or not the drawable that displays the resized table
   * is enabled.
   * The default is <code>true</code>.
   * If enabled, the new size of the table is shown while rows/columns
   * are resized.
   *
   * @param tableResizeDrawableEnabled whether or not the drawable that displays the resized table
   *                                   is enabled.
   * @see #isTableResizeDrawableEnabled()
   */
  public void setTableResizeDrawableEnabled(boolean tableResizeDrawableEnabled) {
    this.tableResizeDrawableEnabled = tableResizeDrawableEnabled;
  }

  /**
   * Returns the maximum distance from the borders of a table, row or column
   * where a mouse press starts row/column resizing.
   * The values is initially set to <code>5</code>.
   *
   * @return the current value of the epsilon field
   * @see #setEpsilon(double)
   */
  public double getEpsilon() {
    return epsilon;
  }

  /**
   * Sets the maximum distance from the borders of a table, row or column
   * where a mouse press starts row/column resizing.
   * The values is initially set to <code>5</code>.
   *
   * @param epsilon the value the epsilon field will be set to.
   * @see #getEpsilon()
   */
  public void setEpsilon(double epsilon) {
    // Used as the half-width of the hit strips in getHitZone, so the default of 5 gives strips 10
    // units wide around each border.
    this.epsilon = epsilon;
  }

  public void stopEditing() {
    // Restores the default cursor before leaving, since getCursor set a resize cursor while
    // hovering.
    view.setViewCursor(Cursor.getDefaultCursor());
    super.stopEditing();
  }

  // starts editing when the event is accepted and hits
  // a resizable border
  public boolean startsEditing( Mouse2DEvent event )
  {
    // The position is tested only if the event itself qualifies as a start event.
    return isStartEvent( event ) && 
      isValidStartPosition( event.getX(), event.getY() );
  }

  // dispatches the mouse events while resizing;
  // any other event ends the resizing
  public void mouse2DEventHappened(Mouse2DEvent e) {
    // Presses and releases act only when the base class check isHandledEvent(e) accepts them;
    // drags are never filtered. Any other event ends the resize without applying it.
    switch (e.getId()) {

      case MouseEvent.MOUSE_PRESSED:
        if (isHandledEvent(e)) {
          // The shift state at press decides for the whole drag whether the far neighbour is
          // resized too.
          boolean isSecondActiveMode = isModifierPressed(e);
          mousePressed(e.getX(), e.getY(), isSecondActiveMode);
        }
        break;
      case MouseEvent.MOUSE_DRAGGED:
        mouseDragged(e.getX(), e.getY());
        break;
      case MouseEvent.MOUSE_RELEASED:
        if (isHandledEvent(e)) {
          mouseReleased(e.getX(), e.getY());
        }
        break;
      default:
        // leave this mode on any other interesting mouse event
        cancelResize();
        break;
    }
  }

  public Cursor getCursor( Mouse2DEvent event )
  {
    Cursor cursor = null;
    // Yields null away from any border; a vertical resize cursor for row borders and a horizontal
    // one for column borders.
    if (isValidStartPosition(event.getX(), event.getY())) {
      switch (activeZone) {
        case ZONE_TOP:
        case ZONE_BOTTOM:
          cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
          break;
        case ZONE_LEFT:
        case ZONE_RIGHT:
          cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
          break;
        default:
          break;
      }
    }
    return cursor;
  }
}
