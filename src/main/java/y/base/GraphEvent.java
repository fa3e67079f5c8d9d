package y.base;

/**
 * An event a graph sends to its listeners.
 * The type codes are: 0 node created, 1 edge created, 3 node removed, 5 edge removed,
 * 6 node reinserted, 7 edge reinserted, 8 edge about to change its ends, 9 edge changed its ends,
 * 10 subgraph moved in, 11 subgraph moved out, 12 pre-event bracket, 13 post-event bracket.
 */
public class GraphEvent {
  private final Graph graph;
  /**
   * One of the codes listed above. The constructor does not check it, so any byte value is stored
   * as given.
   */
  private final byte type;
  private final Object data;

  /** Creates an event of the given type about the given data. */
  public GraphEvent(Graph source, byte type, Object data) {
    this.graph = source;
    this.type = type;
    this.data = data;
  }

  /** Returns the type code of the event. */
  public byte getType() {
    return type;
  }

  /** Returns the graph that fired the event. */
  public Graph getGraph() {
    return graph;
  }

  /** Returns the node, edge or node list concerned. */
  public Object getData() {
    return data;
  }

  public String toString() {
    // Prints the numeric type code, not a name; data appears through its own toString.
    return "GraphEvent[type=" + type + ", data=" + data + "]";
  }
}
