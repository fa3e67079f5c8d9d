package y.view.tabular;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import y.base.Node;
import y.geom.YInsets;
import y.view.Drawable;
import y.view.Graph2D;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.NodeRealizer;
import y.view.tabular.TableEditDrawables.DrawableSlot;
import y.view.tabular.TableEditDrawables.MoveDrawable;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.ColumnContainer;
import y.view.tabular.TableGroupNodeRealizer.Row;
import y.view.tabular.TableGroupNodeRealizer.RowContainer;
import y.view.tabular.TableGroupNodeRealizer.Table;

/**
 * An editor for changing the order of the rows and columns of a <code>Table</code>.
 * <p>
 * The column or row can be moved to other sublevels within the limits
 * defined by <code>setMaxRowLevel(int)</code> and <code>setMaxColumnLevel(int)</code>.
 * <p>
 * By default, the editor supports moving of selected columns or rows only. Use
 * <code>setMovePolicy()</code> to change this behaviour.
 * </p>
 * @see #setMovePolicy(byte)
 * @see #setMaxRowLevel(int)
 * @see #setMaxColumnLevel(int)
 */
public class TableOrderEditor extends BaseEditMode {
  /**
   * Move policy constant used to enable moving of selected rows and columns only.
   */
  public static final byte MOVE_POLICY_ONLY_ON_SELECTION = 1;
  /**
   * Move policy constant used to enable moving of rows and columns regardless of their selection state.
   */
  public static final byte MOVE_POLICY_IGNORE_SELECTION = 2;
  
  private Row movingRow;
  private Column movingColumn;

  private DrawableSlot moveDrawableSlot;
  private MoveDrawable moveDrawable;
  
  private RowContainer sourceRowParent;
  private ColumnContainer sourceColumnParent;
  private RowContainer targetRowParent;
  private ColumnContainer targetColumnParent;
  
  private TableSupport tableSupport;
  
  private byte movePolicy;
  private boolean extendedMovementHitEnabled;
  
  private int sourceIndex;
  private int targetIndex;
  private int movingDepth;
  
  private int maxRowLevel;
  private int maxColumnLevel;
  
  /**
   * Creates a new <code>TableOrderEditor</code> with <code>TableSupport</code> support and the
   * move policy set to <code>TableOrderEditor#MOVE_POLICY_ONLY_ON_SELECTION</code>.
   * @see #setTableSupport(TableSupport) 
   */
  public TableOrderEditor(){
    tableSupport = new TableSupport();    
    maxColumnLevel = Integer.MAX_VALUE; 
    maxRowLevel = Integer.MAX_VALUE;
    movePolicy = MOVE_POLICY_ONLY_ON_SELECTION;
    moveDrawableSlot = new DrawableSlot();
    extendedMovementHitEnabled = true;
  }
  
  /**
   * Returns the current <code>TableSupport</code> instance.
   * @return the current <code>TableSupport</code> instance.
   */
  public TableSupport getTableSupport(){
    return tableSupport;
  }
  
  /**
   * Specifies the <code>TableSupport</code> instance to use when the moved row(s) or column(s)
   * change their index or their parent <code>(Row,Column)Container</code>.
   * By default, a new <code>TableSupport</code> instance is used.
   * @param tableSupport the <code>TableSupport</code> instance to use when the moved row(s) or column(s)
   * change their index or their parent <code>(Row,Column)Container</code>
   */
  public void setTableSupport(TableSupport tableSupport){
    this.tableSupport = tableSupport;
  }
  
  /**
   * Hit-tests for a movable row first, then a column; it resets and sets movingRow or movingColumn
   * as a side effect, which mousePressed relies on.
   */
  public boolean isValidStartPosition(double x, double y) {
    movingColumn = null;
    movingRow = null;
    if(view != null) {
      Node node = getHitNode(new HitInfo(view, x, y, true));
      if(node != null) {
        Graph2D g2D = view.getGraph2D();
        if(g2D != null) {
          NodeRealizer nr = g2D.getRealizer(node);
          // Only the realizer currently being edited is considered; other table nodes are not
          // moved.
          if(nr == tableRealizer) {
            Row row = tableRealizer.getTable().rowAt(x,y);
            if (row != null && rowMovementHit(row,x,y)){
              movingRow = row;
              return true;
            }
            Column column = tableRealizer.getTable().columnAt(x,y);
            if (column != null && columnMovementHit(column,x,y)){
              movingColumn = column;
              return true;
            }
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Returns <code>true</code> if the given <code>column</code> is to be moved by
   * this <code>TableOrderEditor</code>.
   * @param column the column for which to check
   * @param x the x-position of the hit test
   * @param y the y-position of the hit test
   * @return <code>true</code> if the given <code>column</code> is to be moved by
   * this <code>TableOrderEditor</code>
   * @see #isExtendedMovementHitEnabled()
   * @see #setExtendedMovementHitEnabled(boolean)
   */
  protected boolean columnMovementHit(Column column, double x, double y){
    return (( getMovePolicy() == MOVE_POLICY_IGNORE_SELECTION ) || column.isSelected())
      && isMoveAreaHit(column, x, y, isExtendedMovementHitEnabled());
  }
  
  /**
   * Returns <code>true</code> if the given <code>row</code> is to be moved by
   * this <code>TableOrderEditor</code>.
   * @param row the row for which to check
   * @param x the x-position of the hit test
   * @param y the y-position of the hit test
   * @return <code>true</code> if the given <code>row</code> is to be moved by
   * this <code>TableOrderEditor</code>
   * @see #isExtendedMovementHitEnabled()
   * @see #setExtendedMovementHitEnabled(boolean)
   */  
  protected boolean rowMovementHit(Row row, double x, double y){
    return (( getMovePolicy() == MOVE_POLICY_IGNORE_SELECTION ) || row.isSelected())
      && isMoveAreaHit(row, x, y, isExtendedMovementHitEnabled());
  }
    
  
  /**
   * Records the source parent and index and seeds the target with them, so a release without a
   * drag performs no change.
   */
  protected void mousePressed(double mouseX, double mouseY) {
    if(isValidStartPosition(mouseX, mouseY)) {
      if(movingColumn != null || movingRow != null) {
        sourceRowParent = null;
        sourceColumnParent = null;
        sourceIndex = -1;
        
        movingDepth = 0;
        Rectangle2D rect = null;
        if(movingRow != null) {
          rect = movingRow.calculateBounds();
          moveDrawableSlot.setDrawable(createRowMoveDrawable(movingRow,rect));
          sourceRowParent = movingRow.getParent();
          sourceIndex = movingRow.getIndex();
          // movingDepth is the subtree height, needed so the level limit counts the moved row's
          // own nested rows.
          movingDepth = getMaxSubRowLevel(movingRow);
        } else if(movingColumn != null) {
          rect = movingColumn.calculateBounds();
          moveDrawableSlot.setDrawable(createColumnMoveDrawable(movingColumn,rect));
          sourceColumnParent = movingColumn.getParent();          
          sourceIndex = movingColumn.getIndex();
          movingDepth = getMaxSubColumnLevel(movingColumn);
        }
        view.addDrawable(moveDrawableSlot);
        view.updateView(rect);
        
        targetRowParent = sourceRowParent;
        targetColumnParent = sourceColumnParent;
        targetIndex = sourceIndex; 
      }
    }
  }
  
  /**
   * A move across parents is wrapped in pre and post events so that setting the parent and the
   * index form one unit; the finally block keeps the events paired if either call throws.
   */
  protected void mouseReleased(double mouseX, double mouseY) {   
    if(movingRow != null) {
      updateTargetRow(mouseX, mouseY);
      if(sourceRowParent != targetRowParent) {
        view.getGraph2D().firePreEvent();
        try{
          tableSupport.setParent(movingRow, targetRowParent);
          tableSupport.setIndex(movingRow, targetIndex);
        }finally{
          view.getGraph2D().firePostEvent();
        }
        stopEditing();
        return;
      } else if(sourceIndex != targetIndex){
        tableSupport.setIndex(movingRow,targetIndex);
      } else{
        stopEditing();
        return;
      }
    }
    if(movingColumn != null) {
      updateTargetColumn(mouseX, mouseY);
      if(sourceColumnParent != targetColumnParent) {
        view.getGraph2D().firePreEvent();
        try{
          tableSupport.setParent(movingColumn, targetColumnParent);
          tableSupport.setIndex(movingColumn, targetIndex);
        }finally{
          view.getGraph2D().firePostEvent();
        }
      } else if(sourceIndex != targetIndex){
        tableSupport.setIndex(movingColumn,targetIndex);
      }
    }
    stopEditing();
  }
  
  /**
   * Positions the preview at the computed target; an index equal to the child count means after
   * the last child, so the preview is placed below that child's bounds.
   */
  protected void mouseDragged(double mouseX, double mouseY) {
    if(movingRow != null) {
      updateTargetRow(mouseX, mouseY);
      if( (targetRowParent instanceof Table )) {
        Table table = ((Table)targetRowParent); 
        // targetIndex may equal rowCount() when appending; then the last row is used as reference
        // to avoid an out-of-range index.
        int tmpTargetIdx = table.rowCount() > targetIndex ? targetIndex : targetIndex-1;
        Row row = table.getRow(tmpTargetIdx);
        Rectangle2D rect = row.calculateBounds();
        double x = rect.getX();
        double y = rect.getY();
        double w = rect.getWidth();
        double h = movingRow.getHeight();
        y= table.rowCount() <= targetIndex ? y + rect.getHeight() :  y;
        moveDrawableSlot.setDrawable(createRowMoveDrawable(movingRow,new Rectangle2D.Double(x, y, w, h)));
      } 
      if(targetRowParent instanceof Row) {
        Row row = ((Row)targetRowParent);
        double x,y,w,h;
        // An empty target row has no child to align to, so the preview fills its inner area, but
        // is never shorter than the moving row.
        if(row.getRows().isEmpty()) {          
          //empty target row: use its inner bounds
          Rectangle2D rect = row.calculateBounds();
          x = rect.getX();
          y = rect.getY();
          w = rect.getWidth();
          h = rect.getHeight();
          YInsets insets = row.getInsets();
          if ( insets != null ){
            x += insets.left;
            y += insets.top;
            w -= insets.left + insets.right;
            h -= insets.top + insets.bottom;
          }
          if ( h < movingRow.getHeight() ){
            h = movingRow.getHeight();            
          }
        } else {
          int tmpTargetIdx = row.rowCount() > targetIndex ? targetIndex : targetIndex-1;
          Row tmpRow = row.getRow(tmpTargetIdx);
          Rectangle2D rect = tmpRow.calculateBounds();
          x = rect.getX();
          w = rect.getWidth();
          h = movingRow.getHeight();
          
          y = rect.getY();
          y= row.rowCount() <= targetIndex ? y + rect.getHeight() :  y;
        }
        moveDrawableSlot.setDrawable(createRowMoveDrawable(movingRow,new Rectangle2D.Double(x, y, w, h)));   
      }
      
    }
    if(movingColumn != null) {
      updateTargetColumn(mouseX, mouseY);
      if( (targetColumnParent instanceof Table )) {
        Table table = ((Table)targetColumnParent);        
        int tmpTargetIdx = table.columnCount() > targetIndex ? targetIndex : targetIndex-1;
        Column column = table.getColumn(tmpTargetIdx);
        Rectangle2D rect = column.calculateBounds();
        double x = rect.getX();
        double y = rect.getY();
        double w = movingColumn.getWidth();
        double h = rect.getHeight();
        // Appending past the last column shifts the preview to the right edge of the last column.
        x = (table.columnCount() <= targetIndex ? x + rect.getWidth() :  x);
        moveDrawableSlot.setDrawable(createColumnMoveDrawable(movingColumn,new Rectangle2D.Double(x, y, w, h)));
      }
      if(targetColumnParent instanceof Column ) {
        Column column = ((Column)targetColumnParent);
        double x,y,w,h;
        // An empty target column is filled inside its insets, but the preview is never narrower
        // than the moving column.
        if (column.getColumns().isEmpty()){
          //empty target column: use its inner bounds
          Rectangle2D rect = column.calculateBounds();
          x = rect.getX();
          y = rect.getY();
          w = rect.getWidth();
          h = rect.getHeight();
          YInsets insets = column.getInsets();
          if ( insets != null ){
            x += insets.left;
            y += insets.top;
            w -= insets.left + insets.right;
            h -= insets.top + insets.bottom;
          }
          if ( w < movingColumn.getWidth() ){
            w = movingColumn.getWidth();
          }
        } else{
          int tmpTargetIdx = column.columnCount() > targetIndex ? targetIndex : targetIndex-1;
          Column tmpColumn = column.getColumn(tmpTargetIdx);
          Rectangle2D rect = tmpColumn.calculateBounds();
          x = rect.getX();
          w = movingColumn.getWidth();
          y = rect.getY();
          h = rect.getHeight();
          x= column.columnCount() <= targetIndex ? x + rect.getWidth() : x;
        }
        moveDrawableSlot.setDrawable(createColumnMoveDrawable(movingColumn,new Rectangle2D.Double(x, y, w, h)));        
      } 
    }
    view.getGraph2D().updateViews();
  }
  
  private void updateTargetRow(double mouseX, double mouseY){
    TableGroupNodeRealizer nRealizer = tableRealizer;
    if( nRealizer != null) {
      Table table = nRealizer.getTable();
      Row row = table.rowAt(mouseX, mouseY);
      // A drop inside a foreign row is only considered when at least one nesting level is left;
      // dropping onto the moving row itself is always allowed so it can fall back to its own
      // position.
      if(row != null && (row == movingRow || (movingDepth + 1) < maxRowLevel)) {
        int depth = getRowDepth(row);
        //find row with maximum level
        while(row != movingRow && depth + movingDepth > maxRowLevel) {
          row = (Row) row.getParent();
          depth--;
        }
        YInsets insets = row.getInsets();
        Rectangle2D rect = row.calculateBounds();
        RowContainer resParent;
        int resIndex;
        // Becomes a sibling of the hit row when nesting would exceed the limit or the mouse is in
        // the row's left inset band; otherwise becomes a child of the hit row.
        if(depth + movingDepth >= maxRowLevel || (insets != null && mouseX < rect.getX() + insets.left)) {
          resParent = row.getParent();
          resIndex = row.getIndex();
        } else {
          resParent = row;
          resIndex = 0;
          // Pointer in the bottom inset appends at the end; within the same parent the row's own
          // slot is vacated, so the last index is rowCount() - 1 rather than rowCount().
          if(insets != null && mouseY > rect.getMaxY() - insets.bottom) {
            if(resParent == movingRow.getParent()) 
              resIndex = resParent.rowCount() - 1;
            else 
              resIndex = resParent.rowCount();
          }
        }          
        // Rejects targets inside the moving row's own subtree, since a row cannot become its own
        // descendant; the target is then reset to the source position, which means no change.
        RowContainer tmpParent = resParent;
        boolean areRelatives = false;
        while(tmpParent instanceof Row) {
          if(tmpParent == movingRow) {
            areRelatives = true;
          }
          tmpParent = ((Row)tmpParent).getParent();
        }
        if(areRelatives){
          targetRowParent = sourceRowParent;
          targetIndex = sourceIndex;
        } else{
          targetRowParent = resParent;
          targetIndex = resIndex;
        } 
        return;
      }
      // No row was hit or nesting is exhausted: fall back to a top-level position found by
      // stacking row heights downward from the table's top edge.
      double y = nRealizer.getY() +  nRealizer.getTableOffsetY();
      if(mouseY < y) {
        targetRowParent = table;
        targetIndex = 0;
        return;
      }
      
      List rows = table.getRows();
      for(Iterator it = rows.iterator(); it.hasNext();) {
        row = (Row) it.next();
        y = y + row.getHeight();
        if(mouseY < y) {
          targetRowParent = table;
          targetIndex = row.getIndex();          
          return;
        }
      }
      if(mouseY >= y){         
        targetRowParent = table;
        // Past the last row, the row is appended; within the table itself the last valid index is
        // rowCount() - 1 because the row's own slot is removed first.
        targetIndex = (sourceRowParent == table ? table.rowCount() - 1 : table.rowCount());
        return;
      }
    }
  }
  
  private void updateTargetColumn(double mouseX, double mouseY){
    TableGroupNodeRealizer nRealizer = tableRealizer;
    if( nRealizer != null) {
      Table table = nRealizer.getTable();
      Column column = table.columnAt(mouseX, mouseY);
      // A drop inside a foreign column is only considered when at least one nesting level is left;
      // dropping onto the moving column itself is always allowed.
      if(column != null && (column == movingColumn || (movingDepth + 1) < maxColumnLevel)) {
        int depth = getColumnDepth(column);
        //find column with maximum level
        while(column != movingColumn && depth + movingDepth > maxColumnLevel) {
          column = (Column) column.getParent();
          depth--;
        }
        YInsets insets = column.getInsets();
        Rectangle2D rect = column.calculateBounds();
        ColumnContainer resParent;
        int resIndex;
        // Becomes a sibling when nesting would exceed the limit or the mouse is in the column's
        // top inset band; otherwise becomes a child of the hit column.
        if(depth + movingDepth >= maxColumnLevel || (insets != null && mouseY < rect.getY() + insets.top)) {
          resParent = column.getParent();
          resIndex = column.getIndex();
        } else {
          resParent = column;
          resIndex = 0;
          // Pointer in the right inset appends at the end; within the same parent the last index
          // is columnCount() - 1.
          if(insets != null && mouseX > rect.getMaxX() - insets.right) {
            if(resParent == movingColumn.getParent()) 
              resIndex = resParent.columnCount() - 1;
            else 
              resIndex = resParent.columnCount();
          }
        }
        // A column cannot be dropped into its own subtree; such targets collapse back to the
        // source position.
        ColumnContainer tmpParent = resParent;
        boolean areRelatives = false;
        while(tmpParent instanceof Column) {
          if(tmpParent == movingColumn) {
            areRelatives = true;
          }
          tmpParent = ((Column)tmpParent).getParent();
        }
        if(areRelatives){
          targetColumnParent = sourceColumnParent;
          targetIndex = sourceIndex;
        } else{
          targetColumnParent = resParent;
          targetIndex = resIndex;
        } 
        return;
      }
      // Fallback to a top-level position found by accumulating column widths rightward from the
      // table's left edge.
      double x = nRealizer.getX() +  nRealizer.getTableOffsetX();
      if(mouseX < x) {
        targetColumnParent = table;
        targetIndex = 0;
        return;
      }
      List columns = table.getColumns();
      for(Iterator it = columns.iterator(); it.hasNext();) {
        column = (Column) it.next();
        x = x + column.getWidth();
        if(mouseX < x) {
          targetColumnParent = table;
          targetIndex = column.getIndex();          
          return;
        }
      }
      if(mouseX >= x){
        targetColumnParent = table;
        // Appending within the same table uses columnCount() - 1 since the moving column's own
        // slot is vacated.
        targetIndex = (sourceColumnParent == table ? table.columnCount() - 1 : table.columnCount());
        return;
      }
    }
  }

  /**
   * Top-level rows have depth 1; each enclosing Row adds one. Example: a row inside a row inside
   * the table has depth 2.
   */
  private int getRowDepth(Row row){
    int depth = 1; //begin with 1 for top-level Row
    RowContainer tmp = row.getParent();
    while(tmp instanceof Row) {
      depth++;
      tmp = ((Row)tmp).getParent();
    }
    return depth;
  }
  
  /**
   * Top-level columns have depth 1; each enclosing Column adds one.
   */
  private int getColumnDepth(Column column){
    int depth = 1; //begin with 1 for top-level Column
    ColumnContainer tmp = column.getParent();
    while(tmp instanceof Column) {
      depth++;
      tmp = ((Column)tmp).getParent();
    }
    return depth;
  }
  
  /**
   * Height of the subtree below the row: 0 for a leaf, 1 if it has only leaf children, and so on.
   */
  private int getMaxSubRowLevel(Row row) {
    int level = 0;
    if(row.rowCount() > 0) {
      List rows = row.getRows();
      for(int i = 0; i < rows.size(); i++) {
        int sublevel = getMaxSubRowLevel((Row)rows.get(i)) + 1;
        if(sublevel > level) {
          level = sublevel;
        }
      }
    }
    return level;
  }
  
  /**
   * Height of the subtree below the column: 0 for a leaf.
   */
  private int getMaxSubColumnLevel(Column column) {
    int level = 0;
    if(column.columnCount() > 0) {
      List columns = column.getColumns();
      for(int i = 0; i < columns.size(); i++) {
        int sublevel = getMaxSubColumnLevel((Column)columns.get(i)) + 1;
        if(sublevel > level) {
          level = sublevel;
        }
      }
    }
    return level;
  }
  
  /**
   * Removes the preview only if one was installed, then restores the default cursor.
   */
  public void stopEditing() {
    if(moveDrawableSlot.getDrawable() != null) {
      moveDrawableSlot.setDrawable(null);
      view.removeDrawable(moveDrawableSlot);
    }      
    view.setViewCursor(Cursor.getDefaultCursor());
    view.getGraph2D().updateViews();
    super.stopEditing();
  }
  
  /**
   * Used to paint the row that is currently moved in its target drop
   * location. The implementation marks the returned drawable as a row movement.
   * <p>
   * This method is called when the moving of a row starts and while it is dragged. It can
   * be overridden to create and return specific Drawables.  
   *
   * @param row the moved row
   * @param targetRect the bounds of the target drop location
   * @return the currently used row move drawable
   * @see #createColumnMoveDrawable(Column, Rectangle2D)
   */
  protected Drawable createRowMoveDrawable(Row row, Rectangle2D targetRect) {
    // One MoveDrawable is reused for rows and columns; the row flag and inset are reset on every
    // call.
    if(moveDrawable == null) {
       moveDrawable = new MoveDrawable();
    }    
    moveDrawable.setRowMovement(true);
    if(row != null && row.getInsets() != null){
      moveDrawable.setInset(row.getInsets().left);
    }
    moveDrawable.setFrame(targetRect.getX(), targetRect.getY(), targetRect.getWidth(), targetRect.getHeight());
    return moveDrawable;
  }
  
  /**
   * Used to paint the column that is currently moved in its target drop
   * location. The implementation marks the returned drawable as a column movement.
   * <p>
   * This method is called when the moving of a column starts and while it is dragged. It can
   * be overridden to create and return specific Drawables.
   *
   * @param column the moved column
   * @param targetRect the bounds of the target drop location
   * @return the currently used column move drawable
   * @see #createRowMoveDrawable(Row, Rectangle2D)
   */
  protected Drawable createColumnMoveDrawable(Column column, Rectangle2D targetRect ) {
    if(moveDrawable == null) {
       moveDrawable = new MoveDrawable();
    }
    moveDrawable.setRowMovement(false);
    if(column != null && column.getInsets() != null){
      moveDrawable.setInset(column.getInsets().top);
    }
    moveDrawable.setFrame(targetRect.getX(), targetRect.getY(), targetRect.getWidth(), targetRect.getHeight());
    return moveDrawable;
  }
  
  /**
   * Returns the maximum level of sub <code>Row</code>s.
   * @return the maximum level of sub <code>Row</code>s.
   * @see #setMaxRowLevel(int)
   */
  public int getMaxRowLevel(){
    return maxRowLevel;
  }
  
  /**
   * Specifies the maximum level of sub <code>Row</code>s that are allowed in the <code>Table</code>.
   * @param maxRowLevel the maximum level of rows. If <code>maxRowLevel</code> is less or equal
   * to <code>0</code> then this property is ignored. 
   * @see #getMaxRowLevel()
   */
  public void setMaxRowLevel(int maxRowLevel){
    // Values of zero or less are ignored and the previous limit is kept; the default is
    // Integer.MAX_VALUE, which means no limit.
    if(maxRowLevel > 0)
      this.maxRowLevel = maxRowLevel;
  }
  
  /**
   * Returns the maximum level of sub <code>Column</code>s.
   * @return the maximum level of sub <code>Column</code>s.
   * @see #setMaxColumnLevel(int)
   */
  public int getMaxColumnLevel(){
    return maxColumnLevel;
  }

  /**
   * Specifies the maximum level of sub <code>Column</code>s that are allowed in the <code>Table</code>.
   * @param maxColumnLevel the maximum level of <code>Column</code>s. If <code>maxColumnLevel</code> is
   * less or equal to <code>0</code> then this property is ignored.
   * @see #getMaxColumnLevel()
   */
  public void setMaxColumnLevel(int maxColumnLevel){
    // Values of zero or less are ignored; the default is Integer.MAX_VALUE.
    if(maxColumnLevel > 0)
      this.maxColumnLevel = maxColumnLevel;
  }
  
  /**
   * Returns the current move policy of this <code>TableOrderEditor</code>.
   * @return the current move policy of this <code>TableOrderEditor</code>.
   * @see #setMovePolicy(byte)
   */
  public byte getMovePolicy(){
    return movePolicy;
  }
  
  /**
   * Sets the policy used by this <code>TableOrderEditor</code> to invoke moving of
   * <code>Row</code>s or <code>Column</code>s. The given <code>policy</code> must be one
   * of the following:
   * <ul>
   *  <li><code>MOVE_POLICY_ONLY_ON_SELECTION</code>: Row and columns are only moved if they are selected, see <code>Row#isSelected()</code>.</li>
   *  <li><code>MOVE_POLICY_IGNORE_SELECTION</code>: Moving of row and columns is possible without previous selection.</li>
   * </ul>
   * @param policy the new policy to set
   * @throws IllegalArgumentException if <code>policy</code> is not one of the above constants
   * @see #getMovePolicy()
   * @see #MOVE_POLICY_ONLY_ON_SELECTION
   * @see #MOVE_POLICY_IGNORE_SELECTION 
   */
  public void setMovePolicy(byte policy){
    // Only the two policy constants are accepted; any other value throws and leaves the policy
    // unchanged.
    switch(policy){
      case MOVE_POLICY_ONLY_ON_SELECTION:
      case MOVE_POLICY_IGNORE_SELECTION:
        movePolicy = policy;
        break;
      default:
        throw new IllegalArgumentException();
    }
  }
  
  public boolean startsEditing(Mouse2DEvent e) {
    return isStartEvent(e)&&
      isValidStartPosition(e.getX(), e.getY());
  }
  
  public void mouse2DEventHappened(Mouse2DEvent e) {
    switch(e.getId()) {
      case MouseEvent.MOUSE_PRESSED:
          if(isHandledEvent(e)){
            mousePressed(e.getX(), e.getY());
          }
          break;
      case MouseEvent.MOUSE_RELEASED:
          if(isHandledEvent(e)){
            mouseReleased(e.getX(), e.getY());
          }
          break;
      // Drag events are forwarded without the isHandledEvent check, unlike press and release.
      case MouseEvent.MOUSE_DRAGGED:
          mouseDragged(e.getX(), e.getY());
          break;
      default:
    }
  }

  /**
   * Shows the move cursor only where a drag could start; null leaves cursor selection to others.
   */
  public Cursor getCursor(Mouse2DEvent e) {
    if(isValidStartPosition(e.getX(), e.getY())) {
      return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    } else {
      return null;
    }
  }
  
  /**
   * Returns whether or not the extended mouse hit test is enabled.
   * By default, this is enabled.
   * @return whether or not the extended mouse hit test is enabled.
   * @see #setExtendedMovementHitEnabled(boolean)
   */
  public boolean isExtendedMovementHitEnabled(){
    return extendedMovementHitEnabled;
  }
  
  /**
   * Specifies whether or not the extended mouse hit test is enabled.
   * By default, this is enabled.
   * @param enabled whether or not the extended mouse hit test is enabled.
   * @see #isExtendedMovementHitEnabled()
   */
  public void setExtendedMovementHitEnabled(boolean enabled){
    extendedMovementHitEnabled = enabled;
  }
}
