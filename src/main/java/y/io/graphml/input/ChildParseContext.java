package y.io.graphml.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;

/**
 * A nested parse context. Lookups and properties set here override the parent's;
 * everything else is taken from the parent.
 */
public class ChildParseContext implements GraphMLParseContext {
  private final GraphMLParseContext parent;
  /**
   * Tells an explicit null current object apart from none, so the second constructor can hide the
   * parent's object with null.
   */
  private final boolean hasCurrent;
  private final Object current;
  private Map lookups;
  private Map properties;

  /**
   * Creates a context that keeps the parent's current object.
   */
  public ChildParseContext(GraphMLParseContext parent) {
    this.parent = parent;
    this.hasCurrent = false;
    this.current = null;
  }

  /**
   * Creates a context whose current object is <code>currentObject</code> (may be null).
   */
  public ChildParseContext(GraphMLParseContext parent, Object currentObject) {
    this.parent = parent;
    this.hasCurrent = true;
    this.current = currentObject;
  }

  /** Registers a lookup value for this context and its children. */
  public void setLookup(Class key, Object value) {
    // Maps are created on first use; until then every lookup goes to the parent.
    if (lookups == null) {
      lookups = new HashMap();
    }
    lookups.put(key, value);
  }

  /** Sets a deserialization property for this context and its children. */
  public void setDeserializationProperty(Object key, Object value) {
    if (properties == null) {
      properties = new HashMap();
    }
    properties.put(key, value);
  }

  public Object lookup(Class key) {
    // containsKey is used so that a key set to null here hides the parent's value.
    if (lookups != null && lookups.containsKey(key)) {
      return lookups.get(key);
    }
    return parent.lookup(key);
  }

  public Object getDeserializationProperty(Object key) {
    // containsKey is used so that a property set to null here hides the parent's value.
    if (properties != null && properties.containsKey(key)) {
      return properties.get(key);
    }
    return parent.getDeserializationProperty(key);
  }

  /**
   * Returns the graph of the current node, edge or graph, else the parent's graph.
   */
  public Graph getGraph() {
    Object co = getCurrentObject();
    if (co instanceof Graph) {
      return (Graph) co;
    } else if (co instanceof Node && ((Node) co).getGraph() != null) {
      return ((Node) co).getGraph();
    } else if (co instanceof Edge && ((Edge) co).getGraph() != null) {
      return ((Edge) co).getGraph();
    }
    return parent.getGraph();
  }

  public Object getCurrentObject() {
    return hasCurrent ? current : parent.getCurrentObject();
  }

  public Collection getObjectStack() {
    // Without its own current object this context adds nothing; otherwise that object goes first,
    // keeping the stack innermost first.
    if (!hasCurrent) {
      return parent.getObjectStack();
    }
    List result = new ArrayList();
    result.add(current);
    result.addAll(parent.getObjectStack());
    return result;
  }

  public Object deserialize(GraphMLParseContext ctx, org.w3c.dom.Node xmlNode, Class targetType) throws GraphMLParseException {
    // The parent's handlers do the work; the given ctx, not this context, is passed on.
    return parent.deserialize(ctx, xmlNode, targetType);
  }
}
