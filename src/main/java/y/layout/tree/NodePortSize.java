package y.layout.tree;

import y.layout.NodeLayout;

/**
 * Width and height of a node as seen in the rotated frame of a node placer.
 */
public class NodePortSize {
  private final double width;
  private final double height;

  /**
   * Creates the size of the given node for an orientation as returned by
   * {@link AbstractRotatableNodePlacer.Matrix#getOrientation()}.
   */
  public NodePortSize(byte orientation, NodeLayout layout) {
    // An odd orientation turns the frame by a quarter, so the node's width and height trade
    // places.
    if ((orientation & 1) == 1) {
      width = layout.getHeight();
      height = layout.getWidth();
    } else {
      width = layout.getWidth();
      height = layout.getHeight();
    }
  }

  /**
   * Returns the width in the rotated frame.
   */
  public double getWidth() {
    return width;
  }

  /**
   * Returns the height in the rotated frame.
   */
  public double getHeight() {
    return height;
  }
}
