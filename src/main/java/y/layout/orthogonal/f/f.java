package y.layout.orthogonal.f;

/**
 * The compaction phase of the fixed box and fixed mixed styles.
 */
public class f extends y.layout.orthogonal.c.m {
  private short variant;

  /** Variant; 0 is the only one. */
  public void g(short s) {
    variant = s;
  }

  /** Length mode: 2 with length reduction, 3 without. */
  public void o(int mode) {
    // Stored in the inherited field as given; no value is checked.
    lengthMode = mode;
  }
}
