package y.io.graphml.input;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Selects elements of a DOM.
 */
public class XPathUtils {
  private XPathUtils() {
  }

  /**
   * Returns the direct child elements with the local name and namespace, in document order.
   * A null namespace matches only elements without a namespace.
   */
  public static Collection selectChildElements(Element parent, String localName, String namespaceURI) {
    Collection result = new ArrayList();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Only direct element children are considered; text, comments and deeper descendants are
      // skipped. getLocalName is null for nodes built without namespace support, so those never
      // match.
      if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) {
        String ns = n.getNamespaceURI();
        if (namespaceURI == null ? ns == null : namespaceURI.equals(ns)) {
          result.add(n);
        }
      }
    }
    return result;
  }
}
