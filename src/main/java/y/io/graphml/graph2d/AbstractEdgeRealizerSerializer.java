/*
 * Writes and reads the part of an edge realizer that all edge realizer kinds share. write emits a
 * Path element with the source and target points and one Point per bend, then a LineStyle element,
 * then passes each label to the write context. parse reads the same elements back into a realizer
 * made by createRealizerInstance and swaps the realizer's labels for the deserialized ones.
 * Subclasses name the realizer class, which both canHandle methods and the reflective constructor
 * call depend on.
 */
package y.io.graphml.graph2d;

import java.util.Iterator;

import org.w3c.dom.Element;

import y.geom.YPoint;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.Bend;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.LineType;

/**
 * Base of the edge realizer serializers: handles exactly the realizer class it names and writes
 * and reads the parts all edge realizers share: the <code>Path</code> of port offsets and bends,
 * <code>LineStyle</code> and the labels (through the label serializers).
 */
public abstract class AbstractEdgeRealizerSerializer implements EdgeRealizerSerializer {
  /**
   * Deserialization property: when Boolean.TRUE, a read realizer is not set on the current edge.
   * The same key as for node realizers.
   */
  public static final String SKIP_REALIZER_ASSIGNMENT = AbstractNodeRealizerSerializer.SKIP_REALIZER_ASSIGNMENT;

  /** Returns the realizer class this serializer handles, or null if there is none. */
  protected abstract Class getRealizerClass();

  /**
   * Both namespace getters return the toolkit's constants, so every subclass shares one prefix and
   * namespace, and canHandle for XML compares against this namespace.
   */
  public String getNamespacePrefix() {
    return GraphicsSerializationToolkit.PREFIX;
  }

  public String getNamespaceURI() {
    return GraphicsSerializationToolkit.NS;
  }

  /**
   * Matches the exact class only, so a subclass of the named realizer needs its own serializer.
   */
  public boolean canHandle(EdgeRealizer r, GraphMLWriteContext ctx) {
    return r.getClass() == getRealizerClass();
  }

  /**
   * A serializer without a realizer class never claims an element; otherwise the local name must
   * equal getName and the namespace must match.
   */
  public boolean canHandle(org.w3c.dom.Node xml, GraphMLParseContext ctx) {
    return getRealizerClass() != null && getName().equals(xml.getLocalName())
        && getNamespaceURI().equals(xml.getNamespaceURI());
  }

  public EdgeRealizer createRealizerInstance(org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    try {
      // Needs an accessible no-argument constructor. Any failure, including the
      // NullPointerException from a null realizer class, is wrapped in a GraphMLParseException.
      return (EdgeRealizer) getRealizerClass().getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new GraphMLParseException("Cannot create " + getRealizerClass(), e);
    }
  }

  /**
   * Writes no attributes on the realizer element; subclasses may add them here.
   */
  public void writeAttributes(EdgeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
  }

  public void write(EdgeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    String ns = getNamespaceURI();
    String p = getNamespacePrefix();
    // Double.toString writes the coordinates at full precision, so they read back to the same
    // double values.
    w.writeStartElement(p, "Path", ns)
        .writeAttribute("sx", Double.toString(r.getSourcePoint().getX())).writeAttribute("sy", Double.toString(r.getSourcePoint().getY()))
        .writeAttribute("tx", Double.toString(r.getTargetPoint().getX())).writeAttribute("ty", Double.toString(r.getTargetPoint().getY()));
    // One Point per bend, in bend order, nested inside Path.
    for (int i = 0; i < r.bendCount(); i++) {
      Bend b = r.getBend(i);
      w.writeStartElement(p, "Point", ns).writeAttribute("x", Double.toString(b.getX()))
          .writeAttribute("y", Double.toString(b.getY())).writeEndElement();
    }
    w.writeEndElement();
    w.writeStartElement(p, "LineStyle", ns);
    // A null line color leaves the attribute out.
    if (r.getLineColor() != null) {
      w.writeAttribute("color", GraphicsSerializationToolkit.color(r.getLineColor()));
    }
    GraphicsSerializationToolkit.writeLineType(r.getLineType(), w);
    w.writeEndElement();
    for (int i = 0; i < r.labelCount(); i++) {
      // Each label is written through the context, so the registered label serializers produce its
      // element.
      ctx.serialize(r.getLabel(i));
    }
  }

  public void parse(EdgeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    // Without a Path the points and bends stay as they are. Missing coordinates read as 0, and
    // bends are appended after any the realizer already has.
    Element path = GraphicsSerializationToolkit.child(xml, "Path");
    if (path != null) {
      r.setSourcePoint(new YPoint(GraphicsSerializationToolkit.getDouble(path, "sx", 0), GraphicsSerializationToolkit.getDouble(path, "sy", 0)));
      r.setTargetPoint(new YPoint(GraphicsSerializationToolkit.getDouble(path, "tx", 0), GraphicsSerializationToolkit.getDouble(path, "ty", 0)));
      for (Iterator it = GraphicsSerializationToolkit.children(path, "Point").iterator(); it.hasNext();) {
        Element pt = (Element) it.next();
        r.appendBend(GraphicsSerializationToolkit.getDouble(pt, "x", 0), GraphicsSerializationToolkit.getDouble(pt, "y", 0));
      }
    }
    Element style = GraphicsSerializationToolkit.child(xml, "LineStyle");
    if (style != null) {
      // The color is set whenever LineStyle exists, while the line type is replaced only when one
      // could be read.
      r.setLineColor(GraphicsSerializationToolkit.color(style, "color"));
      LineType lt = GraphicsSerializationToolkit.readLineType(style);
      if (lt != null) {
        r.setLineType(lt);
      }
    }
    // Existing labels are removed only once the first child really deserializes to an EdgeLabel,
    // so without any such child the realizer keeps its labels.
    boolean first = true;
    for (Iterator it = GraphicsSerializationToolkit.children(xml, "EdgeLabel").iterator(); it.hasNext();) {
      Object label = ctx.deserialize(ctx, (org.w3c.dom.Node) it.next(), EdgeLabel.class);
      if (label instanceof EdgeLabel) {
        if (first) {
          while (r.labelCount() > 0) {
            r.removeLabel(r.getLabel(0));
          }
          first = false;
        }
        r.addLabel((EdgeLabel) label);
      }
    }
  }
}
