package y.io.graphml.input;

import java.util.EventObject;

/**
 * Asks the deserialization handlers to turn an XML node into an object of a target type.
 */
public class DeserializationEvent extends EventObject {
  private final GraphMLParseContext context;
  private final org.w3c.dom.Node xmlNode;
  private final Class targetType;
  private Object result;
  /**
   * Set only by setResult, so a handler marks the event handled only by giving a result.
   */
  private boolean handled;

  /**
   * The source must not be null, or EventObject throws IllegalArgumentException.
   */
  public DeserializationEvent(Object source, GraphMLParseContext context, org.w3c.dom.Node xmlNode, Class targetType) {
    super(source);
    this.context = context;
    this.xmlNode = xmlNode;
    this.targetType = targetType;
  }

  public GraphMLParseContext getContext() {
    return context;
  }

  public org.w3c.dom.Node getXmlNode() {
    return xmlNode;
  }

  /** Returns the wanted type, or null for any type. */
  public Class getTargetType() {
    return targetType;
  }

  public Object getResult() {
    return result;
  }

  /** Sets the result and marks the event handled. */
  public void setResult(Object result) {
    // Even a null result marks the event handled.
    this.result = result;
    this.handled = true;
  }

  public boolean isHandled() {
    return handled;
  }
}
