package y.view;

import java.awt.BasicStroke;
import java.util.HashMap;
import java.util.Map;

/**
 * A shared line style made of a width and a dash style.
 */
public class LineType extends BasicStroke {

  /** Style code of a solid line. */
  public static final byte LINE_STYLE = 0;
  /** Style code of a dashed line. */
  public static final byte DASHED_STYLE = 1;
  /** Style code of a dotted line. */
  public static final byte DOTTED_STYLE = 2;
  /** Style code of a dash-dotted line. */
  public static final byte DASHED_DOTTED_STYLE = 3;

  /**
   * Must be declared before LINE_1: static fields initialize in order, and LINE_1 calls
   * getLineType, which needs this map.
   */
  private static final Map types = new HashMap();

  /** A solid line of width 1. */
  public static final LineType LINE_1 = getLineType(1, LINE_STYLE);

  private final byte lineStyle;

  private LineType(int width, byte style, float[] dash) {
    super(width, CAP_SQUARE, JOIN_MITER, 10f, dash, 0f);
    this.lineStyle = style;
  }

  /**
   * Returns the shared line type of the given width and style (0 solid, 1 dashed, 2 dotted,
   * 3 dash-dotted; other codes give a solid line).
   */
  public static LineType getLineType(int width, byte style) {
    // The key is distinct for style codes 0 to 15; width 2 dashed gives 2 * 16 + 1 = 33.
    Integer key = Integer.valueOf(width * 16 + style);
    // Synchronized so concurrent callers share one instance per key.
    synchronized (types) {
      LineType lt = (LineType) types.get(key);
      if (lt == null) {
        // Dashes use a width of at least 1, so width 0 still has visible dashes. Width 2 dotted
        // gives {2, 4}.
        float w = Math.max(1, width);
        float[] dash = null;
        switch (style) {
          case DASHED_STYLE:
            dash = new float[]{4 * w, 4 * w};
            break;
          case DOTTED_STYLE:
            dash = new float[]{w, 2 * w};
            break;
          case DASHED_DOTTED_STYLE:
            dash = new float[]{4 * w, 2 * w, w, 2 * w};
            break;
          default:
            break;
        }
        // Unknown codes are stored as solid, so getLineStyle reports 0 for them.
        lt = new LineType(width, dash == null ? LINE_STYLE : style, dash);
        types.put(key, lt);
      }
      return lt;
    }
  }

  /** Returns the dash style code of this line type. */
  public byte getLineStyle() {
    return lineStyle;
  }
}
