package y.io.graphml.input;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dispatches the steps of a GraphML read to the registered parse event listeners.
 */
public class b {
  private final List listeners = new ArrayList();

  public b() {
  }

  /** Registers a listener. */
  public void addParseEventListener(ParseEventListener l) {
    listeners.add(l);
  }

  private static final int DOC = 0, ROOT = 1, KEY = 2, DATA = 3, GRAPH = 4, NODE = 5, EDGE = 6, PORT = 7;

  private void fire(int kind, boolean begin, ParseEvent ev) throws GraphMLParseException {
    for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
      ParseEventListener l = (ParseEventListener) it.next();
      switch (kind) {
        case DOC:
          if (begin) l.onDocumentParsing(ev); else l.onDocumentParsed(ev);
          break;
        case ROOT:
          if (begin) l.onGraphMLParsing(ev); else l.onGraphMLParsed(ev);
          break;
        case KEY:
          if (begin) l.onKeyParsing(ev); else l.onKeyParsed(ev);
          break;
        case DATA:
          if (begin) l.onDataParsing(ev); else l.onDataParsed(ev);
          break;
        case GRAPH:
          if (begin) l.onGraphParsing(ev); else l.onGraphParsed(ev);
          break;
        case NODE:
          if (begin) l.onNodeParsing(ev); else l.onNodeParsed(ev);
          break;
        case EDGE:
          if (begin) l.onEdgeParsing(ev); else l.onEdgeParsed(ev);
          break;
        default:
          if (begin) l.onPortParsing(ev); else l.onPortParsed(ev);
          break;
      }
    }
  }

  public void beginDocument(ParseEvent ev) throws GraphMLParseException {
    fire(DOC, true, ev);
  }

  public void endDocument(ParseEvent ev) throws GraphMLParseException {
    fire(DOC, false, ev);
  }

  public void beginRoot(ParseEvent ev) throws GraphMLParseException {
    fire(ROOT, true, ev);
  }

  public void endRoot(ParseEvent ev) throws GraphMLParseException {
    fire(ROOT, false, ev);
  }

  public void beginKey(ParseEvent ev) throws GraphMLParseException {
    fire(KEY, true, ev);
  }

  public void endKey(ParseEvent ev) throws GraphMLParseException {
    fire(KEY, false, ev);
  }

  public void beginData(ParseEvent ev) throws GraphMLParseException {
    fire(DATA, true, ev);
  }

  public void endData(ParseEvent ev) throws GraphMLParseException {
    fire(DATA, false, ev);
  }

  public void beginGraph(ParseEvent ev) throws GraphMLParseException {
    fire(GRAPH, true, ev);
  }

  public void endGraph(ParseEvent ev) throws GraphMLParseException {
    fire(GRAPH, false, ev);
  }

  public void beginNode(ParseEvent ev) throws GraphMLParseException {
    fire(NODE, true, ev);
  }

  public void endNode(ParseEvent ev) throws GraphMLParseException {
    fire(NODE, false, ev);
  }

  public void beginEdge(ParseEvent ev) throws GraphMLParseException {
    fire(EDGE, true, ev);
  }

  public void endEdge(ParseEvent ev) throws GraphMLParseException {
    fire(EDGE, false, ev);
  }

  public void beginPort(ParseEvent ev) throws GraphMLParseException {
    fire(PORT, true, ev);
  }

  public void endPort(ParseEvent ev) throws GraphMLParseException {
    fire(PORT, false, ev);
  }
}
