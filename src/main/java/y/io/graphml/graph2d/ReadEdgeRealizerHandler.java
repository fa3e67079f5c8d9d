package y.io.graphml.graph2d;

import java.util.List;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.InputHandler;
import y.io.graphml.input.ParsePrecedence;
import y.view.EdgeRealizer;

/**
 * Reads the realizer of an edge from the data of a <code>edgegraphics</code> key.
 */
public class ReadEdgeRealizerHandler implements InputHandler {
  /** Returns whether the key is an edge graphics key. */
  public boolean acceptKey(Element keyDefinition) {
    // A key without yfiles.type reads as empty and is rejected.
    return "edgegraphics".equals(keyDefinition.getAttribute("yfiles.type"));
  }

  public ParsePrecedence getPrecedence() {
    return ParsePrecedence.BEFORE_CHILDREN;
  }

  public void parseData(GraphMLParseContext ctx, org.w3c.dom.Node data) throws GraphMLParseException {
    // Only the first child element is read; later ones are ignored, and empty data changes
    // nothing.
    List l = GraphicsSerializationToolkit.children(data, null);
    if (!l.isEmpty()) {
      ctx.deserialize(ctx, (org.w3c.dom.Node) l.get(0), EdgeRealizer.class);
    }
  }

  public void applyDefault(GraphMLParseContext ctx) {
  }
}
