package y.io.graphml.graph2d;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.EdgeRealizer;

/**
 * Writes and reads one kind of EdgeRealizer as an XML element inside a GraphML data element.
 */
public interface EdgeRealizerSerializer {
  /** Returns whether this serializer writes the realizer. */
  boolean canHandle(EdgeRealizer r, GraphMLWriteContext ctx);

  /** Returns the local name of the element. */
  String getName();

  /**
   * The prefix used for the element and for the child elements its serializer writes, such as
   * State.
   */
  String getNamespacePrefix();

  /**
   * The namespace of the element and of its child elements. Readers match children against it by
   * local name.
   */
  String getNamespaceURI();

  /** Writes the attributes of the element. */
  void writeAttributes(EdgeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException;

  /** Writes the content of the element. */
  void write(EdgeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException;

  /** Returns whether this serializer reads the element. */
  boolean canHandle(org.w3c.dom.Node xml, GraphMLParseContext ctx);

  /** Creates the realizer for the element. */
  EdgeRealizer createRealizerInstance(org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException;

  /** Reads the element into the realizer. */
  void parse(EdgeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException;
}
