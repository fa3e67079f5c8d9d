package y.io.graphml.input;

/**
 * Whether an edge is directed.
 */
public enum Directedness {
  /**
   * Only two values; there is no value for unknown.
   */
  DIRECTED, UNDIRECTED
}
