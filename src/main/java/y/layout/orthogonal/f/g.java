package y.layout.orthogonal.f;

/**
 * The compaction phase of the box and mixed styles.
 */
public class g extends y.layout.orthogonal.c.m {
  private short variant;
  private short secondVariant;

  /** Variant; 0 is the only one. */
  public void h(short s) {
    variant = s;
  }

  /** Length mode: 2 with length reduction, 3 without. */
  public void p(int mode) {
    // Stored in the inherited field as given; no value is checked here.
    lengthMode = mode;
  }

  /** Variant; 0 is the only one. */
  public void i(short s) {
    secondVariant = s;
  }
}
