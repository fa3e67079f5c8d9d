package y.io.graphml.graph2d;

/**
 * Writes and reads a proxy realizer with automatic bounds as <code>ProxyAutoBoundsNode</code>,
 * like a ProxyShapeNodeRealizer. It handles the class y.view.ProxyAutoBoundsNodeRealizer, which
 * this library does not have, so it handles nothing here.
 */
public class ProxyAutoBoundsNodeRealizerSerializer extends ProxyShapeNodeRealizerSerializer {
  /**
   * Resolved once when the class loads; null here, so this serializer matches no realizer.
   */
  private static final Class REALIZER_CLASS = GraphicsSerializationToolkit.classOrNull("y.view.ProxyAutoBoundsNodeRealizer");

  public String getName() {
    return "ProxyAutoBoundsNode";
  }

  protected Class getRealizerClass() {
    return REALIZER_CLASS;
  }
}
