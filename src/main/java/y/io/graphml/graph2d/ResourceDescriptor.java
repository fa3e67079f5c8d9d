package y.io.graphml.graph2d;

import y.io.graphml.output.SerializationHandler;

/**
 * A resource registered for writing once in the document's resources section.
 */
public interface ResourceDescriptor {
  /**
   * Written as refid wherever the resource is referred to.
   */
  String getId();

  String getClassName();

  /** Returns the handler that writes the resource, or null for the context's handlers. */
  SerializationHandler getEncoder();

  Object getResource();
}
