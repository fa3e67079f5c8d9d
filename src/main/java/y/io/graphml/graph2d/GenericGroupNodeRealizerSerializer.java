package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;

/**
 * Writes and reads a GenericGroupNodeRealizer as <code>GenericGroupNode</code>: the generic
 * node parts and its closed <code>State</code>.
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
    w.writeStartElement(getNamespacePrefix(), "State", getNamespaceURI())
        .writeAttribute("closed", String.valueOf(((GenericGroupNodeRealizer) r).isGroupClosed())).writeEndElement();
  }

  public void parse(NodeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    super.parse(r, xml, ctx);
    Element state = GraphicsSerializationToolkit.child(xml, "State");
    if (state != null) {
      ((GenericGroupNodeRealizer) r).setGroupClosed(Boolean.valueOf(state.getAttribute("closed")).booleanValue());
    }
  }
}
