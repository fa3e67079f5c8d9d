package y.io.graphml.graph2d;

import y.view.PolyLineEdgeRealizer;

/**
 * Writes and reads a PolyLineEdgeRealizer as <code>PolyLineEdge</code>.
 */
public class PolyLineEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /**
   * Element name in the file; changing it changes the file format for this realizer.
   */
  public String getName() {
    return "PolyLineEdge";
  }

  protected Class getRealizerClass() {
    return PolyLineEdgeRealizer.class;
  }
}
