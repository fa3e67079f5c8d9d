package y.layout.orthogonal.f;

/**
 * The node size phase of the box (mode 0) and mixed (mode 1) styles.
 */
public class d extends y.layout.orthogonal.c.e {
  /** Sets the mode: 0 box, 1 mixed. */
  public void c(short s) {
    // Only stores the mode in the inherited field; no value is checked.
    mode = s;
  }
}
