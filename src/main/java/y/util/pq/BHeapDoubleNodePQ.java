package y.util.pq;

import y.base.Graph;
import y.base.Node;

/**
 * Min-priority queue of the nodes of one graph with double priorities, kept in a binary heap.
 */
public class BHeapDoubleNodePQ {
  private Node[] heap;
  private double[] priority;
  /** Heap position of each node by node index, -1 if the node is not in the queue. */
  private int[] position;
  private int size;

  /** Creates an empty queue for the nodes of <code>g</code>. */
  public BHeapDoubleNodePQ(Graph g) {
    int n = g.N();
    heap = new Node[n];
    priority = new double[n];
    // A position of -1 marks a node as absent; changePriority relies on this to ignore such nodes.
    position = new int[n];
    for (int i = 0; i < n; i++) {
      position[i] = -1;
    }
  }

  /** Adds a node that is not in the queue. */
  public void add(Node v, double p) {
    // The heap capacity is g.N(), so each node may be in the queue at most once.
    int i = size++;
    heap[i] = v;
    priority[i] = p;
    position[v.index()] = i;
    up(i);
  }

  /** Sets a new priority for a node in the queue; a node that is not in the queue is ignored. */
  public void changePriority(Node v, double p) {
    int i = position[v.index()];
    if (i < 0) {
      return;
    }
    double old = priority[i];
    priority[i] = p;
    // An equal priority takes the down branch, which moves nothing.
    if (p < old) {
      up(i);
    } else {
      down(i);
    }
  }

  /** Whether the queue holds no node. */
  public boolean isEmpty() {
    return size == 0;
  }

  /** Removes and returns a node of minimal priority. */
  public Node removeMin() {
    Node min = heap[0];
    // The position is cleared first so the removed node reads as absent from then on.
    position[min.index()] = -1;
    size--;
    if (size > 0) {
      // The last entry fills the root and sinks. size is already decremented, so its old slot lies
      // outside the heap.
      move(size, 0);
      down(0);
    }
    // Clearing the freed slot drops the heap's reference to the node.
    heap[size] = null;
    return min;
  }

  private void up(int i) {
    // The moving entry is held aside while parents shift down into the hole, then it is written
    // once at its final slot.
    Node v = heap[i];
    double p = priority[i];
    while (i > 0) {
      // The parent of i is (i-1)/2 and its children are 2i+1 and 2i+2; for example, slot 5 has
      // parent 2.
      int parent = (i - 1) / 2;
      // Stopping on equal priority keeps ties from rising.
      if (priority[parent] <= p) {
        break;
      }
      move(parent, i);
      i = parent;
    }
    heap[i] = v;
    priority[i] = p;
    position[v.index()] = i;
  }

  private void down(int i) {
    Node v = heap[i];
    double p = priority[i];
    while (true) {
      int child = 2 * i + 1;
      if (child >= size) {
        break;
      }
      // Taking the smaller child keeps the heap order once it moves up.
      if (child + 1 < size && priority[child + 1] < priority[child]) {
        child++;
      }
      if (priority[child] >= p) {
        break;
      }
      move(child, i);
      i = child;
    }
    heap[i] = v;
    priority[i] = p;
    position[v.index()] = i;
  }

  private void move(int from, int to) {
    heap[to] = heap[from];
    priority[to] = priority[from];
    position[heap[to].index()] = to;
  }
}
