/*
 * Dispatches the steps of a GraphML read to parse event listeners: only beginNode reaches them,
 * calling each registered listener in registration order, while every other begin and end step
 * does nothing. The parser's root context returns this instance as the lookup for its own class,
 * so code reading the document can reach it through the context.
 */
package y.io.graphml.input;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives the steps of a GraphML read; the node step goes on to the registered parse event
 * listeners, the other steps are no-ops (no listener wants them).
 */
public class b {
  private final List listeners = new ArrayList();

  public b() {
  }

  /** Registers a listener. */
  public void addParseEventListener(ParseEventListener l) {
    listeners.add(l);
  }

  public void beginDocument(ParseEvent ev) throws GraphMLParseException {
  }

  public void endDocument(ParseEvent ev) throws GraphMLParseException {
  }

  public void beginRoot(ParseEvent ev) throws GraphMLParseException {
  }

  public void endRoot(ParseEvent ev) throws GraphMLParseException {
  }

  public void beginKey(ParseEvent ev) throws GraphMLParseException {
  }

  public void endKey(ParseEvent ev) throws GraphMLParseException {
  }

  public void beginData(ParseEvent ev) throws GraphMLParseException {
  }

  public void endData(ParseEvent ev) throws GraphMLParseException {
  }

  public void beginGraph(ParseEvent ev) throws GraphMLParseException {
  }

  public void endGraph(ParseEvent ev) throws GraphMLParseException {
  }

  public void beginNode(ParseEvent ev) throws GraphMLParseException {
    // Iterates over a copy, so a listener may register further listeners while being called
    // without breaking the loop; those take part from the next node on. An exception from a
    // listener stops the remaining ones and propagates.
    for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
      ((ParseEventListener) it.next()).onNodeParsing(ev);
    }
  }

  public void endNode(ParseEvent ev) throws GraphMLParseException {
  }

  public void beginEdge(ParseEvent ev) throws GraphMLParseException {
  }

  public void endEdge(ParseEvent ev) throws GraphMLParseException {
  }

  public void beginPort(ParseEvent ev) throws GraphMLParseException {
  }

  public void endPort(ParseEvent ev) throws GraphMLParseException {
  }
}
