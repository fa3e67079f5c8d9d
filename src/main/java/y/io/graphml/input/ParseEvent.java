package y.io.graphml.input;

import java.util.EventObject;

import org.w3c.dom.Element;

/**
 * Reports one step of a GraphML read.
 */
public class ParseEvent extends EventObject {
  private final GraphMLParseContext context;
  private final Element element;

  public ParseEvent(Object source, GraphMLParseContext context, Element element) {
    // The source is the object raising the event; EventObject rejects a null source with
    // IllegalArgumentException.
    super(source);
    this.context = context;
    this.element = element;
  }

  /** Returns the context of the step. */
  public GraphMLParseContext getContext() {
    return context;
  }

  /** Returns the element being parsed. */
  public Element getElement() {
    return element;
  }
}
