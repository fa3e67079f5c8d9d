/*
 * Writes and reads the part of a node realizer that all node realizer kinds share. write emits
 * Geometry (top-left corner and size), Fill (up to two colors) and BorderStyle, then passes each
 * label to the write context. parse reads these elements back into a realizer made by
 * createRealizerInstance and swaps its labels for the deserialized ones. Subclasses supply the
 * realizer class that both canHandle methods and the reflective constructor call rely on.
 */
package y.io.graphml.graph2d;

import java.util.Iterator;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.LineType;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * Base of the node realizer serializers: handles exactly the realizer class it names and writes
 * and reads the parts all node realizers share: <code>Geometry</code>, <code>Fill</code>,
 * <code>BorderStyle</code> and the labels (through the label serializers).
 */
public abstract class AbstractNodeRealizerSerializer implements NodeRealizerSerializer {
  /**
   * Deserialization property: when Boolean.TRUE, a read realizer is not set on the current node.
   */
  public static final String SKIP_REALIZER_ASSIGNMENT = "y.io.graphml.graph2d.AbstractNodeRealizerSerializer.SKIP_REALIZER_ASSIGNMENT";

  /** Returns the realizer class this serializer handles, or null if there is none. */
  protected abstract Class getRealizerClass();

  public String getNamespacePrefix() {
    return GraphicsSerializationToolkit.PREFIX;
  }

  public String getNamespaceURI() {
    return GraphicsSerializationToolkit.NS;
  }

  public boolean canHandle(NodeRealizer r, GraphMLWriteContext ctx) {
    // Matches the exact class only; a subclass of the named realizer is not handled here.
    return r.getClass() == getRealizerClass();
  }

  public boolean canHandle(org.w3c.dom.Node xml, GraphMLParseContext ctx) {
    // Returns false when there is no realizer class; otherwise local name and namespace must both
    // match.
    return getRealizerClass() != null && getName().equals(xml.getLocalName())
        && getNamespaceURI().equals(xml.getNamespaceURI());
  }

  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    try {
      // Any failure to construct, including a null realizer class, is wrapped in a
      // GraphMLParseException.
      return (NodeRealizer) getRealizerClass().getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new GraphMLParseException("Cannot create " + getRealizerClass(), e);
    }
  }

  /**
   * Writes no attributes on the realizer element; subclasses may add them here.
   */
  public void writeAttributes(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
  }

  public void write(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    String ns = getNamespaceURI();
    String p = getNamespacePrefix();
    // x and y are the top-left corner, not the center, and Double.toString keeps full precision.
    w.writeStartElement(p, "Geometry", ns)
        .writeAttribute("x", Double.toString(r.getX())).writeAttribute("y", Double.toString(r.getY()))
        .writeAttribute("width", Double.toString(r.getWidth())).writeAttribute("height", Double.toString(r.getHeight()))
        .writeEndElement();
    w.writeStartElement(p, "Fill", ns);
    // A null color leaves its attribute out, so an empty Fill element means both colors were null.
    if (r.getFillColor() != null) {
      w.writeAttribute("color", GraphicsSerializationToolkit.color(r.getFillColor()));
    }
    if (r.getFillColor2() != null) {
      w.writeAttribute("color2", GraphicsSerializationToolkit.color(r.getFillColor2()));
    }
    w.writeEndElement();
    w.writeStartElement(p, "BorderStyle", ns);
    if (r.getLineColor() != null) {
      w.writeAttribute("color", GraphicsSerializationToolkit.color(r.getLineColor()));
    }
    GraphicsSerializationToolkit.writeLineType(r.getLineType(), w);
    w.writeEndElement();
    // Labels go through the context, so the registered label serializers write their elements.
    for (int i = 0; i < r.labelCount(); i++) {
      ctx.serialize(r.getLabel(i));
    }
  }

  public void parse(NodeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    Element geom = GraphicsSerializationToolkit.child(xml, "Geometry");
    if (geom != null) {
      // A missing attribute falls back to the realizer's current value. Size is set before
      // location, so the read x and y stay the final position whatever setSize does to it.
      r.setSize(GraphicsSerializationToolkit.getDouble(geom, "width", r.getWidth()),
          GraphicsSerializationToolkit.getDouble(geom, "height", r.getHeight()));
      r.setLocation(GraphicsSerializationToolkit.getDouble(geom, "x", r.getX()),
          GraphicsSerializationToolkit.getDouble(geom, "y", r.getY()));
    }
    Element fill = GraphicsSerializationToolkit.child(xml, "Fill");
    if (fill != null) {
      // Both fill colors are set whenever Fill exists, from whatever the toolkit returns for each
      // attribute.
      r.setFillColor(GraphicsSerializationToolkit.color(fill, "color"));
      r.setFillColor2(GraphicsSerializationToolkit.color(fill, "color2"));
    }
    Element border = GraphicsSerializationToolkit.child(xml, "BorderStyle");
    if (border != null) {
      r.setLineColor(GraphicsSerializationToolkit.color(border, "color"));
      LineType lt = GraphicsSerializationToolkit.readLineType(border);
      // The line type is replaced only when one could be read; the line color is set whenever
      // BorderStyle exists.
      if (lt != null) {
        r.setLineType(lt);
      }
    }
    // Current labels are dropped only when the first child actually deserializes to a NodeLabel,
    // so without any such child the realizer keeps its labels.
    boolean first = true;
    for (Iterator it = GraphicsSerializationToolkit.children(xml, "NodeLabel").iterator(); it.hasNext();) {
      Object label = ctx.deserialize(ctx, (org.w3c.dom.Node) it.next(), NodeLabel.class);
      if (label instanceof NodeLabel) {
        if (first) {
          while (r.labelCount() > 0) {
            // Removes the label getLabel returns until none remain.
            r.removeLabel(r.getLabel());
          }
          first = false;
        }
        r.addLabel((NodeLabel) label);
      }
    }
  }
}
