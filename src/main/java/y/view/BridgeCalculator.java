package y.view;

import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * This class is able to register obstacles and automatically draw bridges for
 * lines that intersect the registered obstacles.
 * <p/>
 * To insert bridges for obstacles, six steps are needed:
 * <ul>
 * <li>Define a bridge style</li>
 * <li>Define bridge properties for the style</li>
 * <li>Reset this calculator</li>
 * <li>Define a scope for the obstacles to be used</li>
 * <li>Register obstacles</li>
 * <li>Insert bridges</li>
 * </ul>
 * An obstacle is any line that should stay free from bridges. Only those
 * obstacles and lines are used that intersect the scope with a small margin.
 * The margin is at least as large as the <code>bridgeWidth</code> property to
 * ensure bridges for lines with their coordinates inside the scope but one or
 * both ends outside.
 */
public class BridgeCalculator {
  /**
   * Flat list of obstacle endpoints, four doubles per line in the order x1, y1, x2, y2.
   */
  private double[] obstacles;

  /**
   * Counts stored doubles, not lines, so it is always a multiple of four and advances by four per
   * obstacle.
   */
  private int obstacleCount;

  private double bridgeWidth = 10.0d;

  private double bridgeHeight = 5.0d;

  public static final short CROSSING_STYLE_GAP = 0x0000;

  public static final short CROSSING_STYLE_ARC = 0x0001;

  public static final short CROSSING_STYLE_SQUARE = 0x0002;

  public static final short CROSSING_STYLE_TWO_SIDES = 0x0003;

  public static final short CROSSING_STYLE_ARC_SCALED = 0x0004;

  public static final short CROSSING_STYLE_SQUARE_SCALED = 0x0005;

  public static final short CROSSING_STYLE_TWO_SIDES_SCALED = 0x0006;

  public static final short CROSSING_STYLE_CUSTOM = 0x007F;

  public static final short ORIENTATION_STYLE_UP = 0x0001;

  public static final short ORIENTATION_STYLE_DOWN = 0x0002;

  public static final short ORIENTATION_STYLE_LEFT = 0x0003;

  public static final short ORIENTATION_STYLE_RIGHT = 0x0004;

  public static final short ORIENTATION_STYLE_POSITIVE = 0x0005;

  public static final short ORIENTATION_STYLE_NEGATIVE = 0x0006;

  public static final short ORIENTATION_STYLE_FLOW_LEFT = 0x0007;

  public static final short ORIENTATION_STYLE_FLOW_RIGHT = 0x0008;

  public static final short CROSSING_MODE_ORDER_INDUCED = 0x0000;

  public static final short CROSSING_MODE_HORIZONTAL_CROSSES_VERTICAL = 0x0001;

  public static final short CROSSING_MODE_VERTICAL_CROSSES_HORIZONTAL = 0x0002;

  private short crossingStyle = CROSSING_STYLE_ARC;

  private short orientationStyle = ORIENTATION_STYLE_POSITIVE;

  private short crossingMode = CROSSING_MODE_ORDER_INDUCED;

  private Rectangle2D.Double scope = new Rectangle2D.Double();

  private final MutableGeneralPath pathBuffer = new MutableGeneralPath();

  private final double[] segmentCoords = new double[6];

  /**
   * Reused scratch buffer holding the crossing distances along the current line, so each segment
   * does not need a new array.
   */
  double[] crossings = new double[128];

  /**
   * Creates a new BridgeCalculator instance that initially has room for the
   * given number of obstacles.
   *
   * @param obstacleCapacity The initial number of obstacles that this
   *     calculator can store. The storage grows as needed when more obstacles
   *     are registered.
   */
  public BridgeCalculator(int obstacleCapacity) {
    // Each obstacle takes four doubles, so the default capacity of 128 lines means 512 slots.
    obstacles = new double[obstacleCapacity * 4];
  }

  /**
   * Creates a new instance of BridgeCalculator.
   */
  public BridgeCalculator() {
    this(128);
  }

  /**
   * Clears all previously entered obstacles. Note that the <code>scope</code>
   * is not reset and therefore remains in effect for subsequently added
   * <code>insertBridges(PathIterator)</code> calls.
   */
  public void reset() {
    // Only the count is cleared; old entries stay in the array and are overwritten by later
    // registrations.
    obstacleCount = 0;
  }

  /**
   * Gets the crossing mode that is in effect for this calculator.
   *
   * @return One of <code>CROSSING_MODE_ORDER_INDUCED</code>,
   *     <code>CROSSING_MODE_HORIZONTAL_CROSSES_VERTICAL</code> and
   *     <code>CROSSING_MODE_VERTICAL_CROSSES_HORIZONTAL</code>.
   */
  public short getCrossingMode() {
    return crossingMode;
  }

  /**
   * Sets the crossing mode that is in effect for this calculator. The crossing
   * mode determines how orthogonal crossings between lines are handled. By
   * default, it is assumed that the line which is processed last always gets
   * a bridge drawn <img src="doc-files/bridgeOrderedCrossing.gif">. If
   * <code>CROSSING_MODE_HORIZONTAL_CROSSES_VERTICAL</code> is enabled, all
   * horizontal lines get bridges drawn and vertical lines can cross them <img
   * src="doc-files/bridgeHorizontalCrossing.gif">. If
   * <code>CROSSING_MODE_VERTICAL_CROSSES_HORIZONTAL</code> is enabled, all
   * vertical lines get bridges drawn and horizontal lines can cross them <img
   * src="doc-files/bridgeVerticalCrossing.gif">.
   *
   * @param mode A number describing the crossing mode.
   * @see #getCrossingMode()
   */
  public void setCrossingMode(short mode) {
    // This range check works because the three mode constants are consecutive, 0 to 2.
    if (mode < CROSSING_MODE_ORDER_INDUCED
        || mode > CROSSING_MODE_VERTICAL_CROSSES_HORIZONTAL) {
      throw new IllegalArgumentException();
    }
    crossingMode = mode;
  }

  /**
   * Gets the orientation style used for the bridges that drawn by this
   * calculator.
   *
   * @return The currently in effect orientation style.
   */
  public short getOrientationStyle() {
    return orientationStyle;
  }

  /**
   * Sets the orientation style that is used to draw bridges. An overview of
   * the orientation styles:
   * <ul>
   * <li><code>ORIENTATION_STYLE_UP</code>:<br>
   * Bridges are always drawn in positive y direction <img
   * src="doc-files/orientationUp.gif" /></li>
   * <li><code>ORIENTATION_STYLE_DOWN</code>:<br>
   * Bridges are always drawn in negative y direction <img
   * src="doc-files/orientationDown.gif" /></li>
   * <li><code>ORIENTATION_STYLE_LEFT</code>:<br>
   * Bridges are always drawn in negative x direction <img
   * src="doc-files/orientationLeft.gif" /></li>
   * <li><code>ORIENTATION_STYLE_RIGHT</code>:<br>
   * Bridges are always drawn in positive x direction <img
   * src="doc-files/orientationRight.gif" /></li>
   * <li><code>ORIENTATION_STYLE_POSITIVE</code>:<br>
   * Bridges are always drawn in positive coordinate direction <img
   * src="doc-files/orientationPositive.gif" /></li>
   * <li><code>ORIENTATION_STYLE_NEGATIVE</code>:<br>
   * Bridges are always drawn in negative coordinate direction <img
   * src="doc-files/orientationNegative.gif" /></li>
   * <li><code>ORIENTATION_STYLE_FLOW_LEFT</code>:<br>
   * Bridges are always drawn to the left of the crossing line <img
   * src="doc-files/orientationFlowLeft.gif" /></li>
   * <li><code>ORIENTATION_STYLE_FLOW_RIGHT</code>:<br>
   * Bridges are always drawn to the right of the crossing line <img
   * src="doc-files/orientationFlowRight.gif" /></li>
   * </ul>
   *
   * @param style One of <code>ORIENTATION_STYLE_UP</code>,
   *     <code>ORIENTATION_STYLE_DOWN</code>, <code>ORIENTATION_STYLE_LEFT</code>,
   *     <code>ORIENTATION_STYLE_RIGHT</code>, <code>ORIENTATION_STYLE_POSITIVE</code>,
   *     <code>ORIENTATION_STYLE_NEGATIVE</code>, <code>ORIENTATION_STYLE_FLOW_LEFT</code>
   *     or <code>ORIENTATION_STYLE_FLOW_RIGHT</code>. The positive/negative
   *     directions of the coordinate system apply to all kinds of line
   *     segments, including arcs and general paths.
   */
  public void setOrientationStyle(short style) {
    // The orientation constants are consecutive, 1 to 8, so a simple range check covers them.
    if (style < ORIENTATION_STYLE_UP
        || style > ORIENTATION_STYLE_FLOW_RIGHT) {
      throw new IllegalArgumentException();
    }
    this.orientationStyle = style;
  }

  /**
   * Sets the initial crossing style that is used when drawing bridges. By
   * default, the crossing style is set to <code>CROSSING_STYLE_ARC</code>. An
   * overview of the following crossing styles: <img
   * src="doc-files/crossingsComparison.gif" />
   *
   * @param style One of <code>CROSSING_STYLE_GAP</code>,
   *     <code>CROSSING_STYLE_ARC</code>, <code>CROSSING_STYLE_SQUARE</code>,
   *     <code>CROSSING_STYLE_TWO_SIDES</code>,
   *     <code>CROSSING_STYLE_ARC_SCALED</code>,
   *     <code>CROSSING_STYLE_SQUARE_SCALED</code>,
   *     <code>CROSSING_STYLE_TWO_SIDES_SCALED</code> and
   *     <code>CROSSING_STYLE_CUSTOM</code>.
   * @see #getCrossingStyle()
   */
  public void setCrossingStyle(short style) {
    // Accepts the consecutive values 0 to 6 plus the separate CUSTOM value 0x7F, and nothing in
    // between.
    if (style < CROSSING_STYLE_GAP
        || (style > CROSSING_STYLE_TWO_SIDES_SCALED
        && style != CROSSING_STYLE_CUSTOM)) {
      throw new IllegalArgumentException();
    }
    crossingStyle = style;
  }

  /**
   * Gets the crossing style that is currently used for drawing bridges.
   *
   * @return One of <code>CROSSING_STYLE_GAP</code>,
   *     <code>CROSSING_STYLE_ARC</code>, <code>CROSSING_STYLE_SQUARE</code>,
   *     <code>CROSSING_STYLE_TWO_SIDES</code>,
   *     <code>CROSSING_STYLE_ARC_SCALED</code>,
   *     <code>CROSSING_STYLE_SQUARE_SCALED</code>,
   *     <code>CROSSING_STYLE_TWO_SIDES_SCALED</code> and
   *     <code>CROSSING_STYLE_CUSTOM</code>.
   * @see #setCrossingStyle(short)
   */
  public short getCrossingStyle() {
    return crossingStyle;
  }

  /**
   * Gets the width that is used for draw bridges.
   *
   * @return The width for bridges.
   * @see #setBridgeWidth(double)
   */
  public double getBridgeWidth() {
    return bridgeWidth;
  }

  /**
   * Sets the width for drawing bridges. The default value for the bridge width
   * is <code>10.0</code>. The value used here should be at least twice as
   * large as the bridge height (unfortunately, this is currently not enforced
   * by this class).
   *
   * @param width The width for drawing bridges.
   */
  public void setBridgeWidth(double width) {
    this.bridgeWidth = width;
  }

  /**
   * Gets the height used for drawing bridges.
   */
  public double getBridgeHeight() {
    return bridgeHeight;
  }

  /**
   * Sets the height to use for drawing bridges.
   */
  public void setBridgeHeight(double height) {
    this.bridgeHeight = height;
  }

  /**
   * Sets a scope to use for the following bridge insertions. Only those
   * obstacles that intersect the defined rectangle plus a small margin are
   * taken into account. The margin is derived from the bridge width to allow
   * the obstacles to be close to the realizer's boundings.
   *
   * @see #insertBridges(PathIterator)
   */
  public void setScope(double x, double y, double width, double height) {
    // The margin is twice the bridge width. For example, with x = 1000, width = 100 and bridge
    // width 10, the margin is 20, the frame starts at 980 and is 100 + 2 * 20 = 140 wide.
    double margin = 2.0d * bridgeWidth;
    scope.setFrame(x - margin, y - margin, width + 2 * margin, height + 2 * margin);
  }

  /**
   * Registers and draws bridges for new input shape.
   *
   * @return A PathIterator that contains the new path with bridges drawn.
   */
  public PathIterator insertBridges(PathIterator pi) {
    // The shared path and coordinate buffers are overwritten on every call, including by
    // registerObstacles.
    MutableGeneralPath newPath = pathBuffer;
    double[] coords = segmentCoords;

    // copy old path to pathBuffer, draw bridges
    newPath.clear();
    newPath.append(pi);

    double lastX = 0.0d, lastY = 0.0d;

    // Only straight segments get bridges. Curves just move the current point forward so the next
    // line starts in the right place.
    for ( MutableGeneralPath.Segment seg = newPath.firstSegment(); seg != null; seg = seg.next() ) {
      switch (seg.getType()) {
        case PathIterator.SEG_CLOSE:
          break;
        case PathIterator.SEG_MOVETO:
          seg.currentSegment(coords);
          lastX = coords[0];
          lastY = coords[1];
          break;
        case PathIterator.SEG_LINETO:
          seg.currentSegment(coords);
          // Order matters: bridges are computed against the obstacles registered so far. In
          // order-induced mode, this line is then registered as an obstacle for the lines that
          // follow it.
          addBridges(newPath, seg, lastX, lastY, coords[0], coords[1]);
          lastX = coords[0];
          lastY = coords[1];
          break;
        case PathIterator.SEG_QUADTO:
          seg.currentSegment(coords);
          lastX = coords[2];
          lastY = coords[3];
          break;
        case PathIterator.SEG_CUBICTO:
          seg.currentSegment(coords);
          lastX = coords[4];
          lastY = coords[5];
          break;
      }
    }

    return newPath.getPathIterator(null);
  }

  /**
   * Registers the path defined by the given path iterator as obstacles for
   * later bridge insertions. A call to
   * <code>registerObstacleLine(double, double, double, double)</code> is
   * performed for each line segment of the given path.
   * <p/>
   * If a fixed set of obstacles is used for multiple consecutive
   * <code>insertBridges(PathIterator)</code> calls, obstacles could be
   * registered only once.
   *
   * @see #registerObstacleLine(double, double, double, double)
   */
  public void registerObstacles(PathIterator pi) {
    double[] coords = segmentCoords;
    double lastX = 0.0d, lastY = 0.0d;

    // As in insertBridges, only LINETO segments become obstacles, and SEG_CLOSE adds no closing
    // line.
    for ( ;!pi.isDone() ; pi.next() ) {
      switch (pi.currentSegment(coords)) {
        case PathIterator.SEG_CLOSE:
          break;
        case PathIterator.SEG_MOVETO:
          lastX = coords[0];
          lastY = coords[1];
          break;
        case PathIterator.SEG_LINETO:
          registerObstacleLine(lastX, lastY, coords[0], coords[1]);

          lastX = coords[0];
          lastY = coords[1];
          break;
        case PathIterator.SEG_QUADTO:
          lastX = coords[2];
          lastY = coords[3];
          break;
        case PathIterator.SEG_CUBICTO:
          lastX = coords[4];
          lastY = coords[5];
          break;
      }
    }
  }

  /**
   * Inserts a new obstacle line. Lines that do not intersect the current scope
   * are ignored.
   */
  public void registerObstacleLine(double x1, double y1, double x2, double y2) {
    // Lines entirely outside the scope are dropped, so the scope must be set before obstacles are
    // registered.
    if (!scope.intersectsLine(x1, y1, x2, y2)) {
      return;
    }

    addObstacleLine(x1, y1, x2, y2);
  }

  private void addBridges(MutableGeneralPath pathBuffer,
      MutableGeneralPath.Segment seg, double x1, double y1, double x2, double y2) {
    // A line outside the scope gets no bridges and, in order-induced mode, is not registered as an
    // obstacle either.
    if (!scope.intersectsLine(x1, y1, x2, y2)) {
      return;
    }

    if (obstacleCount > 0) {
      double dx = x2 - x1;
      double dy = y2 - y1;

      // In the axis-based modes, only the dominant direction gets bridges. A segment with |dx| ==
      // |dy| passes both this filter and the one in addObstacleLine, so it both gets bridges and
      // becomes an obstacle.
      switch (crossingMode) {
        case CROSSING_MODE_ORDER_INDUCED:
          break;
        case CROSSING_MODE_HORIZONTAL_CROSSES_VERTICAL:
          if (Math.abs(dx) < Math.abs(dy))
            return;
          break;
        case CROSSING_MODE_VERTICAL_CROSSES_HORIZONTAL:
          if (Math.abs(dx) > Math.abs(dy))
            return;
          break;
      }

      double length = Math.sqrt(dx * dx + dy * dy);

      // A zero-length segment has no direction, so it gets no bridges. In order-induced mode it is
      // still registered below.
      if (length > 0.0d) {
        // calculate unit direction vector
        double nX = dx / length;
        double nY = dy / length;

        int count = 0;

        // The step is four because each obstacle takes four doubles.
        for ( int i = 0 ; i < obstacleCount ; i += 4 ) {
          // test for crossing
          if (Line2D.linesIntersect(x1, y1, x2, y2, obstacles[i],
              obstacles[i + 1], obstacles[i + 2], obstacles[i + 3])) {
            // calculate crossing point

            double xx1 = obstacles[i];
            double yy1 = obstacles[i + 1];

            double cDeltaX = obstacles[i + 2] - xx1;
            double cDeltaY = obstacles[i + 3] - yy1;

            // Cross product of the two direction vectors. It is zero for parallel lines, and then
            // pos and obstaclePos become infinite or NaN, which fails the range tests below.
            // Collinear overlaps that linesIntersect reports are skipped this way.
            double dd = cDeltaY * dx - cDeltaX * dy;

            // Parameter of the crossing along this line, from 0 at (x1, y1) to 1 at (x2, y2).
            double pos = (cDeltaX * (y1 - yy1) - cDeltaY * (x1 - xx1)) / dd;

            // Strict bounds drop crossings exactly at either end of this line.
            if (pos > 0.0d && pos < 1.0d) {
              // Parameter of the same crossing along the obstacle. Touching an obstacle's endpoint
              // is not a crossing.
              double obstaclePos = (dx * (y1 - yy1) - dy * (x1 - xx1)) / dd;

              if (obstaclePos > 0.0d && obstaclePos < 1.0d) {
                // Converts the parameter to a distance. For example, pos 0.25 on a line of length
                // 40 gives 10.
                pos *= length;
                // Crossings within 0.1 of either end of the line are ignored.
                if (pos > 0.1d && pos < length - 0.1d) {
                  // Grows the buffer by doubling when it is full.
                  if (count == crossings.length) {
                    double[] tmp = new double[crossings.length * 2];

                    System.arraycopy(crossings, 0, tmp, 0, crossings.length);
                    crossings = tmp;
                  }

                  crossings[count++] = pos;
                }
              }
            }
          }
        }

        if (count > 0) {
          // sort crossing points with regard to line's start point
          Arrays.sort(crossings, 0, count);

          addBridgesAt(pathBuffer, seg, x1, y1, x2, y2, dx, dy, nX, nY, length,
              crossings, count);
        }
      }
    }

    // Only order-induced mode registers the processed line itself. The axis-based modes rely on
    // obstacles registered up front.
    if (crossingMode == CROSSING_MODE_ORDER_INDUCED) {
      addObstacleLine(x1, y1, x2, y2);
    }
  }

  /**
   * Keeps only the direction that other lines cross. In horizontal-crosses-vertical mode, mostly
   * horizontal segments are dropped, and the reverse holds in the other mode.
   */
  private void addObstacleLine(double x1, double y1, double x2, double y2) {
    switch (crossingMode) {
      case CROSSING_MODE_ORDER_INDUCED:
        break;
      case CROSSING_MODE_HORIZONTAL_CROSSES_VERTICAL:
        if (Math.abs(x2 - x1) > Math.abs(y2 - y1))
          return;
        break;
      case CROSSING_MODE_VERTICAL_CROSSES_HORIZONTAL:
        if (Math.abs(x2 - x1) < Math.abs(y2 - y1))
          return;
        break;
    }

    // Doubles the storage when it is full. The count is in doubles, so this compares against the
    // array length directly.
    if (obstacleCount == obstacles.length) {
      // reallocate obstacles array
      double[] tmp = new double[obstacles.length * 2];
      System.arraycopy(obstacles, 0, tmp, 0, obstacles.length);
      obstacles = tmp;
    }

    obstacles[obstacleCount++] = x1;
    obstacles[obstacleCount++] = y1;
    obstacles[obstacleCount++] = x2;
    obstacles[obstacleCount++] = y2;
  }

  /**
   * Each crossing claims the interval [pos - w/2, pos + w/2], clamped to [0, length]. Overlapping
   * intervals merge into one wider bridge. With width 10, crossings at 3 and 8 on a line of length
   * 20 give [0, 8] and [3, 13], which merge into [0, 13].
   */
  private void addBridgesAt(MutableGeneralPath pathBuffer,
      MutableGeneralPath.Segment seg, double x1, double y1, double x2, double y2, double dx,
      double dy, double nX, double nY, double length, double[] crossings, int count) {
    double halfWidth = bridgeWidth * 0.5d;

    double lastD1 = Math.max(0.0d, crossings[0] - halfWidth);
    double lastD2 = Math.min(length, crossings[0] + halfWidth);

    for ( int i = 1 ; i < count ; i++ ) {
      double curD1 = Math.max(0.0d, crossings[i] - halfWidth);
      double curD2 = Math.min(length, crossings[i] + halfWidth);

      // Gap to the previous interval: draw the pending bridge and start a new interval. Touching
      // or overlapping intervals just extend the current one.
      if (curD1 > lastD2) {
        // The line runs up to the bridge start, and the bridge then ends at the interval's end
        // point.
        pathBuffer.lineTo(x1 + lastD1 / length * dx,
            y1 + lastD1 / length * dy, seg);

        drawBridge(pathBuffer, seg, lastD1, x1 + lastD1 / length * dx,
            y1 + lastD1 / length * dy, lastD2, x1 + lastD2 / length * dx,
            y1 + lastD2 / length * dy, nX, nY);

        lastD1 = curD1;
        lastD2 = curD2;
      } else {
        lastD2 = curD2;
      }
    }

    // Flushes the last pending interval. This holds whenever the bridge width is positive.
    if (lastD2 > lastD1) {
      pathBuffer.lineTo(x1 + lastD1 / length * dx,
          y1 + lastD1 / length * dy, seg);

      drawBridge(pathBuffer, seg, lastD1, x1 + lastD1 / length * dx,
          y1 + lastD1 / length * dy, lastD2, x1 + lastD2 / length * dx,
          y1 + lastD2 / length * dy, nX, nY);
    }
  }

  private void drawBridge(MutableGeneralPath pathBuffer,
      MutableGeneralPath.Segment seg, double posX1, double x1, double y1, double posX2, double x2,
      double y2, double nX, double nY) {
    short bStyle = getCrossingStyle();
    // The bridge bulges along the left normal (-nY, nX) of the direction, or along its opposite
    // when inverted.
    boolean inverted = usesNegativeSide(nX, nY);

    double signedHeight;

    switch (bStyle) {
      // Scaled styles take the height from the bridge's own chord: the offset is half the chord,
      // rotated by 90 degrees, so wider merged bridges are also taller.
      case CROSSING_STYLE_ARC_SCALED: {
        double dx = x2 - x1;
        double dy = y2 - y1;
        if (inverted) {
          pathBuffer.quadTo(x1 + dy * 0.5d, y1 - dx * 0.5d,
              x1 + (dy + dx) * 0.5d, y1 + (dy - dx) * 0.5d, seg);
          pathBuffer.quadTo(x2 + dy * 0.5d, y2 - dx * 0.5d, x2, y2, seg);
          return;
        }
        pathBuffer.quadTo(x1 - dy * 0.5d, y1 + dx * 0.5d,
            x1 + (dx - dy) * 0.5d, y1 + (dx + dy) * 0.5d, seg);
        pathBuffer.quadTo(x2 - dy * 0.5d, y2 + dx * 0.5d, x2, y2, seg);
        return;
      }
      case CROSSING_STYLE_ARC:
        signedHeight = inverted ? -bridgeHeight : bridgeHeight;
        double halfLength = (posX2 - posX1) * 0.5d;
        // If the height is below half the span, the arc has a straight top with rounded ends of
        // radius height. Otherwise two quads meet in a single peak at the midpoint.
        if (bridgeHeight < halfLength) {
          pathBuffer.quadTo(x1 - nY * signedHeight, y1 + nX * signedHeight,
              x1 - nY * signedHeight + nX * bridgeHeight, y1 + nX
              * signedHeight + nY * bridgeHeight, seg);
          pathBuffer.lineTo(x2 - nY * signedHeight - nX * bridgeHeight, y2
              + nX * signedHeight - nY * bridgeHeight, seg);
          pathBuffer.quadTo(x2 - nY * signedHeight, y2 + nX * signedHeight,
              x2, y2, seg);
          return;
        } else {
          pathBuffer.quadTo(x1 - nY * signedHeight, y1 + nX * signedHeight,
              x1 - nY * signedHeight + nX * halfLength, y1 + nX * signedHeight
              + nY * halfLength, seg);
          pathBuffer.quadTo(x2 - nY * signedHeight, y2 + nX * signedHeight,
              x2, y2, seg);
          return;
        }

      case CROSSING_STYLE_CUSTOM:
        // The default insertCustomBridge appends nothing, so whatever shape appears is left to
        // subclasses.
        insertCustomBridge(pathBuffer, seg, posX1, x1, y1, posX2, x2, y2);
        return;

      case CROSSING_STYLE_GAP:
      default:
        // Gap style breaks the path by moving to the far end of the bridge without drawing.
        pathBuffer.moveTo(x2, y2, seg);
        return;

      // One corner at the midpoint of the chord, offset by half its length. This makes a triangle
      // with a right angle at its apex.
      case CROSSING_STYLE_TWO_SIDES_SCALED:
        double dx = x2 - x1;
        double dy = y2 - y1;
        if (inverted) {
          pathBuffer.lineTo(x1 + (dy + dx) * 0.5d, y1 + (dy - dx)
          * 0.5d, seg);
          pathBuffer.lineTo(x2, y2, seg);
          return;
        }
        pathBuffer.lineTo(x1 + (dx - dy) * 0.5d, y1 + (dx + dy)
        * 0.5d, seg);
        pathBuffer.lineTo(x2, y2, seg);

        return;

      case CROSSING_STYLE_SQUARE_SCALED:
        dx = x2 - x1;
        dy = y2 - y1;
        if (inverted) {
          pathBuffer.lineTo(x1 + dy * 0.5d, y1 - dx * 0.5d, seg);
          pathBuffer.lineTo(x2 + dy * 0.5d, y2 - dx * 0.5d, seg);
          pathBuffer.lineTo(x2, y2, seg);
          return;
        }

        pathBuffer.lineTo(x1 - dy * 0.5d, y1 + dx * 0.5d, seg);
        pathBuffer.lineTo(x2 - dy * 0.5d, y2 + dx * 0.5d, seg);
        pathBuffer.lineTo(x2, y2, seg);
        return;
      // The square's sides are bridgeHeight tall and its top spans the whole bridge interval.
      case CROSSING_STYLE_SQUARE:
        signedHeight = inverted ? -bridgeHeight : bridgeHeight;
        pathBuffer.lineTo(x1 - nY * signedHeight, y1 + nX * signedHeight, seg);
        pathBuffer.lineTo(x2 - nY * signedHeight, y2 + nX * signedHeight, seg);
        pathBuffer.lineTo(x2, y2, seg);
        return;
      // The slanted sides rise over a run of bridgeHeight each, forming a trapezoid.
      case CROSSING_STYLE_TWO_SIDES:
        signedHeight = inverted ? -bridgeHeight : bridgeHeight;
        pathBuffer.lineTo(x1 - nY * signedHeight + nX * bridgeHeight, y1
            + nX * signedHeight + nY * bridgeHeight, seg);
        pathBuffer.lineTo(x2 - nY * signedHeight - nX * bridgeHeight, y2
            + nX * signedHeight - nY * bridgeHeight, seg);
        pathBuffer.lineTo(x2, y2, seg);
        return;
    }
  }

  protected void insertCustomBridge(
      MutableGeneralPath pathBuffer,
      MutableGeneralPath.Segment seg,
      double posX1,
      double x1,
      double y1,
      double posX2,
      double x2,
      double y2) {
  }

  /**
   * Returns true when the bridge should go to the side opposite the left normal.
   */
  private boolean usesNegativeSide(double nX, double nY) {
    switch (getOrientationStyle()) {
      case ORIENTATION_STYLE_UP:
        return nX > 0.0 || nX == 0.0 && nY > 0.0;
      case ORIENTATION_STYLE_DOWN:
        return nX < 0.0 || nX == 0.0 && nY > 0.0;
      case ORIENTATION_STYLE_LEFT:
        return nY < 0.0 || nY == 0.0 && nX > 0.0;
      case ORIENTATION_STYLE_RIGHT:
        return nY > 0.0 || nY == 0.0 && nX > 0.0;
      case ORIENTATION_STYLE_POSITIVE:
        // FALLTHROUGH
      default:
        // Positive style decides by the dominant axis. When |nX| == |nY|, the y component decides.
        if (Math.abs(nX) > Math.abs(nY)) {
          return nX >= 0.0;
        } else {
          return nY >= 0.0;
        }
      case ORIENTATION_STYLE_NEGATIVE:
        if (Math.abs(nX) > Math.abs(nY)) {
          return nX <= 0.0;
        } else {
          return nY <= 0.0;
        }
      // Flow styles ignore the direction, since the normal already turns with the line.
      case ORIENTATION_STYLE_FLOW_LEFT:
        return true;
      case ORIENTATION_STYLE_FLOW_RIGHT:
        return false;
    }
  }
}
