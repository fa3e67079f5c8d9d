/*
 * Runs TreeLayouter on a fixed eight-node tree and checks the result geometrically. Each test
 * builds the graph with build, configures the layouter, lays it out, and then reads back node
 * boxes, edge paths, port offsets or label positions. build, assertNoOverlaps and TREE are static
 * so that TreeStagesTest can reuse them. The checks cover equal-depth nodes sharing a layer,
 * axis-parallel paths, port placement per style, room for integrated labels, group bounds, turning
 * by a modification matrix and rejection of a cyclic graph.
 */
package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.FreeEdgeLabelModel;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupingKeys;

import org.junit.Test;

public class TreeLayouterTest {
  /** Root 0; children 1,2,3; grandchildren 4,5 (of 1), 6 (of 3); great-grandchild 7 (of 6). */
  static final int[][] TREE = {{0, 1}, {0, 2}, {0, 3}, {1, 4}, {1, 5}, {3, 6}, {6, 7}};
  /**
   * Depth of each node index in TREE, counted in edges from node 0; the layer test compares center
   * y only between nodes whose entries are equal.
   */
  static final int[] DEPTH = {0, 1, 1, 1, 2, 2, 2, 3};

  /**
   * Creates n nodes and then one edge per pair in edges, with the first entry as source, and
   * returns the nodes so that index i in edges maps to v[i]. Node i is 30, 40 or 50 wide depending
   * on i % 3, and 20 high. It starts at ((37i) % 100, (53i) % 90), so node 2, for example, is 50
   * by 20 at (74, 16). These start values are fixed, so every run sees the same input.
   */
  static Node[] build(LayoutGraph g, int n, int[][] edges) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30 + (i % 3) * 10, 20);
      g.setLocation(v[i], (i * 37) % 100, (i * 53) % 90);
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(v[edges[i][0]], v[edges[i][1]]);
    }
    return v;
  }

  /**
   * Fails on the first pair of node boxes that intersect with positive area. The index check
   * visits each unordered pair once. Two boxes count as apart when one ends at or before the other
   * starts on x or on y, with 1e-6 slack so that touching borders pass.
   */
  static void assertNoOverlaps(LayoutGraph g) {
    for (NodeCursor a = g.nodes(); a.ok(); a.next()) {
      for (NodeCursor b = g.nodes(); b.ok(); b.next()) {
        Node u = a.node();
        Node w = b.node();
        if (u.index() < w.index()) {
          boolean apart = g.getX(u) + g.getWidth(u) <= g.getX(w) + 1e-6
              || g.getX(w) + g.getWidth(w) <= g.getX(u) + 1e-6
              || g.getY(u) + g.getHeight(u) <= g.getY(w) + 1e-6
              || g.getY(w) + g.getHeight(w) <= g.getY(u) + 1e-6;
          assertTrue("overlap " + u + " " + w, apart);
        }
      }
    }
  }

  @Test
  public void layersTopToBottomWithoutOverlaps() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = build(g, 8, TREE);
    TreeLayouter tl = new TreeLayouter();
    tl.doLayout(g);
    assertNoOverlaps(g);
    for (int i = 1; i < 8; i++) {
      for (int j = 1; j < 8; j++) {
        if (DEPTH[i] == DEPTH[j]) {
          // All node heights are 20, so an equal center y also means an equal top and bottom
          // within a layer.
          assertEquals(g.getCenterY(v[i]), g.getCenterY(v[j]), 1e-6);
        }
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Node s = ec.edge().source();
      Node t = ec.edge().target();
      // The vertical gap from the bottom of the source to the top of the target must reach the
      // configured minimal layer distance for every edge.
      assertTrue(g.getY(t) - (g.getY(s) + g.getHeight(s)) >= tl.getMinimalLayerDistance() - 1e-6);
    }
  }

  @Test
  public void orthogonalStyleGivesAxisParallelPaths() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    build(g, 8, TREE);
    TreeLayouter tl = new TreeLayouter();
    tl.setLayoutStyle(TreeLayouter.ORTHOGONAL_STYLE);
    tl.doLayout(g);
    int bent = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YList path = g.getPathList(ec.edge());
      // Edges whose path has more than two points have at least one bend between their end points.
      // bent > 0 expects at least one such edge, and every segment of every path must be
      // horizontal or vertical within 1e-6.
      bent += path.size() > 2 ? 1 : 0;
      for (int i = 1; i < path.size(); i++) {
        YPoint p = (YPoint) path.get(i - 1);
        YPoint q = (YPoint) path.get(i);
        assertTrue(Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
      }
    }
    assertTrue(bent > 0);
  }

  @Test
  public void portStylesPlaceThePorts() {
    int[] styles = {TreeLayouter.NODE_CENTER_PORTS, TreeLayouter.BORDER_CENTER_PORTS,
        TreeLayouter.BORDER_DISTRIBUTED_PORTS};
    for (int k = 0; k < styles.length; k++) {
      // the configured path, and the generic one (chosen by a non-default alignment)
      for (int path = 0; path < 2; path++) {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node[] v = build(g, 8, TREE);
        TreeLayouter tl = new TreeLayouter();
        tl.setPortStyle(styles[k]);
        if (path == 1) {
          tl.setVerticalAlignment(0);
        }
        tl.doLayout(g);
        Edge in = v[1].firstInEdge();
        YPoint tp = g.getTargetPointRel(in);
        assertEquals(0, tp.x, 1e-6);
        // Target offsets are relative to the node center. For k 0 the port is the center;
        // otherwise it is the middle of the top border, at y -10 for node 1's height of 20.
        assertEquals(k == 0 ? 0 : -g.getHeight(v[1]) / 2, tp.y, 1e-6);
        double w = g.getWidth(v[0]);
        int i = 1;
        for (EdgeCursor ec = v[0].outEdges(); ec.ok(); ec.next(), i++) {
          YPoint sp = g.getSourcePointRel(ec.edge());
          // Source ports of the root lie at its center for k 0, and on the middle of its bottom
          // border, at y +10, for the other two styles.
          assertEquals(k == 0 ? 0 : g.getHeight(v[0]) / 2, sp.y, 1e-6);
          // For BORDER_DISTRIBUTED_PORTS the i-th of three out-edges sits at -w/2 + i*w/4. With
          // the root's width of 30 that gives -7.5, 0 and 7.5 for i = 1, 2, 3, splitting the
          // border into quarters.
          assertEquals(k == 2 ? -w / 2 + i * w / 4 : 0, sp.x, 1e-6);
        }
      }
    }
  }

  @Test
  public void integratedLabelsGetRoom() {
    // upwards, the node labels below the nodes lie where the edge labels go
    AbstractRotatableNodePlacer.Matrix[] turns = {AbstractRotatableNodePlacer.Matrix.DEFAULT,
        AbstractRotatableNodePlacer.Matrix.ROT180};
    for (int t = 0; t < turns.length; t++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node[] v = build(g, 8, TREE);
      NodeMap nodeLabels = g.createNodeMap();
      for (int i = 0; i < 8; i++) {
        // Each node label is 50 by 12 and is placed at (-25, height/2) from the node center, so it
        // is centered horizontally and its top touches the node's bottom border.
        LabelLayoutData d = new LabelLayoutData(50, 12);
        d.setLocation(-25, g.getHeight(v[i]) / 2);
        nodeLabels.set(v[i], new LabelLayoutData[] {d});
      }
      y.base.EdgeMap edgeLabels = g.createEdgeMap();
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        // Each edge gets one 60 by 30 label with no preset location, and the layouter writes its
        // position.
        edgeLabels.set(ec.edge(), new LabelLayoutData[] {new LabelLayoutData(60, 30)});
      }
      g.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, nodeLabels);
      g.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeLabels);
      TreeLayouter tl = new TreeLayouter();
      tl.setIntegratedNodeLabelingEnabled(true);
      tl.setIntegratedEdgeLabelingEnabled(true);
      tl.setModificationMatrix(turns[t]);
      tl.doLayout(g);
      // boxes: nodes, node labels below them, edge labels
      java.util.List boxes = new java.util.ArrayList();
      for (int i = 0; i < 8; i++) {
        boxes.add(new double[] {g.getX(v[i]), g.getY(v[i]), g.getWidth(v[i]), g.getHeight(v[i])});
        LabelLayoutData d = ((LabelLayoutData[]) nodeLabels.get(v[i]))[0];
        // Node label positions are read as offsets from the node center, the same frame in which
        // they were set above.
        boxes.add(new double[] {g.getCenterX(v[i]) + d.getX(), g.getCenterY(v[i]) + d.getY(), 50, 12});
      }
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        LabelLayoutData d = ((LabelLayoutData[]) edgeLabels.get(ec.edge()))[0];
        Node s = ec.edge().source();
        // Edge label positions are read as offsets from the center of the edge's source node.
        boxes.add(new double[] {g.getCenterX(s) + d.getX(), g.getCenterY(s) + d.getY(), 60, 30});
      }
      // 8 nodes, 8 node labels and 7 edge labels give 23 boxes, and every pair of them must be
      // disjoint within 1e-6.
      for (int i = 0; i < boxes.size(); i++) {
        for (int j = i + 1; j < boxes.size(); j++) {
          double[] a = (double[]) boxes.get(i);
          double[] b = (double[]) boxes.get(j);
          boolean apart = a[0] + a[2] <= b[0] + 1e-6 || b[0] + b[2] <= a[0] + 1e-6
              || a[1] + a[3] <= b[1] + 1e-6 || b[1] + b[3] <= a[1] + 1e-6;
          assertTrue("boxes " + i + " and " + j + " overlap", apart);
        }
      }
    }
  }

  @Test
  public void realEdgeLabelsAreWrittenBackWhereTheyGotRoom() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    build(g, 8, TREE);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      EdgeLabelLayoutImpl l = new EdgeLabelLayoutImpl();
      // Each edge gets one real 40 by 10 label under a free label model, starting from that
      // model's default parameter.
      l.setBox(new YRectangle(0, 0, 40, 10));
      l.setEdgeLabelModel(new FreeEdgeLabelModel());
      l.setModelParameter(l.getLabelModel().getDefaultParameter());
      g.setLabelLayout(ec.edge(), new EdgeLabelLayout[] {l});
    }
    TreeLayouter tl = new TreeLayouter();
    tl.setIntegratedEdgeLabelingEnabled(true);
    tl.doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeLabelLayout l = g.getLabelLayout(e)[0];
      // p is the label's upper-left corner as the model computes it from the parameter the
      // layouter stored and the new edge and node layouts, so this checks what was written back.
      YPoint p = l.getLabelModel().getLabelPlacement(l.getBox(), g.getLayout(e), g.getLayout(e.source()),
          g.getLayout(e.target()), l.getModelParameter());
      // right above the target node, clear of every node
      assertEquals(g.getY(e.target()) - 12, p.y, 1e-6);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        YRectangle r = g.getRectangle(nc.node());
        assertTrue(p.x + 40 <= r.x || r.x + r.width <= p.x || p.y + 10 <= r.y || r.y + r.height <= p.y);
      }
    }
  }

  @Test
  public void groupNodesEncloseTheirChildren() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = build(g, 8, TREE);
    // The extra group node, index 8, gets no edges. Only the grouping data ties it to v[4] and
    // v[7], which lie in different branches at depths 2 and 3.
    Node group = g.createNode();
    NodeMap isGroup = g.createNodeMap();
    NodeMap id = g.createNodeMap();
    NodeMap parentId = g.createNodeMap();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Every node serves as its own ID, so the parent map can hold group directly as the parent
      // ID.
      id.set(nc.node(), nc.node());
    }
    isGroup.setBool(group, true);
    parentId.set(v[4], group);
    parentId.set(v[7], group);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, id);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentId);
    TreeLayouter tl = new TreeLayouter();
    // canLayout must accept the graph even though the group node is not part of the tree.
    assertTrue(tl.canLayout(g));
    tl.doLayout(g);
    Node[] inner = {v[4], v[7]};
    for (int i = 0; i < inner.length; i++) {
      assertTrue(g.getX(group) <= g.getX(inner[i]));
      assertTrue(g.getY(group) <= g.getY(inner[i]));
      assertTrue(g.getX(group) + g.getWidth(group) >= g.getX(inner[i]) + g.getWidth(inner[i]));
      assertTrue(g.getY(group) + g.getHeight(group) >= g.getY(inner[i]) + g.getHeight(inner[i]));
    }
  }

  @Test
  public void modificationMatrixTurnsTheTree() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = build(g, 8, TREE);
    TreeLayouter tl = new TreeLayouter();
    tl.setModificationMatrix(AbstractRotatableNodePlacer.Matrix.ROT270);
    tl.doLayout(g);
    assertNoOverlaps(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Node s = ec.edge().source();
      Node t = ec.edge().target();
      // Every target starts to the right of its source's right border, so with ROT270 the tree
      // grows from left to right.
      assertTrue(g.getX(t) > g.getX(s) + g.getWidth(s));
    }
    // v[4] and v[6] are both at depth 2, so after the turn their layer is a column with one shared
    // center x.
    assertEquals(g.getCenterX(v[4]), g.getCenterX(v[6]), 1e-6);
  }

  @Test(expected = WrongGraphStructure.class)
  public void rejectsAGraphThatIsNoTree() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // A directed 3-cycle 0 → 1 → 2 → 0, in which every node has an in-edge.
    build(g, 3, new int[][] {{0, 1}, {1, 2}, {2, 0}});
    TreeLayouter tl = new TreeLayouter();
    // canLayoutCore must report false first. doLayoutCore is still called afterwards and must
    // throw WrongGraphStructure to satisfy the expected exception; an AssertionError here would
    // fail the test instead.
    assertFalse(tl.canLayoutCore(g));
    tl.doLayoutCore(g);
  }
}
