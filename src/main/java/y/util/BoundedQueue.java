package y.util;

/**
 * FIFO queue with a fixed capacity, kept in a ring buffer.
 */
public class BoundedQueue {
  private final Object[] data;
  private int head;
  private int size;

  /** Creates an empty queue that holds at most <code>capacity</code> elements. */
  public BoundedQueue(int capacity) {
    // A capacity below 1 still gives one slot, so the modulo below never divides by zero.
    data = new Object[Math.max(capacity, 1)];
  }

  /** Appends an element at the tail; fails when the queue is full. */
  public void append(Object o) {
    if (size == data.length) {
      throw new IllegalStateException("queue full");
    }
    // The tail index wraps around: with capacity 4, head 3 and size 2, the element goes to index
    // 1.
    data[(head + size++) % data.length] = o;
  }

  /** Removes and returns the head element. */
  public Object pop() {
    Object o = data[head];
    // Clearing the slot drops the queue's reference to the removed element.
    data[head] = null;
    head = (head + 1) % data.length;
    size--;
    return o;
  }

  /** Whether the queue holds no element. */
  public boolean isEmpty() {
    return size == 0;
  }
}
