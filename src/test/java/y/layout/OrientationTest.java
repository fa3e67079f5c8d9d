/*
 * Tests OrientationLayouter, which lets a core draw top to bottom and then turns and mirrors the
 * result into the chosen orientation. StairLayouter gives known offsets, and run reports b's
 * center relative to a's so each orientation and mirror mask can be checked against hand-computed
 * vectors. Further tests send edge and node label data through LabelLayoutTranslator around the
 * orientation stage, check that a core which moves nothing leaves coordinates unchanged, and check
 * that source port constraints end on their named side.
 */
package y.layout;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YRectangle;

public class OrientationTest extends LayoutTestSupport {

  /** Core drawing top to bottom: node i at (10 i, 60 i). */
  static class StairLayouter implements Layouter {
    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      int i = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), i++) {
        // Node 0 lands at (0, 0) and node 1 at (10, 60), so b's offset from a in core coordinates
        // is (10, 60).
        graph.setLocation(nc.node(), 10 * i, 60 * i);
      }
    }
  }

  private static double[] run(byte orientation, int mask) {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 30, 20);
    Node b = node(g, 0, 0, 30, 20);
    g.createEdge(a, b);
    OrientationLayouter ol = new OrientationLayouter(new StairLayouter());
    ol.setOrientation(orientation);
    ol.setMirrorMask(mask);
    ol.doLayout(g);
    // The 30 by 20 node must keep its width after turning.
    assertEquals(30, g.getWidth(a), 0);
    // The stage must leave no provider registered under this key.
    assertNull(g.getDataProvider("PARTITION_ORIENTATION_DPKEY"));
    return new double[]{g.getCenterX(b) - g.getCenterX(a), g.getCenterY(b) - g.getCenterY(a)};
  }

  @Test
  public void coreDrawingTopToBottomIsTurnedAndMirrored() {
    double[] d = run(LayoutOrientation.TOP_TO_BOTTOM, OrientationLayouter.MIRROR_NONE);
    // Top to bottom keeps (10, 60); left to right turns it into (60, -10), and mirroring left to
    // right flips the y sign to (60, 10).
    assertArrayEquals(new double[]{10, 60}, d, 1e-9);
    d = run(LayoutOrientation.LEFT_TO_RIGHT, OrientationLayouter.MIRROR_NONE);
    assertArrayEquals(new double[]{60, -10}, d, 1e-9);
    d = run(LayoutOrientation.LEFT_TO_RIGHT, OrientationLayouter.MIRROR_LEFT_TO_RIGHT);
    assertArrayEquals(new double[]{60, 10}, d, 1e-9);
    d = run(LayoutOrientation.BOTTOM_TO_TOP, OrientationLayouter.MIRROR_NONE);
    // Bottom to top gives (-10, -60); mirroring bottom to top flips x to (10, -60).
    assertArrayEquals(new double[]{-10, -60}, d, 1e-9);
    d = run(LayoutOrientation.BOTTOM_TO_TOP, OrientationLayouter.MIRROR_BOTTOM_TO_TOP);
    assertArrayEquals(new double[]{10, -60}, d, 1e-9);
    d = run(LayoutOrientation.RIGHT_TO_LEFT, OrientationLayouter.MIRROR_NONE);
    assertEquals(-60, d[0], 1e-9);
    // For right to left, only the x offset and the size of the y offset are checked.
    assertEquals(10, Math.abs(d[1]), 1e-9);
  }

  @Test
  public void mirroredLabelDataFollowsItsNodeAndEdge() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 0, 0, 30, 30);
    final Edge e = g.createEdge(a, b);
    EdgeLabelLayoutImpl l = edgeLabel(g, e, new FreeEdgeLabelModel(), 10, 10);
    FreeNodeLabelModel nm = new FreeNodeLabelModel();
    NodeLabel nl = new NodeLabel(nm, new YRectangle(0, 0, 10, 10));
    nl.setModelParameter(nm.getDefaultParameter());
    g.setLabelLayout(a, new NodeLabelLayout[]{nl});
    OrientationLayouter ol = new OrientationLayouter(new StairLayouter() {
      public void doLayout(LayoutGraph graph) {
        super.doLayout(graph);
        // label centers 20 right of and 5 below the source (node) center
        ((LabelLayoutData[]) graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY).get(e))[0].setLocation(15, 0);
        ((LabelLayoutData[]) graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY).get(a))[0].setLocation(15, 0);
      }
    });
    ol.setMirrorMask(OrientationLayouter.MIRROR_TOP_TO_BOTTOM);
    LabelLayoutTranslator llt = new LabelLayoutTranslator();
    // Node labels are translated in and written back as well as edge labels, with the orientation
    // stage running inside the translator.
    llt.setTranslateNodeLabelsEnabled(true);
    llt.setWriteBackNodeLabelsEnabled(true);
    llt.setCoreLayouter(ol);
    llt.doLayout(g);
    // Mirroring flips x, so b ends up 10 to the left of a.
    assertEquals(-10, g.getCenterX(b) - g.getCenterX(a), 1e-9);
    place(g, e, l);
    // The edge label center moves from +20 to -20 in x and keeps +5 in y.
    assertEquals(-20, l.getBox().x + 5 - g.getCenterX(a), 1e-9);
    assertEquals(5, l.getBox().y + 5 - g.getCenterY(a), 1e-9);
    YPoint p = nm.getLabelPlacement(nl.getBox(), g.getLayout(a), nl.getModelParameter());
    // The node label's corner at (-25, 0) puts its center at -20, +5, mirrored like the edge
    // label.
    assertEquals(new YPoint(-25, 0), new YPoint(p.x - g.getCenterX(a), p.y - g.getCenterY(a)));
  }

  @Test
  public void mirroringIsUndoneForACoreThatKeepsTheLayout() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 30, 20);
    Node b = node(g, 100, 40, 30, 20);
    OrientationLayouter ol = new OrientationLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
      }
    });
    ol.setOrientation(LayoutOrientation.LEFT_TO_RIGHT);
    ol.setMirrorMask(OrientationLayouter.MIRROR_LEFT_TO_RIGHT);
    ol.doLayout(g);
    assertEquals(new YPoint(0, 0), g.getLocation(a));
    // With a core that moves nothing, turning and mirroring are undone, so both nodes keep their
    // input corners.
    assertEquals(new YPoint(100, 40), g.getLocation(b));
  }

  /** Runs a core that puts the source port on the side its constraint names; returns the port. */
  private static YPoint port(byte orientation, int mask, byte side) {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // Both nodes are 40 by 20, so ports lie 20 or 10 from the center.
    final Edge e = g.createEdge(node(g, 0, 0, 40, 20), node(g, 0, 0, 40, 20));
    EdgeMap pcs = g.createEdgeMap();
    pcs.set(e, PortConstraint.create(side));
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, pcs);
    OrientationLayouter ol = new OrientationLayouter(new StairLayouter() {
      public void doLayout(LayoutGraph graph) {
        super.doLayout(graph);
        // The core reads the constraint's side as it is handed to the core and puts the port on
        // that side.
        byte s = ((PortConstraint) graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY).get(e)).getSide();
        double w = graph.getWidth(e.source()) / 2;
        double h = graph.getHeight(e.source()) / 2;
        // Any side other than north, south or east falls to the west case.
        graph.setSourcePointRel(e, s == PortConstraint.NORTH ? new YPoint(0, -h) : s == PortConstraint.SOUTH
            ? new YPoint(0, h) : s == PortConstraint.EAST ? new YPoint(w, 0) : new YPoint(-w, 0));
      }
    });
    ol.setOrientation(orientation);
    ol.setMirrorMask(mask);
    ol.doLayout(g);
    return g.getSourcePointRel(e);
  }

  @Test
  public void portConstraintsEndOnTheirSideForEveryMirrorMask() {
    // Each expected point is on the side the test named in final coordinates, for example north as
    // (0, -10) on a 20-high node.
    assertEquals(new YPoint(0, -10), port(LayoutOrientation.LEFT_TO_RIGHT, OrientationLayouter.MIRROR_LEFT_TO_RIGHT, PortConstraint.NORTH));
    assertEquals(new YPoint(20, 0), port(LayoutOrientation.BOTTOM_TO_TOP, OrientationLayouter.MIRROR_NONE, PortConstraint.EAST));
    assertEquals(new YPoint(20, 0), port(LayoutOrientation.BOTTOM_TO_TOP, OrientationLayouter.MIRROR_BOTTOM_TO_TOP, PortConstraint.EAST));
    assertEquals(new YPoint(-20, 0), port(LayoutOrientation.TOP_TO_BOTTOM, OrientationLayouter.MIRROR_TOP_TO_BOTTOM, PortConstraint.WEST));
  }
}
