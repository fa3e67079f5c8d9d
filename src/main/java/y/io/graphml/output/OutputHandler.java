package y.io.graphml.output;

import java.util.Collection;

/**
 * Writes the key definition and the <code>data</code> of one key.
 */
public interface OutputHandler {
  /** Returns when the data is written. */
  WritePrecedence getPrecedence();

  /** Returns the GraphMLXmlAttributes of the <code>key</code> element. */
  Collection getKeyDefinitionAttributes();

  /** Returns the GraphMLXmlAttributes of each <code>data</code> element. */
  Collection getDataTagAttributes();

  /** Returns whether the current object has the default value, so no data is written. */
  boolean isDefaultValue(GraphMLWriteContext ctx) throws GraphMLWriteException;

  /** Writes the content of the data element of the current object. */
  void writeValue(GraphMLWriteContext ctx) throws GraphMLWriteException;

  /** Writes the content of the key element. */
  void writeKeyDefinitionContent(GraphMLWriteContext ctx) throws GraphMLWriteException;
}
