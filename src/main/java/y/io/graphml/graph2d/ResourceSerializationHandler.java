package y.io.graphml.graph2d;

import java.util.Collection;

import y.io.graphml.output.SerializationHandler;

/**
 * Collects resources that are written once and referred to by id.
 */
public interface ResourceSerializationHandler {
  /** Registers the resource (once) and returns its descriptor. */
  ResourceDescriptor registerResource(Object resource, SerializationHandler h);

  /** Returns the descriptors of all registered resources. */
  Collection getDescriptors();

  /**
   * True once registerResource has been called for this resource.
   */
  boolean isRegistered(Object resource);
}
