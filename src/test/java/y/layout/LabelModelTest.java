/*
 * Tests the plain graph layout container and several label models by round-tripping boxes through
 * model parameters and by checking the candidate boxes that models offer. Free node and edge
 * models must return the box a parameter was made from. The edge-opposite model must place a node
 * label away from the neighbour, and slider and discrete edge models must yield candidates on,
 * beside or near the edge. LabelRanking must score candidates by the label's preferred placement,
 * and GreedyMISLabeling must leave free-model labels where they are. Shared builders come from
 * LayoutTestSupport.
 */
package y.layout;

import static org.junit.Assert.*;

import java.util.Iterator;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;

public class LabelModelTest extends LayoutTestSupport {

  @Test
  public void defaultGraphLayoutHoldsLayoutsAndBounds() {
    DefaultGraphLayout gl = new DefaultGraphLayout();
    // An empty layout reports a box with negative width and height.
    assertEquals(new java.awt.Rectangle(0, 0, -1, -1), gl.getBoundingBox());
    DefaultNodeLayout nl = new DefaultNodeLayout();
    nl.setLocation(1.5, 2);
    nl.setSize(10, 10);
    DefaultEdgeLayout el = new DefaultEdgeLayout();
    el.addPoint(30.2, -4);
    Object n = "n";
    Object e = "e";
    gl.setNodeLayout(n, nl);
    gl.setEdgeLayout(e, el);
    EdgeLabelLayout[] labels = {new EdgeLabelLayoutImpl()};
    gl.setEdgeLabelLayout(e, labels);
    assertSame(nl, gl.getNodeLayout(n));
    assertSame(el, gl.getEdgeLayout(e));
    assertSame(labels, gl.getEdgeLabelLayout(e));
    // The node covers x 1.5..11.5 and y 2..12, and the bend is at (30.2, -4), so the union spans x
    // 1.5..30.2 and y -4..12; the integer box rounds this out to x 1..31, width 30, and y -4..12,
    // height 16.
    assertEquals(new java.awt.Rectangle(1, -4, 30, 16), gl.getBoundingBox());
  }

  @Test
  public void freeNodeAndEdgeOppositeModels() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node v = node(g, 100, 100, 30, 40);
    Node w = node(g, 0, 100, 30, 40);
    g.createEdge(w, v);
    FreeNodeLabelModel free = new FreeNodeLabelModel();
    YRectangle box = new YRectangle(90, 80, 20, 10);
    // A parameter made from the box and v's layout must place the label back at the box's own
    // corner (90, 80).
    Object p = free.createModelParameter(box, g.getLayout(v));
    assertEquals(new YPoint(90, 80), free.getLabelPlacement(box, g.getLayout(v), p));
    NodeLabel label = new NodeLabel(free, box);
    YList cands = free.getLabelCandidates(label, g.getLayout(v));
    assertEquals(1, cands.size());
    // the only candidate is the label's current box
    assertEquals(new YPoint(90, 80), ((LabelCandidate) cands.first()).getLocation());

    // the neighbour lies to the left, so the label goes 60 (diagonal 50 + 10) to the right
    EdgeOppositeNodeLabelModel opp = new EdgeOppositeNodeLabelModel(g, v);
    // v is 30 by 40 at (100, 100), so its center is (115, 120); w's center is (15, 120), directly
    // to its left.
    YPoint q = opp.getLabelPlacement(box, g.getLayout(v), null);
    // The 20 by 10 box at (165, 115) has its center at (175, 120), level with v's center and 60 to
    // its right.
    assertEquals(105 + 60, q.x, 1e-9);
    assertEquals(115, q.y, 1e-9);
    // The model's first candidate lies at the same place as its placement.
    assertEquals(q, ((LabelCandidate) opp.getLabelCandidates(new NodeLabel(opp, box), g.getLayout(v)).first()).getLocation());
  }

  @Test
  public void labelingKeepsFreeNodeLabelsWhereTheyAre() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node v = node(g, 100, 100, 30, 40);
    Node w = node(g, 300, 100, 30, 40);
    FreeNodeLabelModel free = new FreeNodeLabelModel();
    NodeLabel lv = new NodeLabel(free, new YRectangle(90, 80, 20, 10));
    NodeLabel lw = new NodeLabel(free, new YRectangle(340, 150, 20, 10));
    // Each parameter records its label's current box against its own node.
    lv.setModelParameter(free.createModelParameter(lv.getBox(), g.getLayout(v)));
    lw.setModelParameter(free.createModelParameter(lw.getBox(), g.getLayout(w)));
    g.setLabelLayout(v, new NodeLabelLayout[]{lv});
    g.setLabelLayout(w, new NodeLabelLayout[]{lw});
    YList labels = new YList();
    labels.add(lv);
    labels.add(lw);
    // Only node labels are passed; the edge label list is empty.
    new y.layout.labeling.GreedyMISLabeling().label(g, labels, new YList());
    free.setLocation(0, 0);
    // Both parameters still give the original boxes, so labeling left the free labels in place.
    assertEquals(new YPoint(90, 80), free.getLabelPlacement(lv.getBox(), g.getLayout(v), lv.getModelParameter()));
    assertEquals(new YPoint(340, 150), free.getLabelPlacement(lw.getBox(), g.getLayout(w), lw.getModelParameter()));
  }

  @Test
  public void freeEdgeModelRoundTrip() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node s = node(g, 0, 0, 20, 20);
    Node t = node(g, 200, 0, 20, 20);
    Edge e = g.createEdge(s, t);
    // A single bend at (100, 50) gives the edge a kinked path; the parameter must still round-trip
    // to (40, -30).
    g.getLayout(e).addPoint(100, 50);
    FreeEdgeLabelModel m = new FreeEdgeLabelModel();
    YRectangle box = new YRectangle(40, -30, 16, 8);
    Object p = m.createModelParameter(box, g.getLayout(e), g.getLayout(s), g.getLayout(t));
    YPoint q = m.getLabelPlacement(box, g.getLayout(e), g.getLayout(s), g.getLayout(t), p);
    assertEquals(40, q.x, 1e-9);
    assertEquals(-30, q.y, 1e-9);
    EdgeLabelLayoutImpl l = edgeLabel(g, e, m, 16, 8);
    l.setBox(box);
    YList cands = m.getLabelCandidates(l, g.getLayout(e), g.getLayout(s), g.getLayout(t));
    assertEquals(1, cands.size());
    // The free edge model's one candidate is the label's current box.
    assertEquals(box.getLocation(), ((LabelCandidate) cands.first()).getLocation());
  }

  @Test
  public void sliderModelsGiveCandidatesAlongTheEdgeAndRoundTrip() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // Both nodes are 20 high at y 0, so the straight edge runs along y = 10 between x 20 and 300.
    Node s = node(g, 0, 0, 20, 20);
    Node t = node(g, 300, 0, 20, 20);
    Edge e = g.createEdge(s, t);
    SliderEdgeLabelModel center = new SliderEdgeLabelModel(SliderEdgeLabelModel.CENTER_SLIDER);
    SliderEdgeLabelModel side = new SliderEdgeLabelModel(SliderEdgeLabelModel.SIDE_SLIDER);
    EdgeLabelLayoutImpl l = edgeLabel(g, e, center, 20, 10);
    YList cc = center.getLabelCandidates(l, g.getLayout(e), g.getLayout(s), g.getLayout(t));
    YList sc = side.getLabelCandidates(l, g.getLayout(e), g.getLayout(s), g.getLayout(t));
    assertTrue(cc.size() > 2);
    // The side slider offers twice as many candidates as the center slider.
    assertEquals(2 * cc.size(), sc.size());
    for (Iterator it = cc.iterator(); it.hasNext();) {
      LabelCandidate c = (LabelCandidate) it.next();
      // centered candidates sit on the edge (y = 10) between the node boxes
      assertEquals(10, c.getY() + c.getHeight() / 2, 1e-6);
      assertTrue(c.getX() >= 20 && c.getX() + c.getWidth() <= 300);
    }
    int above = 0;
    for (Iterator it = sc.iterator(); it.hasNext();) {
      LabelCandidate c = (LabelCandidate) it.next();
      // Each side candidate lies wholly above or wholly below the edge line y = 10, within 1e-6.
      assertTrue(c.getY() + c.getHeight() <= 10 + 1e-6 || c.getY() >= 10 - 1e-6);
      above += c.getY() < 10 ? 1 : 0;
    }
    // Exactly half of the side candidates lie above the edge.
    assertEquals(cc.size(), above);
    LabelCandidate pick = (LabelCandidate) sc.get(3);
    // Turning a candidate's box into a parameter and back must return the candidate's own top-left
    // corner.
    Object p = side.createModelParameter(pick.getBoundingBox(), g.getLayout(e), g.getLayout(s), g.getLayout(t));
    YPoint q = side.getLabelPlacement(pick.getSize(), g.getLayout(e), g.getLayout(s), g.getLayout(t), p);
    assertEquals(pick.getX(), q.x, 1e-6);
    assertEquals(pick.getY(), q.y, 1e-6);
    // side candidates keep the set distance away from the edge, between its nodes
    side.setDistances(8, 8);
    for (Iterator it = side.getLabelCandidates(l, g.getLayout(e), g.getLayout(s), g.getLayout(t)).iterator(); it.hasNext();) {
      LabelCandidate c = (LabelCandidate) it.next();
      // With a distance of 8, a box must end at y 10 - 8 = 2 or start at y 10 + 8 = 18.
      assertTrue(c.getY() + c.getHeight() <= 2 + 1e-6 || c.getY() >= 18 - 1e-6);
      assertTrue(c.getX() >= 20 && c.getX() + c.getWidth() <= 300);
    }
  }

  @Test
  public void labelRankingPrefersThePreferredEnd() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node s = node(g, 0, 0, 20, 20);
    Node t = node(g, 300, 0, 20, 20);
    Edge e = g.createEdge(s, t);
    SliderEdgeLabelModel m = new SliderEdgeLabelModel(SliderEdgeLabelModel.CENTER_SLIDER);
    EdgeLabelLayoutImpl l = edgeLabel(g, e, m, 20, 10);
    l.setPreferredPlacement((byte) 1);
    YList cands = m.getLabelCandidates(l, g.getLayout(e), g.getLayout(s), g.getLayout(t));
    LabelRanking r = new LabelRanking();
    // With this preference, the first slider candidate scores 1.0 and the last scores -1.0.
    assertEquals(1.0, r.getProfit((LabelCandidate) cands.first()), 1e-9);
    assertEquals(-1.0, r.getProfit((LabelCandidate) cands.last()), 1e-9);
    // discrete positions: 4 lies near the target, 16 in the middle
    DiscreteEdgeLabelModel dm = new DiscreteEdgeLabelModel();
    l.setEdgeLabelModel(dm);
    l.setPreferredPlacement((byte) 2);
    YList dc = dm.getLabelCandidates(l, g.getLayout(e), g.getLayout(s), g.getLayout(t));
    // The discrete model yields nine candidates; the third scores 0.9 and the fifth scores 0.
    assertEquals(9, dc.size());
    assertEquals(0.9, r.getProfit((LabelCandidate) dc.get(2)), 1e-9);
    assertEquals(0.0, r.getProfit((LabelCandidate) dc.get(4)), 1e-9);
    LabelCandidate nearTarget = (LabelCandidate) dc.get(2);
    // The third candidate lies right of x 250 and wholly above the edge line y = 10.
    assertTrue(nearTarget.getX() > 250 && nearTarget.getY() + nearTarget.getHeight() <= 10);
    assertEquals(new Integer(4), dm.createModelParameter(nearTarget.getBoundingBox(), g.getLayout(e), g.getLayout(s), g.getLayout(t)));
    // A node label candidate scores 1.0.
    assertEquals(1.0, r.getProfit(new NodeLabelCandidate(new YPoint(0, 0), new YRectangle(0, 0, 1, 1), null,
        new NodeLabel(new FreeNodeLabelModel(), new YRectangle(0, 0, 1, 1)))), 0);
  }
}
