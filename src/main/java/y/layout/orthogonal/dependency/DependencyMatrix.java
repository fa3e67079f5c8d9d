package y.layout.orthogonal.dependency;

/**
 * A matrix of int values, one per pair of a horizontal-list and a vertical-list segment; all
 * values start at 0.
 */
public class DependencyMatrix {
  private final int[][] values;

  /** Creates the matrix for hCount horizontal-list and vCount vertical-list segments. */
  public DependencyMatrix(int hCount, int vCount) {
    // Java zero-fills the array. Indices outside the counts throw ArrayIndexOutOfBoundsException.
    values = new int[hCount][vCount];
  }

  /** Sets the value of a pair. */
  public void set(int h, int v, int value) {
    values[h][v] = value;
  }

  /** Returns the value of a pair. */
  public int get(int h, int v) {
    return values[h][v];
  }
}
