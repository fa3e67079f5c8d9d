package y.io.graphml.output;

/**
 * An XML attribute: name, namespace (may be null) and value.
 */
public class GraphMLXmlAttribute {
  private final String name;
  private final String namespaceURI;
  private final String value;

  public GraphMLXmlAttribute(String name, String namespaceURI, String value) {
    this.name = name;
    this.namespaceURI = namespaceURI;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getNamespaceURI() {
    return namespaceURI;
  }

  public String getValue() {
    return value;
  }
}
