/*
 * Builds an XML document as text in memory, beginning with the XML declaration. Parallel stacks
 * hold each open element's qualified name, for its end tag, and the prefixes it binds. A start tag
 * stays open until text, a child or its end closes it, so attributes can still be added; an
 * element ended while still open becomes self-closing.
 */
package y.io.graphml.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An XmlWriter that collects the document text in memory.
 */
class DirectXmlWriter implements XmlWriter {
  private final StringBuffer sb = new StringBuffer(4096);
  private final List names = new ArrayList();
  private final List scopes = new ArrayList();
  private boolean startOpen;

  DirectXmlWriter() {
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  }

  public XmlWriter writeStartElement(String prefix, String localName, String namespaceURI) {
    closeStart();
    String p = prefix == null ? "" : prefix;
    String qname = p.length() == 0 ? localName : p + ":" + localName;
    sb.append('<').append(qname);
    startOpen = true;
    names.add(qname);
    scopes.add(new HashMap());
    // resolve looks only at enclosing elements, so a binding is declared once: the graphml root
    // declares the core namespace, and a key child in the same namespace finds it there and
    // declares nothing.
    if (namespaceURI != null && !namespaceURI.equals(resolve(p))) {
      ((Map) scopes.get(scopes.size() - 1)).put(p, namespaceURI);
      writeAttribute(p.length() == 0 ? "xmlns" : "xmlns:" + p, namespaceURI);
    }
    return this;
  }

  public XmlWriter writeStartElement(String localName, String namespaceURI) {
    return writeStartElement(null, localName, namespaceURI);
  }

  public XmlWriter writeAttribute(String name, String value) {
    if (!startOpen) {
      throw new IllegalStateException("No open start tag for attribute " + name);
    }
    sb.append(' ').append(name).append("=\"");
    escape(value == null ? "" : value, true);
    sb.append('"');
    return this;
  }

  public XmlWriter writeText(String text) {
    closeStart();
    escape(text, false);
    return this;
  }

  public XmlWriter writeEndElement() {
    String qname = (String) names.remove(names.size() - 1);
    scopes.remove(scopes.size() - 1);
    if (startOpen) {
      sb.append("/>");
      startOpen = false;
    } else {
      sb.append("</").append(qname).append('>');
    }
    // Counted after the pop: ending a node directly in the top graph leaves two names and adds a
    // newline, while ending a data inside that node leaves three and adds none.
    if (names.size() <= 2) {
      sb.append('\n');
    }
    return this;
  }

  private String resolve(String prefix) {
    for (int i = scopes.size() - 2; i >= 0; i--) {
      Map m = (Map) scopes.get(i);
      if (m.containsKey(prefix)) {
        return (String) m.get(prefix);
      }
    }
    return null;
  }

  private void closeStart() {
    if (startOpen) {
      sb.append('>');
      startOpen = false;
    }
  }

  /**
   * In attribute values, quotes, newlines and tabs become character references so a reader keeps
   * them as written.
   */
  private void escape(String s, boolean attribute) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append(attribute ? "&quot;" : "\""); break;
        case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
        case '\r': sb.append("&#13;"); break;
        case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
        default: sb.append(c);
      }
    }
  }

  public String toString() {
    return sb.toString();
  }
}
