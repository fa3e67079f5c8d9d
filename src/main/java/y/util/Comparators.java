package y.util;

import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;

/**
 * Comparator factories.
 */
public class Comparators {
  private Comparators() {
  }

  /** Returns a comparator that orders edges by the int value of their targets in dp. */
  public static Comparator createIntDataTargetComparator(final DataProvider dp) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        int a = dp.getInt(((Edge) o1).target());
        int b = dp.getInt(((Edge) o2).target());
        // Compares instead of subtracting, since a - b overflows, for example for
        // Integer.MIN_VALUE and 1.
        return a < b ? -1 : (a > b ? 1 : 0);
      }
    };
  }
}
