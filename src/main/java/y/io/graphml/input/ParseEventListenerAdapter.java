package y.io.graphml.input;

/**
 * A parse event listener that does nothing; subclasses override the steps they need.
 */
public class ParseEventListenerAdapter implements ParseEventListener {
  public void onDocumentParsing(ParseEvent ev) throws GraphMLParseException {
  }

  public void onDocumentParsed(ParseEvent ev) throws GraphMLParseException {
  }

  public void onGraphMLParsing(ParseEvent ev) throws GraphMLParseException {
  }

  public void onGraphMLParsed(ParseEvent ev) throws GraphMLParseException {
  }

  public void onKeyParsing(ParseEvent ev) throws GraphMLParseException {
  }

  public void onKeyParsed(ParseEvent ev) throws GraphMLParseException {
  }

  public void onDataParsing(ParseEvent ev) throws GraphMLParseException {
  }

  public void onDataParsed(ParseEvent ev) throws GraphMLParseException {
  }

  public void onGraphParsing(ParseEvent ev) throws GraphMLParseException {
  }

  public void onGraphParsed(ParseEvent ev) throws GraphMLParseException {
  }

  public void onNodeParsing(ParseEvent ev) throws GraphMLParseException {
  }

  public void onNodeParsed(ParseEvent ev) throws GraphMLParseException {
  }

  public void onEdgeParsing(ParseEvent ev) throws GraphMLParseException {
  }

  public void onEdgeParsed(ParseEvent ev) throws GraphMLParseException {
  }

  public void onPortParsing(ParseEvent ev) throws GraphMLParseException {
  }

  public void onPortParsed(ParseEvent ev) throws GraphMLParseException {
  }
}
