package y.view;

import java.util.HashMap;
import java.util.Map;

/**
 * The edge counterpart of GenericNodeRealizer: it carries a configuration name whose
 * implementations are registered in a global factory. It draws a polyline.
 */
public class GenericEdgeRealizer extends EdgeRealizer {

  /** Holds the edge configurations. */
  public static class Factory extends GenericNodeRealizer.Factory {
    /** Creates an empty factory. */
    protected Factory() {
    }

    /** Returns a new, empty map: edges have no default implementations. */
    public Map createDefaultConfigurationMap() {
      // Without this override an edge configuration would get the node defaults, ShapeNodePainter
      // included.
      return new HashMap();
    }
  }

  /**
   * Kept apart from the node factory, so edge and node configuration names never clash.
   */
  private static final Factory factory = new Factory();

  private String configuration;

  /** Creates a straight edge without configuration. */
  public GenericEdgeRealizer() {
  }

  /** Creates a realizer with the state of the given one. */
  public GenericEdgeRealizer(EdgeRealizer r) {
    super(r);
    // Only a GenericEdgeRealizer passes on its name; from other realizers the configuration stays
    // null.
    if (r instanceof GenericEdgeRealizer) {
      configuration = ((GenericEdgeRealizer) r).configuration;
    }
  }

  public EdgeRealizer createCopy() {
    return new GenericEdgeRealizer(this);
  }

  /** Returns the global factory of edge configurations. */
  public static Factory getFactory() {
    return factory;
  }

  /** Sets the configuration name. */
  public void setConfiguration(String name) {
    // Only the name is stored; no implementations are looked up here.
    configuration = name;
  }

  /** Returns the configuration name. */
  public String getConfiguration() {
    return configuration;
  }
}
