package y.util;

/**
 * Stopwatch measuring milliseconds.
 */
public class Timer {
  private long start;

  /** Creates a timer that runs from now. */
  public Timer() {
    reset();
  }

  /** Milliseconds since creation or the last reset. */
  public long getElapsedTime() {
    // This uses the wall clock, so changing the system clock shifts the result and can make it
    // negative.
    return System.currentTimeMillis() - start;
  }

  /** Restarts the time measurement. */
  public void reset() {
    start = System.currentTimeMillis();
  }
}
