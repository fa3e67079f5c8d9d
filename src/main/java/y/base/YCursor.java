package y.base;

/**
 * A bidirectional cursor over a sequence of objects.
 */
public interface YCursor {
  /** Returns whether the cursor points at an element. */
  boolean ok();

  /** Moves the cursor to the next element. */
  void next();

  /** Moves the cursor to the previous element. */
  void prev();

  /** Moves the cursor to the first element. */
  void toFirst();

  /** Moves the cursor to the last element. */
  void toLast();

  /** Returns the number of elements of the sequence. */
  int size();

  /** Returns the current element. */
  Object current();
}
