/*
 * Tests CompactionLayouter on hand-built orthogonal drawings whose nodes have zero size, so each
 * node is a point. Each test builds an OrthogonalRepresentation from a DefaultLayoutGraph and runs
 * the layouter through run, which reads every node's new position from a node map. The tests then
 * check distinct positions, edge directions, nodes lying on segments, and the cost computed by
 * DependencyGraph.
 */
package y.layout.orthogonal.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.orthogonal.representation.Direction;
import y.layout.orthogonal.representation.OrthogonalRepresentation;

public class CompactionLayouterTest {

  /** A square 0-1-6-2-3 with a bent tail 1-4 and a node 5 inside joined to 6, stretched wide. */
  static OrthogonalRepresentation stretched() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // Positions of nodes 0 to 6; node 6 sits halfway down the square's right side, splitting side
    // 1-2 into 1-6 and 6-2.
    double[][] at = {{0, 0}, {300, 0}, {300, 300}, {0, 300}, {600, 200}, {150, 150}, {300, 150}};
    Node[] v = new Node[at.length];
    for (int i = 0; i < at.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 0, 0);
      g.setCenter(v[i], at[i][0], at[i][1]);
    }
    int[] edges = {0, 1, 1, 6, 6, 2, 2, 3, 3, 0, 5, 6};
    for (int i = 0; i < edges.length; i += 2) {
      g.createEdge(v[edges[i]], v[edges[i + 1]]);
    }
    Edge tail = g.createEdge(v[1], v[4]);
    // The tail runs right from node 1 to (600, 0), then down to node 4 at (600, 200).
    g.getLayout(tail).addPoint(600, 0);
    return new OrthogonalRepresentation(g);
  }

  /**
   * The layouter is configured before layout(map) runs, and the map then holds a YPoint per node.
   * Coordinates are truncated to int and stored in node-array order, which later code indexes with
   * Node.index().
   */
  static int[][] run(OrthogonalRepresentation rep, int mode) {
    CompactionLayouter cl = new CompactionLayouter();
    cl.setGraph(rep);
    cl.setCompactor(new i());
    cl.setCompactionMode(mode);
    NodeMap map = rep.getGraph().createNodeMap();
    cl.layout(map);
    Node[] n = rep.getGraph().getNodeArray();
    int[][] c = new int[n.length][];
    for (int k = 0; k < n.length; k++) {
      YPoint p = (YPoint) map.get(n[k]);
      c[k] = new int[]{(int) p.getX(), (int) p.getY()};
    }
    return c;
  }

  @Test
  public void compactionShrinksAndKeepsTheDrawingOrthogonal() {
    OrthogonalRepresentation rep = stretched();
    int[][] c = run(rep, CompactionLayouter.MODE_BOTH);
    int maxX = 0, maxY = 0;
    for (int k = 0; k < c.length; k++) {
      maxX = Math.max(maxX, c[k][0]);
      maxY = Math.max(maxY, c[k][1]);
      for (int j = k + 1; j < c.length; j++) {
        assertTrue("distinct points", c[k][0] != c[j][0] || c[k][1] != c[j][1]);
      }
    }
    // Compaction must bring the largest coordinate down to 3, from 600 and 300 in the input.
    assertTrue(maxX <= 3 && maxY <= 3);
    for (EdgeCursor ec = rep.getGraph().edges(); ec.ok(); ec.next()) {
      Edge d = ec.edge();
      int[] a = c[d.source().index()], b = c[d.target().index()];
      Direction dir = rep.getDirection(d);
      // Only RIGHT and DOWN edges are checked for shape: they must keep the same row or column,
      // with the target further right or further down.
      if (dir.matches(Direction.RIGHT)) {
        assertTrue(a[1] == b[1] && b[0] > a[0]);
      } else if (dir.matches(Direction.DOWN)) {
        assertTrue(a[0] == b[0] && b[1] > a[1]);
      }
      // no node lies on a segment it does not end
      for (int k = 0; k < c.length; k++) {
        if (k == d.source().index() || k == d.target().index()) {
          continue;
        }
        // Uses the box spanned by the two end points, which for an unbent edge is the segment
        // itself; points on its border count as on it.
        boolean on = Math.min(a[0], b[0]) <= c[k][0] && c[k][0] <= Math.max(a[0], b[0])
            && Math.min(a[1], b[1]) <= c[k][1] && c[k][1] <= Math.max(a[1], b[1]);
        assertTrue(java.util.Arrays.deepToString(c) + " " + k + " " + d.source().index() + "-" + d.target().index(), !on);
      }
    }
    // the cost counts RIGHT and DOWN darts only: 1050 horizontally and 800 vertically
    assertEquals(1850, DependencyGraph.computeCost(rep, new SegmentList(0, rep), new SegmentList(1, rep)));
  }

  @Test
  public void horizontalModeKeepsTheYCoordinates() {
    OrthogonalRepresentation rep = stretched();
    int[][] c = run(rep, CompactionLayouter.MODE_HORIZONTAL);
    Node[] n = rep.getGraph().getNodeArray();
    for (int k = 0; k < n.length; k++) {
      // MODE_HORIZONTAL must leave each node's y as in the representation, while the far tail node
      // 4 moves left.
      assertEquals(rep.getY(n[k]), c[k][1]);
    }
    assertTrue(c[4][0] < 600);
  }

  @Test
  public void componentsStayApart() {
    // two unconnected L-shapes, one below the other; they share no face
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    for (int k = 0; k < 2; k++) {
      Node a = g.createNode(), b = g.createNode();
      g.setSize(a, 0, 0);
      g.setSize(b, 0, 0);
      // Component k has a at (0, 300k), a bend at (300, 300k) and b at (300, 300k + 200), so the
      // second L starts 100 below the first one's lowest point.
      g.setCenter(a, 0, 300 * k);
      g.setCenter(b, 300, 300 * k + 200);
      g.getLayout(g.createEdge(a, b)).addPoint(300, 300 * k);
    }
    int[][] c = run(new OrthogonalRepresentation(g), CompactionLayouter.MODE_BOTH);
    for (int k = 0; k < c.length; k++) {
      for (int j = k + 1; j < c.length; j++) {
        // Compaction must not fold one component onto the other, so all four node points stay
        // distinct.
        assertTrue(java.util.Arrays.deepToString(c), c[k][0] != c[j][0] || c[k][1] != c[j][1]);
      }
    }
  }
}
