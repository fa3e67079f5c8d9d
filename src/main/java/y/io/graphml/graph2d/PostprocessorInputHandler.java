package y.io.graphml.graph2d;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import y.base.Graph;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.InputHandler;
import y.io.graphml.input.ParsePrecedence;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.util.D;

/**
 * Runs post-processors on a graph once it has been read: each <code>Processor</code> element of
 * the data names (attribute <code>class</code>) a Layouter that is applied to the graph.
 * With the property IGNORE_POSTPROCESSOR_ERRORS a failing processor is skipped.
 */
public class PostprocessorInputHandler implements InputHandler {
  /**
   * When this property is true, a failing processor is logged and skipped instead of ending the
   * parse.
   */
  static final String IGNORE_ERRORS = "y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS";

  /** Returns whether the key is a post-processors key. */
  public boolean acceptKey(NamedNodeMap keyAttributes) {
    // Only a yfiles.type of exactly "postprocessors" is accepted; a key without it is rejected.
    org.w3c.dom.Node type = keyAttributes.getNamedItem("yfiles.type");
    return type != null && "postprocessors".equals(type.getNodeValue());
  }

  public ParsePrecedence getPrecedence() {
    // Processors run once the owning element has been read.
    return ParsePrecedence.AFTER_OWNER;
  }

  public void parseData(GraphMLParseContext ctx, org.w3c.dom.Node data) throws GraphMLParseException {
    Graph g = ctx.getGraph();
    for (Iterator it = GraphicsSerializationToolkit.children(data, "Processor").iterator(); it.hasNext();) {
      String cls = ((Element) it.next()).getAttribute("class");
      try {
        // The class named in the data is loaded and built with its no-argument constructor; a
        // class that is not a Layouter fails the cast and is caught below.
        Layouter l = (Layouter) Class.forName(cls).getDeclaredConstructor().newInstance();
        // A graph that is not a LayoutGraph, or that the layouter rejects, is left unchanged
        // without error.
        if (g instanceof LayoutGraph && l.canLayout((LayoutGraph) g)) {
          l.doLayout((LayoutGraph) g);
        }
      } catch (Exception e) {
        if (!GraphicsSerializationToolkit.getBooleanDeserializationProperty(ctx, IGNORE_ERRORS)) {
          throw new GraphMLParseException("Post-processor " + cls + " failed", e);
        }
        D.bug("Post-processor " + cls + " failed, ignoring: " + e);
      }
    }
  }

  public void applyDefault(GraphMLParseContext ctx) {
  }
}
