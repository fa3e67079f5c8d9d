/*
 * Checks the incremental hierarchic layouter and the stages around it on small hand-built graphs.
 * The areas covered are layering and routing, swim lanes, partition grids (plain, with groups,
 * under orientation and with order optimisation), top-level groups turned into lanes, nested
 * groups and room for labels. Each test builds a DefaultLayoutGraph through nodes() and registers
 * data providers under the layouter's keys. It then runs doLayout and reads back node boxes, edge
 * paths and the computed values of the lane, row and column descriptors. The private helpers hold
 * the geometric checks, all with the tolerance EPS.
 */
package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.FreeEdgeLabelModel;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.OrientationLayouter;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.DataProviderAdapter;
import y.util.DataProviders;
import y.util.Maps;

public class HierarchicLayoutTest {
  /**
   * Slack for floating-point comparisons, so boxes that touch exactly, or lie on a bound after
   * rounding, still pass.
   */
  private static final double EPS = 1e-6;
  /**
   * Maps each node to itself; registered as the node id provider so the parent maps can store Node
   * objects directly as parent ids.
   */
  private static final DataProviderAdapter IDS = new DataProviderAdapter() {
    public Object get(Object n) {
      return n;
    }
  };

  /**
   * Creates n nodes 20 high whose width alternates between 30 (even i) and 40 (odd i), at x = 7 *
   * i, y = 0. Node 3, for example, is 40 x 20 at (21, 0). Because the start boxes overlap, the
   * layouter has to separate them.
   */
  private static Node[] nodes(LayoutGraph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30 + 10 * (i % 2), 20);
      g.setLocation(v[i], 7 * i, 0);
    }
    return v;
  }

  /**
   * Compares each pair i < j once. Two boxes count as apart when one lies wholly left of, right
   * of, above or below the other, with EPS slack. The failure message names both indices.
   */
  private static void assertNoOverlaps(LayoutGraph g, Node[] v) {
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        boolean apart = g.getX(v[i]) + g.getWidth(v[i]) <= g.getX(v[j]) + EPS
            || g.getX(v[j]) + g.getWidth(v[j]) <= g.getX(v[i]) + EPS
            || g.getY(v[i]) + g.getHeight(v[i]) <= g.getY(v[j]) + EPS
            || g.getY(v[j]) + g.getHeight(v[j]) <= g.getY(v[i]) + EPS;
        assertTrue("nodes " + i + " and " + j + " overlap", apart);
      }
    }
  }

  /**
   * Walks the points of each edge's path list and requires every consecutive pair to share x or y
   * within EPS. A path with fewer than two points is not checked.
   */
  private static void assertOrthogonal(LayoutGraph g) {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YList path = g.getPathList(ec.edge());
      YPoint prev = null;
      for (YCursor c = path.cursor(); c.ok(); c.next()) {
        YPoint p = (YPoint) c.current();
        if (prev != null) {
          assertTrue("diagonal segment " + path, Math.abs(prev.x - p.x) < EPS || Math.abs(prev.y - p.y) < EPS);
        }
        prev = p;
      }
    }
  }

  /**
   * True when the node's horizontal extent lies in [left, left + width], widened by EPS on both
   * sides. With left 100 and width 50, a node at x 100 that is 40 wide ends at 140 <= 150 and
   * passes.
   */
  private static boolean insideX(LayoutGraph g, Node n, double left, double width) {
    return g.getX(n) >= left - EPS && g.getX(n) + g.getWidth(n) <= left + width + EPS;
  }

  /**
   * Vertical counterpart of insideX, using the node's y and height.
   */
  private static boolean insideY(LayoutGraph g, Node n, double top, double height) {
    return g.getY(n) >= top - EPS && g.getY(n) + g.getHeight(n) <= top + height + EPS;
  }

  /**
   * Lays out a DAG in which node 0 reaches every other node, with orthogonal routing and a node
   * distance of 45. It then adds the edge 5 -> 0 to close a cycle and lays out again without
   * orthogonal routing.
   */
  @Test
  public void layeredLayoutOfDagAndCycle() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 6);
    // Pairs are {source, target} indices. Edges 0 -> 3 and 0 -> 4 skip layers, so long edges have
    // to be routed too.
    int[][] es = {{0, 1}, {0, 2}, {1, 3}, {0, 3}, {3, 4}, {0, 4}, {4, 5}, {2, 5}};
    for (int i = 0; i < es.length; i++) {
      g.createEdge(v[es[i][0]], v[es[i][1]]);
    }
    IncrementalHierarchicLayouter ihl = new IncrementalHierarchicLayouter();
    ihl.setOrthogonallyRouted(true);
    ihl.setNodeToNodeDistance(45);
    ihl.doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Every edge must point strictly downward: the source's bottom lies above the target's top,
      // so no edge stays within one layer.
      assertTrue(g.getY(e.source()) + g.getHeight(e.source()) < g.getY(e.target()));
      YList path = g.getPathList(e);
      // The path starts within 20.1 of the source's center x. Nodes are at most 40 wide, so this
      // keeps the first point over the source's horizontal extent.
      assertEquals(g.getCenterX(e.source()), ((YPoint) path.first()).x, 20.1);
    }
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        // Nodes with equal center y are taken to share a layer. Their clear gap is the distance
        // between centers minus half of both widths: centers 100 and 185 with widths 30 and 40
        // give 85 - 35 = 50, which is >= 45.
        if (Math.abs(g.getCenterY(v[i]) - g.getCenterY(v[j])) < EPS) {
          double gap = Math.abs(g.getCenterX(v[i]) - g.getCenterX(v[j]))
              - (g.getWidth(v[i]) + g.getWidth(v[j])) / 2;
          assertTrue(gap >= 45 - EPS);
        }
      }
    }
    assertNoOverlaps(g, v);
    assertOrthogonal(g);

    // a cycle: one edge is reversed, the others still point down
    Edge back = g.createEdge(v[5], v[0]);
    // Routing is no longer orthogonal in this run, so assertOrthogonal is not applied again.
    ihl.setOrthogonallyRouted(false);
    ihl.doLayout(g);
    assertNoOverlaps(g, v);
    // Node 0 stays above node 5, so the new edge 5 -> 0 is the one laid out against the flow.
    assertTrue(g.getCenterY(v[5]) > g.getCenterY(v[0]));
    YList path = g.getPathList(back);
    // The back edge's path starts at the lower node 5 and ends at node 0 above it.
    assertTrue(((YPoint) path.first()).y > ((YPoint) path.last()).y);
  }

  @Test
  public void swimLanesKeepTheirNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 7);
    // Six edges i -> (3i + 1) mod 7, for example 2 -> 0 and 4 -> 6.
    for (int i = 0; i + 1 < v.length; i++) {
      g.createEdge(v[i], v[(i * 3 + 1) % v.length]);
    }
    SwimLaneDescriptor[] lanes = new SwimLaneDescriptor[3];
    for (int i = 0; i < 3; i++) {
      // Lane ids are the Integers 0 to 2. The insets 5 and 7 add up to the 12 taken off the lane
      // width below.
      lanes[i] = new SwimLaneDescriptor(new Integer(i));
      lanes[i].setLeftLaneInset(5);
      lanes[i].setRightLaneInset(7);
    }
    lanes[1].setMinimumLaneWidth(300);
    // Only lanes 0 and 2 may move, so lane 1, which also has a minimum width of 300, is expected
    // to keep index 1.
    lanes[0].setIndexFixed(false);
    lanes[2].setIndexFixed(false);
    NodeMap laneMap = g.createNodeMap();
    for (int i = 0; i < v.length; i++) {
      // Lane (2i) mod 3: nodes 0, 3 and 6 go to lane 0, nodes 2 and 5 to lane 1, and nodes 1 and 4
      // to lane 2.
      laneMap.set(v[i], lanes[(i * 2) % 3]);
    }
    g.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, laneMap);
    new IncrementalHierarchicLayouter().doLayout(g);

    assertEquals(1, lanes[1].getComputedLaneIndex());
    assertTrue(lanes[1].getComputedLaneWidth() >= 300);
    for (int i = 0; i < v.length; i++) {
      SwimLaneDescriptor d = lanes[(i * 2) % 3];
      // The node must fit between the lane's position plus the left inset 5 and its right end
      // minus the right inset 7.
      assertTrue(insideX(g, v[i], d.getComputedLanePosition() + 5, d.getComputedLaneWidth() - 12));
    }
    SwimLaneDescriptor[] byIndex = new SwimLaneDescriptor[3];
    for (int i = 0; i < 3; i++) {
      // Inverts the computed indices so byIndex lists the lanes from left to right.
      byIndex[lanes[i].getComputedLaneIndex()] = lanes[i];
    }
    for (int i = 0; i + 1 < 3; i++) {
      // Neighbouring lanes must not overlap: each one ends at or before the next one starts.
      assertTrue(byIndex[i].getComputedLanePosition() + byIndex[i].getComputedLaneWidth()
          <= byIndex[i + 1].getComputedLanePosition() + EPS);
    }
  }

  @Test
  public void partitionGridPlacesNodesInCells() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 6);
    // Two rows and two columns. Row 0 must be at least 100 high and column 1 has a left inset of
    // 10.
    PartitionGrid grid = new PartitionGrid(2, 2);
    grid.getRow(0).setMinimumHeight(100);
    grid.getColumn(1).setLeftInset(10);
    NodeMap cells = g.createNodeMap();
    // {row, column} per node. Cells (0, 0) and (1, 1) each hold two nodes.
    int[][] rc = {{0, 0}, {0, 1}, {1, 0}, {1, 1}, {1, 1}, {0, 0}};
    for (int i = 0; i < v.length; i++) {
      cells.set(v[i], grid.createCellId(rc[i][0], rc[i][1]));
    }
    g.createEdge(v[0], v[3]);
    g.createEdge(v[3], v[5]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[4], v[1]);
    // The same grid object is returned for every lookup, while the cell map gives each node its
    // own cell id.
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
    // The stage wraps the hierarchic layouter, so the layout runs through the stage rather than
    // through ihl directly.
    PartitionGridLayoutStage stage = new PartitionGridLayoutStage();
    IncrementalHierarchicLayouter ihl = new IncrementalHierarchicLayouter();
    ihl.setOrthogonallyRouted(true);
    stage.setCoreLayouter(ihl);
    stage.doLayout(g);

    // Each node must lie inside the computed bounds of both its row and its column.
    for (int i = 0; i < v.length; i++) {
      RowDescriptor row = grid.getRow(rc[i][0]);
      ColumnDescriptor col = grid.getColumn(rc[i][1]);
      assertTrue(insideX(g, v[i], col.getComputedPosition(), col.getComputedWidth()));
      assertTrue(insideY(g, v[i], row.getComputedPosition(), row.getComputedHeight()));
    }
    assertTrue(grid.getRow(0).getComputedHeight() >= 100);
    // Rows are stacked with no gap: row 1 starts exactly where row 0 ends. Columns, checked below,
    // only have to be in order and may leave space between them.
    assertEquals(grid.getRow(0).getComputedPosition() + grid.getRow(0).getComputedHeight(),
        grid.getRow(1).getComputedPosition(), EPS);
    assertTrue(grid.getColumn(0).getComputedPosition() + grid.getColumn(0).getComputedWidth()
        <= grid.getColumn(1).getComputedPosition() + EPS);
    assertOrthogonal(g);
  }

  /**
   * No cell provider is registered at all. Node 2 has no edges. All three nodes are still expected
   * inside column 0.
   */
  @Test
  public void nodesWithoutCellsGoToTheFirstCell() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 3);
    g.createEdge(v[0], v[1]);
    PartitionGrid grid = new PartitionGrid(1, 2);
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    PartitionGridLayoutStage stage = new PartitionGridLayoutStage();
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    stage.doLayout(g);
    ColumnDescriptor col = grid.getColumn(0);
    for (int i = 0; i < v.length; i++) {
      assertTrue(insideX(g, v[i], col.getComputedPosition(), col.getComputedWidth()));
    }
  }

  @Test
  public void groupStaysInTheRowOfItsChildren() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    PartitionGrid grid = new PartitionGrid(2, 1);
    NodeMap cells = g.createNodeMap();
    NodeMap isGroup = g.createNodeMap();
    NodeMap parent = g.createNodeMap();
    // Node 0 is a group holding nodes 1 and 2, both in cell (0, 0). The group has no cell of its
    // own, while node 3 sits in row 1.
    isGroup.setBool(v[0], true);
    parent.set(v[1], v[0]);
    parent.set(v[2], v[0]);
    cells.set(v[1], grid.createCellId(0, 0));
    cells.set(v[2], grid.createCellId(0, 0));
    cells.set(v[3], grid.createCellId(1, 0));
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[3]);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    // Parent entries are Node objects, and IDS makes each node's id the node itself, so the two
    // agree.
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, IDS);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
    PartitionGridLayoutStage stage = new PartitionGridLayoutStage();
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    stage.doLayout(g);
    RowDescriptor row = grid.getRow(0);
    // The group, which has no cell, has to lie vertically within row 0, the row of its children.
    assertTrue(insideY(g, v[0], row.getComputedPosition(), row.getComputedHeight()));
    assertTrue(insideY(g, v[3], grid.getRow(1).getComputedPosition(), grid.getRow(1).getComputedHeight()));
  }

  @Test
  public void partitionGridUnderOrientation() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 5);
    PartitionGrid grid = new PartitionGrid(2, 2);
    NodeMap cells = g.createNodeMap();
    int[][] rc = {{0, 0}, {0, 1}, {1, 0}, {1, 1}, {1, 1}};
    for (int i = 0; i < v.length; i++) {
      cells.set(v[i], grid.createCellId(rc[i][0], rc[i][1]));
    }
    g.createEdge(v[0], v[3]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[4], v[0]);
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
    PartitionGridLayoutStage stage = new PartitionGridLayoutStage();
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    // The partition stage runs inside an OrientationLayouter set to left-to-right with mirroring.
    // The checks expect the computed row and column bounds to match the final, transformed node
    // coordinates.
    OrientationLayouter ol = new OrientationLayouter(stage);
    ol.setOrientation(OrientationLayouter.LEFT_TO_RIGHT);
    ol.setMirrorMask(OrientationLayouter.MIRROR_LEFT_TO_RIGHT);
    ol.doLayout(g);
    for (int i = 0; i < v.length; i++) {
      RowDescriptor row = grid.getRow(rc[i][0]);
      ColumnDescriptor col = grid.getColumn(rc[i][1]);
      assertTrue(insideX(g, v[i], col.getComputedPosition(), col.getComputedWidth()));
      assertTrue(insideY(g, v[i], row.getComputedPosition(), row.getComputedHeight()));
    }
  }

  @Test
  public void gridOrderOptimisation() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 4);
    // Anonymous subclass that switches on both row and column order optimisation.
    PartitionGrid grid = new PartitionGrid(2, 3) {
      public boolean isRowOrderOptimizationEnabled() {
        return true;
      }

      public boolean isColumnOrderOptimizationEnabled() {
        return true;
      }
    };
    // Descriptor references are taken before the layout, so afterwards they still name the same
    // row and columns, and getIndex gives their new position.
    RowDescriptor row0 = grid.getRow(0);
    ColumnDescriptor col0 = grid.getColumn(0), col1 = grid.getColumn(1), col2 = grid.getColumn(2);
    NodeMap cells = g.createNodeMap();
    cells.set(v[0], grid.createCellId(0, 0));
    cells.set(v[1], grid.createCellId(1, 2));
    cells.set(v[2], grid.createCellId(1, 1));
    cells.set(v[3], grid.createCellId(0, 2));
    // edges lead from row 1 up to row 0 and connect columns 2 and 0
    g.createEdge(v[1], v[0]);
    g.createEdge(v[3], v[0]);
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
    // Column 0 is pinned to index 0 before the layout runs.
    col0.setIndexFixed(true);
    PartitionGridLayoutStage stage = new PartitionGridLayoutStage();
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    stage.doLayout(g);

    // Row 0 moves to index 1. The following comparison holds only if getRow(0) now yields the
    // other row, which is placed above it.
    assertEquals(1, row0.getIndex());
    assertTrue(row0.getComputedPosition() > grid.getRow(0).getComputedPosition());
    assertEquals(0, col0.getIndex());
    // Column 2, which is linked to column 0, moves next to it, and the edgeless column 1 goes to
    // the end.
    assertEquals(1, col2.getIndex());
    assertEquals(2, col1.getIndex());
    assertTrue(col1.getComputedPosition() > col2.getComputedPosition());
    assertTrue(insideX(g, v[2], col1.getComputedPosition(), col1.getComputedWidth()));
    // After the swap v1's row is on top, so the edge v1 -> v0 points downward.
    assertTrue(g.getY(v[1]) < g.getY(v[0]));
  }

  @Test
  public void topLevelGroupsBecomeLanes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 7);
    // Nodes 5 and 6 become groups g1 and g2. Moving g2 to x = 500, right of g1 at x = 35, lets
    // from-sketch ordering put g1's lane first.
    Node g1 = v[5], g2 = v[6];
    NodeMap isGroup = g.createNodeMap();
    NodeMap parent = g.createNodeMap();
    isGroup.setBool(g1, true);
    isGroup.setBool(g2, true);
    g.setLocation(g2, 500, 0);
    parent.set(v[0], g1);
    parent.set(v[1], g1);
    parent.set(v[2], g2);
    parent.set(v[3], g2);
    parent.set(v[4], g2);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[2], v[1]);
    g.createEdge(v[3], v[4]);
    // The edge ends at group g2 itself, not at one of its children.
    g.createEdge(v[1], g2);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, IDS);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    TopLevelGroupToSwimlaneStage stage = new TopLevelGroupToSwimlaneStage();
    stage.setSpacing(20);
    stage.setFromSketchSwimlaneOrderingEnabled(true);
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    stage.doLayout(g);

    // Top-level groups become adjacent lanes: g2 starts exactly the spacing of 20 past g1's right
    // edge, and their tops align.
    assertEquals(g.getX(g1) + g.getWidth(g1) + 20, g.getX(g2), EPS);
    assertEquals(g.getY(g1), g.getY(g2), EPS);
    for (int i = 0; i < 5; i++) {
      Node p = (Node) parent.get(v[i]);
      assertTrue(insideX(g, v[i], g.getX(p), g.getWidth(p)));
      assertTrue(insideY(g, v[i], g.getY(p), g.getHeight(p)));
    }
  }

  @Test
  public void emptyTopLevelGroupGoesRightOfAllLanes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 5);
    NodeMap isGroup = g.createNodeMap();
    NodeMap parent = g.createNodeMap();
    // Group 3 holds node 0 and group 4 is empty. Nodes 1 and 2 belong to no group.
    isGroup.setBool(v[3], true);
    isGroup.setBool(v[4], true);
    parent.set(v[0], v[3]);
    // the ungrouped nodes 1 and 2 pull their lane right of the lane of group 3
    g.createEdge(v[1], v[0]);
    g.createEdge(v[2], v[0]);
    g.createEdge(v[0], v[2]);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, IDS);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    TopLevelGroupToSwimlaneStage stage = new TopLevelGroupToSwimlaneStage();
    stage.setSpacing(10);
    stage.setCoreLayouter(new IncrementalHierarchicLayouter());
    stage.doLayout(g);
    for (int i = 0; i < 4; i++) {
      // Every node other than the empty group must end at least the spacing of 10 left of group 4.
      assertTrue(g.getX(v[i]) + g.getWidth(v[i]) + 10 <= g.getX(v[4]) + EPS);
    }
  }

  @Test
  public void nestedGroupsEncloseTheirChildren() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = nodes(g, 6);
    NodeMap isGroup = g.createNodeMap();
    // The parent map is a hashed node map rather than one created by the graph. Group 4 holds node
    // 0 and group 5, and group 5 holds node 1.
    NodeMap parent = Maps.createHashedNodeMap();
    isGroup.setBool(v[4], true);
    isGroup.setBool(v[5], true);
    parent.set(v[0], v[4]);
    parent.set(v[1], v[5]);
    parent.set(v[5], v[4]);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[3], v[0]);
    g.createEdge(v[3], v[2]);
    // This edge ends at the inner group 5 itself.
    g.createEdge(v[2], v[5]);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, IDS);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    IncrementalHierarchicLayouter ihl = new IncrementalHierarchicLayouter();
    ihl.setOrthogonallyRouted(true);
    ihl.doLayout(g);
    for (int i = 0; i < 6; i++) {
      Node p = (Node) parent.get(v[i]);
      if (p != null) {
        // Shrinking the parent by 1 on each side requires a margin of at least 1 between each
        // child and its group's border.
        assertTrue(insideX(g, v[i], g.getX(p) + 1, g.getWidth(p) - 2));
        assertTrue(insideY(g, v[i], g.getY(p) + 1, g.getHeight(p) - 2));
      }
    }
    // groups keep clear of the nodes outside them
    assertNoOverlaps(g, new Node[] {v[4], v[2], v[3]});
    assertNoOverlaps(g, new Node[] {v[5], v[0], v[2], v[3]});
    assertOrthogonal(g);
  }

  @Test
  public void labelsGetRoom() {
    // Both are final so the anonymous label below can read node 1's current box.
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] v = nodes(g, 4);
    g.createEdge(v[0], v[1]);
    Edge labeled2 = g.createEdge(v[0], v[2]);
    Edge labeled = g.createEdge(v[0], v[3]);
    // a label of 50 x 12 right of node 1
    g.setLabelLayout(v[1], new NodeLabelLayout[] {new NodeLabelLayout() {
      public YRectangle getBox() {
        return new YRectangle(g.getX(v[1]) + g.getWidth(v[1]), g.getY(v[1]), 50, 12);
      }
      public NodeLabelModel getLabelModel() {
        return null;
      }
      public Object getModelParameter() {
        return null;
      }
      public void setModelParameter(Object p) {
      }
    }});
    // Both edge labels use the free model with a 40 x 30 box. The box at the origin is only a
    // starting value.
    EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
    label.setEdgeLabelModel(new FreeEdgeLabelModel());
    label.setBox(new YRectangle(0, 0, 40, 30));
    g.setLabelLayout(labeled, new EdgeLabelLayout[] {label});
    EdgeLabelLayoutImpl label2 = new EdgeLabelLayoutImpl();
    label2.setEdgeLabelModel(new FreeEdgeLabelModel());
    label2.setBox(new YRectangle(0, 0, 40, 30));
    g.setLabelLayout(labeled2, new EdgeLabelLayout[] {label2});
    IncrementalHierarchicLayouter ihl = new IncrementalHierarchicLayouter();
    // A node distance of only 5 means the room around labels has to come from label handling, not
    // from spacing.
    ihl.setNodeToNodeDistance(5);
    ihl.setConsiderNodeLabelsEnabled(true);
    ihl.setIntegratedEdgeLabelingEnabled(true);
    ihl.doLayout(g);

    YRectangle box = g.getLabelLayout(v[1])[0].getBox();
    // The label's final top-left is recovered through its model from the edge's layout, both end
    // nodes and the model parameter.
    YPoint at = label.getLabelModel().getLabelPlacement(label.getBox(), g.getLayout(labeled),
        g.getLayout(v[0]), g.getLayout(v[3]), label.getModelParameter());
    for (int i = 0; i < v.length; i++) {
      if (i > 1) {
        // Nodes 2 and 3 must lie either right of node 1's label plus the distance 5, or wholly
        // left of node 1.
        assertTrue(g.getX(v[i]) >= box.getX() + box.getWidth() + 5 - EPS || g.getX(v[i]) + g.getWidth(v[i]) <= g.getX(v[1]));
      }
      // The 40 x 30 edge label must not overlap any node. Touching edges count as apart.
      boolean apart = at.x >= g.getX(v[i]) + g.getWidth(v[i]) || at.x + 40 <= g.getX(v[i])
          || at.y >= g.getY(v[i]) + g.getHeight(v[i]) || at.y + 30 <= g.getY(v[i]);
      assertTrue("edge label on node " + i, apart);
    }
    // The label lies below node 0's bottom edge.
    assertTrue(at.y >= g.getY(v[0]) + g.getHeight(v[0]) - EPS);
    // the two labels below node 0 do not overlap
    YPoint at2 = label2.getLabelModel().getLabelPlacement(label2.getBox(), g.getLayout(labeled2),
        g.getLayout(v[0]), g.getLayout(v[2]), label2.getModelParameter());
    // The two edge labels below node 0 must be disjoint in one direction or the other.
    assertTrue(at.x >= at2.x + 40 || at2.x >= at.x + 40 || at.y >= at2.y + 30 || at2.y >= at.y + 30);
  }
}
