/*
 * Stores a proxy node as the list of its realizers plus the index of the active one. Writing hands
 * each realizer to the context's serialize, so each gets the element of its own serializer.
 * Parsing deserializes each child element in a child context, adds each result to the proxy and
 * makes the one at the active index its delegate.
 */
package y.io.graphml.graph2d;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

import y.io.graphml.input.ChildParseContext;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

/**
 * Writes and reads a ProxyShapeNodeRealizer as <code>ProxyShapeNode</code>: a
 * <code>Realizers</code> element with each of its realizers (written by the context's handlers)
 * and the index of the <code>active</code> delegate.
 */
public class ProxyShapeNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  public String getName() {
    return "ProxyShapeNode";
  }

  protected Class getRealizerClass() {
    return ProxyShapeNodeRealizer.class;
  }

  public void write(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    ProxyShapeNodeRealizer p = (ProxyShapeNodeRealizer) r;
    // If no realizer equals the delegate, index 0 is written; with several matches the last one
    // wins.
    int active = 0;
    for (int i = 0; i < p.realizerCount(); i++) {
      if (p.getRealizer(i) == p.getRealizerDelegate()) {
        active = i;
      }
    }
    w.writeStartElement(getNamespacePrefix(), "Realizers", getNamespaceURI()).writeAttribute("active", Integer.toString(active));
    for (int i = 0; i < p.realizerCount(); i++) {
      ctx.serialize(p.getRealizer(i));
    }
    w.writeEndElement();
  }

  public void parse(NodeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    ProxyShapeNodeRealizer p = (ProxyShapeNodeRealizer) r;
    Element realizers = GraphicsSerializationToolkit.child(xml, "Realizers");
    if (realizers == null) {
      return;
    }
    ChildParseContext cctx = new ChildParseContext(ctx);
    // The flag is set only on the child context, so it reaches the nested realizers' parse and not
    // the caller's context.
    cctx.setDeserializationProperty(SKIP_REALIZER_ASSIGNMENT, Boolean.TRUE);
    List children = GraphicsSerializationToolkit.children(realizers, null);
    int active = (int) GraphicsSerializationToolkit.getDouble(realizers, "active", 0);
    int i = 0;
    // i counts child elements, not added realizers, so a child that yields no NodeRealizer still
    // uses up its index; with active 1, the second element becomes the delegate.
    for (Iterator it = children.iterator(); it.hasNext(); i++) {
      Object o = ctx.deserialize(cctx, (org.w3c.dom.Node) it.next(), NodeRealizer.class);
      if (o instanceof NodeRealizer) {
        p.addRealizer((NodeRealizer) o);
        if (i == active) {
          p.setRealizerDelegate((NodeRealizer) o);
        }
      }
    }
  }
}
