package y.algo;

/**
 * Thrown to abort a running algorithm. Long running algorithms call {@link #check()}, which
 * throws this exception once the running thread has been interrupted.
 */
public class AlgorithmAbortedException extends RuntimeException {
  /** Creates a new exception. */
  public AlgorithmAbortedException() {
    super();
  }

  /** Creates a new exception with the given message. */
  public AlgorithmAbortedException(String message) {
    super(message);
  }

  /** Throws an AlgorithmAbortedException if the current thread has been interrupted. */
  public static void check() {
    // isInterrupted does not clear the flag, so every later check on the same thread throws again.
    if (Thread.currentThread().isInterrupted()) {
      throw new AlgorithmAbortedException("algorithm aborted");
    }
  }
}
