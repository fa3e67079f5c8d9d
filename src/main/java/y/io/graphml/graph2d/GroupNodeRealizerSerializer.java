/*
 * Adds group state to the shape node serializer. After the shape node content it writes a State
 * element holding the closed flag and whether node labels count toward the size, followed by the
 * border insets. It reads them back after the shape node parse.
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
import y.view.hierarchy.GroupNodeRealizer;

/**
 * Writes and reads a GroupNodeRealizer as <code>GroupNode</code>: the shape node
 * parts, its <code>State</code> (closed, labels considered) and its border <code>Insets</code>.
 */
public class GroupNodeRealizerSerializer extends ShapeNodeRealizerSerializer {
  public String getName() {
    return "GroupNode";
  }

  protected Class getRealizerClass() {
    return GroupNodeRealizer.class;
  }

  public void write(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(r, w, ctx);
    w.writeStartElement(getNamespacePrefix(), "State", getNamespaceURI())
        .writeAttribute("closed", String.valueOf(((GroupNodeRealizer) r).isGroupClosed()))
        .writeAttribute("considerLabels", String.valueOf(((GroupNodeRealizer) r).isConsiderNodeLabelSize())).writeEndElement();
    GraphicsSerializationToolkit.writeInsets(((GroupNodeRealizer) r).getBorderInsets(), "Insets", w);
  }

  public void parse(NodeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    super.parse(r, xml, ctx);
    Element state = GraphicsSerializationToolkit.child(xml, "State");
    // Without a State element both flags keep their values; with one, a missing attribute reads as
    // false.
    if (state != null) {
      ((GroupNodeRealizer) r).setGroupClosed(Boolean.valueOf(state.getAttribute("closed")).booleanValue());
      ((GroupNodeRealizer) r).setConsiderNodeLabelSize(Boolean.valueOf(state.getAttribute("considerLabels")).booleanValue());
    }
    // readInsets yields null when there is no Insets element, leaving the realizer's border insets
    // unchanged.
    YInsets insets = GraphicsSerializationToolkit.readInsets(xml, "Insets");
    if (insets != null) {
      ((GroupNodeRealizer) r).setBorderInsets(insets);
    }
  }
}
