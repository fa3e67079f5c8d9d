package y.base;

/**
 * Values bound to the nodes of a graph.
 */
public interface NodeMap extends DataMap {
}
