package y.io.graphml.output;

/**
 * An XML attribute: name and value. The namespace given is not kept (callers pass null).
 */
public class GraphMLXmlAttribute {
  private final String name;
  private final String value;

  /**
   * namespaceURI is accepted but dropped; only the name and value are kept.
   */
  public GraphMLXmlAttribute(String name, String namespaceURI, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
