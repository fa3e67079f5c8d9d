package y.base;

/**
 * Values bound to the edges of a graph.
 */
public interface EdgeMap extends DataMap {
}
