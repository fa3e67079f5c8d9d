/*
 * Builds model graphs and asks LocalViewCreator variants to derive a view graph from focus nodes
 * or edges, then compares the sorted labels of the view nodes. Neighborhood selects by direction
 * and graph distance, the group variants follow the HierarchyManager's nesting, and
 * SourceAndTarget starts from an edge. Calls go focus, then updateViewGraph, then queries. View
 * and model elements map both ways through getViewNode/getModelNode. The trigger test relies on
 * delayed updates, so it polls with waitFor instead of asserting right after the change.
 */
package y.view;

import static org.junit.Assert.*;

import javax.swing.SwingUtilities;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.view.LocalViewCreator.Neighborhood;
import y.view.hierarchy.HierarchyManager;

public class LocalViewCreatorTest {

  /**
   * Every node starts at the origin with size 30, so any positions in a view graph come from the
   * creator's layout.
   */
  private static Node node(Graph2D g, String label) {
    return g.createNode(0, 0, 30, 30, label);
  }

  /**
   * True only if n's whole box lies within group's box, edges included.
   */
  private static boolean inside(Graph2D g, Node n, Node group) {
    NodeRealizer r = g.getRealizer(n);
    NodeRealizer p = g.getRealizer(group);
    return r.getX() >= p.getX() && r.getY() >= p.getY()
        && r.getX() + r.getWidth() <= p.getX() + p.getWidth() && r.getY() + r.getHeight() <= p.getY() + p.getHeight();
  }

  /**
   * A TreeSet sorts the labels, so the result does not depend on node order; equal labels would
   * merge, and all labels here differ.
   */
  private static String labels(Graph2D g) {
    java.util.TreeSet s = new java.util.TreeSet();
    for (y.base.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      s.add(g.getLabelText(nc.node()));
    }
    return s.toString();
  }

  @Test
  public void neighborhoodByTypeAndDistanceLaidOutHierarchically() {
    Graph2D model = new Graph2D();
    Node a = node(model, "a");
    Node b = node(model, "b");
    Node c = node(model, "c");
    Node d = node(model, "d");
    Node e = node(model, "e");
    model.createEdge(a, b);
    model.createEdge(b, c);
    model.createEdge(c, d);
    model.createEdge(e, b);
    // Model edges: a->b, b->c, c->d, e->b. With the default settings the focus b yields a, c and e
    // at distance 1 in either direction, while d, at distance 2, stays out; the 3 edges among
    // these nodes are kept.
    Neighborhood nh = new Neighborhood(model);
    Graph2DView view = new Graph2DView(nh.getViewGraph());
    nh.addFocusNode(b);
    nh.updateViewGraph();
    Graph2D vg = nh.getViewGraph();
    assertEquals("[a, b, c, e]", labels(vg));
    assertEquals(3, vg.E());
    // the hierarchic layout puts predecessors above and successors below the focus
    Node vb = nh.getViewNode(b);
    assertSame(b, nh.getModelNode(vb));
    // Predecessor a is expected above b, and successor c below it.
    assertTrue(vg.getCenterY(nh.getViewNode(a)) < vg.getCenterY(vb));
    assertTrue(vg.getCenterY(vb) < vg.getCenterY(nh.getViewNode(c)));
    assertTrue(view.getZoom() > 0);

    // Successors of b up to distance 2 follow b->c->d, giving the edges b-c and c-d; a and e only
    // point into b, so they drop out.
    nh.setNeighborhoodType(Neighborhood.NEIGHBORHOOD_TYPE_SUCCESSORS);
    nh.setMaximumGraphDistance(2);
    nh.updateViewGraph();
    assertEquals("[b, c, d]", labels(vg));
    assertEquals(2, vg.E());

    // Neighbors of c at distance 1 are b and d; EDGE_POLICY_NONE keeps the nodes but leaves no
    // edges.
    nh.setNeighborhoodType(Neighborhood.NEIGHBORHOOD_TYPE_NEIGHBORS);
    nh.setMaximumGraphDistance(1);
    nh.setEdgePolicy(Neighborhood.EDGE_POLICY_NONE);
    nh.clearFocusNodes();
    nh.addFocusNode(c);
    nh.updateViewGraph();
    assertEquals("[b, c, d]", labels(vg));
    assertEquals(0, vg.E());
  }

  @Test
  public void groupCreatorsFolderContentsAndSourceAndTarget() {
    Graph2D model = new Graph2D();
    HierarchyManager hm = new HierarchyManager(model);
    Node outer = hm.createGroupNode(model);
    model.setLabelText(outer, "outer");
    Node inner = hm.createGroupNode(outer);
    model.setLabelText(inner, "inner");
    Node x = node(model, "x");
    Node y = node(model, "y");
    Node z = node(model, "z");
    hm.setParentNode(x, inner);
    hm.setParentNode(y, inner);
    hm.setParentNode(z, outer);
    Edge xy = model.createEdge(x, y);
    model.createEdge(y, z);

    // For x, the ancestor view holds x with both enclosing groups, and the nesting check below
    // expects the layout to place each inside its parent.
    LocalViewCreator.AncestorGroups ag = new LocalViewCreator.AncestorGroups(model);
    ag.addFocusNode(x);
    ag.updateViewGraph();
    assertEquals("[inner, outer, x]", labels(ag.getViewGraph()));
    // the view's layout sees the groups (grouping keys from the hierarchy) and nests them
    Graph2D av = ag.getViewGraph();
    assertTrue(inside(av, ag.getViewNode(x), ag.getViewNode(inner)));
    assertTrue(inside(av, ag.getViewNode(inner), ag.getViewNode(outer)));

    // y's parent is inner, so the view holds inner's children x and y with their edge; z sits in
    // outer and is left out.
    LocalViewCreator.CommonParentGroup cp = new LocalViewCreator.CommonParentGroup(model);
    cp.addFocusNode(y);
    cp.updateViewGraph();
    assertEquals("[x, y]", labels(cp.getViewGraph()));
    assertEquals(1, cp.getViewGraph().E());

    LocalViewCreator.SourceAndTarget st = new LocalViewCreator.SourceAndTarget(model);
    st.addFocusEdge(xy);
    st.updateViewGraph();
    assertEquals("[x, y]", labels(st.getViewGraph()));
    assertSame(xy, st.getModelEdge(st.getViewEdge(xy)));

    // Closing inner turns it into a folder; its contents view still shows x, y and their edge.
    hm.closeGroup(inner);
    LocalViewCreator.FolderContents fc = new LocalViewCreator.FolderContents(model);
    fc.addFocusNode(inner);
    fc.updateViewGraph();
    assertEquals("[x, y]", labels(fc.getViewGraph()));
    assertEquals(1, fc.getViewGraph().E());
  }

  @Test
  public void selectionAndHoverInModelViewTriggerUpdates() throws Exception {
    Graph2D model = new Graph2D();
    Node a = node(model, "a");
    Node b = node(model, "b");
    Node c = node(model, "c");
    model.setCenter(c, 200, 200);
    model.createEdge(a, b);
    final Neighborhood nh = new Neighborhood(model);
    // No layouter and a 1 ms delay let updates finish fast without moving nodes.
    nh.setLayouter(null);
    nh.setTriggerDelay(1);
    nh.addSelectionTrigger();
    // Selecting a triggers an update that shows a and its neighbor b; c has no edges and is not
    // shown.
    model.setSelected(a, true);
    waitFor(nh, 2);
    assertEquals("[a, b]", labels(nh.getViewGraph()));
    // With the selection trigger removed, the next update can only come from hovering.
    nh.removeSelectionTrigger();

    Graph2DView modelView = new Graph2DView(model);
    modelView.addViewMode(nh.createHoverTrigger());
    // The move lands on c's center at (200,200), so the hover focuses c alone.
    MouseEvents.send(modelView, java.awt.event.MouseEvent.MOUSE_MOVED, 200, 200, 0);
    waitFor(nh, 1);
    assertEquals("[c]", labels(nh.getViewGraph()));
  }

  /**
   * Polls up to 200 times, 10 ms apart (about 2 s), and each empty invokeAndWait lets pending
   * Swing event-thread work run; on timeout it returns silently and the assertion that follows
   * reports the failure.
   */
  private static void waitFor(Neighborhood nh, int n) throws Exception {
    for (int i = 0; i < 200 && nh.getViewGraph().N() != n; i++) {
      Thread.sleep(10);
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
        }
      });
    }
  }
}
