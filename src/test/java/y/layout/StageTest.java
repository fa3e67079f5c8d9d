/*
 * Tests stage layouters that wrap a core or run on their own: label data translation, self-loop
 * routing, sequential and subgraph runs, component placement, the canonic multi-stage pipeline,
 * greedy labeling, group hiding, bend removal and minimum node size. Each test builds a small
 * DefaultLayoutGraph and runs a stage, often around an anonymous core that records what it sees in
 * a final array. The test then checks the geometry or graph that remains. ColumnLayouter and its
 * run counter from LayoutTestSupport give predictable coordinates and counts.
 */
package y.layout;

import static org.junit.Assert.*;

import java.util.Iterator;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;

public class StageTest extends LayoutTestSupport {

  @Test
  public void labelLayoutTranslatorHandsLabelsToTheCoreAndWritesThemBack() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node s = node(g, 0, 0, 20, 20);
    Node t = node(g, 200, 0, 20, 20);
    final Edge e = g.createEdge(s, t);
    FreeEdgeLabelModel m = new FreeEdgeLabelModel();
    EdgeLabelLayoutImpl l = edgeLabel(g, e, m, 10, 10);
    l.setPreferredPlacement((byte) 2);
    // A one-element array lets the anonymous core hand its input back to the test.
    final LabelLayoutData[][] seen = new LabelLayoutData[1][];
    LabelLayoutTranslator llt = new LabelLayoutTranslator();
    llt.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        LabelLayoutData[] d = (LabelLayoutData[]) graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY).get(e);
        seen[0] = d;
        // relative to the source node's center (10, 10)
        d[0].setLocation(90, 30);
      }
    });
    llt.doLayout(g);
    assertEquals(1, seen[0].length);
    // The label's preferred placement and width reach the core unchanged in the data.
    assertEquals(2, seen[0][0].getPreferredPlacement());
    assertEquals(10, seen[0][0].getWidth(), 0);
    // The translator removes its provider after the run.
    assertNull(g.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY));
    YPoint p = m.getLabelPlacement(l.getBox(), g.getLayout(e), g.getLayout(s), g.getLayout(t), l.getModelParameter());
    // Data at (90, 30) relative to the source center (10, 10) puts the label's corner at (100,
    // 40).
    assertEquals(100, p.x, 1e-9);
    assertEquals(40, p.y, 1e-9);
  }

  @Test
  public void selfLoopsGetOrthogonalRoutesInEachStyle() {
    // Both style values are tried; only the orthogonal style is checked for axis-parallel
    // segments.
    for (byte style = 0; style <= 1; style++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node v = node(g, 100, 100, 60, 40);
      Edge loop1 = g.createEdge(v, v);
      Edge loop2 = g.createEdge(v, v);
      SelfLoopLayouter sll = new SelfLoopLayouter();
      sll.setLayoutStyle(style);
      sll.doLayout(g);
      for (int k = 0; k < 2; k++) {
        YList path = g.getPathList(k == 0 ? loop1 : loop2);
        // Each loop path must have at least five points, including its two ends.
        assertTrue(path.size() >= 5);
        YPoint first = (YPoint) path.first();
        YPoint last = (YPoint) path.last();
        // both ends lie on the node border
        assertTrue(onBorder(g.getRectangle(v), first) && onBorder(g.getRectangle(v), last));
        YPoint prev = null;
        for (Iterator it = path.iterator(); it.hasNext();) {
          YPoint p = (YPoint) it.next();
          if (prev != null && style == SelfLoopLayouter.STYLE_ORTHOGONAL) {
            assertTrue(prev.x == p.x || prev.y == p.y);
          }
          // Inner points, meaning neither the first nor the last, must not lie strictly inside the
          // node.
          if (prev != null && it.hasNext()) {
            assertFalse(g.getRectangle(v).contains(p.x, p.y) && !onBorder(g.getRectangle(v), p));
          }
          prev = p;
        }
      }
      // Two loops on the same node must get different paths.
      assertFalse(g.getPathList(loop1).equals(g.getPathList(loop2)));
    }
  }

  private static boolean onBorder(YRectangle r, YPoint p) {
    // The point must lie within the box and within 1e-9 of one of its four sides.
    boolean inX = p.x >= r.x - 1e-9 && p.x <= r.x + r.width + 1e-9;
    boolean inY = p.y >= r.y - 1e-9 && p.y <= r.y + r.height + 1e-9;
    return inX && inY && (Math.abs(p.x - r.x) < 1e-9 || Math.abs(p.x - r.x - r.width) < 1e-9
        || Math.abs(p.y - r.y) < 1e-9 || Math.abs(p.y - r.y - r.height) < 1e-9);
  }

  @Test
  public void sequentialRunsInOrderAndSubgraphLaysOutOnlyTheMarkedNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 500, 500, 30, 30);
    Node b = node(g, 500, 500, 30, 30);
    Node c = node(g, 700, 700, 30, 30);
    g.createEdge(a, b);
    g.createEdge(b, c);
    NodeMap sel = g.createNodeMap();
    // Only a and b are marked, so the subgraph core lays out just those two, and c keeps (700,
    // 700).
    sel.setBool(a, true);
    sel.setBool(b, true);
    g.addDataProvider(Layouter.SELECTED_NODES, sel);
    ColumnLayouter core = new ColumnLayouter();
    SequentialLayouter seq = new SequentialLayouter();
    seq.appendLayouter(new SubgraphLayouter(core));
    // This second layouter runs after the subgraph step and shifts every node 1 to the right.
    seq.appendLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        for (y.base.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          graph.setLocation(nc.node(), graph.getX(nc.node()) + 1, graph.getY(nc.node()));
        }
      }
    });
    assertTrue(seq.canLayout(g));
    seq.doLayout(g);
    // ColumnLayouter puts a at (0, 0) and b at (0, 60), and the shift adds 1 to x; c only gets the
    // shift, giving (701, 700).
    assertEquals(new YPoint(1, 0), g.getLocation(a));
    assertEquals(new YPoint(1, 60), g.getLocation(b));
    assertEquals(new YPoint(701, 700), g.getLocation(c));
    // The subgraph step restores all nodes and edges, and the core runs once.
    assertEquals(3, g.nodeCount());
    assertEquals(2, g.edgeCount());
    assertEquals(1, core.runs);
  }

  @Test
  public void componentLayouterSeparatesComponents() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 0, 0, 30, 30);
    Node c = node(g, 0, 0, 30, 30);
    Node d = node(g, 0, 0, 30, 30);
    g.createEdge(a, b);
    g.createEdge(c, d);
    ComponentLayouter cl = new ComponentLayouter();
    cl.setComponentSpacing(20);
    ColumnLayouter core = new ColumnLayouter();
    cl.setCoreLayouter(core);
    cl.doLayout(g);
    // Two components give two core runs, each a 30 + 30 + 30 = 90-high column.
    assertEquals(2, core.runs);
    java.awt.geom.Rectangle2D r1 = LayoutTool.getBoundingBox(g, new y.base.NodeList(new Node[]{a, b}).nodes());
    java.awt.geom.Rectangle2D r2 = LayoutTool.getBoundingBox(g, new y.base.NodeList(new Node[]{c, d}).nodes());
    assertEquals(90, r1.getHeight(), 1e-9);
    assertEquals(90, r2.getHeight(), 1e-9);
    // Growing one box by 10 on each side still leaves it clear of the other, so the components are
    // at least 10 apart.
    r1.setFrame(r1.getX() - 10, r1.getY() - 10, r1.getWidth() + 20, r1.getHeight() + 20);
    assertFalse(r1.intersects(r2));
    // a graph without components is left alone; the core never sees it
    cl.doLayout(new DefaultLayoutGraph());
    assertEquals(2, core.runs);
  }

  @Test
  public void componentLayouterHonoursGivenIdsAndGrid() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 25, 25);
    Node b = node(g, 0, 0, 25, 25);
    NodeMap ids = g.createNodeMap();
    // Different given ids make a and b separate components.
    ids.set(a, new Integer(1));
    ids.set(b, new Integer(2));
    g.addDataProvider(ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY, ids);
    ComponentLayouter cl = new ComponentLayouter();
    cl.setGridSpacing(10);
    cl.setComponentSpacing(0);
    cl.doLayout(g);
    assertFalse(overlap(g.getRectangle(a), g.getRectangle(b)));
    // With a grid spacing of 10, b's corner lies on the grid.
    assertEquals(0, g.getX(b) % 10, 1e-9);
    assertEquals(0, g.getY(b) % 10, 1e-9);
  }

  @Test
  public void canonicMultiStageLayouterRunsCoreInsideItsStages() {
    final int[] cores = new int[1];
    CanonicMultiStageLayouter cmsl = new CanonicMultiStageLayouter() {
      protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
      }

      protected void doLayoutCore(LayoutGraph graph) {
        cores[0]++;
        // the core never sees self-loops or parallel edges
        assertEquals(1, graph.edgeCount());
        new ColumnLayouter().doLayout(graph);
      }
    };
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 0, 0, 30, 30);
    // The graph has a->b, b->a, two more a->b and a self-loop, five edges in all, but the core
    // must see only one.
    Edge e1 = g.createEdge(a, b);
    Edge e2 = g.createEdge(b, a);
    g.createEdge(a, b);
    Edge e4 = g.createEdge(a, b);
    Edge loop = g.createEdge(a, a);
    assertTrue(cmsl.getSelfLoopLayouter() instanceof SelfLoopLayouter);
    assertTrue(cmsl.getComponentLayouter() instanceof ComponentLayouter);
    cmsl.doLayout(g);
    assertEquals(1, cores[0]);
    // All five edges are back after the run, and the self-loop has bends.
    assertEquals(5, g.edgeCount());
    assertTrue(g.getPointList(loop).size() > 0);
    // the parallel edges run beside their representative, with their ends inside their nodes
    assertFalse(g.getSourcePointAbs(e1).equals(g.getTargetPointAbs(e2)));
    assertTrue(g.getRectangle(a).contains(g.getSourcePointAbs(e4)) && g.getRectangle(b).contains(g.getTargetPointAbs(e4)));

    // With only the core enabled, the core meets all five edges and its own assertion throws; the
    // graph must still hold five edges afterwards.
    cmsl.enableOnlyCore();
    try {
      cmsl.doLayout(g);
      fail("core saw all edges");
    } catch (AssertionError expected) {
      assertEquals(5, g.edgeCount());
    }
  }

  @Test
  public void greedyLabelingAvoidsOverlaps() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node s1 = node(g, 0, 0, 20, 20);
    Node t1 = node(g, 200, 0, 20, 20);
    // The second edge runs 4 below the first, so labels along both collide unless greedy labeling
    // moves them apart.
    Node s2 = node(g, 0, 4, 20, 20);
    Node t2 = node(g, 200, 4, 20, 20);
    Edge e1 = g.createEdge(s1, t1);
    Edge e2 = g.createEdge(s2, t2);
    SliderEdgeLabelModel m = new SliderEdgeLabelModel(SliderEdgeLabelModel.SIDE_SLIDER);
    EdgeLabelLayoutImpl l1 = edgeLabel(g, e1, m, 60, 10);
    EdgeLabelLayoutImpl l2 = edgeLabel(g, e2, m, 60, 10);
    YList labels = new YList();
    labels.add(l1);
    labels.add(l2);
    y.layout.labeling.GreedyMISLabeling gl = new y.layout.labeling.GreedyMISLabeling();
    // Labels are asked to keep clear of nodes as well.
    gl.setRemoveNodeOverlaps(true);
    gl.label(g, new YList(), labels);
    // Boxes are recomputed from the chosen parameters before the overlap check.
    place(g, e1, l1);
    place(g, e2, l2);
    assertFalse(overlap(l1.getBox(), l2.getBox()));
  }

  @Test
  public void groupsStayTogetherAndAreHiddenFromTheCore() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node group = node(g, 0, 0, 10, 10);
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 0, 0, 30, 30);
    Node c = node(g, 0, 0, 30, 30);
    NodeMap isGroup = g.createNodeMap();
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    // Every node is its own id; only a and b get a parent.
    for (y.base.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      ids.set(nc.node(), nc.node());
    }
    isGroup.setBool(group, true);
    parents.set(a, group);
    parents.set(b, group);
    g.addDataProvider(y.layout.grouping.GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(y.layout.grouping.GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    final int[] seen = new int[2];
    CanonicMultiStageLayouter cmsl = new CanonicMultiStageLayouter() {
      protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
      }

      protected void doLayoutCore(LayoutGraph graph) {
        seen[0] += graph.nodeCount();
        seen[1] += graph.contains(group) ? 1 : 0;
        new ColumnLayouter().doLayout(graph);
      }
    };
    cmsl.doLayout(g);
    // a, b and c are separate components for the core; the group is never seen
    assertEquals(3, seen[0]);
    assertEquals(0, seen[1]);
    YRectangle gr = g.getRectangle(group);
    assertTrue(gr.contains(g.getX(a), g.getY(a)) && gr.contains(g.getX(b) + 30, g.getY(b) + 30));

    // without hiding, the group and its content form one component
    cmsl.setGroupNodeHidingEnabled(false);
    seen[0] = 0;
    cmsl.doLayout(g);
    // With hiding off, the core sees all four nodes.
    assertEquals(4, seen[0]);
  }

  @Test
  public void colinearBendsGoAndSmallNodesAreEnlargedForTheCore() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 0, 0);
    Node b = node(g, 100, 100, 20, 20);
    Edge e = g.createEdge(a, b);
    EdgeLayout el = g.getLayout(e);
    el.addPoint(0, 50);
    el.addPoint(0, 110);
    el.addPoint(50, 110);
    // The path runs from a's center (0, 0) through (0, 50), (0, 110), (50, 110) and (50, 110) to
    // b's center (110, 110); (0, 50) lies on a straight run, the second (50, 110) repeats the
    // first, and (50, 110) lies on the run to (110, 110), so only (0, 110) stays.
    el.addPoint(50, 110);
    new RemoveColinearBendsStage().doLayout(g);
    assertEquals(1, el.pointCount());
    assertEquals(new YPoint(0, 110), el.getPoint(0));

    final double[] size = new double[1];
    // The core reads the width of the first node, a, which is 0 wide, then centers it at (40, 40).
    new MinNodeSizeStage(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        size[0] = graph.getWidth(graph.firstNode());
        graph.setCenter(graph.firstNode(), 40, 40);
      }
    }).doLayout(g);
    // The core sees a width of at least 1; afterwards a is 0 wide again, but the center set by the
    // core is kept.
    assertTrue(size[0] >= 1);
    assertEquals(0, g.getWidth(a), 0);
    assertEquals(new YPoint(40, 40), g.getCenter(a));
  }
}
