package y.layout;

/**
 * Main layout directions.
 */
public interface LayoutOrientation {
  /** Layout runs from top to bottom. */
  byte TOP_TO_BOTTOM = 0;
  /** Layout runs from left to right. */
  byte LEFT_TO_RIGHT = 1;
  /** Layout runs from bottom to top. */
  byte BOTTOM_TO_TOP = 2;
  /** Layout runs from right to left. */
  byte RIGHT_TO_LEFT = 3;
}
