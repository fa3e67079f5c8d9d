package y.io.graphml.graph2d;

import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;

/**
 * Holds the resource elements of a document and decodes them on demand by id.
 */
public interface ResourceDeserializationHandler {
  /** Returns the decoded resource with the id, or null. */
  Object getResourceForID(String id, DeserializationHandler h, Class type, GraphMLParseContext ctx) throws GraphMLParseException;

  /** Registers the XML element of a resource. */
  void registerResourceNode(String id, org.w3c.dom.Node resourceNode);
}
