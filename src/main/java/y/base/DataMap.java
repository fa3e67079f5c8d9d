package y.base;

/**
 * Values bound to arbitrary keys, readable and writable.
 */
public interface DataMap extends DataProvider, DataAcceptor {
}
