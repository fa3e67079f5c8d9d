package y.layout.orthogonal.dependency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.orthogonal.representation.Direction;
import y.layout.orthogonal.representation.OrthogonalRepresentation;

/**
 * The segments of an orthogonal representation in one orientation, with their constraint graph.
 * <p>
 * Orientation 0 (horizontal list): chains of vertical darts; their coordinate is x, and every
 * RIGHT dart puts the segment of its target after the segment of its source. Orientation 1
 * (vertical list): chains of horizontal darts; coordinate y, ordered by the DOWN darts.
 * Every node of the representation's graph is in exactly one segment of each list. The segments
 * start with the coordinates of the drawing.
 */
public class SegmentList {
  private final List segments = new ArrayList();
  private Map segmentOf = new HashMap();
  private List[] after;
  private int[][] longest;

  /** Builds the segments of the given orientation (0 horizontal, 1 vertical). */
  public SegmentList(int orientation, OrthogonalRepresentation rep) {
    // Segments grow by a search along out edges of the matching orientation: vertical darts for
    // the x list, horizontal darts for the y list.
    final boolean xList = orientation == 0;
    for (NodeCursor nc = rep.getGraph().nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // A node already claimed by a segment starts no new one. Segment indices follow creation
      // order.
      if (segmentOf.get(v) != null) {
        continue;
      }
      // The coordinate is taken from the first node of the chain.
      Segment s = new Segment(segments.size(), xList ? rep.getX(v) : rep.getY(v));
      segments.add(s);
      List chain = new ArrayList();
      List stack = new ArrayList();
      stack.add(v);
      segmentOf.put(v, s);
      while (!stack.isEmpty()) {
        Node u = (Node) stack.remove(stack.size() - 1);
        chain.add(u);
        for (EdgeCursor ec = u.outEdges(); ec.ok(); ec.next()) {
          Edge d = ec.edge();
          Direction dir = rep.getDirection(d);
          boolean vertical = dir == Direction.UP || dir == Direction.DOWN;
          // Nodes are claimed when pushed, so none is pushed twice.
          if (vertical == xList && segmentOf.get(d.target()) == null) {
            segmentOf.put(d.target(), s);
            stack.add(d.target());
          }
        }
      }
      final OrthogonalRepresentation r = rep;
      // Sorted ascending, so the first node has the smallest other coordinate, as setEndSegments
      // assumes.
      java.util.Collections.sort(chain, new java.util.Comparator() {
        public int compare(Object a, Object b) {
          return xList ? r.getY((Node) a) - r.getY((Node) b) : r.getX((Node) a) - r.getX((Node) b);
        }
      });
      for (int i = 0; i < chain.size(); i++) {
        s.getNodes().add(chain.get(i));
      }
    }
    after = new List[segments.size()];
    for (int i = 0; i < after.length; i++) {
      after[i] = new ArrayList();
    }
    Direction forward = xList ? Direction.RIGHT : Direction.DOWN;
    for (EdgeCursor ec = rep.getGraph().edges(); ec.ok(); ec.next()) {
      Edge d = ec.edge();
      // The target's segment lies after the source's. Parallel darts add duplicate entries, which
      // change no path length.
      if (rep.getDirection(d).matches(forward)) {
        after[getSegment(d.target()).getIndex()].add(getSegment(d.source()));
      }
    }
  }

  /** The segment that holds node v. */
  public Segment getSegment(Node v) {
    return (Segment) segmentOf.get(v);
  }

  /** The segments, in index order. */
  public Iterator segments() {
    return segments.iterator();
  }

  /** Number of segments. */
  public int size() {
    return segments.size();
  }

  /** Returns true if the constraints force a to lie after (at a larger coordinate than) b. */
  public boolean hasPath(Segment a, Segment b) {
    // Computed lazily once; later constraints keep the table current through addConstraint. After
    // dispose() it is rebuilt.
    if (longest == null) {
      computeLongestPaths();
    }
    // The value counts constraints on the longest path; a segment paired with itself gives 0.
    return longest[a.getIndex()][b.getIndex()] > 0;
  }

  /** Computes the longest constraint path between all pairs of segments. */
  public void computeLongestPaths() {
    int k = segments.size();
    longest = new int[k][k];
    int[] order = topologicalOrder();
    // order lists each segment after all segments it lies after
    for (int i = 0; i < k; i++) {
      // Since b precedes a in the order, row b is already final. Example: a after b after c gives
      // longest[a][c] = 2.
      int a = order[i];
      for (int j = 0; j < after[a].size(); j++) {
        int b = ((Segment) after[a].get(j)).getIndex();
        longest[a][b] = Math.max(longest[a][b], 1);
        for (int c = 0; c < k; c++) {
          if (longest[b][c] > 0) {
            longest[a][c] = Math.max(longest[a][c], longest[b][c] + 1);
          }
        }
      }
    }
  }

  /** Adds the constraint "a after b" and keeps the longest paths up to date. */
  void addConstraint(Segment a, Segment b) {
    // If b already lies after a, this makes a cycle and the next topological order throws.
    after[a.getIndex()].add(b);
    if (longest == null) {
      return;
    }
    int k = segments.size();
    int ai = a.getIndex(), bi = b.getIndex();
    for (int x = 0; x < k; x++) {
      // Every x that reaches a (a itself counting as 0) is combined with every y that b reaches,
      // giving dx + 1 + dy.
      int dx = x == ai ? 0 : longest[x][ai];
      if (x != ai && dx == 0) {
        continue;
      }
      for (int y = 0; y < k; y++) {
        int dy = y == bi ? 0 : longest[bi][y];
        if (y != bi && dy == 0) {
          continue;
        }
        longest[x][y] = Math.max(longest[x][y], dx + 1 + dy);
      }
    }
  }

  /** Gives every segment the smallest coordinate its constraints allow (0 for the first). */
  public void compactCoordinates() {
    // Current and initial coordinates are ignored. Example: a after b after c gives c 0, b 1, a 2.
    int[] order = topologicalOrder();
    for (int i = 0; i < order.length; i++) {
      Segment s = (Segment) segments.get(order[i]);
      int c = 0;
      for (int j = 0; j < after[order[i]].size(); j++) {
        c = Math.max(c, ((Segment) after[order[i]].get(j)).getCoordinate() + 1);
      }
      s.setCoordinate(c);
    }
  }

  private int[] topologicalOrder() {
    int k = segments.size();
    int[] indeg = new int[k];
    List[] before = new List[k];
    for (int i = 0; i < k; i++) {
      before[i] = new ArrayList();
    }
    for (int a = 0; a < k; a++) {
      for (int j = 0; j < after[a].size(); j++) {
        int b = ((Segment) after[a].get(j)).getIndex();
        before[b].add(new Integer(a));
        // indeg[a] counts the segments that a lies after.
        indeg[a]++;
      }
    }
    int[] order = new int[k];
    int qt = 0;
    for (int a = 0; a < k; a++) {
      if (indeg[a] == 0) {
        order[qt++] = a;
      }
    }
    for (int qh = 0; qh < qt; qh++) {
      int b = order[qh];
      for (int j = 0; j < before[b].size(); j++) {
        int a = ((Integer) before[b].get(j)).intValue();
        if (--indeg[a] == 0) {
          order[qt++] = a;
        }
      }
    }
    // Segments on a constraint cycle never reach in-degree 0.
    if (qt < k) {
      throw new IllegalStateException("cyclic segment constraints");
    }
    return order;
  }

  /** Releases the segments. */
  public void dispose() {
    segments.clear();
    segmentOf = new HashMap();
    longest = null;
  }
}
