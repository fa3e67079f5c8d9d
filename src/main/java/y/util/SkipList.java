package y.util;

import java.util.Random;

/**
 * Sorted list of Comparable elements, kept as a skip list. Each element is held by a Cell.
 * Positional inserts (insertAfter, insertBefore) leave keeping the order to the caller.
 */
public class SkipList {
  private static final int MAX_LEVEL = 24;

  private final Cell head = new Cell(null, MAX_LEVEL);
  /**
   * The fixed seed makes level choices repeatable, so the same sequence of inserts always builds
   * the same structure.
   */
  private final Random random = new Random(42);
  private int size;

  /** One element of a SkipList. */
  public static class Cell {
    private final Object info;
    private final Cell[] next;
    private Cell pred;

    Cell(Object info, int levels) {
      this.info = info;
      this.next = new Cell[levels];
    }

    /** The element held by this cell. */
    public Object getInfo() {
      return info;
    }

    /** The next cell, or null at the end. */
    public Cell succ() {
      return next[0];
    }
  }

  /** Creates an empty list ordered by the elements' natural ordering. */
  public SkipList() {
  }

  /** Number of elements. */
  public int size() {
    return size;
  }

  /** The first cell, or null if the list is empty. */
  public Cell firstCell() {
    return head.next[0];
  }

  /** The cell of the greatest element smaller than <code>key</code>, or null if there is none. */
  public Cell findPredecessor(Object key) {
    Cell c = head;
    for (int l = MAX_LEVEL - 1; l >= 0; l--) {
      // The strict comparison stops before the first element equal to key, so the result is the
      // greatest element strictly smaller than key.
      while (c.next[l] != null && compare(c.next[l].info, key) < 0) {
        c = c.next[l];
      }
    }
    // Ending at head means no element is smaller than key.
    return c == head ? null : c;
  }

  /** Inserts an element at its sorted position, after all equal elements. */
  public Cell insertCell(Object o) {
    Cell[] update = new Cell[MAX_LEVEL];
    Cell c = head;
    for (int l = MAX_LEVEL - 1; l >= 0; l--) {
      // Using <= walks past equal elements, so a new element goes after all equal ones and equal
      // elements keep their insertion order.
      while (c.next[l] != null && compare(c.next[l].info, o) <= 0) {
        c = c.next[l];
      }
      update[l] = c;
    }
    return link(update, o);
  }

  /** Inserts an element directly after cell <code>c</code>. */
  public Cell insertAfter(Cell c, Object o) {
    return link(predecessors(c, true), o);
  }

  /** Inserts an element directly before cell <code>c</code>. */
  public Cell insertBefore(Cell c, Object o) {
    return link(predecessors(c, false), o);
  }

  /**
   * For each level, the last cell at or before the insertion point next to <code>c</code>.
   * The levels are found by walking back from the insertion point along the bottom level.
   */
  private Cell[] predecessors(Cell c, boolean after) {
    Cell[] update = new Cell[MAX_LEVEL];
    // Inserting before c means inserting after its predecessor; a null pred means c is first, so
    // the predecessor is head.
    Cell p = after ? c : (c.pred == null ? head : c.pred);
    int l = 0;
    while (l < MAX_LEVEL) {
      // Walking back, each cell is the last one before the insertion point for the levels from l
      // up to its own height. Head has all MAX_LEVEL levels, so the walk ends there at the latest.
      while (l < p.next.length && l < MAX_LEVEL) {
        update[l++] = p;
      }
      p = p.pred == null ? head : p.pred;
    }
    return update;
  }

  private Cell link(Cell[] update, Object o) {
    int levels = 1;
    // Level k is chosen with probability 2^-(k-1), capped at MAX_LEVEL.
    while (levels < MAX_LEVEL && random.nextBoolean()) {
      levels++;
    }
    Cell n = new Cell(o, levels);
    for (int l = 0; l < levels; l++) {
      n.next[l] = update[l].next[l];
      update[l].next[l] = n;
    }
    // The first cell's pred is null, never head, so backward walks stop there.
    n.pred = update[0] == head ? null : update[0];
    if (n.next[0] != null) {
      n.next[0].pred = n;
    }
    size++;
    return n;
  }

  private static int compare(Object a, Object b) {
    // A ClassCastException is thrown if an element is not Comparable. Head's null info is never
    // compared, because only next cells are.
    return ((Comparable) a).compareTo(b);
  }
}
