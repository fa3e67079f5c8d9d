/*
 * Tests four helpers that each wrap or copy a layout graph: a copied graph that writes its
 * geometry back and follows later structural edits, a stage that reverses marked edges only while
 * its core runs, a refinement that moves overlapping label data apart, and a layouter that lays
 * out group content before the level around it. Each test builds a small DefaultLayoutGraph with
 * the shared node helper, runs one stage and then checks coordinates, bends or edge directions.
 * ColumnLayouter serves as a core with predictable output, so the expected numbers can be traced
 * by hand.
 */
package y.layout;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.grouping.GroupingKeys;
import y.layout.grouping.RecursiveGroupLayouter;

public class CopiedAndReversalTest extends LayoutTestSupport {

  @Test
  public void copiedGraphCommitsAndSyncs() {
    DefaultLayoutGraph orig = new DefaultLayoutGraph();
    Node a = node(orig, 0, 0, 30, 30);
    Node b = node(orig, 100, 0, 30, 30);
    Edge e = orig.createEdge(a, b);
    // The copy is taken after the edge exists, so it starts with both nodes and the edge.
    CopiedLayoutGraph copy = new CopiedLayoutGraph(orig);
    assertEquals(2, copy.nodeCount());
    Node ca = copy.getCopiedNode(a);
    assertSame(a, copy.getOriginalNode(ca));
    // On the copy, the node-id provider maps each copied node back to its original node.
    assertSame(a, copy.getDataProvider(Layouter.NODE_ID_DPKEY).get(ca));
    // ColumnLayouter stacks a at y 0 and b at y 30 + 30 = 60, both at x 0.
    new ColumnLayouter().doLayout(copy);
    // The bend is added after the core runs because ColumnLayouter resets all paths.
    copy.getLayout(copy.getCopiedEdge(e)).addPoint(50, 30);
    // Until the commit, the original keeps b at its old x of 100.
    assertEquals(100, orig.getX(b), 0);
    copy.commitLayoutToOriginalGraph();
    assertEquals(new YPoint(0, 60), orig.getLocation(b));
    assertEquals(1, orig.getLayout(e).pointCount());
    assertEquals(new YPoint(50, 30), orig.getLayout(e).getPoint(0));

    // These edits go to the original only; syncStructure must then add c and swap the removed edge
    // for b->c on the copy.
    Node c = orig.createNode();
    orig.removeEdge(e);
    orig.createEdge(b, c);
    copy.syncStructure();
    assertEquals(3, copy.nodeCount());
    assertEquals(1, copy.edgeCount());
    // The copy of b must still map back to b after the resync.
    assertSame(b, copy.getOriginalNode(copy.firstNode().getGraph() == copy ? copy.getCopiedNode(b) : null));
    assertSame(copy.getCopiedNode(c), copy.edges().edge().target());
  }

  @Test
  public void edgeReversalStageReversesMarkedEdgesForTheCore() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 0, 100, 30, 30);
    final Edge e = g.createEdge(a, b);
    Edge f = g.createEdge(b, a);
    // The bends and the source port offset are set in the a->b direction; the inner core checks
    // that they appear reversed.
    g.getLayout(e).addPoint(10, 10);
    g.getLayout(e).addPoint(20, 20);
    g.setSourcePointRel(e, new YPoint(5, 0));
    EdgeMap rev = g.createEdgeMap();
    rev.setBool(e, true);
    g.addDataProvider(EdgeReversalStage.REVERSE_EDGES_DPKEY, rev);
    // While this core runs, e must point from b to a, with its bend order flipped and the source
    // offset moved to the target end; it then writes two bends in that reversed direction.
    EdgeReversalStage ers = new EdgeReversalStage(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        assertSame(a, e.target());
        assertEquals(new YPoint(20, 20), graph.getLayout(e).getPoint(0));
        assertEquals(new YPoint(5, 0), graph.getTargetPointRel(e));
        YList bends = new YList();
        bends.add(new YPoint(1, 1));
        bends.add(new YPoint(2, 2));
        graph.setPoints(e, bends);
      }
    });
    ers.doLayout(g);
    // Afterwards e points a->b again, its new bends are reversed back to (2,2), (1,1), and the
    // port offset sits on the source again; f was not marked, so it is untouched.
    assertSame(a, e.source());
    assertSame(b, f.source());
    assertEquals(new YPoint(2, 2), g.getLayout(e).getPoint(0));
    assertEquals(new YPoint(1, 1), g.getLayout(e).getPoint(1));
    assertEquals(new YPoint(5, 0), g.getSourcePointRel(e));

    // a tree rooted at a: the edge b->a points towards the root
    EdgeMap reversed = g.createEdgeMap();
    EdgeReversalStage.findReversedTreeEdges(g, a, reversed);
    assertFalse(reversed.getBool(e));
    assertTrue(reversed.getBool(f));
  }

  @Test
  public void refinementMovesLabelDataApart() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node s = node(g, 0, 0, 20, 20);
    Node t = node(g, 300, 0, 20, 20);
    Edge e = g.createEdge(s, t);
    EdgeLabelLayoutImpl l1 = new EdgeLabelLayoutImpl();
    EdgeLabelLayoutImpl l2 = new EdgeLabelLayoutImpl();
    l1.setBox(new YRectangle(100, 0, 40, 10));
    l2.setBox(new YRectangle(100, 0, 40, 10));
    g.setLabelLayout(e, new EdgeLabelLayout[]{l1, l2});
    LabelLayoutData d1 = new LabelLayoutData(40, 10, (byte) (1 | 0x10 | 0x20));
    LabelLayoutData d2 = new LabelLayoutData(40, 10, (byte) (1 | 0x10 | 0x20));
    // relative to the source node's center (10, 10)
    d1.setLocation(90, -10);
    // Both data objects start at the same spot, so their bounds fully overlap before refinement.
    d2.setLocation(90, -10);
    EdgeMap data = g.createEdgeMap();
    data.set(e, new LabelLayoutData[]{d1, d2});
    g.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, data);
    LabelLayoutDataRefinement llr = new LabelLayoutDataRefinement();
    llr.doLayout(g);
    assertFalse(overlap(d1.getBounds(), d2.getBounds()));
    // both stay on the source side of the old position, off the nodes
    assertTrue(d1.getX() < 90 && d2.getX() < 90);
    // The source node spans 0..20 on each axis around its center (10, 10), so relative to that
    // center it is the box from -10 to 10.
    YRectangle sr = new YRectangle(-10, -10, 20, 20);
    assertFalse(overlap(d1.getBounds(), sr));
    assertFalse(overlap(d2.getBounds(), sr));
  }

  @Test
  public void recursiveGroupLayouterLaysOutGroupsInside() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // The group starts as a 10 by 10 box, and its children start stacked on top of each other at
    // (500, 500).
    Node group = node(g, 0, 0, 10, 10);
    Node a = node(g, 500, 500, 30, 30);
    Node b = node(g, 500, 500, 30, 30);
    Node c = node(g, 500, 500, 30, 30);
    g.createEdge(a, b);
    g.createEdge(c, a);
    NodeMap isGroup = g.createNodeMap();
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    // Each node uses itself as its id and starts at the top level; a and b are then moved into the
    // group.
    for (y.base.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      ids.set(nc.node(), nc.node());
      parents.set(nc.node(), "top");
    }
    isGroup.setBool(group, true);
    parents.set(a, group);
    parents.set(b, group);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    ColumnLayouter core = new ColumnLayouter();
    new RecursiveGroupLayouter(core).doLayout(g);
    // The core is expected to be called twice in total.
    assertEquals(2, core.runs);
    // group = children (90 high) plus 15 insets
    assertEquals(60, g.getWidth(group), 1e-9);
    assertEquals(120, g.getHeight(group), 1e-9);
    YRectangle gr = g.getRectangle(group);
    assertTrue(gr.contains(g.getX(a), g.getY(a)) && gr.contains(g.getX(b) + 30, g.getY(b) + 30));
    assertFalse(overlap(g.getRectangle(a), g.getRectangle(b)));
    assertFalse(overlap(gr, g.getRectangle(c)));
    // The grouping provider registered by the test is still in place after the run.
    assertSame(isGroup, g.getDataProvider(GroupingKeys.GROUP_DPKEY));
    // The edge c->a keeps its direction through the recursive run.
    assertSame(c, ((Edge) c.outEdges().current()).source());
    assertSame(a, c.firstOutEdge().target());
  }
}
