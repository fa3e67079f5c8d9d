package y.io.gml;

import java.io.IOException;

/**
 * Writes the attributes and sections of one object to a GML encoder.
 */
public interface ObjectEncoder {
  /**
   * Encodes the object into the currently open section of <code>out</code>.
   */
  void encode(Object o, GMLEncoder out) throws IOException;
}
