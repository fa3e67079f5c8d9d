package y.io.graphml;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.output.GraphMLWriteContext;

/**
 * Maps class names to the type names written to GraphML and back.
 */
public interface NameMapper {
  /** Returns the written type name of a class name. */
  String encodeType(String className, GraphMLWriteContext ctx);

  /** Returns the class name of a written type name. */
  String decodeType(String name, GraphMLParseContext ctx);
}
