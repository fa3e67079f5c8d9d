package y.io.graphml.graph2d;

/**
 * Writes and reads a BezierEdgeRealizer as <code>BezierEdge</code> with the parts all edge
 * realizers share. This library has no class y.view.BezierEdgeRealizer, so it handles nothing here.
 */
public class BezierEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /**
   * Resolved by name at class load, so this file works without that realizer class; a missing
   * class gives null.
   */
  private static final Class REALIZER_CLASS = GraphicsSerializationToolkit.classOrNull("y.view.BezierEdgeRealizer");

  public String getName() {
    return "BezierEdge";
  }

  /**
   * Returns null when y.view.BezierEdgeRealizer could not be loaded.
   */
  protected Class getRealizerClass() {
    return REALIZER_CLASS;
  }
}
