package y.io.gml;

import java.io.IOException;

import y.base.Edge;
import y.io.GMLIOHandler;
import y.view.Bend;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;
import y.view.Graph2D;
import y.view.LineType;
import y.view.hierarchy.HierarchyManager;

/**
 * Writes an edge of a Graph2D: <code>id</code>, <code>source</code> and <code>target</code>
 * (indices), a <code>graphics</code> section with colour, line type and the <code>Line</code>
 * of end points (node centre plus port offset) and bends, and its labels. An inter-edge is also recorded with the graph
 * encoder, which writes it as an <code>interedge</code> section.
 */
public class EdgeObjectEncoder implements ObjectEncoder {
  private final HierarchicGraphObjectEncoder graphEncoder;

  /**
   * Creates an encoder that records inter-edges with the given graph encoder (may be null).
   */
  public EdgeObjectEncoder(HierarchicGraphObjectEncoder graphEncoder) {
    this.graphEncoder = graphEncoder;
  }

  public void encode(Object o, GMLEncoder out) throws IOException {
    Edge e = (Edge) o;
    Graph2D g = (Graph2D) e.getGraph();
    EdgeRealizer r = g.getRealizer(e);
    // EdgeParser resolves source and target through its node id map, so these indices must be the
    // numbers the nodes are written under.
    out.addAttribute("id", e.index());
    out.addAttribute("source", e.source().index());
    out.addAttribute("target", e.target().index());
    out.beginSection("graphics");
    if (r instanceof GenericEdgeRealizer && ((GenericEdgeRealizer) r).getConfiguration() != null) {
      out.addAttribute("customconfiguration", ((GenericEdgeRealizer) r).getConfiguration());
    }
    if (r.getLineColor() != null) {
      out.addAttribute("fill", GMLIOHandler.encodeColor(r.getLineColor()));
    }
    LineType lt = r.getLineType();
    if (lt != null) {
      // The width is truncated to an int, so 2.5 is written as 2.
      out.addAttribute("width", (int) lt.getLineWidth());
      out.addAttribute("style", EdgeGraphicsParser.encodeLineStyle(lt.getLineStyle()));
    }
    out.beginSection("Line");
    // End points are written absolute, as node centre plus port offset;
    // EdgeGraphicsParser.addBends subtracts the centre again.
    point(out, g.getCenterX(e.source()) + r.getSourcePoint().getX(), g.getCenterY(e.source()) + r.getSourcePoint().getY());
    for (int i = 0; i < r.bendCount(); i++) {
      Bend b = r.getBend(i);
      point(out, b.getX(), b.getY());
    }
    point(out, g.getCenterX(e.target()) + r.getTargetPoint().getX(), g.getCenterY(e.target()) + r.getTargetPoint().getY());
    // Closes Line, then graphics, so the labels are written outside the graphics section.
    out.endSection();
    out.endSection();
    for (int i = 0; i < r.labelCount(); i++) {
      NodeObjectEncoder.encodeLabel(r.getLabel(i), out);
    }
    HierarchyManager hm = HierarchyManager.getInstance(g);
    // Without a graph encoder or hierarchy manager no inter-edge is recorded; the edge itself is
    // still written.
    if (graphEncoder != null && hm != null && hm.isInterEdge(e)) {
      // Only added to the graph encoder's list here; nothing for it is written at this point.
      graphEncoder.getInterEdgeList().add(new InterEdge(e,
          graphEncoder.createNodeReference(g, hm.getRealSource(e), hm),
          graphEncoder.createNodeReference(g, hm.getRealTarget(e), hm)));
    }
  }

  private static void point(GMLEncoder out, double x, double y) throws IOException {
    out.beginSection("point");
    out.addAttribute("x", x);
    out.addAttribute("y", y);
    out.endSection();
  }
}
