package y.base;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a directed {@link Graph}. It knows its dense index and keeps its incoming and
 * outgoing edges in two lists.
 */
public class Node {
  Graph graph;
  int index;
  boolean hidden;
  Node succ;
  Node pred;
  Edge firstOut;
  Edge lastOut;
  Edge firstIn;
  Edge lastIn;
  int outDegree;
  int inDegree;

  /**
   * Creates a node and appends it to the given graph. No graph event is fired here; the creating
   * method of the graph does that.
   */
  protected Node(Graph g) {
    g.appendNode(this);
  }

  /** Returns the index of this node: 0..N()-1, in the order of the graph's node cursor. */
  public int index() {
    // Indices are fixed lazily. While the graph's nodeIndicesDirty flag is set, the whole graph is
    // renumbered before the index is read. A node without a graph returns its stored value.
    if (graph != null && graph.nodeIndicesDirty) {
      graph.renumberNodes();
    }
    return index;
  }

  /** Returns the graph of this node, or null while the node is hidden or after it was removed. */
  public Graph getGraph() {
    // The graph field stays set while hidden; only this accessor hides it.
    return hidden ? null : graph;
  }

  /** Returns the number of incident edges (a self-loop counts twice). */
  public int degree() {
    // A self-loop is in both the out-list and the in-list, so it adds 1 to each count.
    return inDegree + outDegree;
  }

  /** Returns the number of incoming edges. */
  public int inDegree() {
    return inDegree;
  }

  /** Returns the number of outgoing edges. */
  public int outDegree() {
    return outDegree;
  }

  /** Returns a cursor over all incident edges: first the outgoing, then the incoming ones. */
  public EdgeCursor edges() {
    return new AdjCursor(this, AdjCursor.ALL);
  }

  /** Returns a cursor over the incoming edges. */
  public EdgeCursor inEdges() {
    return new AdjCursor(this, AdjCursor.IN);
  }

  /** Returns a cursor over the outgoing edges. */
  public EdgeCursor outEdges() {
    return new AdjCursor(this, AdjCursor.OUT);
  }

  /** Returns a cursor over the targets of the outgoing edges (one entry per edge). */
  public NodeCursor successors() {
    return new OppositeCursor(this, outEdges());
  }

  /** Returns a cursor over the sources of the incoming edges (one entry per edge). */
  public NodeCursor predecessors() {
    return new OppositeCursor(this, inEdges());
  }

  /** Returns a cursor over the opposite ends of all incident edges (one entry per edge). */
  public NodeCursor neighbors() {
    return new OppositeCursor(this, edges());
  }

  /** Returns the first outgoing edge, or null. */
  public Edge firstOutEdge() {
    return firstOut;
  }

  /** Returns the first incoming edge, or null. */
  public Edge firstInEdge() {
    return firstIn;
  }

  /** Returns an edge from this node to w, or null if there is none. */
  public Edge getEdgeTo(Node w) {
    // With several edges to w, the first one in out-list order is returned. Cost is linear in
    // outDegree.
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      if (e.target == w) {
        return e;
      }
    }
    return null;
  }

  /** Sorts the outgoing edges by the comparator. */
  public void sortOutEdges(Comparator c) {
    // The array is sized by outDegree, so that count must match the length of the out-list.
    Edge[] a = new Edge[outDegree];
    int i = 0;
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      a[i++] = e;
    }
    Arrays.sort(a, c);
    // The list and the counter are cleared because linkOut increments outDegree again. Appending
    // with a null ref and rel 0 rebuilds the list in array order. Arrays.sort is stable, so edges
    // that compare equal keep their relative order.
    firstOut = null;
    lastOut = null;
    outDegree = 0;
    for (i = 0; i < a.length; i++) {
      linkOut(a[i], null, 0);
    }
  }

  /** Sorts the incoming edges by the comparator. */
  void sortInEdges(Comparator c) {
    Edge[] a = new Edge[inDegree];
    int i = 0;
    for (Edge e = firstIn; e != null; e = e.nextIn) {
      a[i++] = e;
    }
    Arrays.sort(a, c);
    firstIn = null;
    lastIn = null;
    inDegree = 0;
    for (i = 0; i < a.length; i++) {
      linkIn(a[i], null, 0);
    }
  }

  /**
   * Links e into the out-list: after ref (rel 0) or before it (rel 1); with no usable ref at the
   * end (rel 0) or at the front (rel 1).
   */
  void linkOut(Edge e, Edge ref, int rel) {
    // A ref counts only if it is an out-edge of this node and its graph field is non-null.
    // Otherwise insertion falls back to the end (rel 0) or the front (rel 1).
    if (ref != null && (ref.source != this || ref.graph == null)) {
      ref = null;
    }
    if (ref == null) {
      ref = rel == 0 ? lastOut : firstOut;
    }
    // The list is empty, so e becomes its only element.
    if (ref == null) {
      e.prevOut = null;
      e.nextOut = null;
      firstOut = e;
      lastOut = e;
    } else if (rel == 0) {
      e.prevOut = ref;
      e.nextOut = ref.nextOut;
      if (ref.nextOut != null) {
        ref.nextOut.prevOut = e;
      } else {
        lastOut = e;
      }
      ref.nextOut = e;
    } else {
      e.nextOut = ref;
      e.prevOut = ref.prevOut;
      if (ref.prevOut != null) {
        ref.prevOut.nextOut = e;
      } else {
        firstOut = e;
      }
      ref.prevOut = e;
    }
    // Only the list and the counter change here. e.source is not set.
    outDegree++;
  }

  /** Links e into the in-list, as {@link #linkOut} does for the out-list. */
  void linkIn(Edge e, Edge ref, int rel) {
    if (ref != null && (ref.target != this || ref.graph == null)) {
      ref = null;
    }
    if (ref == null) {
      ref = rel == 0 ? lastIn : firstIn;
    }
    if (ref == null) {
      e.prevIn = null;
      e.nextIn = null;
      firstIn = e;
      lastIn = e;
    } else if (rel == 0) {
      e.prevIn = ref;
      e.nextIn = ref.nextIn;
      if (ref.nextIn != null) {
        ref.nextIn.prevIn = e;
      } else {
        lastIn = e;
      }
      ref.nextIn = e;
    } else {
      e.nextIn = ref;
      e.prevIn = ref.prevIn;
      if (ref.prevIn != null) {
        ref.prevIn.nextIn = e;
      } else {
        firstIn = e;
      }
      ref.prevIn = e;
    }
    inDegree++;
  }

  /** Unlinks e from the out-list; e keeps its own links so cursors can move on. */
  void unlinkOut(Edge e) {
    // e must currently be in this node's out-list, or the head, tail and count go wrong.
    if (e.prevOut != null) {
      e.prevOut.nextOut = e.nextOut;
    } else {
      firstOut = e.nextOut;
    }
    if (e.nextOut != null) {
      e.nextOut.prevOut = e.prevOut;
    } else {
      lastOut = e.prevOut;
    }
    outDegree--;
  }

  /** Unlinks e from the in-list; e keeps its own links so cursors can move on. */
  void unlinkIn(Edge e) {
    if (e.prevIn != null) {
      e.prevIn.nextIn = e.nextIn;
    } else {
      firstIn = e.nextIn;
    }
    if (e.nextIn != null) {
      e.nextIn.prevIn = e.prevIn;
    } else {
      lastIn = e.prevIn;
    }
    inDegree--;
  }

  public String toString() {
    return "node " + index();
  }

  /** Cursor over the adjacency lists; it survives the removal of its current edge. */
  static class AdjCursor implements EdgeCursor {
    static final int OUT = 0;
    static final int IN = 1;
    static final int ALL = 2;
    final Node v;
    final int mode;
    Edge cur;
    boolean inPart;

    AdjCursor(Node v, int mode) {
      this.v = v;
      this.mode = mode;
      toFirst();
    }

    public boolean ok() {
      return cur != null;
    }

    public void next() {
      if (cur == null) {
        return;
      }
      // In ALL mode the out-list is walked first, then the in-list. A self-loop is visited once in
      // each part.
      if (inPart) {
        cur = cur.nextIn;
      } else {
        cur = cur.nextOut;
        if (cur == null && mode == ALL) {
          inPart = true;
          cur = v.firstIn;
        }
      }
    }

    public void prev() {
      if (cur == null) {
        return;
      }
      if (inPart) {
        cur = cur.prevIn;
        // Stepping back from the first in-edge continues at the last out-edge.
        if (cur == null && mode == ALL) {
          inPart = false;
          cur = v.lastOut;
        }
      } else {
        cur = cur.prevOut;
      }
    }

    public void toFirst() {
      // ALL starts in the in-part only when there are no out-edges. With no edges at all, cur is
      // null.
      inPart = mode == IN || (mode == ALL && v.firstOut == null);
      cur = inPart ? v.firstIn : v.firstOut;
    }

    public void toLast() {
      // ALL ends in the in-part whenever there is an incoming edge.
      inPart = mode == IN || (mode == ALL && v.lastIn != null);
      cur = inPart ? v.lastIn : v.lastOut;
    }

    public int size() {
      // The size comes from the degree counters and does not depend on the cursor's position.
      return mode == OUT ? v.outDegree : mode == IN ? v.inDegree : v.outDegree + v.inDegree;
    }

    public Object current() {
      return cur;
    }

    public Edge edge() {
      return cur;
    }
  }

  /** Node cursor over the opposite ends of the edges of an edge cursor. */
  static class OppositeCursor implements NodeCursor {
    final Node v;
    final EdgeCursor ec;

    OppositeCursor(Node v, EdgeCursor ec) {
      this.v = v;
      this.ec = ec;
    }

    public boolean ok() {
      return ec.ok();
    }

    public void next() {
      ec.next();
    }

    public void prev() {
      ec.prev();
    }

    public void toFirst() {
      ec.toFirst();
    }

    public void toLast() {
      ec.toLast();
    }

    public int size() {
      return ec.size();
    }

    public Object current() {
      return node();
    }

    public Node node() {
      // Returns null once the edge cursor is off the list.
      return ec.ok() ? ec.edge().opposite(v) : null;
    }
  }
}
