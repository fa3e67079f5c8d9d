package y.io.graphml;

/**
 * A GraphML <code>port</code> of a node.
 */
public class Port {
  private final Object owner;

  /**
   * Creates a port of the given node.
   */
  public Port(Object owner) {
    // The owner is stored as given and is not checked.
    this.owner = owner;
  }

  /** Returns the node that owns this port. */
  public Object getOwner() {
    return owner;
  }
}
