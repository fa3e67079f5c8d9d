package y.io.graphml.output;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dispatches the node step of a GraphML write to the registered listeners.
 */
public class WriteEventHandler {
  private final List listeners = new ArrayList();

  public void addWriteEventListener(WriteEventListener l) {
    listeners.add(l);
  }

  void fireNodeWriting(WriteEvent ev) {
    // Unlike the parse dispatcher, this iterates the live list, so listeners must not be added
    // during a node step.
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      ((WriteEventListener) it.next()).onNodeWriting(ev);
    }
  }
}
