package y.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A bounded undo/redo history of {@link Command}s. Tokens mark positions in the history.
 */
public class CommandStream {
  /**
   * A dropped command becomes the start token, so a token taken while it was the newest done
   * command still matches once position falls to 0.
   */
  private final List commands = new ArrayList();
  private int position;
  private int maximumSize = Integer.MAX_VALUE;
  private Object startToken = new Object();

  /** Creates an empty stream without a size limit. */
  public CommandStream() {
  }

  /** Sets the maximum number of commands kept; the oldest are dropped first. */
  public void setMaximumSize(int n) {
    maximumSize = Math.max(0, n);
    trim();
  }

  /** Returns the maximum number of commands kept. */
  public int getMaximumSize() {
    return maximumSize;
  }

  /** Adds a command after the current position; commands that were undone are dropped. */
  public void push(Command c) {
    while (commands.size() > position) {
      commands.remove(commands.size() - 1);
    }
    commands.add(c);
    position++;
    trim();
  }

  /** Returns whether there is a command to undo. */
  public boolean backwardPossible() {
    return position > 0;
  }

  /** Returns whether there is a command to redo. */
  public boolean forwardPossible() {
    return position < commands.size();
  }

  /** Steps back and returns the command to undo, or null. */
  public Command backward() {
    if (position == 0) {
      return null;
    }
    return (Command) commands.get(--position);
  }

  /** Steps forward and returns the command to redo, or null. */
  public Command forward() {
    if (position == commands.size()) {
      return null;
    }
    return (Command) commands.get(position++);
  }

  /** Returns a token that marks the current position. */
  public Object getActiveToken() {
    // Tokens are compared by identity. The token is the last done command, or the start token when
    // none is done.
    return position > 0 ? commands.get(position - 1) : startToken;
  }

  /** Returns whether the token marks the current position. */
  public boolean isActiveToken(Object token) {
    return token == getActiveToken();
  }

  private void trim() {
    while (commands.size() > maximumSize) {
      if (position > 0) {
        startToken = commands.remove(0);
        position--;
      } else {
        // At position 0 nothing can be undone, so redo entries are dropped from the newest end
        // instead.
        commands.remove(commands.size() - 1);
      }
    }
  }
}
