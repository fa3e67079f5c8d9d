package y.view;

import java.awt.Graphics2D;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A node realizer that hands painting, hit testing, initialisation and mouse editing to
 * implementations registered in a global factory under a configuration name. It also carries
 * user data and style properties.
 */
public class GenericNodeRealizer extends NodeRealizer {

  /** Paints a node for a GenericNodeRealizer. */
  public interface Painter {
    /** Paints the node and its labels in full detail. */
    void paint(NodeRealizer context, Graphics2D g);

    /** Paints the node cheaply. */
    void paintSloppy(NodeRealizer context, Graphics2D g);
  }

  /** Decides whether a point lies inside a node. */
  public interface ContainsTest {
    /** Whether (x, y) lies inside the node. */
    boolean contains(NodeRealizer context, double x, double y);
  }

  /** Sets up a realizer when its configuration is applied. */
  public interface Initializer {
    /** Initialises the realizer. */
    void initialize(NodeRealizer context);
  }

  /** Supplies a mouse editor for a point on a node. */
  public interface GenericMouseInputEditorProvider {
    /** Returns an editor for the point, or null when none applies. */
    MouseInputEditor findMouseInputEditor(NodeRealizer context, Graph2DView view, double x, double y, HitInfo hitInfo);
  }

  /** Holds the configurations: a name mapped to a map from interface class to implementation. */
  public static class Factory {
    private final Map configurations = new HashMap();

    /** Creates an empty factory. */
    protected Factory() {
    }

    /** Returns the names of all configurations. */
    public Collection getAvailableConfigurations() {
      return Collections.unmodifiableSet(configurations.keySet());
    }

    /** Registers (or replaces) a configuration. */
    public void addConfiguration(String name, Map implementations) {
      // The map is copied, so later changes to the caller's map have no effect. Realizers that
      // already use the old configuration keep its map.
      configurations.put(name, new HashMap(implementations));
    }

    /** Returns a new map of the default implementations. */
    public Map createDefaultConfigurationMap() {
      Map m = new HashMap();
      ShapeNodePainter p = new ShapeNodePainter();
      m.put(Painter.class, p);
      // One object serves as both painter and contains test.
      m.put(ContainsTest.class, p);
      return m;
    }

    /** Returns the implementations of a configuration, or null for an unknown name. */
    public Map getConfiguration(String name) {
      Map m = (Map) configurations.get(name);
      // The read-only view is what realizers hold, so every realizer of a configuration shares one
      // map.
      return m == null ? null : Collections.unmodifiableMap(m);
    }
  }

  private static final Factory factory = new Factory();

  private String configuration;
  /**
   * Replaced in every constructor; never left empty after construction.
   */
  private Map implementations = Collections.EMPTY_MAP;
  private Object userData;
  private final Map styleProperties = new HashMap();

  /** Creates a realizer with the default implementations. */
  public GenericNodeRealizer() {
    implementations = factory.createDefaultConfigurationMap();
  }

  /** Creates a realizer with the given configuration. */
  public GenericNodeRealizer(String configuration) {
    // this() runs first so that default implementations exist even if the name is unknown.
    this();
    setConfiguration(configuration);
  }

  /** Creates a realizer with the state of the given one. */
  public GenericNodeRealizer(NodeRealizer r) {
    super(r);
    implementations = factory.createDefaultConfigurationMap();
    if (r instanceof GenericNodeRealizer) {
      GenericNodeRealizer g = (GenericNodeRealizer) r;
      configuration = g.configuration;
      // A generic source shares its implementations map by reference.
      implementations = g.implementations;
      userData = g.userData;
      // Style properties are copied entry by entry into this realizer's own map; the values
      // themselves are shared.
      styleProperties.putAll(g.styleProperties);
    }
  }

  /**
   * The copy is built from r, not from this realizer.
   */
  public NodeRealizer createCopy(NodeRealizer r) {
    return new GenericNodeRealizer(r);
  }

  /** Returns the global factory of configurations. */
  public static Factory getFactory() {
    return factory;
  }

  /**
   * Applies a configuration: its implementations replace the current ones, and its Initializer,
   * if any, runs. An unknown name keeps the default implementations.
   */
  public void setConfiguration(String name) {
    configuration = name;
    Map m = factory.getConfiguration(name);
    // An unknown name gets fresh defaults, but the name is still stored as the configuration.
    implementations = m != null ? m : factory.createDefaultConfigurationMap();
    // The initializer runs on every call, after the implementations are set, so it can already use
    // them.
    Initializer init = (Initializer) implementations.get(Initializer.class);
    if (init != null) {
      init.initialize(this);
    }
  }

  /** Returns the configuration name. */
  public String getConfiguration() {
    return configuration;
  }

  /** Returns the painter, or null. */
  public Painter getPainter() {
    return (Painter) implementations.get(Painter.class);
  }

  /** Returns the mouse editor provider, or null. */
  public GenericMouseInputEditorProvider getMouseInputEditorProvider() {
    return (GenericMouseInputEditorProvider) implementations.get(GenericMouseInputEditorProvider.class);
  }

  /** Sets the user data. */
  public void setUserData(Object data) {
    userData = data;
  }

  /** Returns the user data. */
  public Object getUserData() {
    return userData;
  }

  /** Sets a style property; a null value removes it. */
  public void setStyleProperty(String key, Object value) {
    // A null value removes the key, so a null result from getStyleProperty always means absent.
    if (value == null) {
      styleProperties.remove(key);
    } else {
      styleProperties.put(key, value);
    }
  }

  /** Returns a style property, or null. */
  public Object getStyleProperty(String key) {
    return styleProperties.get(key);
  }

  /** Returns the keys of the style properties. */
  public Iterator getStylePropertyKeys() {
    // The iterator runs over the live key set; setting or removing a property during the walk
    // makes HashMap's iterator fail.
    return styleProperties.keySet().iterator();
  }

  /** Lets the painter paint the node and its labels; without a painter nothing is painted. */
  public void paint(Graphics2D g) {
    paintNode(g);
  }

  protected void paintNode(Graphics2D g) {
    Painter p = getPainter();
    if (p != null) {
      p.paint(this, g);
    }
  }

  public void paintSloppy(Graphics2D g) {
    Painter p = getPainter();
    if (p != null) {
      p.paintSloppy(this, g);
    }
  }

  public boolean contains(double x, double y) {
    ContainsTest t = (ContainsTest) implementations.get(ContainsTest.class);
    // Without a test, the plain NodeRealizer check is used.
    return t != null ? t.contains(this, x, y) : super.contains(x, y);
  }
}
