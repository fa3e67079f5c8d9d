/*
 * Turns a NodeLabel element in the graphics namespace into a new NodeLabel filled by the toolkit's
 * label parser.
 */
package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.view.NodeLabel;

/**
 * Reads a <code>NodeLabel</code> element into a new NodeLabel.
 */
public class NodeLabelDeserializer implements DeserializationHandler {
  public void onHandleDeserialization(DeserializationEvent ev) {
    org.w3c.dom.Node xml = ev.getXmlNode();
    // Any other node leaves the event unhandled, so other handlers get their turn.
    if (xml.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && "NodeLabel".equals(xml.getLocalName())
        && GraphicsSerializationToolkit.NS.equals(xml.getNamespaceURI())) {
      NodeLabel label = new NodeLabel();
      GraphicsSerializationToolkit.parseLabel(label, (Element) xml);
      ev.setResult(label);
    }
  }
}
