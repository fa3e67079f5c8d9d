/*
 * Tests OrthogonalEdgeRouter on its own and inside GroupNodeRouterStage and PatchRouterStage. node
 * builds nodes by upper-left corner and size. assertRouted is the common check: each path must
 * start and end on its nodes' borders, every segment must be axis-parallel, and no segment may
 * enter a given node. The scenes range from a single obstacle and a small grouping to seeded
 * random graphs of 64 and 484 nodes, plus degenerate inputs on which the stage must simply return.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

public class OrthogonalEdgeRouterTest {
  private static final double EPS = 1e-6;

  /**
   * Places the node by its upper-left corner, not its centre; callers that want centres call
   * setCenter afterwards.
   */
  private static Node node(LayoutGraph g, double x, double y, double w, double h) {
    Node n = g.createNode();
    g.setSize(n, w, h);
    g.setLocation(n, x, y);
    return n;
  }

  /**
   * True when p lies in the box grown by EPS and within EPS of one of its four sides, so a point
   * deep inside fails, as does one outside.
   */
  private static boolean onBorder(LayoutGraph g, Node n, YPoint p) {
    double x = g.getX(n), y = g.getY(n), r = x + g.getWidth(n), b = y + g.getHeight(n);
    boolean in = p.x >= x - EPS && p.x <= r + EPS && p.y >= y - EPS && p.y <= b + EPS;
    return in && (Math.abs(p.x - x) < EPS || Math.abs(p.x - r) < EPS || Math.abs(p.y - y) < EPS
        || Math.abs(p.y - b) < EPS);
  }

  /** Checks that the path is axis-parallel, starts and ends at its nodes and avoids the node. */
  private static void assertRouted(LayoutGraph g, Edge e, Node avoid) {
    YList path = g.getPathList(e);
    assertTrue(onBorder(g, e.source(), (YPoint) path.first()));
    assertTrue(onBorder(g, e.target(), (YPoint) path.last()));
    YPoint prev = null;
    for (YCursor c = path.cursor(); c.ok(); c.next()) {
      YPoint p = (YPoint) c.current();
      if (prev != null) {
        // the messages are built only on failure, as the 22x22 scene checks paths many times
        boolean axisParallel = Math.abs(prev.x - p.x) < EPS || Math.abs(prev.y - p.y) < EPS;
        assertTrue(axisParallel ? null : "diagonal " + path, axisParallel);
        if (avoid != null) {
          double x0 = Math.min(prev.x, p.x), x1 = Math.max(prev.x, p.x);
          double y0 = Math.min(prev.y, p.y), y1 = Math.max(prev.y, p.y);
          // Strict comparisons against the open box mean a segment running along the avoided
          // node's border passes, while one entering its interior fails.
          boolean crosses = x0 < g.getX(avoid) + g.getWidth(avoid) && x1 > g.getX(avoid)
              && y0 < g.getY(avoid) + g.getHeight(avoid) && y1 > g.getY(avoid);
          assertFalse(crosses ? "passes through a node " + path : null, crosses);
        }
      }
      prev = p;
    }
  }

  @Test
  public void routesAroundObstacleAndOnlySelectedEdges() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // a spans 0 to 30 and c spans 200 to 230 in x, both 0 to 30 in y. The straight line between
    // them at y 15 would pass through the obstacle, which spans x 80 to 95 and y -20 to 50.
    Node a = node(g, 0, 0, 30, 30);
    // thinner than twice the minimum distance, so no grid line runs inside it
    Node obstacle = node(g, 80, -20, 15, 70);
    Node c = node(g, 200, 0, 30, 30);
    Edge e = g.createEdge(a, c);
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.doLayout(g);
    assertRouted(g, e, obstacle);
    YList path = g.getPathList(e);
    double top = Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
    for (YCursor cu = path.cursor(); cu.ok(); cu.next()) {
      top = Math.min(top, ((YPoint) cu.current()).y);
      bottom = Math.max(bottom, ((YPoint) cu.current()).y);
    }
    // it keeps the minimum distance to the obstacle
    assertTrue(top <= -20 - router.getMinimumDistance() + EPS || bottom >= 50 + router.getMinimumDistance() - EPS);

    // The new edge from the obstacle is not marked as selected below; its path, taken before the
    // second run, must come back unchanged.
    Edge other = g.createEdge(obstacle, c);
    YList before = g.getPathList(other);
    YList straight = new YList();
    // Forces e back onto a straight line through the obstacle, so the second run has to route it
    // again.
    straight.add(new YPoint(15, 15));
    straight.add(new YPoint(215, 15));
    g.setPath(e, straight);
    EdgeMap selected = g.createEdgeMap();
    selected.setBool(e, true);
    g.addDataProvider(Layouter.SELECTED_EDGES, selected);
    // With only e marked in SELECTED_EDGES and a sphere of action of 2, the assertions expect e to
    // be routed again and the other edge to keep its path.
    router.setSphereOfAction((byte) 2);
    router.doLayout(g);
    assertEquals(before, g.getPathList(other));
    assertRouted(g, e, obstacle);
  }

  @Test
  public void groupNodeRouterStageRoutesToGroupBorder() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // The group box spans 100 to 300 by 100 to 250 and holds c1 and c2; out lies above and left of
    // it, and out2 below and right.
    final Node group = node(g, 100, 100, 200, 150);
    Node c1 = node(g, 120, 130, 30, 30);
    Node c2 = node(g, 240, 200, 30, 30);
    Node out = node(g, 0, 0, 30, 30);
    Node out2 = node(g, 400, 300, 30, 30);
    Edge toGroup = g.createEdge(out, group);
    Edge fromChild = g.createEdge(c1, out2);
    Edge inner = g.createEdge(c1, c2);
    Edge fromGroup = g.createEdge(group, out2);
    NodeMap isGroup = g.createNodeMap();
    isGroup.setBool(group, true);
    NodeMap parent = g.createNodeMap();
    parent.set(c1, group);
    parent.set(c2, group);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    // Each node is its own id, matching the parent map, which stores the group node itself.
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object n) {
        return n;
      }
    });
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    // Snapshot taken before the stage runs, so that the node count and key set can be compared
    // afterwards.
    int nodes = g.N();
    Set keys = new HashSet(Arrays.asList(g.getDataProviderKeys()));
    new GroupNodeRouterStage(new OrthogonalEdgeRouter()).doLayout(g);

    assertEquals(nodes, g.N());
    // the stage leaves no data provider of its own on the graph
    assertEquals(keys, new HashSet(Arrays.asList(g.getDataProviderKeys())));
    // The group's position and size stay as given: x 100 and height 150.
    assertEquals(100, g.getX(group), EPS);
    assertEquals(150, g.getHeight(group), EPS);
    // Edges at the group must avoid its children: toGroup keeps off c1, while fromGroup and
    // fromChild keep off c2.
    assertRouted(g, toGroup, c1);
    assertRouted(g, fromGroup, c2);
    assertRouted(g, inner, null);
    assertRouted(g, fromChild, c2);
    // No edge may end up as a self-loop after the stage.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertTrue(ec.edge().source() != ec.edge().target());
    }
  }

  @Test
  public void patchRouterStageRoutesLargeGraph() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // A seeded generator makes the scene the same on every run.
    Random r = new Random(9);
    Node[] v = new Node[64];
    // An 8x8 block of nodes, with widths and heights from 20 to 50.
    for (int i = 0; i < 64; i++) {
      // mixed sizes, centred 100 and 80 apart: the first row and column reach below 0
      v[i] = node(g, 0, 0, 20 + r.nextInt(31), 20 + r.nextInt(31));
      g.setCenter(v[i], 100 * (i % 8), 80 * (i / 8));
    }
    // 87 attempts with self-pairs skipped give at most 87 edges, and duplicate pairs are allowed.
    for (int i = 0; i < 87; i++) {
      int a = r.nextInt(64), b = r.nextInt(64);
      if (a != b) {
        g.createEdge(v[a], v[b]);
      }
    }
    PatchRouterStage stage = new PatchRouterStage(new OrthogonalEdgeRouter());
    // a threshold of 5 gives patches of two nodes
    int[] thresholds = {40, 5};
    // The same stage runs twice on the same graph, first with threshold 40 and then 5, and each
    // result is checked against every node except the edge's own ends.
    for (int t = 0; t < thresholds.length; t++) {
      stage.setActivationThreshold(thresholds[t]);
      stage.doLayout(g);
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        for (int i = 0; i < 64; i++) {
          assertRouted(g, e, v[i] == e.source() || v[i] == e.target() ? null : v[i]);
        }
      }
    }

    // 22x22 nodes 90 apart, two thirds of the edges to grid neighbours, at the default threshold:
    // nodes across the border of two touching tiles, or under a tile that walls in an end, are
    // not passed through
    g = new DefaultLayoutGraph();
    // Reseeded so this scene is fixed too; node widths and heights take the values 20, 30, 40 or
    // 50.
    r = new Random(9);
    v = new Node[484];
    for (int i = 0; i < 484; i++) {
      v[i] = node(g, 0, 0, 20 + 10 * r.nextInt(4), 20 + 10 * r.nextInt(4));
      g.setCenter(v[i], 90 * (i % 22), 90 * (i / 22));
    }
    while (g.E() < 661) {
      // When the edge count mod 3 is 2, both ends are random; otherwise b is a's right neighbour
      // (a + 1) or the node below it (a + 22).
      int a = r.nextInt(484), b = g.E() % 3 == 2 ? r.nextInt(484) : a + (r.nextBoolean() ? 1 : 22);
      // Rejects self-loops, indices past 483, and right neighbours across a row end: a = 21 with b
      // = 22 would join the last node of row 0 to the first node of row 1.
      if (a != b && b < 484 && (b != a + 1 || a % 22 != 21)) {
        g.createEdge(v[a], v[b]);
      }
    }
    // Runs at the default threshold, with 661 edges over 484 nodes.
    new PatchRouterStage(new OrthogonalEdgeRouter()).doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      for (int i = 0; i < 484; i++) {
        assertRouted(g, e, v[i] == e.source() || v[i] == e.target() ? null : v[i]);
      }
    }
  }

  @Test(timeout = 10000)
  public void patchRouterStageReturnsWithoutNodeSizes() {
    // an empty graph and nodes of size 0 give tiles of size 0
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    PatchRouterStage stage = new PatchRouterStage(new OrthogonalEdgeRouter());
    // Threshold 0 on an empty graph is the first case, on which the stage must simply return.
    stage.setActivationThreshold(0);
    stage.doLayout(g);
    Node prev = node(g, 0, 0, 0, 0);
    for (int i = 1; i < 10; i++) {
      // Arguments are evaluated left to right, so the edge runs from the old prev to the new node,
      // which then becomes prev. This builds a path of ten zero-size nodes at x 0, 10, ..., 90.
      g.createEdge(prev, prev = node(g, 10 * i, 0, 0, 0));
    }
    // The test passes if this call returns within the timeout; nothing is asserted about the
    // layout.
    stage.doLayout(g);
  }

  @Test
  public void patchTilesAreEmptyWhenEveryNodeIsALongEdgeEndpoint() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    node(g, 0, 0, 30, 30);
    node(g, 100, 0, 30, 30);
    PatchRouterStage stage = new PatchRouterStage(new OrthogonalEdgeRouter());
    // With two unconnected nodes, a provider answering TRUE for every node and a value of 40,
    // buildTiles must return an empty collection.
    assertTrue(stage.buildTiles(g, DataProviders.createConstantDataProvider(Boolean.TRUE), 40).isEmpty());
  }
}
