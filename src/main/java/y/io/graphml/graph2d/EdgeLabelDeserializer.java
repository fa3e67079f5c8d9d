/*
 * Turns an EdgeLabel element in the graphics namespace into a new EdgeLabel, fills it through the
 * toolkit's shared label parser and sets it as the event's result.
 */
package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.view.EdgeLabel;

/**
 * Reads a <code>EdgeLabel</code> element into a new EdgeLabel.
 */
public class EdgeLabelDeserializer implements DeserializationHandler {
  public void onHandleDeserialization(DeserializationEvent ev) {
    org.w3c.dom.Node xml = ev.getXmlNode();
    // All three checks must pass: element node, local name and namespace; anything else leaves the
    // event without a result.
    if (xml.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && "EdgeLabel".equals(xml.getLocalName())
        && GraphicsSerializationToolkit.NS.equals(xml.getNamespaceURI())) {
      EdgeLabel label = new EdgeLabel();
      GraphicsSerializationToolkit.parseLabel(label, (Element) xml);
      ev.setResult(label);
    }
  }
}
