package y.base;

import java.util.Iterator;

/**
 * A list of nodes.
 */
public class NodeList extends YList {
  /** Creates an empty list. */
  public NodeList() {
  }

  /** Creates a list holding one node. */
  public NodeList(Node v) {
    addLast(v);
  }

  /** Creates a list holding the nodes of the array. */
  public NodeList(Node[] nodes) {
    super(nodes);
  }

  /** Creates a list holding all elements of the iterator. */
  public NodeList(Iterator it) {
    super(it);
  }

  /** Returns a cursor over the nodes. */
  public NodeCursor nodes() {
    return new NodeListCursor();
  }

  /** Returns the first node. */
  public Node firstNode() {
    // Throws NoSuchElementException on an empty list, as first() does.
    return (Node) first();
  }

  /** Returns the last node. */
  public Node lastNode() {
    return (Node) last();
  }

  /** Removes and returns the first node. */
  public Node popNode() {
    // Throws NoSuchElementException on an empty list. The cell is unlinked before the node is
    // returned.
    return (Node) pop();
  }

  /** Inserts a node at the front. */
  public void push(Node v) {
    addFirst(v);
  }

  /** Returns the nodes as an array. */
  public Node[] toNodeArray() {
    Node[] a = new Node[size()];
    int i = 0;
    for (ListCell c = firstCell(); c != null; c = c.succ()) {
      // The list accepts any Object through the YList methods, so a non-Node element makes this
      // cast throw ClassCastException.
      a[i++] = (Node) c.getInfo();
    }
    return a;
  }

  class NodeListCursor extends ListCursor implements NodeCursor {
    public Node node() {
      return (Node) current();
    }
  }
}
