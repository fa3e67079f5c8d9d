package y.io.graphml.input;

import java.util.HashMap;

/**
 * Hints for the graph element factory while an element is created.
 */
public class CreationProperties extends HashMap {
  /**
   * Keys and values are any objects; it starts empty.
   */
  public CreationProperties() {
  }
}
