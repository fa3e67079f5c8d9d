package y.util;

import java.util.Random;

/**
 * Random number generator with range helpers.
 */
public class YRandom extends Random {
  /** Creates a generator with a time based seed. */
  public YRandom() {
    super();
  }

  /** Creates a generator with the given seed. */
  public YRandom(long seed) {
    super(seed);
  }

  /** Returns a uniformly distributed double in [min, max). */
  public double nextDouble(double min, double max) {
    // nextDouble() lies in [0, 1), so max itself is never returned. For example, min 2, max 4 and
    // a draw of 0.5 give 3.
    return min + nextDouble() * (max - min);
  }
}
