package y.util.pq;

import y.base.Graph;
import y.base.Node;

/**
 * Min-priority queue of the nodes of one graph with int priorities in 0..maxPriority, kept in
 * one bucket per priority.
 */
public class ArrayIntNodePQ {
  /** First node index of each bucket, -1 if empty. */
  private int[] bucket;
  /** Next node index in the same bucket, by node index. */
  private int[] next;
  private Node[] nodes;
  private int min;
  private int size;

  /** Creates an empty queue for the nodes of <code>g</code> with priorities 0..maxPriority. */
  public ArrayIntNodePQ(Graph g, int maxPriority) {
    bucket = new int[maxPriority + 1];
    for (int i = 0; i < bucket.length; i++) {
      bucket[i] = -1;
    }
    // These arrays are indexed by node index, so every node added needs an index below g.N() as it
    // was at construction.
    next = new int[g.N()];
    nodes = new Node[g.N()];
    // A min past the last bucket means the queue is empty; the first add lowers it.
    min = bucket.length;
  }

  /** Adds a node that is not in the queue. */
  public void add(Node v, int priority) {
    int i = v.index();
    nodes[i] = v;
    // The node is pushed to the front of its bucket, so nodes of equal priority come out last in,
    // first out.
    next[i] = bucket[priority];
    bucket[priority] = i;
    if (priority < min) {
      min = priority;
    }
    size++;
  }

  /** Whether the queue holds no node. */
  public boolean isEmpty() {
    return size == 0;
  }

  /** Removes and returns a node of minimal priority. */
  public Node removeMin() {
    // min only moves up, and add lowers it, so no bucket below min holds a node. The queue must
    // not be empty here.
    while (bucket[min] < 0) {
      min++;
    }
    int i = bucket[min];
    bucket[min] = next[i];
    size--;
    return nodes[i];
  }

  /** Releases the internal data. */
  public void dispose() {
    bucket = null;
    next = null;
    nodes = null;
  }
}
