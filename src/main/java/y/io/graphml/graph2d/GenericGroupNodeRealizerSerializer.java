/*
 * Extends the generic node serializer for group realizers. After the generic node content it
 * writes a State element with the closed flag and the closed width and height, then border and
 * minimal insets elements. It reads them back after the generic parse. Missing parts keep the
 * realizer's current values.
 */
package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.geom.YInsets;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;

/**
 * Writes and reads a GenericGroupNodeRealizer as <code>GenericGroupNode</code>: the generic
 * node parts, its closed <code>State</code> (with the closed size) and its border and minimal insets.
 */
public class GenericGroupNodeRealizerSerializer extends GenericNodeRealizerSerializer {
  public String getName() {
    return "GenericGroupNode";
  }

  protected Class getRealizerClass() {
    return GenericGroupNodeRealizer.class;
  }

  public void write(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(r, w, ctx);
    GenericGroupNodeRealizer g = (GenericGroupNodeRealizer) r;
    w.writeStartElement(getNamespacePrefix(), "State", getNamespaceURI())
        .writeAttribute("closed", String.valueOf(g.isGroupClosed()))
        .writeAttribute("closedWidth", Double.toString(g.getClosedWidth()))
        .writeAttribute("closedHeight", Double.toString(g.getClosedHeight())).writeEndElement();
    // writeInsets skips null insets, and readInsets then returns null, so the realizer keeps its
    // own insets.
    GraphicsSerializationToolkit.writeInsets(g.getBorderInsets(), "Insets", w);
    GraphicsSerializationToolkit.writeInsets(g.getMinimalInsets(), "MinimalInsets", w);
  }

  public void parse(NodeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    super.parse(r, xml, ctx);
    Element state = GraphicsSerializationToolkit.child(xml, "State");
    GenericGroupNodeRealizer g = (GenericGroupNodeRealizer) r;
    if (state != null) {
      // An absent or non-numeric size falls back to the realizer's current value; for example,
      // closedWidth="abc" keeps the width it had.
      g.setClosedWidth(GraphicsSerializationToolkit.getDouble(state, "closedWidth", g.getClosedWidth()));
      g.setClosedHeight(GraphicsSerializationToolkit.getDouble(state, "closedHeight", g.getClosedHeight()));
      // With a State element present but no closed attribute, Boolean.valueOf yields false, so the
      // group ends up open.
      g.setGroupClosed(Boolean.valueOf(state.getAttribute("closed")).booleanValue());
    }
    YInsets insets = GraphicsSerializationToolkit.readInsets(xml, "Insets");
    if (insets != null) {
      g.setBorderInsets(insets);
    }
    insets = GraphicsSerializationToolkit.readInsets(xml, "MinimalInsets");
    if (insets != null) {
      g.setMinimalInsets(insets);
    }
  }
}
