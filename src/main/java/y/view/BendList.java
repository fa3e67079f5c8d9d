package y.view;

import y.base.YList;

/**
 * A list of bends.
 */
public class BendList extends YList {

  /** Creates an empty list. */
  public BendList() {
  }

  /** Returns a cursor over a snapshot of this list, so the list may change while it is used. */
  public BendCursor bends() {
    // The cursor sees the list as it was when this was called; later changes are not seen.
    return new ArrayBendCursor(toArray());
  }

  /** A bend cursor over an array. */
  static class ArrayBendCursor implements BendCursor {
    private final Object[] items;
    private int pos;

    ArrayBendCursor(Object[] items) {
      this.items = items;
    }

    public Bend bend() {
      // bend() and current() throw when ok() is false. On an empty list toLast sets pos to -1.
      return (Bend) items[pos];
    }

    public boolean ok() {
      // Both ends are checked, so prev() past the first bend also ends an iteration.
      return pos >= 0 && pos < items.length;
    }

    public void next() {
      pos++;
    }

    public void prev() {
      pos--;
    }

    public void toFirst() {
      pos = 0;
    }

    public void toLast() {
      pos = items.length - 1;
    }

    public Object current() {
      return items[pos];
    }

    public int size() {
      return items.length;
    }
  }
}
