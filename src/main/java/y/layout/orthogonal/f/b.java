package y.layout.orthogonal.f;

/**
 * The node size phase of the fixed mixed (mode 2) and fixed box (mode 3) styles.
 */
public class b extends y.layout.orthogonal.c.e {
  /** Sets the mode: 2 fixed mixed, 3 fixed box. */
  public void b(short s) {
    // Only stores the mode in the inherited field; no value is checked.
    mode = s;
  }
}
