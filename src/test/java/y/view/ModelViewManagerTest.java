/*
 * Checks that the ModelViewManager bound to a model keeps view graphs in step with it. Views are
 * created or registered through the manager, receive later model changes, can be filtered at
 * insertion, and map elements both ways. The updateModel flag decides whether changes made in a
 * view flow back to the model. A registered view graph is filled with synchronizeModelToViewGraph,
 * which copies folders, their inner graphs and inter-edges.
 */
package y.view;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.view.hierarchy.HierarchyManager;

public class ModelViewManagerTest {

  @Test
  public void viewsFollowTheModelFiltersApplyAndElementsMapBothWays() {
    Graph2D model = new Graph2D();
    Node a = model.createNode(0, 0, "a");
    // getInstance hands out one manager per model, which is why the second call returns the same
    // object.
    ModelViewManager mvm = ModelViewManager.getInstance(model);
    assertSame(mvm, ModelViewManager.getInstance(model));
    // No filter, so the view gets the model's existing node a at once.
    Graph2D view = (Graph2D) mvm.createViewGraph(null, null, true);
    assertEquals(1, view.N());
    Node va = mvm.getViewNode(a, view);
    assertEquals("a", view.getLabelText(va));
    assertSame(a, mvm.getModelNode(va));

    Node b = model.createNode(100, 0, "b");
    Edge ab = model.createEdge(a, b);
    // Nodes and edges added to the model after the view exists show up in it right away.
    assertEquals(2, view.N());
    Edge vab = mvm.getViewEdge(ab, view);
    assertNotNull(vab);
    assertSame(ab, mvm.getModelEdge(vab));

    // a view change goes back to the model, since updateModel is on
    view.removeNode(mvm.getViewNode(b, view));
    assertEquals(1, model.N());

    // a filtered view takes only accepted nodes
    Graph filtered = mvm.createViewGraph(null, new ModelViewManager.Filter() {
      public boolean acceptInsertion(Node node) {
        return node.degree() == 0;
      }
      public boolean acceptInsertion(Edge edge) {
        return false;
      }
      public boolean acceptRemoval(Node node) {
        return true;
      }
      public boolean acceptRemoval(Edge edge) {
        return true;
      }
    }, false);
    model.createNode();
    Node c = model.createNode();
    model.createEdge(a, c);
    assertEquals(3, model.N());
    // a, then isolated after b's removal, plus the two new nodes, all have degree 0 when the view
    // takes them: 3 nodes. The later edge a-c is rejected, so E stays 0.
    assertEquals(3, filtered.N());
    assertEquals(0, filtered.E());
    assertTrue(mvm.isViewGraph(filtered));
  }

  @Test
  public void hierarchicCopyFactoryCopiesFoldersAndInterEdgesIntoAView() {
    Graph2D model = new Graph2D();
    HierarchyManager hm = new HierarchyManager(model);
    Node group = hm.createGroupNode(model);
    Node inner = model.createNode(0, 0);
    hm.setParentNode(inner, group);
    Edge e = model.createEdge(model.createNode(100, 0), inner);
    hm.closeGroup(group);
    Graph2D view = new Graph2D();
    HierarchyManager vhm = new HierarchyManager(view);
    ModelViewManager mvm = ModelViewManager.getInstance(model);
    // Registered without updateModel, the view gets its content only from the synchronize call.
    mvm.addViewGraph(view, null, false);
    mvm.synchronizeModelToViewGraph(view);
    // The top level holds the folder and the outside node; the edge to the hidden inner node
    // becomes an inter-edge whose real target is the node in the folder's inner graph.
    assertEquals(2, view.N());
    Node folder = view.firstNode();
    assertTrue(vhm.isFolderNode(folder));
    assertEquals(1, vhm.getInnerGraph(folder).N());
    Edge ve = view.firstEdge();
    assertTrue(vhm.isInterEdge(ve));
    assertSame(vhm.getInnerGraph(folder).firstNode(), vhm.getRealTarget(ve));
  }
}
