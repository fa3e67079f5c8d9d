package y.layout.orthogonal.f;

/**
 * The compaction phase of the box and mixed styles.
 */
public class g extends y.layout.orthogonal.c.m {
  private short h;
  private short i;

  /** Variant; 0 is the only one. */
  public void h(short s) {
    h = s;
  }

  /** Length mode: 2 with length reduction, 3 without. */
  public void p(int mode) {
    lengthMode = mode;
  }

  /** Variant; 0 is the only one. */
  public void i(short s) {
    i = s;
  }
}
