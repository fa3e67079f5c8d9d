package y.io.graphml.graph2d;

import y.io.graphml.NameMapper;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.EdgeRealizer;
import y.view.PolyLineEdgeRealizer;

/**
 * Writes any edge realizer without a serializer of its own as <code>UnknownEdge</code> (the
 * shared parts and its class name, through the NameMapper lookup) and reads such an element, or any unknown one, into a
 * PolyLineEdgeRealizer.
 */
public class FallbackEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /**
   * One shared instance, handed out by getInstance.
   */
  private static final FallbackEdgeRealizerSerializer INSTANCE = new FallbackEdgeRealizerSerializer();

  public static EdgeRealizerSerializer getInstance() {
    return INSTANCE;
  }

  public String getName() {
    return "UnknownEdge";
  }

  protected Class getRealizerClass() {
    return PolyLineEdgeRealizer.class;
  }

  /**
   * Accepts every realizer. If it were consulted before a specific serializer, it would write
   * everything as UnknownEdge.
   */
  public boolean canHandle(EdgeRealizer r, GraphMLWriteContext ctx) {
    return true;
  }

  /**
   * Records the realizer's own class name, encoded by the NameMapper when the write context has
   * one. Reading never uses it.
   */
  public void writeAttributes(EdgeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    NameMapper nm = (NameMapper) ctx.lookup(NameMapper.class);
    String cn = r.getClass().getName();
    w.writeAttribute("realizerClass", nm != null ? nm.encodeType(cn, ctx) : cn);
  }

  /**
   * Reading always gives a PolyLineEdgeRealizer, whatever realizerClass names.
   */
  public EdgeRealizer createRealizerInstance(org.w3c.dom.Node xml, GraphMLParseContext ctx) {
    return new PolyLineEdgeRealizer();
  }
}
