/*
 * Lets a hierarchic core layouter honour a partition grid by copying the grid into the layouter's
 * top-to-bottom frame, running the layouter, and mapping the computed sizes back. doLayout drives
 * the sequence: optional row and column order optimization, a fallback cell id for graphs without
 * single-cell nodes, and transformGrid, which records orientation, mirroring and the old-to-new
 * descriptor maps in fields. It then hides the nodes from collectHiddenNodes, sets up swim lanes,
 * runs the core layouter and applies lane bounds. Finally it places the hidden nodes over their
 * cells and calls applyResults. The swim lane methods share columnToLane, laneColumns,
 * trailingColumns and lastColumn, so positionGridDescriptors(grid, graph) must run before
 * applyLaneBounds. The original grid and cell providers are kept in fields during the run and put
 * back at the end.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutOrientation;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Layout stage that adds partition grid support to the core hierarchic layouter.
 */
public class PartitionGridLayoutStage extends AbstractLayoutStage {

  /**
   * Set from the grid by transformGrid; applyResults branches on it to map computed values back
   * onto the original descriptors.
   */
  private byte orientation = LayoutOrientation.TOP_TO_BOTTOM;
  /**
   * Also set by transformGrid; decides whether column or row indices are reversed in the
   * transformed grid and which edge of a transformed descriptor becomes the original's position.
   */
  private boolean mirrored;
  /**
   * Maps each original RowDescriptor to its counterpart in the transformed grid; for LEFT_TO_RIGHT
   * and RIGHT_TO_LEFT the value is a ColumnDescriptor.
   */
  private HashMap rowMap;
  /**
   * Maps each original ColumnDescriptor to its counterpart; for the two horizontal orientations
   * the value is a RowDescriptor.
   */
  private HashMap columnMap;
  /**
   * Provider registered under the grid key when doLayout started; transformGrid replaces it, so
   * applyResults reads the original grid from here and doLayout restores it at the end.
   */
  private DataProvider gridProvider;
  /**
   * Cell id provider present when doLayout started; read by the fallback adapter and restored at
   * the end of doLayout.
   */
  private DataProvider cellIdProvider;
  private final Object swimLaneDescriptorKey =
      IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY;
  /**
   * Maps a leading column of the transformed grid to the swim lane created for it.
   */
  private HashMap columnToLane;
  /**
   * Maps each lane to the columns without single-cell nodes that directly precede its column;
   * their minimum widths were added to the lane's left inset.
   */
  private HashMap laneColumns;
  /**
   * Columns after the last lane's column that hold no single-cell node, or null;
   * positionGridDescriptors resets it on each run.
   */
  private YList trailingColumns;
  /**
   * Column of the most recently created lane; trailing columns are attached to its lane.
   */
  private ColumnDescriptor lastColumn;
  /**
   * Lane provider registered before positionGridDescriptors installs its own; applyLaneBounds puts
   * it back.
   */
  private DataProvider previousLaneProvider;

  /**
   * Checks whether the {@link #getCoreLayouter() core layouter} can layout the
   * given graph, if so this returns true. If there is no core layouter set, this
   * returns true.
   */
  public boolean canLayout(LayoutGraph graph) {
    Layouter coreLayouter = getCoreLayouter();
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }

  /**
   * Maps the partition grid to the orientation handled by the core layouter, runs the
   * core layouter and writes the computed positions back to the original grid.
   */
  public void doLayout(LayoutGraph graph) {
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    // Without a grid the core layouter runs on the unchanged graph and none of the stage's
    // providers are touched.
    if (grid == null) {
      // no grid affected, do the natural layout
      getCoreLayouter().doLayout(graph);
      return;
    }
    
    // Both providers are stored before the fallback adapter and transformGrid replace them, so the
    // originals can be restored at the end of doLayout.
    gridProvider = graph.getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY);
    cellIdProvider = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    
    // in case no node of a non-empty graph has a single cell id, non-group nodes
    // without a cell id are mapped into cell 0,0
    if (!graph.isEmpty()) {
      // Order optimization runs on the original grid, before transformGrid copies it.
      if (grid.isColumnOrderOptimizationEnabled()) {
        grid.optimizeColumnOrder(graph);
      }
      if (grid.isRowOrderOptimizationEnabled()) {
        grid.optimizeRowOrder(graph);
      }
      // When no node has a single-cell id, the adapter gives each non-group node without an id a
      // single cell, the kind of id positionGridDescriptors builds lanes from; nodes that carry a
      // span keep it.
      if (allCellsSpanning(graph)) {
        // Requires the grid to have a row 0 and a column 0; the same id object is shared by every
        // node that falls back to it.
        final PartitionCellId cell = grid.createCellId(0, 0);
        final DataProvider groupProvider = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
        DataProviderAdapter adapter = new DataProviderAdapter() {
          public Object get(Object dataHolder) {
            // get any predefined cell id
            if (cellIdProvider != null && cellIdProvider.get(dataHolder) != null) {
              return cellIdProvider.get(dataHolder);
            } else {
              // otherwise group nodes get no cell, all other nodes the cell 0,0
              return (groupProvider != null && groupProvider.getBool(dataHolder)) ? null : cell;
            }
          }
        };
        // The adapter replaces the provider only for this run; the saved cellIdProvider is put
        // back at the end.
        graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, adapter);
      }
    }

    // map the grid to the orientation handled by the core layouter
    grid = transformGrid(graph, grid);
    
    // Saved because collectHiddenNodes may register its own parent map under this key.
    DataProvider oldParentNodeProvider =
        graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);

    // nodes assigned to cell spans are hidden during the core layout
    NodeList hiddenNodes = collectHiddenNodes(graph);
    // Hiding keeps these nodes and their edges out of the core layout; unhideAll restores them
    // after the run.
    GraphHider hider = new GraphHider(graph);
    hider.hide(hiddenNodes);

    // If every node was hidden there is nothing for the core layouter to place, so rows and
    // columns are only stacked at their minimum sizes.
    if (graph.nodeCount() > 0) {
      // set up the swim lanes for the columns
      positionGridDescriptors(grid, graph);
      getCoreLayouter().doLayout(graph);
      // Must directly follow the core run, as it reads the computed lane bounds and restores the
      // previous lane provider.
      applyLaneBounds(graph);
    } else {
      positionGridDescriptors(grid);
    }

    hider.unhideAll();

    // This is the provider registered by transformGrid, so the cells refer to descriptors of the
    // transformed grid and the bounds below are in its coordinates.
    DataProvider cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    NodeCursor nc2 = hiddenNodes.nodes();
    while (nc2.ok()) {
      Node n2 = nc2.node();
      // Every node in hiddenNodes was collected for having a span id, so ci is not null here.
      PartitionCellId ci = (PartitionCellId)cells.get(n2);
      // Start with an inverted box and grow it over each cell of the span. Example: columns at 0
      // width 50 and at 50 width 30 with one row at 10 height 40 give 0 to 80 and 10 to 50, so the
      // node becomes 80 by 40 at (0, 10).
      double beginCol = Double.MAX_VALUE, beginRow = Double.MAX_VALUE,
             endCol = -Double.MAX_VALUE, endRow = -Double.MAX_VALUE;
      for(Iterator it = ci.getCells().iterator(); it.hasNext(); ) {
        PartitionCellId.Cell span = (PartitionCellId.Cell)it.next();
        ColumnDescriptor col = span.column;
        beginCol = Math.min(beginCol, col.getComputedPosition());
        endCol = Math.max(endCol, col.getComputedPosition() +
                          col.getComputedWidth());
        RowDescriptor row = span.row;
        beginRow = Math.min(beginRow, row.getComputedPosition());
        endRow = Math.max(endRow, row.getComputedPosition() +
                          row.getComputedHeight());
      }
      
      graph.setSize(n2, endCol - beginCol, endRow - beginRow);
      graph.setLocation(n2, beginCol, beginRow);
      nc2.next();
    }
    
    // reset the edge paths of the previously hidden nodes
    nc2 = hiddenNodes.nodes();
    while (nc2.ok()) {
      Node n = nc2.node();
      EdgeCursor ec = n.edges();
      while (ec.ok()) {
        LayoutTool.resetPath(graph, ec.edge());
        ec.next();
      }
      nc2.next();
    }

    // Copies the computed positions and sizes from the transformed descriptors back to the
    // caller's grid.
    applyResults(graph);

    // cleanup
    if (oldParentNodeProvider != null) {
      // collectHiddenNodes registers its map only on a grouped graph, which has a parent
      // provider, so that map is always replaced here.
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY,
          oldParentNodeProvider);
    }
    // Restoring the saved providers replaces newCells, the fallback adapter and the constant grid
    // provider registered during the run.
    graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cellIdProvider);
    graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, gridProvider);
  }

  /**
   * True when there is no cell provider or when no node has a single-cell id; nodes without an id
   * do not count, and one node with a plain cell id makes it false.
   */
  private boolean allCellsSpanning(LayoutGraph graph) {
    DataProvider cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    if(cells == null) return true;
    
    for(NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
      PartitionCellId ci = (PartitionCellId)cells.get(nc.node());
      if (ci != null && !ci.isSpan()) {
        return false;
      }
    }
    return true;
  }

  private void applyResults(LayoutGraph graph) {
    // write the computed positions back to the original grid

    PartitionGrid grid = (PartitionGrid)gridProvider.get(graph);
    // The graph's grid provider holds the transformed grid at this point, so the original comes
    // from gridProvider. In every branch an original takes the start of its counterpart if that
    // axis kept its order in transformGrid, and the end if it was reversed.
    if (orientation == LayoutOrientation.TOP_TO_BOTTOM) {
      for (YCursor c = grid.getColumns().cursor(); c.ok(); c.next()) {
        ColumnDescriptor old = (ColumnDescriptor)c.current();
        ColumnDescriptor inc = (ColumnDescriptor)columnMap.get(old);
        if (mirrored) {
          // Example: a transformed column at 100 with width 40 gives the original column position
          // 140 and width 40.
          old.setComputedPosition(inc.getComputedPosition() +
                              inc.getComputedWidth());
        } else {
          old.setComputedPosition(inc.getComputedPosition());
        }
        old.setComputedWidth(inc.getComputedWidth());
      }
      for (YCursor c = grid.getRows().cursor(); c.ok(); c.next()) {
        RowDescriptor old = (RowDescriptor)c.current();
        RowDescriptor inc = (RowDescriptor)rowMap.get(old);
        old.setComputedPosition(inc.getComputedPosition());
        old.setComputedHeight(inc.getComputedHeight());
      }

    } else if (orientation == LayoutOrientation.LEFT_TO_RIGHT) {
      // Columns became rows at the same index, so each takes its row's start and the row's height
      // as its width.
      for (YCursor c = grid.getColumns().cursor(); c.ok(); c.next()) {
        ColumnDescriptor old = (ColumnDescriptor)c.current();
        RowDescriptor inc = (RowDescriptor)columnMap.get(old);
        old.setComputedPosition(inc.getComputedPosition());
        old.setComputedWidth(inc.getComputedHeight());
      }

      for (YCursor c = grid.getRows().cursor(); c.ok(); c.next()) {
        RowDescriptor old = (RowDescriptor)c.current();
        ColumnDescriptor inc = (ColumnDescriptor)rowMap.get(old);
        // Rows became columns, reversed unless mirrored; without mirroring a column at 20 with
        // width 60 gives row position 80 and height 60.
        if (mirrored) {
          old.setComputedPosition(inc.getComputedPosition());
        } else {
          old.setComputedPosition(inc.getComputedPosition() +
                              inc.getComputedWidth());
        }
        old.setComputedHeight(inc.getComputedWidth());

      }

    } else if (orientation == LayoutOrientation.RIGHT_TO_LEFT) {
      // Columns were reversed into rows, so each takes the far edge of its row: a row at 0 with
      // height 50 gives position 50.
      for (YCursor c = grid.getColumns().cursor(); c.ok(); c.next()) {
        ColumnDescriptor old = (ColumnDescriptor)c.current();
        RowDescriptor inc = (RowDescriptor)columnMap.get(old);
        old.setComputedPosition(inc.getComputedPosition() +
                            inc.getComputedHeight());
        old.setComputedWidth(inc.getComputedHeight());
      }
      for (YCursor c = grid.getRows().cursor(); c.ok(); c.next()) {
        RowDescriptor old = (RowDescriptor)c.current();
        ColumnDescriptor inc = (ColumnDescriptor)rowMap.get(old);
        if (mirrored) {
          old.setComputedPosition(inc.getComputedPosition() +
                              inc.getComputedWidth());
        } else {
          old.setComputedPosition(inc.getComputedPosition());
        }
        old.setComputedHeight(inc.getComputedWidth());
      }
    } else if (orientation == LayoutOrientation.BOTTOM_TO_TOP) {
      // Columns were reversed unless mirrored and rows always were; each reversed axis reports the
      // end of its counterpart.
      for (YCursor c = grid.getColumns().cursor(); c.ok(); c.next()) {
        ColumnDescriptor old = (ColumnDescriptor)c.current();
        ColumnDescriptor inc = (ColumnDescriptor)columnMap.get(old);
        if (mirrored) {
          old.setComputedPosition(inc.getComputedPosition());
        } else {
          old.setComputedPosition(inc.getComputedPosition() +
                inc.getComputedWidth());
        }
        old.setComputedWidth(inc.getComputedWidth());
      }
      for (YCursor c = grid.getRows().cursor(); c.ok(); c.next()) {
        RowDescriptor old = (RowDescriptor)c.current();
        RowDescriptor inc = (RowDescriptor)rowMap.get(old);
        old.setComputedPosition(inc.getComputedPosition() +
                            inc.getComputedHeight());
        old.setComputedHeight(inc.getComputedHeight());
      }
    }
  }

  private void applyLaneBounds(LayoutGraph graph) {
    // derive the column bounds from the computed swim lanes
    
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    if (grid == null) {
      return;
    }

    // The stage's node-to-lane map is removed first; the provider found before the run, if any, is
    // registered again.
    graph.removeDataProvider(swimLaneDescriptorKey);
    if(previousLaneProvider != null)
      graph.addDataProvider(swimLaneDescriptorKey, previousLaneProvider);
    
    YList columns = grid.getColumns();

    if (columns != null) {
      for(Iterator it = columns.iterator(); it.hasNext(); ) {
        ColumnDescriptor col = (ColumnDescriptor)it.next();
        // Columns without a lane are those held in laneColumns or trailingColumns; they get their
        // bounds while the neighbouring lane column is handled.
        SwimLaneDescriptor lane = (SwimLaneDescriptor)columnToLane.get(col);
        if (lane == null) {
          continue;
        }
        // The lane's preceding columns are laid out from the lane's left edge at their minimum
        // widths and the lane column takes the rest. Example: a lane at 100 with width 200 and
        // preceding columns of minimum width 30 and 20 puts them at 100 and 130, and the lane
        // column at 150 with width 150.
        double injectionSpace = lane.getComputedLanePosition();
        double spanSum = 0;
        
        YList laneList = (YList)laneColumns.get(lane);
        if (laneList != null) {
          for (YCursor dit = laneList.cursor(); dit.ok(); dit.next()) {
            ColumnDescriptor d = (ColumnDescriptor)dit.current();

            d.setComputedPosition(injectionSpace);
            d.setComputedWidth(d.getMinimumWidth());
            
            spanSum += d.getComputedWidth();
            injectionSpace+= d.getComputedWidth();
          }
        }
        col.setComputedPosition(injectionSpace);
        col.setComputedWidth(lane.getComputedLaneWidth() - spanSum);
      }
    
      // Trailing columns are cut off the right end of the last lane column, last one first.
      // Example: last column at 150 with width 150 and trailing columns A (40) then B (10): B
      // lands at 290, A at 250, and the last column shrinks to width 100.
      if (trailingColumns != null) {
        double injectionSpace = lastColumn.getComputedPosition() + lastColumn.getComputedWidth();
        // Reverses the list in place, so trailingColumns keeps the reversed order afterwards.
        trailingColumns.reverse();
        for (YCursor dit = trailingColumns.cursor(); dit.ok(); dit.next()) {
          ColumnDescriptor d = (ColumnDescriptor)dit.current();
          injectionSpace -= d.getMinimumWidth();
          d.setComputedPosition(injectionSpace);
          d.setComputedWidth(d.getMinimumWidth());
        }
        lastColumn.setComputedWidth(injectionSpace - lastColumn.getComputedPosition());
      }
    }
  }

  /**
   * Used only when no node is left to lay out. Example: column minimum widths 30 and 50 give
   * positions 0 and 30; rows are stacked the same way by minimum height.
   */
  private void positionGridDescriptors(PartitionGrid grid) {
    // set plausible row and column coordinates when the graph has no nodes

    double position = 0.0;
    for (int i = 0; i < grid.getColumns().size(); i++) {
      ColumnDescriptor colDesc = grid.getColumn(i);
      colDesc.setComputedPosition(position);
      colDesc.setComputedWidth(colDesc.getMinimumWidth());
      position += colDesc.getComputedWidth();
    }

    position = 0.0;
    for (int i = 0; i < grid.getRows().size(); i++) {
      RowDescriptor rowDesc = grid.getRow(i);
      rowDesc.setComputedPosition(position);
      rowDesc.setComputedHeight(rowDesc.getMinimumHeight());
      position += rowDesc.getComputedHeight();
    }

  }
  
  /**
   * Returns an empty list and installs nothing unless the graph is grouped and has a cell
   * provider.
   */
  private NodeList collectHiddenNodes(LayoutGraph graph) {
    // collect the nodes assigned to cell spans; every other node gets its nearest
    // ancestor that is not assigned to a cell span as parent

    NodeList result = new NodeList();

    if (Grouping.isGrouped(graph)) {
      DataProvider groupIdProvider = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
      Grouping grouping = new Grouping(graph);
      
      DataProvider cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      if (cells != null) {
        NodeMap parentMap = Maps.createHashedNodeMap();

        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
          Node current = nc.node();
          PartitionCellId id = ((PartitionCellId)cells.get(current));
          
          // Nodes assigned to a cell span are collected for hiding and get no parent entry.
          if (id != null && id.isSpan()) {
            result.add(current);
          } else {
            // The recorded parent is the nearest ancestor whose id is not a span, so no node keeps
            // a hidden node as its parent. Example: a node inside a span group inside a plain
            // group gets the plain group.
            Node parent = grouping.getParent(current);
            id = ((PartitionCellId)cells.get(parent));
            
            while (id != null && id.isSpan()) {
              // skip ancestors assigned to cell spans
              parent = grouping.getParent(parent);
              id = ((PartitionCellId)cells.get(parent));
            }
              
            // The ancestor is stored by its group id when the node id provider yields one,
            // otherwise as the node itself.
            parentMap.set(current, ((groupIdProvider != null) && (groupIdProvider.get(parent) != null)) ? groupIdProvider.get(parent) : parent);
          }
          nc.next();
        }
        
        // Replaces the parent provider for the core run; doLayout puts the saved one back.
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentMap);
      }
    }
    return result;
  }

  private void positionGridDescriptors(PartitionGrid grid, LayoutGraph graph) {
    // create a swim lane for each column that contains nodes with a single cell

    // prepare the bookkeeping for swimlane handling
    columnToLane = new HashMap();
    laneColumns = new HashMap();
    SwimLaneBuilder laneBuilder = new SwimLaneBuilder();
    trailingColumns = null;
    
    // first collect the columns of the nodes that are assigned to a single cell
    HashSet leading = new HashSet();
    leading.add(null);
    DataProvider cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    // A column counts as leading when at least one node has a single-cell id in it; span ids do
    // not count.
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      PartitionCellId c = (PartitionCellId)cells.get(nc.node());
      // Only single-cell ids make their column start a lane.
      if (c != null && !c.isSpan()) {
        leading.add(c.getColumn());
      }
    }
    
    YList columns = grid.getColumns();
    // Without columns no lanes and no lane provider are set up.
    if (columns == null || columns.isEmpty()) {
      return;
    }
    // Sorts the list returned by getColumns in place, so the lanes below follow the sorted column
    // order.
    Collections.sort(columns);
    
    // Example: columns C0 (min 30, no single-cell node), C1 (min 100, leading), C2 (min 20, no
    // single-cell node). The first pass puts C0 in laneList and creates a lane from C1 with 30
    // added to its left inset and minimum width 130. The second pass takes C2, runs out of
    // columns, makes C2 trailing and gives the C1 lane 20 more right inset and minimum width 150.
    for(Iterator it = columns.iterator(); it.hasNext(); ) {
      // columns without such nodes widen the left inset of the next lane;
      // trailing ones widen the right inset of the last lane
      double leftInset = 0;
      YList laneList = new YList();
      ColumnDescriptor d = (ColumnDescriptor)it.next();
      while (!leading.contains(d)) {
        leftInset += d.getMinimumWidth();
        laneList.add(d);

        if (it.hasNext()) {
          d = (ColumnDescriptor)it.next();
        } else
          break;
      }
      
      // d is not leading only when the iterator ran out inside a run, which makes that run
      // trailing.
      if (leading.contains(d)) {
        // Lanes are created in sorted column order, so their ids count up from 0 from the first
        // leading column on.
        SwimLaneDescriptor lane = laneBuilder.createLane(d);
        lane.setLeftLaneInset(lane.getLeftLaneInset() + leftInset);
        lane.setMinimumLaneWidth(lane.getMinimumLaneWidth() + leftInset);
        laneColumns.put(lane, laneList);
        columnToLane.put(d, lane);
        lastColumn = d;
      } else {
        trailingColumns = laneList;
        SwimLaneDescriptor lane = (SwimLaneDescriptor)columnToLane.get(lastColumn);
        lane.setRightLaneInset(lane.getRightLaneInset() + leftInset);
        lane.setMinimumLaneWidth(lane.getMinimumLaneWidth() + leftInset);
        // Trailing columns are the last ones, so nothing is left to iterate.
        break;
      }
    }
    // set the node to lane map provider
    NodeMap nodeLanes = Maps.createHashedNodeMap();
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      PartitionCellId c = (PartitionCellId)cells.get(n);
      if (c != null && !c.isSpan()) {
        // Only nodes with a single-cell id get a lane. Other nodes have no entry in this map.
        nodeLanes.set(n, columnToLane.get(c.getColumn()));
      }
    }
    // The provider found before the run is kept so applyLaneBounds can restore it.
    previousLaneProvider = graph.getDataProvider(swimLaneDescriptorKey);
    graph.addDataProvider(swimLaneDescriptorKey, nodeLanes);
  }

  private PartitionGrid transformGrid(LayoutGraph graph, PartitionGrid grid) {
    // map the grid to the orientation handled by the core layouter

    orientation = grid.layoutOrientation(graph);
    mirrored = grid.isLayoutMirrored(graph);

    // Fresh maps per run; the cell id mapping below and applyResults look up each original
    // descriptor in them.
    rowMap = new HashMap();
    columnMap = new HashMap();

    DataProvider cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    PartitionGrid ngrid = null;
    
    // Holds the new cell id for each node that had one; nodes without an id get no entry.
    NodeMap newCells = Maps.createHashedNodeMap();

    // Top-to-bottom keeps rows as rows and columns as columns; only mirroring reverses the column
    // order and swaps left and right insets. Example: with three columns and mirroring, old column
    // 0 becomes new column 2.
    if (orientation == LayoutOrientation.TOP_TO_BOTTOM) {
      int lastColumnIndex = grid.getColumns().size() - 1;
      ngrid = new PartitionGrid(grid.getRows().size(), grid.getColumns()
          .size());
      for (YCursor c = grid.getColumns().cursor(); c.ok(); c.next()) {
        ColumnDescriptor old = (ColumnDescriptor)c.current();
        ColumnDescriptor inc;
        if (mirrored) {
          inc = ngrid.getColumn(lastColumnIndex - old.getIndex());
          inc.setRightInset(old.getLeftInset());
          inc.setLeftInset(old.getRightInset());
        } else {
          inc = ngrid.getColumn(old.getIndex());
          inc.setRightInset(old.getRightInset());
          inc.setLeftInset(old.getLeftInset());
        }

        inc.setIndexFixed(old.isIndexFixed());
        inc.setMinimumWidth(old.getMinimumWidth());
        inc.setTightness(old.getTightness());
          
        columnMap.put(old, inc);
      }
      // Rows are copied at the same index with all their settings.
      for (YCursor c = grid.getRows().cursor(); c.ok(); c.next()) {
        RowDescriptor old = (RowDescriptor)c.current();
        RowDescriptor inc = ngrid.getRow(old.getIndex());
        inc.setIndexFixed(old.isIndexFixed());
        inc.setMinimumHeight(old.getMinimumHeight());
        inc.setTopInset(old.getTopInset());
        inc.setBottomInset(old.getBottomInset());
        inc.setTightness(old.getTightness());
          
        rowMap.put(old, inc);
      }
      // Each node's id is rebuilt from the mapped descriptors; a span keeps the same set of cells,
      // a single cell stays single.
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        PartitionCellId c = (PartitionCellId)cells.get(n);
        if (c != null) {
          if(c.isSpan()) {
            YList rows = new YList();
            YList columns = new YList();
            for(Iterator spans = c.getCells().iterator(); spans.hasNext(); ) {
              PartitionCellId.Cell cell = (PartitionCellId.Cell)spans.next();
              rows.add((RowDescriptor)rowMap.get(cell.row));
              columns.add((ColumnDescriptor)columnMap.get(cell.column));            
            }
            newCells.set(n, ngrid.createCellSpanId(rows, columns));
          } else {
            newCells.set(n, ngrid.createCellId((RowDescriptor)rowMap.get(c.getRow()), 
                                   (ColumnDescriptor)columnMap.get(c.getColumn())));
          }
        }
      }

    } else if (orientation == LayoutOrientation.LEFT_TO_RIGHT) {
      // Left-to-right turns columns into rows and rows into columns, so the new grid has as many
      // rows as the original has columns; columns keep their index with the left inset becoming
      // the top inset.
      ngrid = new PartitionGrid(grid.getColumns().size(), grid.getRows().size());
      for (YCursor c = grid.getColumns().cursor(); c.ok(); c.next()) {
        ColumnDescriptor old = (ColumnDescriptor)c.current();
        RowDescriptor inc = ngrid.getRow(old.getIndex());
        inc.setIndexFixed(old.isIndexFixed());
        inc.setMinimumHeight(old.getMinimumWidth());
        inc.setTopInset(old.getLeftInset());
        inc.setBottomInset(old.getRightInset());
        inc.setTightness(old.getTightness());
        
        columnMap.put(old, inc);
      }

      // Rows become columns, reversed unless mirrored. Example: with four rows and no mirroring,
      // old row 0 becomes new column 3 and its top inset becomes the right inset.
      int lastRowIndex = grid.getRows().size() - 1;
      for (YCursor c = grid.getRows().cursor(); c.ok(); c.next()) {
        RowDescriptor old = (RowDescriptor)c.current();
        ColumnDescriptor inc = null;

        if(mirrored) {
          inc = ngrid.getColumn(old.getIndex());
          inc.setRightInset(old.getBottomInset());
          inc.setLeftInset(old.getTopInset());
        } else {
          inc = ngrid.getColumn(lastRowIndex - old.getIndex());
          inc.setRightInset(old.getTopInset());
          inc.setLeftInset(old.getBottomInset());
        }          

        inc.setIndexFixed(old.isIndexFixed());
        inc.setMinimumWidth(old.getMinimumHeight());
        inc.setTightness(old.getTightness());
        
        rowMap.put(old, inc);
      }
      // Row and column swap roles here: a cell's column supplies the new row and its row the new
      // column.
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        PartitionCellId c = (PartitionCellId)cells.get(n);
        if (c != null) {
          if(c.isSpan()) {
            YList rows = new YList();
            YList columns = new YList();
            for(Iterator spans = c.getCells().iterator(); spans.hasNext(); ) {
              PartitionCellId.Cell cell = (PartitionCellId.Cell)spans.next();
              rows.add((RowDescriptor)columnMap.get(cell.column));
              columns.add((ColumnDescriptor)rowMap.get(cell.row));            
            }
            
            newCells.set(n, ngrid.createCellSpanId(rows, columns));
          } else {
            newCells.set(n, ngrid.createCellId((RowDescriptor)columnMap.get(c.getColumn()),
                                   (ColumnDescriptor)rowMap.get(c.getRow())));
          }
        }
      }

    } else if (orientation == LayoutOrientation.RIGHT_TO_LEFT) {
      // Right-to-left reverses the columns into rows with the right inset becoming the top inset;
      // with three columns, old column 0 becomes new row 2.
      ngrid = new PartitionGrid(grid.getColumns().size(), grid.getRows().size());
      int lastColumnIndex = grid.getColumns().size() - 1;
      for (YCursor c = grid.getColumns().cursor(); c.ok(); c.next()) {
        ColumnDescriptor old = (ColumnDescriptor)c.current();
        RowDescriptor inc = ngrid.getRow(lastColumnIndex - old.getIndex());
        inc.setIndexFixed(old.isIndexFixed());
        inc.setMinimumHeight(old.getMinimumWidth());
        inc.setTopInset(old.getRightInset());
        inc.setBottomInset(old.getLeftInset());
        inc.setTightness(old.getTightness());
        
        columnMap.put(old, inc);
      }

      // Rows become columns at the same index unless mirrored, in which case their order is
      // reversed.
      int lastRowIndex = grid.getRows().size() - 1;
      for (YCursor c = grid.getRows().cursor(); c.ok(); c.next()) {
        RowDescriptor old = (RowDescriptor)c.current();
        ColumnDescriptor inc = null;

        if (mirrored) {
          inc = ngrid.getColumn(lastRowIndex - old.getIndex());
          inc.setRightInset(old.getTopInset());
          inc.setLeftInset(old.getBottomInset());
        } else {
          inc = ngrid.getColumn(old.getIndex());
          inc.setRightInset(old.getBottomInset());
          inc.setLeftInset(old.getTopInset());
        }
        inc.setIndexFixed(old.isIndexFixed());
        inc.setMinimumWidth(old.getMinimumHeight());
        inc.setTightness(old.getTightness());
        
        rowMap.put(old, inc);
      }
      // Same swap of roles as for left-to-right: columns give the new rows, rows give the new
      // columns.
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        PartitionCellId c = (PartitionCellId)cells.get(n);
        if (c != null) {
          if(c.isSpan()) {
            YList rows = new YList();
            YList columns = new YList();
            for(Iterator spans = c.getCells().iterator(); spans.hasNext(); ) {
              PartitionCellId.Cell cell = (PartitionCellId.Cell)spans.next();
              rows.add((RowDescriptor)columnMap.get(cell.column));
              columns.add((ColumnDescriptor)rowMap.get(cell.row));            
            }
            newCells.set(n, ngrid.createCellSpanId(rows, columns));
          } else {
            newCells.set(n, ngrid.createCellId((RowDescriptor)columnMap.get(c.getColumn()), 
                                   (ColumnDescriptor)rowMap.get(c.getRow())));
          }
        }
      }
    } else if (orientation == LayoutOrientation.BOTTOM_TO_TOP) {
      // Bottom-to-top reverses the rows, swapping top and bottom insets, and reverses the columns
      // unless mirrored.
      ngrid = new PartitionGrid(grid.getRows().size(), grid.getColumns().size());
      int lastColumnIndex = grid.getColumns().size() - 1;
      for (YCursor c = grid.getColumns().cursor(); c.ok(); c.next()) {
        ColumnDescriptor old = (ColumnDescriptor)c.current();

        ColumnDescriptor inc = null;
        if(mirrored) {
          inc = ngrid.getColumn(old.getIndex());
          inc.setRightInset(old.getRightInset());
          inc.setLeftInset(old.getLeftInset());
        } else {
          inc = ngrid.getColumn(lastColumnIndex - old.getIndex());
          inc.setRightInset(old.getLeftInset());
          inc.setLeftInset(old.getRightInset());
        }
        inc.setIndexFixed(old.isIndexFixed());
        inc.setMinimumWidth(old.getMinimumWidth());
        inc.setTightness(old.getTightness());
          
        columnMap.put(old, inc);
      }
      
      int lastRowIndex = grid.getRows().size() - 1;
      for (YCursor c = grid.getRows().cursor(); c.ok(); c.next()) {
        RowDescriptor old = (RowDescriptor)c.current();
        RowDescriptor inc = ngrid.getRow(lastRowIndex - old.getIndex());
        inc.setIndexFixed(old.isIndexFixed());
        inc.setMinimumHeight(old.getMinimumHeight());
        inc.setTopInset(old.getBottomInset());
        inc.setBottomInset(old.getTopInset());
        inc.setTightness(old.getTightness());
        
        rowMap.put(old, inc);
      }
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        PartitionCellId c = (PartitionCellId)cells.get(n);
        if (c != null) {
          if(c.isSpan()) {
            YList rows = new YList();
            YList columns = new YList();
            for(Iterator spans = c.getCells().iterator(); spans.hasNext(); ) {
              PartitionCellId.Cell cell = (PartitionCellId.Cell)spans.next();
              rows.add((RowDescriptor)rowMap.get(cell.row));
              columns.add((ColumnDescriptor)columnMap.get(cell.column));            
            }
            newCells.set(n, ngrid.createCellSpanId(rows, columns));
          } else {
            newCells.set(n, ngrid.createCellId((RowDescriptor)rowMap.get(c.getRow()), 
                                   (ColumnDescriptor)columnMap.get(c.getColumn())));
          }
        }
      }
    }

    // These providers stay registered during the core run and are replaced by the saved originals
    // at the end of doLayout.
    graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, newCells);
    graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(ngrid));
    return ngrid;
  }
  
  /**
   * Creates lanes numbered by creation order and keeps them in a list exposed read-only through
   * getLanes.
   */
  private final class SwimLaneBuilder {
    private final ArrayList lanes = new ArrayList();
    /**
     * Unmodifiable view over lanes; lanes added later show through it.
     */
    private final Collection laneView = Collections.unmodifiableCollection(lanes);
    
    SwimLaneBuilder() {
    }
    
    SwimLaneDescriptor createLane(ColumnDescriptor col) {
      // The lane id is its creation index, starting at 0.
      SwimLaneDescriptor lane = new SwimLaneDescriptor(new Integer(lanes.size()));
      lanes.add(lane);
      lane.setIndexFixed(true);
      // Each lane starts from its column's minimum width, insets and tightness;
      // positionGridDescriptors then adds the widths of neighbouring columns without single-cell
      // nodes.
      lane.setMinimumLaneWidth(col.getMinimumWidth());
      lane.setLeftLaneInset(col.getLeftInset());
      lane.setRightLaneInset(col.getRightInset());
      lane.setLaneTightness(col.getTightness());
      return lane;
    }
    
    Collection getLanes() {
      return laneView;
    }
  }
}
