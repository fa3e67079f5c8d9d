package y.layout.orthogonal.f;

/**
 * The bends phase of the box, mixed and fixed styles.
 */
public class e extends y.layout.orthogonal.c.c {
  /** Turns the perceived-bends optimization on or off. */
  public void b(boolean b) {
    // Only stores the flag in the inherited field; nothing else changes here.
    perceivedBends = b;
  }
}
