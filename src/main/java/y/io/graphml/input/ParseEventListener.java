package y.io.graphml.input;

/**
 * Listens to the steps of a GraphML read.
 */
public interface ParseEventListener {
  void onDocumentParsing(ParseEvent ev) throws GraphMLParseException;

  void onDocumentParsed(ParseEvent ev) throws GraphMLParseException;

  void onGraphMLParsing(ParseEvent ev) throws GraphMLParseException;

  void onGraphMLParsed(ParseEvent ev) throws GraphMLParseException;

  void onKeyParsing(ParseEvent ev) throws GraphMLParseException;

  void onKeyParsed(ParseEvent ev) throws GraphMLParseException;

  void onDataParsing(ParseEvent ev) throws GraphMLParseException;

  void onDataParsed(ParseEvent ev) throws GraphMLParseException;

  void onGraphParsing(ParseEvent ev) throws GraphMLParseException;

  void onGraphParsed(ParseEvent ev) throws GraphMLParseException;

  void onNodeParsing(ParseEvent ev) throws GraphMLParseException;

  void onNodeParsed(ParseEvent ev) throws GraphMLParseException;

  void onEdgeParsing(ParseEvent ev) throws GraphMLParseException;

  void onEdgeParsed(ParseEvent ev) throws GraphMLParseException;

  void onPortParsing(ParseEvent ev) throws GraphMLParseException;

  void onPortParsed(ParseEvent ev) throws GraphMLParseException;
}
