package y.io.gml;

import y.base.Edge;

/**
 * Records an edge whose real end nodes lie in other (folder) graphs than the edge itself:
 * the representative edge and the ':'-separated node paths of its real source and target.
 */
public class InterEdge {
  private final Edge representative;
  private final String sourcePath;
  private final String targetPath;

  /**
   * Creates a record for the given representative edge and real end node paths.
   */
  public InterEdge(Edge representative, String sourcePath, String targetPath) {
    // The paths are ':'-separated node paths into folder graphs. The representative edge lives in
    // the graph being written.
    this.representative = representative;
    this.sourcePath = sourcePath;
    this.targetPath = targetPath;
  }

  /** Returns the edge that stands for the inter-edge in its graph. */
  public Edge getRepresentative() {
    return representative;
  }

  /** Returns the node path of the real source. */
  public String getSourcePath() {
    return sourcePath;
  }

  /** Returns the node path of the real target. */
  public String getTargetPath() {
    return targetPath;
  }
}
