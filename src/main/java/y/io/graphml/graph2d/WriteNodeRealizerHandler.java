/*
 * Writes each node's realizer into the node's data element through the context's serialization
 * handlers. It uses a key marked with yfiles.type nodegraphics, which is the mark
 * ReadNodeRealizerHandler accepts on input.
 */
package y.io.graphml.graph2d;

import java.util.ArrayList;
import java.util.Collection;

import y.base.Node;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.GraphMLXmlAttribute;
import y.io.graphml.output.OutputHandler;
import y.io.graphml.output.WritePrecedence;
import y.view.Graph2D;

/**
 * Writes the realizer of each node as the data of a <code>nodegraphics</code> key.
 */
public class WriteNodeRealizerHandler implements OutputHandler {
  public WritePrecedence getPrecedence() {
    return WritePrecedence.BEFORE_CHILDREN;
  }

  public Collection getKeyDefinitionAttributes() {
    Collection c = new ArrayList();
    c.add(new GraphMLXmlAttribute("yfiles.type", null, "nodegraphics"));
    return c;
  }

  public Collection getDataTagAttributes() {
    return new ArrayList();
  }

  /**
   * Always false, so every node gets a data element.
   */
  public boolean isDefaultValue(GraphMLWriteContext ctx) {
    return false;
  }

  public void writeValue(GraphMLWriteContext ctx) throws GraphMLWriteException {
    Node n = (Node) ctx.getCurrentObject();
    // The node's graph must be a Graph2D, which holds the realizers; any other graph makes the
    // cast throw a ClassCastException.
    ctx.serialize(((Graph2D) n.getGraph()).getRealizer(n));
  }

  public void writeKeyDefinitionContent(GraphMLWriteContext ctx) {
  }
}
