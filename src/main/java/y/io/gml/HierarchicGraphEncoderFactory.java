package y.io.gml;

/**
 * Creates the encoders for the inner graphs of folder nodes.
 */
public interface HierarchicGraphEncoderFactory {
  /**
   * Returns an encoder for a (nested) hierarchic graph.
   * @param parent the encoder of the enclosing graph, or <code>null</code>
   */
  ObjectEncoder createGraphEncoder(HierarchicGraphObjectEncoder parent);
}
