package y.view;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A base for mouse input editors. A subclass implements startsEditing and mouse2DEventHappened
 * and calls {@link #stopEditing()} when it is done; that notifies the owner, such as an
 * {@link EditMode}, which then takes the mouse events back.
 */
public abstract class AbstractMouseInputEditor implements MouseInputEditor {
  /**
   * Listeners are told in registration order; a listener added twice is told twice, and remove
   * drops only one registration.
   */
  private final List listeners = new ArrayList();

  /** Creates an editor. */
  public AbstractMouseInputEditor() {
  }

  /** Registers a listener that is told when editing stops. */
  public void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  /** Unregisters a listener. */
  public void removeChangeListener(ChangeListener l) {
    listeners.remove(l);
  }

  /** Ends editing and notifies the listeners. */
  public void stopEditing() {
    // One event, with this editor as its source, is shared by all listeners.
    ChangeEvent e = new ChangeEvent(this);
    // Iterating a snapshot lets a listener add or remove listeners while being notified without a
    // ConcurrentModificationException.
    Object[] ls = listeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      ((ChangeListener) ls[i]).stateChanged(e);
    }
  }
}
