package y.io.graphml.input;

/**
 * Id acceptors.
 */
public class IdAcceptors {
  /** The acceptor used when none is registered: it keeps no ids. */
  public static final GraphElementIdAcceptor DEFAULT = new GraphElementIdAcceptor() {
    // Ignores every id, so nothing is recorded for the element.
    public void storeId(Object element, String id, GraphMLParseContext ctx) {
    }
  };

  private IdAcceptors() {
  }
}
