package y.io.graphml;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/**
 * The element kinds a GraphML key can be declared for.
 */
public enum KeyScope {
  GRAPHML, GRAPH, NODE, EDGE, PORT, ALL;

  /**
   * Returns all scopes.
   */
  public static Collection getValues() {
    return Arrays.asList(values());
  }

  /**
   * Returns the value of a key's <code>for</code> attribute for this scope.
   */
  public String toString() {
    // Locale.US keeps this equal to the for values such as "node" in every default locale.
    // matchesScope compares against it.
    return name().toLowerCase(Locale.US);
  }
}
