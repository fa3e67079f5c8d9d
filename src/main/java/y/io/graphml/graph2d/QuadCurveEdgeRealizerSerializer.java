package y.io.graphml.graph2d;

/**
 * Writes and reads a QuadCurveEdgeRealizer as <code>QuadCurveEdge</code> with the parts all edge
 * realizers share. This library has no class y.view.QuadCurveEdgeRealizer, so it handles nothing here.
 */
public class QuadCurveEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /**
   * Null here, so this serializer matches no realizer.
   */
  private static final Class REALIZER_CLASS = GraphicsSerializationToolkit.classOrNull("y.view.QuadCurveEdgeRealizer");

  public String getName() {
    return "QuadCurveEdge";
  }

  protected Class getRealizerClass() {
    return REALIZER_CLASS;
  }
}
