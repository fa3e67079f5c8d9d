/*
 * Adds a Shape element with the shape type to the shared node element. When the realizer has a
 * drop shadow color, it also adds a DropShadow element with the color and offsets. Parse reads
 * these back after the base parse.
 */
package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;

/**
 * Writes and reads a ShapeNodeRealizer as <code>ShapeNode</code>, with its <code>Shape</code>
 * type and <code>DropShadow</code>.
 */
public class ShapeNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  public String getName() {
    return "ShapeNode";
  }

  protected Class getRealizerClass() {
    return ShapeNodeRealizer.class;
  }

  public void write(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(r, w, ctx);
    ShapeNodeRealizer snr = (ShapeNodeRealizer) r;
    // The type byte is written as a decimal number, for example 3, and read back as the double 3.0
    // cast to byte.
    w.writeStartElement(getNamespacePrefix(), "Shape", getNamespaceURI())
        .writeAttribute("type", Byte.toString(snr.getShapeType())).writeEndElement();
    // With no shadow color nothing is written, and parse then leaves the realizer's shadow
    // settings as they were.
    if (snr.getDropShadowColor() != null) {
      w.writeStartElement(getNamespacePrefix(), "DropShadow", getNamespaceURI())
          .writeAttribute("color", GraphicsSerializationToolkit.color(snr.getDropShadowColor()))
          .writeAttribute("offsetX", Byte.toString(snr.getDropShadowOffsetX()))
          .writeAttribute("offsetY", Byte.toString(snr.getDropShadowOffsetY())).writeEndElement();
    }
  }

  public void parse(NodeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    super.parse(r, xml, ctx);
    ShapeNodeRealizer snr = (ShapeNodeRealizer) r;
    Element shape = GraphicsSerializationToolkit.child(xml, "Shape");
    if (shape != null) {
      // A missing type attribute gives 0; numbers outside -128 to 127 wrap through the byte cast,
      // so 200 becomes -56.
      snr.setShapeType((byte) GraphicsSerializationToolkit.getDouble(shape, "type", 0));
    }
    Element shadow = GraphicsSerializationToolkit.child(xml, "DropShadow");
    if (shadow != null) {
      snr.setDropShadowColor(GraphicsSerializationToolkit.color(shadow, "color"));
      snr.setDropShadowOffsetX((byte) GraphicsSerializationToolkit.getDouble(shadow, "offsetX", 0));
      snr.setDropShadowOffsetY((byte) GraphicsSerializationToolkit.getDouble(shadow, "offsetY", 0));
    }
  }
}
