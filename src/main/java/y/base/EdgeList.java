package y.base;

import java.util.Iterator;

/**
 * A list of edges.
 */
public class EdgeList extends YList {
  /** Creates an empty list. */
  public EdgeList() {
  }

  /** Creates a list holding one edge. */
  public EdgeList(Edge e) {
    addLast(e);
  }

  /** Creates a list holding the edges of the cursor. */
  public EdgeList(EdgeCursor c) {
    super(c);
  }

  /** Creates a list holding all elements of the iterator. */
  public EdgeList(Iterator it) {
    // Elements are not checked here. edge(), firstEdge(), popEdge() and toEdgeArray() cast them to
    // Edge and throw on anything else.
    super(it);
  }

  /** Returns a cursor over the edges. */
  public EdgeCursor edges() {
    return new EdgeListCursor();
  }

  /** Returns the first edge. */
  public Edge firstEdge() {
    return (Edge) first();
  }

  /** Removes and returns the first edge. */
  public Edge popEdge() {
    return (Edge) pop();
  }

  /** Inserts an edge at the front. */
  public void push(Edge e) {
    addFirst(e);
  }

  /** Appends all edges of the cursor. */
  public void addAll(EdgeCursor c) {
    for (; c.ok(); c.next()) {
      addLast(c.edge());
    }
  }

  /** Returns the edges as an array. */
  public Edge[] toEdgeArray() {
    // The array length comes from size(), and the cells are walked directly in list order.
    Edge[] a = new Edge[size()];
    int i = 0;
    for (ListCell c = firstCell(); c != null; c = c.succ()) {
      a[i++] = (Edge) c.getInfo();
    }
    return a;
  }

  class EdgeListCursor extends ListCursor implements EdgeCursor {
    public Edge edge() {
      return (Edge) current();
    }
  }
}
