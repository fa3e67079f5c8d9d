package y.io.graphml.input;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Asks the input handler providers for handlers of one key definition.
 */
public class QueryInputHandlersEvent {
  private final Element keyDefinition;
  /**
   * Keeps every added handler in order; duplicates are not filtered.
   */
  private final Collection handlers = new ArrayList();

  public QueryInputHandlersEvent(Element keyDefinition) {
    this.keyDefinition = keyDefinition;
  }

  /** Returns the <code>key</code> element. */
  public Element getKeyDefinition() {
    return keyDefinition;
  }

  /** Returns whether a handler has been added. */
  public boolean isHandled() {
    // Handled means at least one handler was added; there is no separate flag to clear.
    return !handlers.isEmpty();
  }

  /** Adds a handler for the key and marks the event handled. */
  public void addInputHandler(InputHandler h) {
    handlers.add(h);
  }

  /** Returns the added handlers. */
  public Collection getInputHandlers() {
    // Returns the list itself, which the parser hands on as the result.
    return handlers;
  }
}
