package y.view;

/**
 * A small editor that takes over mouse handling while it is active.
 */
public interface MouseInputEditor {
  /** Whether the event starts editing with this editor. */
  boolean startsEditing(Mouse2DEvent event);

  /** Handles an event while editing. */
  void mouse2DEventHappened(Mouse2DEvent event);
}
