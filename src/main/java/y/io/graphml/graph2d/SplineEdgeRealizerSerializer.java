package y.io.graphml.graph2d;

/**
 * Writes and reads a SplineEdgeRealizer as <code>SplineEdge</code> with the parts all edge
 * realizers share. This library has no class y.view.SplineEdgeRealizer, so it handles nothing here.
 */
public class SplineEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /**
   * Null here, so this serializer matches no realizer.
   */
  private static final Class REALIZER_CLASS = GraphicsSerializationToolkit.classOrNull("y.view.SplineEdgeRealizer");

  public String getName() {
    return "SplineEdge";
  }

  protected Class getRealizerClass() {
    return REALIZER_CLASS;
  }
}
