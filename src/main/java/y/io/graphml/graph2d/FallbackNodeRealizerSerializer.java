package y.io.graphml.graph2d;

import y.io.graphml.NameMapper;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;

/**
 * Writes any node realizer without a serializer of its own as <code>UnknownNode</code> (the
 * shared parts and its class name, through the NameMapper lookup) and reads such an element, or any unknown one, into a
 * ShapeNodeRealizer.
 */
public class FallbackNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  /**
   * One shared instance, handed out by getInstance.
   */
  private static final FallbackNodeRealizerSerializer INSTANCE = new FallbackNodeRealizerSerializer();

  public static NodeRealizerSerializer getInstance() {
    return INSTANCE;
  }

  public String getName() {
    return "UnknownNode";
  }

  protected Class getRealizerClass() {
    return ShapeNodeRealizer.class;
  }

  /**
   * Accepts every realizer. If it were consulted before a specific serializer, it would write
   * everything as UnknownNode.
   */
  public boolean canHandle(NodeRealizer r, GraphMLWriteContext ctx) {
    return true;
  }

  /**
   * Records the realizer's own class name, encoded by the NameMapper when the write context has
   * one. Reading never uses it.
   */
  public void writeAttributes(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    NameMapper nm = (NameMapper) ctx.lookup(NameMapper.class);
    String cn = r.getClass().getName();
    w.writeAttribute("realizerClass", nm != null ? nm.encodeType(cn, ctx) : cn);
  }

  /**
   * Reading always gives a ShapeNodeRealizer, whatever realizerClass names.
   */
  public NodeRealizer createRealizerInstance(org.w3c.dom.Node xml, GraphMLParseContext ctx) {
    return new ShapeNodeRealizer();
  }
}
