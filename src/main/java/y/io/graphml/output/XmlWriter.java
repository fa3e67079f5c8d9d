package y.io.graphml.output;

/**
 * Writes XML elements, attributes and text; namespace declarations are added where needed.
 */
public interface XmlWriter {
  /** Opens an element with a namespace prefix. */
  XmlWriter writeStartElement(String prefix, String localName, String namespaceURI);

  /** Opens an element in the default namespace <code>namespaceURI</code>. */
  XmlWriter writeStartElement(String localName, String namespaceURI);

  /** Adds an attribute to the element just opened. */
  XmlWriter writeAttribute(String name, String value);

  /** Writes escaped text content. */
  XmlWriter writeText(String text);

  /** Closes the innermost open element. */
  XmlWriter writeEndElement();
}
