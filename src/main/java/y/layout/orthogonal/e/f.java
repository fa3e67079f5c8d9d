package y.layout.orthogonal.e;

/**
 * The bends phase of the shared styles (normal, uniform, normal tree).
 */
public class f extends y.layout.orthogonal.c.c {
  /** Turns the perceived-bends optimization on or off. */
  public void e(boolean b) {
    // Only stores the flag in the inherited field; nothing else changes here.
    perceivedBends = b;
  }
}
