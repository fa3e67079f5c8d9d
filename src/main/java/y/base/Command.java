package y.base;

/**
 * An action that can be undone and redone.
 */
public interface Command {
  /** Performs the action. */
  void execute();

  /** Reverts the action. */
  void undo();

  /** Performs the action again after an undo. */
  void redo();
}
