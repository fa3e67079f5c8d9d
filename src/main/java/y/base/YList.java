package y.base;

import java.util.AbstractSequentialList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list of {@link ListCell}s that is also a <code>java.util.List</code>.
 * Cursors and iterators of the list survive the removal of their current cell.
 */
public class YList extends AbstractSequentialList {
  /**
   * head and tail are null together exactly when count is 0.
   */
  ListCell head;
  ListCell tail;
  int count;

  /** Creates an empty list. */
  public YList() {
  }

  /** List with all elements of the iterator. */
  YList(Iterator it) {
    while (it.hasNext()) {
      addLast(it.next());
    }
  }

  /** List with all elements of the cursor. */
  YList(YCursor c) {
    for (; c.ok(); c.next()) {
      addLast(c.current());
    }
  }

  /** List with the elements of the array. */
  YList(Object[] a) {
    for (int i = 0; i < a.length; i++) {
      addLast(a[i]);
    }
  }

  /** Appends an element. */
  public boolean add(Object o) {
    addLast(o);
    return true;
  }

  /** Inserts an element at the front and returns its cell. */
  public ListCell addFirst(Object o) {
    ListCell c = new ListCell(o);
    c.succ = head;
    if (head != null) {
      head.pred = c;
    } else {
      tail = c;
    }
    head = c;
    count++;
    return c;
  }

  /** Appends an element and returns its cell. */
  public ListCell addLast(Object o) {
    ListCell c = new ListCell(o);
    c.pred = tail;
    if (tail != null) {
      tail.succ = c;
    } else {
      head = c;
    }
    tail = c;
    count++;
    return c;
  }

  /** Inserts an element after the given cell (at the front if the cell is null) and returns its cell. */
  ListCell insertAfter(Object o, ListCell ref) {
    if (ref == null) {
      return addFirst(o);
    }
    if (ref == tail) {
      return addLast(o);
    }
    ListCell c = new ListCell(o);
    c.pred = ref;
    c.succ = ref.succ;
    // ref is not the tail here, so ref.succ is non-null.
    ref.succ.pred = c;
    ref.succ = c;
    count++;
    return c;
  }

  /** Inserts an element before the given cell (at the end if the cell is null) and returns its cell. */
  ListCell insertBefore(Object o, ListCell ref) {
    if (ref == null) {
      return addLast(o);
    }
    if (ref == head) {
      return addFirst(o);
    }
    // ref is not the head, so ref.pred is non-null. Inserting after the predecessor puts o
    // directly before ref.
    return insertAfter(o, ref.pred);
  }

  /** Returns the first element. */
  public Object first() {
    if (head == null) {
      throw new NoSuchElementException();
    }
    return head.info;
  }

  /** Returns the last element. */
  public Object last() {
    if (tail == null) {
      throw new NoSuchElementException();
    }
    return tail.info;
  }

  /** Returns the element at position i. */
  public Object get(int i) {
    return getCell(i).info;
  }

  /** Returns the cell at position i. */
  ListCell getCell(int i) {
    // The walk takes i steps, so calling get(i) for every i costs quadratic time.
    if (i < 0 || i >= count) {
      throw new IndexOutOfBoundsException("index " + i + ", size " + count);
    }
    ListCell c = head;
    for (; i > 0; i--) {
      c = c.succ;
    }
    return c;
  }

  /** Removes and returns the first element. */
  public Object pop() {
    if (head == null) {
      throw new NoSuchElementException();
    }
    return removeCell(head);
  }

  /** Returns the first cell, or null. */
  public ListCell firstCell() {
    return head;
  }

  /** Returns the last cell, or null. */
  public ListCell lastCell() {
    return tail;
  }

  /** Returns the next cell, wrapping from the last to the first. */
  public ListCell cyclicSucc(ListCell c) {
    // In a one-cell list the same cell is returned. c must belong to this list.
    return c.succ != null ? c.succ : head;
  }

  /** Returns the previous cell, wrapping from the first to the last. */
  public ListCell cyclicPred(ListCell c) {
    return c.pred != null ? c.pred : tail;
  }

  /** Returns the cell holding the given element, or null. */
  ListCell findCell(Object o) {
    for (ListCell c = head; c != null; c = c.succ) {
      // Matches by equals, not identity. A null element matches cells holding null.
      if (o == null ? c.info == null : o.equals(c.info)) {
        return c;
      }
    }
    return null;
  }

  /**
   * Unlinks a cell of this list and returns its element. The cell keeps its neighbour links, so
   * a cursor standing on it can still move on.
   */
  public Object removeCell(ListCell c) {
    // c must be a cell of this list. When c is at either end, head or tail moves to its neighbour.
    if (c.pred != null) {
      c.pred.succ = c.succ;
    } else {
      head = c.succ;
    }
    if (c.succ != null) {
      c.succ.pred = c.pred;
    } else {
      tail = c.pred;
    }
    count--;
    return c.info;
  }

  /** Removes the first occurrence of the element. */
  public boolean remove(Object o) {
    ListCell c = findCell(o);
    if (c == null) {
      return false;
    }
    removeCell(c);
    return true;
  }

  /** Returns whether the list holds the element. */
  public boolean contains(Object o) {
    return findCell(o) != null;
  }

  /** Returns the position of the element, or -1. */
  public int indexOf(Object o) {
    int i = 0;
    for (ListCell c = head; c != null; c = c.succ, i++) {
      if (o == null ? c.info == null : o.equals(c.info)) {
        return i;
      }
    }
    return -1;
  }

  /** Removes all elements that the collection contains. */
  public boolean removeAll(Collection col) {
    boolean changed = false;
    // removeCell leaves c.succ intact, so the loop can step on from a removed cell.
    for (ListCell c = head; c != null; c = c.succ) {
      if (col.contains(c.info)) {
        removeCell(c);
        changed = true;
      }
    }
    return changed;
  }

  /** Appends all elements of the other list and leaves the other list empty. */
  public void splice(YList other) {
    // Splicing a list into itself, or splicing an empty list, changes nothing. Afterwards the
    // other list's cells belong to this list, so its cursors run on inside this list.
    if (other == this || other.head == null) {
      return;
    }
    if (head == null) {
      head = other.head;
    } else {
      tail.succ = other.head;
      other.head.pred = tail;
    }
    tail = other.tail;
    count += other.count;
    other.head = null;
    other.tail = null;
    other.count = 0;
  }

  /** Reverses the order of the elements. */
  public void reverse() {
    // Each cell swaps its succ and pred, then head and tail swap. Cells are kept, so a cursor
    // stays on the same element. Example: [a,b,c] becomes [c,b,a], and a.succ becomes null.
    ListCell c = head;
    while (c != null) {
      ListCell s = c.succ;
      c.succ = c.pred;
      c.pred = s;
      c = s;
    }
    c = head;
    head = tail;
    tail = c;
  }

  /** Sorts the elements by the comparator (natural order if null); the sort is stable. */
  public void sort(Comparator comp) {
    // The sorted values are written back into the existing cells, so a held ListCell may
    // afterwards hold a different element. A null comparator means the natural order, and the
    // elements must then be Comparable.
    Object[] a = toArray();
    Arrays.sort(a, comp);
    int i = 0;
    for (ListCell c = head; c != null; c = c.succ) {
      c.info = a[i++];
    }
  }

  /** Removes all elements. */
  public void clear() {
    // Only the list's own references are reset. The old cells keep their links to each other.
    head = null;
    tail = null;
    count = 0;
  }

  /** Returns whether the list is empty. */
  public boolean isEmpty() {
    return count == 0;
  }

  /** Returns the number of elements. */
  public int size() {
    return count;
  }

  /** Returns all elements as an array. */
  public Object[] toArray() {
    Object[] a = new Object[count];
    int i = 0;
    for (ListCell c = head; c != null; c = c.succ) {
      a[i++] = c.info;
    }
    return a;
  }

  /** Returns a cursor over the elements. */
  public YCursor cursor() {
    return new ListCursor();
  }

  /** Returns an iterator over the elements. */
  public Iterator iterator() {
    return new Itr(0);
  }

  /** Returns a list iterator starting at the given position. */
  public ListIterator listIterator(int index) {
    if (index < 0 || index > count) {
      throw new IndexOutOfBoundsException("index " + index + ", size " + count);
    }
    return new Itr(index);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("[");
    for (ListCell c = head; c != null; c = c.succ) {
      sb.append(c.info);
      if (c.succ != null) {
        sb.append(", ");
      }
    }
    return sb.append(']').toString();
  }

  /** A cursor over the cells; it survives the removal of its current cell. */
  class ListCursor implements YCursor {
    /**
     * The cursor starts at whatever cell is the head when it is created.
     */
    ListCell cell = head;

    public boolean ok() {
      return cell != null;
    }

    public void next() {
      if (cell != null) {
        cell = cell.succ;
      }
    }

    public void prev() {
      if (cell != null) {
        cell = cell.pred;
      }
    }

    public void toFirst() {
      cell = head;
    }

    public void toLast() {
      cell = tail;
    }

    public int size() {
      return count;
    }

    public Object current() {
      return cell == null ? null : cell.info;
    }
  }

  /** List iterator over the cells. */
  private class Itr implements ListIterator {
    ListCell nextCell;
    ListCell lastReturned;
    int nextIndex;

    Itr(int index) {
      // The index lies in 0..count. A null nextCell means the iterator stands after the last
      // element.
      nextCell = head;
      for (int i = 0; i < index; i++) {
        nextCell = nextCell.succ;
      }
      nextIndex = index;
    }

    public boolean hasNext() {
      return nextCell != null;
    }

    public Object next() {
      if (nextCell == null) {
        throw new NoSuchElementException();
      }
      lastReturned = nextCell;
      nextCell = nextCell.succ;
      nextIndex++;
      return lastReturned.info;
    }

    public boolean hasPrevious() {
      return nextIndex > 0;
    }

    public Object previous() {
      if (nextIndex == 0) {
        throw new NoSuchElementException();
      }
      // From the end position, previous() returns the tail.
      nextCell = nextCell == null ? tail : nextCell.pred;
      lastReturned = nextCell;
      nextIndex--;
      return lastReturned.info;
    }

    public int nextIndex() {
      return nextIndex;
    }

    public int previousIndex() {
      return nextIndex - 1;
    }

    public void remove() {
      if (lastReturned == null) {
        throw new IllegalStateException();
      }
      // After previous(), the removed cell is nextCell, so nextCell moves past it and the index
      // stays. After next(), the removed cell lay before the cursor, so the index drops by one.
      if (lastReturned == nextCell) {
        nextCell = nextCell.succ;
      } else {
        nextIndex--;
      }
      removeCell(lastReturned);
      lastReturned = null;
    }

    public void set(Object o) {
      if (lastReturned == null) {
        throw new IllegalStateException();
      }
      lastReturned.info = o;
    }

    public void add(Object o) {
      // A null nextCell makes insertBefore append. The new element ends up before the cursor, so
      // the next call to next() is unaffected.
      insertBefore(o, nextCell);
      nextIndex++;
      lastReturned = null;
    }
  }
}
