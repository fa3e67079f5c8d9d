package y.io.gml;

import java.util.ArrayList;
import java.util.List;

import y.geom.YPoint;
import y.io.GMLIOHandler;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;
import y.view.Graph2D;
import y.view.LineType;
import y.view.PolyLineEdgeRealizer;

/**
 * Parses the <code>graphics</code> section of an edge: <code>fill</code> (line colour),
 * <code>width</code>, <code>style</code>, <code>customconfiguration</code> and the
 * <code>Line</code> section of <code>point</code>s. The first and last point are the
 * end points (port offsets from the node centres); the points between become bends.
 */
public class EdgeGraphicsParser extends ItemParser {
  private final List points = new ArrayList();
  private final ItemParser line;
  private EdgeRealizer realizer;

  public EdgeGraphicsParser() {
    line = new ItemParser() {
      {
        // Without this child the point sections would be skipped and no points collected.
        addChild("point", new ItemParser());
      }

      public void childFinished(ItemParser child) {
        // Each point is read when its section closes, so points keep the order of the file.
        points.add(new double[]{child.getDouble("x"), child.getDouble("y")});
      }
    };
    addChild("Line", line);
  }

  public void begin() {
    super.begin();
    // One parser serves every edge, so the points and realizer of the previous edge are dropped
    // here.
    points.clear();
    realizer = null;
  }

  public void end() {
    // Built in end, when all attributes of the section are known.
    if (attributes.containsKey("customconfiguration")) {
      GenericEdgeRealizer ger = new GenericEdgeRealizer();
      ger.setConfiguration(getString("customconfiguration"));
      realizer = ger;
    } else {
      realizer = new PolyLineEdgeRealizer();
    }
    // Without a fill the realizer keeps its own default line colour.
    if (!"".equals(getString("fill"))) {
      realizer.setLineColor(GMLIOHandler.decodeColor(getString("fill")));
    }
    // A missing width gives 1.
    realizer.setLineType(LineType.getLineType(getInt("width", 1), decodeLineStyle(getString("style"))));
  }

  /**
   * Adds the inner points of the Line section as bends to the realizer and makes the end points
   * its port offsets from the centres of the bound edge's end nodes.
   */
  void addBends(EdgeRealizer er) {
    // With n points, indices 1 to n-2 become bends, so four points give two bends.
    for (int i = 1; i < points.size() - 1; i++) {
      double[] p = (double[]) points.get(i);
      er.appendBend(p[0], p[1]);
    }
    // Needs the realizer bound to an edge to find the node centres. With fewer than two points the
    // ports are left as they are.
    if (points.size() >= 2 && er.getEdge() != null) {
      Graph2D g = (Graph2D) er.getEdge().getGraph();
      double[] s = (double[]) points.get(0);
      double[] t = (double[]) points.get(points.size() - 1);
      // Absolute point minus node centre: a point (110,50) at a source centred at (100,50) gives
      // the offset (10,0).
      er.setSourcePoint(new YPoint(s[0] - g.getCenterX(er.getEdge().source()), s[1] - g.getCenterY(er.getEdge().source())));
      er.setTargetPoint(new YPoint(t[0] - g.getCenterX(er.getEdge().target()), t[1] - g.getCenterY(er.getEdge().target())));
    }
  }

  public Object getItem() {
    return realizer;
  }

  /**
   * Returns the line style code of a style name: "dashed" 1, "dotted" 2, "dashed_dotted" 3,
   * anything else (e.g. "line") 0.
   */
  public static byte decodeLineStyle(String style) {
    if ("dashed".equals(style)) {
      return LineType.DASHED_STYLE;
    } else if ("dotted".equals(style)) {
      return LineType.DOTTED_STYLE;
    } else if ("dashed_dotted".equals(style)) {
      return LineType.DASHED_DOTTED_STYLE;
    }
    // Also returned for null or unknown names.
    return LineType.LINE_STYLE;
  }

  /**
   * Returns the style name of a line style code; the inverse of {@link #decodeLineStyle(String)}.
   */
  public static String encodeLineStyle(byte style) {
    switch (style) {
      case LineType.DASHED_STYLE: return "dashed";
      case LineType.DOTTED_STYLE: return "dotted";
      case LineType.DASHED_DOTTED_STYLE: return "dashed_dotted";
      // An unknown code is written as "line", which reads back as LINE_STYLE.
      default: return "line";
    }
  }
}
