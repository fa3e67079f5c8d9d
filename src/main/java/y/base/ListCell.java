package y.base;

/**
 * One cell of a {@link YList}.
 */
public class ListCell {
  /**
   * YList links cells through these fields directly. They are null at the ends of the list.
   */
  ListCell succ;
  ListCell pred;
  Object info;

  ListCell(Object info) {
    this.info = info;
  }

  /** Returns the next cell, or null at the end of the list. */
  public ListCell succ() {
    return succ;
  }

  /** Returns the previous cell, or null at the start of the list. */
  public ListCell pred() {
    return pred;
  }

  /** Returns the element held by this cell. */
  public Object getInfo() {
    return info;
  }

  /** Sets the element held by this cell. */
  public void setInfo(Object o) {
    info = o;
  }
}
