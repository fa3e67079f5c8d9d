package y.layout.tree;

import y.layout.LayoutOrientation;

/**
 * Base class for node placers whose drawing can be rotated or mirrored by a
 * {@link Matrix}. The placer itself always works top to bottom; the layouter
 * maps the result with the modification matrix of the root's placer.
 */
public abstract class AbstractRotatableNodePlacer implements NodePlacer {
  /**
   * Stop flag read in loop guards; stays false.
   */
  public static boolean stopped;

  private final Matrix modificationMatrix;

  /**
   * Creates a placer with the given modification matrix.
   */
  protected AbstractRotatableNodePlacer(Matrix modificationMatrix) {
    // A null matrix becomes the identity, so getModificationMatrix never returns null.
    this.modificationMatrix = modificationMatrix == null ? Matrix.DEFAULT : modificationMatrix;
  }

  /**
   * Returns the matrix that maps the top-to-bottom drawing to the final one.
   */
  public Matrix getModificationMatrix() {
    return modificationMatrix;
  }

  /**
   * A 2x2 matrix of a rotation by a multiple of 90 degrees or a mirroring.
   * A point (x, y) of the top-to-bottom drawing is mapped to
   * (m00 * x + m01 * y, m10 * x + m11 * y).
   */
  public static class Matrix {
    /** The identity: top to bottom. */
    public static final Matrix DEFAULT = new Matrix(1, 0, 0, 1);
    /** Clockwise rotation by 90 degrees: the tree grows to the left. */
    public static final Matrix ROT90 = new Matrix(0, -1, 1, 0);
    /** Rotation by 180 degrees: the tree grows upwards. */
    public static final Matrix ROT180 = new Matrix(-1, 0, 0, -1);
    /** Clockwise rotation by 270 degrees: the tree grows to the right. */
    public static final Matrix ROT270 = new Matrix(0, 1, -1, 0);
    /** Mirroring at the vertical axis: the child order is reversed. */
    public static final Matrix MIR_HOR = new Matrix(-1, 0, 0, 1);
    /** Mirroring at the horizontal axis: the tree grows upwards. */
    public static final Matrix MIR_VERT = new Matrix(1, 0, 0, -1);

    /**
     * The entries are only 0 or ±1 in the six constants.
     */
    final int m00;
    final int m01;
    final int m10;
    final int m11;

    /**
     * The constructor is private and the class creates only the six constants, so matrices can be
     * compared by identity.
     */
    private Matrix(int m00, int m01, int m10, int m11) {
      this.m00 = m00;
      this.m01 = m01;
      this.m10 = m10;
      this.m11 = m11;
    }

    /**
     * Returns the direction the tree grows in, as a y.layout.LayoutOrientation
     * code: 0 top to bottom, 1 left to right, 2 bottom to top, 3 right to left.
     * Odd codes swap width and height.
     */
    public byte getOrientation() {
      // image of the local down direction (0, 1)
      if (m01 > 0) {
        // (0, 1) maps to (m01, m11); a positive x means the tree grows towards +x. Mirroring at
        // the vertical axis changes only m00, so it stays top to bottom.
        return LayoutOrientation.LEFT_TO_RIGHT;
      } else if (m01 < 0) {
        return LayoutOrientation.RIGHT_TO_LEFT;
      }
      return m11 > 0 ? LayoutOrientation.TOP_TO_BOTTOM : LayoutOrientation.BOTTOM_TO_TOP;
    }

    /** x of the image of (x, y). */
    double mapX(double x, double y) {
      return m00 * x + m01 * y;
    }

    /** y of the image of (x, y). */
    double mapY(double x, double y) {
      return m10 * x + m11 * y;
    }

    /** x of the preimage of (x, y); the matrices are orthogonal. */
    double unmapX(double x, double y) {
      // These use the transpose, which is the inverse for these matrices. Example: ROT90 maps (1,
      // 0) to (0, 1), and unmapping (0, 1) gives (1, 0) again.
      return m00 * x + m10 * y;
    }

    /** y of the preimage of (x, y). */
    double unmapY(double x, double y) {
      return m01 * x + m11 * y;
    }
  }
}
