/*
 * Lays out a nested grouping with OrthogonalGroupLayouter and checks the result geometrically.
 * Group membership reaches the layouter only through three data providers registered under the
 * GroupingKeys keys, so they must be added before doLayout runs. Afterwards the test reads back
 * node boxes and edge paths. It uses encloses for containment and the points helper from
 * OrthogonalLayouterTest for edge points.
 */
package y.layout.orthogonal;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
import y.layout.grouping.GroupingKeys;

public class OrthogonalGroupLayouterTest {

  /**
   * True only when inner lies strictly within outer's box on all four sides, so a child touching
   * its group's border fails. For example, outer at x 0 with width 100 and inner at x 0 fails,
   * because 0 < 0 is false.
   */
  static boolean encloses(DefaultLayoutGraph g, Node outer, Node inner) {
    return g.getX(outer) < g.getX(inner) && g.getY(outer) < g.getY(inner)
        && g.getX(inner) + g.getWidth(inner) < g.getX(outer) + g.getWidth(outer)
        && g.getY(inner) + g.getHeight(inner) < g.getY(outer) + g.getHeight(outer);
  }

  @Test
  public void groupsEncloseChildrenAndEdgesStayOrthogonal() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node[] v = new Node[7];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // 0 = group holding 1, 2 and group 3; group 3 holds 4 and 5; 6 is outside
    NodeMap isGroup = g.createNodeMap(), id = g.createNodeMap(), parent = g.createNodeMap();
    for (int i = 0; i < v.length; i++) {
      // Each node serves as its own id, so the parent map can store the parent node itself as that
      // parent's id.
      id.set(v[i], v[i]);
    }
    isGroup.setBool(v[0], true);
    isGroup.setBool(v[3], true);
    parent.set(v[1], v[0]);
    parent.set(v[2], v[0]);
    parent.set(v[3], v[0]);
    parent.set(v[4], v[3]);
    parent.set(v[5], v[3]);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, id);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    // Index pairs (source, target) are 1-2, 2-4, 4-5, 5-6, 6-1, 1-4, 2-6 and 3-5, so edges cross
    // group borders and one joins group 3 to its own child 5.
    int[] edges = {1, 2, 2, 4, 4, 5, 5, 6, 6, 1, 1, 4, 2, 6, 3, 5};
    for (int i = 0; i < edges.length; i += 2) {
      g.createEdge(v[edges[i]], v[edges[i + 1]]);
    }
    new OrthogonalGroupLayouter().doLayout(g);
    assertTrue(encloses(g, v[0], v[1]) && encloses(g, v[0], v[2]) && encloses(g, v[0], v[3]));
    assertTrue(encloses(g, v[3], v[4]) && encloses(g, v[3], v[5]));
    assertTrue(encloses(g, v[0], v[4]) && !encloses(g, v[0], v[6]));
    for (int i = 0; i < v.length; i++) {
      // inside groups too, node centres lie on the (default) grid of 25
      assertTrue(g.getCenterX(v[i]) % 25 == 0 && g.getCenterY(v[i]) % 25 == 0);
    }
    Edge[] ea = g.getEdgeArray();
    for (int k = 0; k < ea.length; k++) {
      double[][] p = OrthogonalLayouterTest.points(g, ea[k]);
      for (int i = 1; i < p.length; i++) {
        assertTrue(p[i][0] == p[i - 1][0] || p[i][1] == p[i - 1][1]);
        // no edge passes through a node other than its ends (or a group it enters)
        for (int s = 1; s < v.length; s++) {
          Node w = v[s];
          // Open-box overlap of the segment's bounding box with w, so a segment that only runs
          // along w's border is not a hit.
          boolean hit = Math.max(p[i][0], p[i - 1][0]) > g.getX(w) && Math.min(p[i][0], p[i - 1][0]) < g.getX(w) + g.getWidth(w)
              && Math.max(p[i][1], p[i - 1][1]) > g.getY(w) && Math.min(p[i][1], p[i - 1][1]) < g.getY(w) + g.getHeight(w);
          assertTrue(ea[k] + " through " + s, !hit || w == ea[k].source() || w == ea[k].target() || s == 3);
        }
      }
    }
  }
}
