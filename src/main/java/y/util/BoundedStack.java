package y.util;

/**
 * Stack with a fixed capacity.
 */
public class BoundedStack {
  private final Object[] data;
  private int size;

  /** Creates an empty stack that holds at most <code>capacity</code> elements. */
  public BoundedStack(int capacity) {
    data = new Object[capacity];
  }

  /** Pushes an element; fails when the stack is full. */
  public void push(Object o) {
    // A push beyond the capacity throws ArrayIndexOutOfBoundsException from the array access.
    data[size++] = o;
  }

  /** Removes and returns the top element. */
  public Object pop() {
    Object o = data[--size];
    // Clearing the slot drops the stack's reference to the popped element.
    data[size] = null;
    return o;
  }

  /** Returns the top element without removing it. */
  public Object top() {
    return data[size - 1];
  }

  /** Whether the stack holds no element. */
  public boolean isEmpty() {
    return size == 0;
  }
}
