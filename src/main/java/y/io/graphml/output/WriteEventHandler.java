package y.io.graphml.output;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dispatches the steps of a GraphML write to the registered listeners.
 */
public class WriteEventHandler {
  private final List listeners = new ArrayList();

  public void addWriteEventListener(WriteEventListener l) {
    listeners.add(l);
  }

  void fire(int kind, boolean begin, WriteEvent ev) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WriteEventListener l = (WriteEventListener) it.next();
      if (kind == 0) {
        if (begin) l.onGraphWriting(ev); else l.onGraphWritten(ev);
      } else if (kind == 1) {
        if (begin) l.onNodeWriting(ev); else l.onNodeWritten(ev);
      } else {
        if (begin) l.onEdgeWriting(ev); else l.onEdgeWritten(ev);
      }
    }
  }
}
