/*
 * Writes an EdgeLabel item as an EdgeLabel element through the toolkit's label writer and marks
 * the event handled; any other item leaves the event unhandled.
 */
package y.io.graphml.graph2d;

import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.view.EdgeLabel;

/**
 * Writes a EdgeLabel as a <code>EdgeLabel</code> element.
 */
public class EdgeLabelSerializer implements SerializationHandler {
  public void onHandleSerialization(SerializationEvent ev) {
    if (ev.getItem() instanceof EdgeLabel) {
      GraphicsSerializationToolkit.writeLabel((EdgeLabel) ev.getItem(), "EdgeLabel", ev.getWriter());
      ev.setHandled(true);
    }
  }
}
