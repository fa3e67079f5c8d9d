package y.io.graphml.graph2d;

/**
 * Writes and reads a ArcEdgeRealizer as <code>ArcEdge</code> with the parts all edge
 * realizers share. This library has no class y.view.ArcEdgeRealizer, so it handles nothing here.
 */
public class ArcEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /**
   * Resolved by name at class load, so this file works without that realizer class; a missing
   * class gives null.
   */
  private static final Class REALIZER_CLASS = GraphicsSerializationToolkit.classOrNull("y.view.ArcEdgeRealizer");

  public String getName() {
    return "ArcEdge";
  }

  /**
   * Returns null when y.view.ArcEdgeRealizer could not be loaded.
   */
  protected Class getRealizerClass() {
    return REALIZER_CLASS;
  }
}
