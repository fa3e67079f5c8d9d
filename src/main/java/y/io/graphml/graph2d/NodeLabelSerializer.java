/*
 * Writes any NodeLabel item through the toolkit's label writer and marks the event handled; other
 * items are left to other handlers.
 */
package y.io.graphml.graph2d;

import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.view.NodeLabel;

/**
 * Writes a NodeLabel as a <code>NodeLabel</code> element.
 */
public class NodeLabelSerializer implements SerializationHandler {
  public void onHandleSerialization(SerializationEvent ev) {
    if (ev.getItem() instanceof NodeLabel) {
      GraphicsSerializationToolkit.writeLabel((NodeLabel) ev.getItem(), "NodeLabel", ev.getWriter());
      ev.setHandled(true);
    }
  }
}
