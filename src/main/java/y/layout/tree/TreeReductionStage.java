package y.layout.tree;

import y.algo.GraphConnectivity;
import y.algo.SpanningTrees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;

/**
 * This layout stage lets its core layouter compute the layout of a tree.
 * In a preprocessing step, all edges that are not needed to make
 * the graph a tree are temporarily removed and connected back after the actual
 * layout has been calculated.
 * <br/>
 * The temporarily removed edges are routed by the non tree edge router,
 * which can be set with the {@link #setNonTreeEdgeRouter(Layouter)} method.
 * <br/>
 * If a selection key is set via the
 * {@link #setNonTreeEdgeSelectionKey(Object)} method, the edges to route are
 * passed to the router in a DataProvider registered under that key. Edges
 * that map to <code>true</code> in this DataProvider are to be routed.
 *
 * @see TreeLayouter
 */
public class TreeReductionStage extends AbstractLayoutStage {
    /**
     * Key to a flag data provider on the graph indicating those edges that
     * should be routed as non tree edges using the non tree edge router.
     */
    public static final Object NON_TREE_EDGES_DPKEY =
        "TreeReductionStage#NON_TREE_EDGES_DPKEY";

    private Layouter nonTreeEdgeRouter;
    private Object nonTreeEdgeSelectionKey;

    /**
     * Returns always true.
     *
     * @return true
     */
    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    /**
     * Calculates the tree layout.
     *
     * @param graph The graph to calculate the layout for.
     */
    public void doLayout(LayoutGraph graph) {
        // Edges flagged by the caller are hidden first, so they can never become tree edges and
        // are routed with the other non-tree edges.
        DataProvider nonTreeDP = graph.getDataProvider(NON_TREE_EDGES_DPKEY);
        EdgeList nonTreeEdges = new EdgeList();
        if (nonTreeDP != null) {
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                if (nonTreeDP.getBool(ec.edge())) {
                    graph.hide(ec.edge());
                    nonTreeEdges.add(ec.edge());
                }
                if (AbstractRotatableNodePlacer.stopped) break;
            }
        }

        // Temporary edges join the components so that one spanning tree covers the whole graph.
        EdgeList tempEdges = GraphConnectivity.makeConnected(graph);
        EdgeList tree = SpanningTrees.uniform(graph);

        // Every visible edge that is not in the spanning tree is hidden during the core layout;
        // the temporary edges join components, so they are all in the tree and not in this list.
        EdgeList removedEdges = new EdgeList(graph.edges());
        removedEdges.removeAll(tree);

        for (EdgeCursor ec = removedEdges.edges(); ec.ok(); ec.next()) {
            graph.hide(ec.edge());
            if (AbstractRotatableNodePlacer.stopped) break;
        }

        // The core layouter sees only tree edges, the temporary ones included.
        getCoreLayouter().doLayout(graph);
        for (EdgeCursor ec = tempEdges.edges(); ec.ok(); ec.next()) {
            // Temporary edges are deleted, not hidden, so they are never restored.
            graph.removeEdge(ec.edge());
            if (AbstractRotatableNodePlacer.stopped) break;
        }

        for (EdgeCursor ec = removedEdges.edges(); ec.ok(); ec.next()) {
            graph.unhide(ec.edge());
            if (AbstractRotatableNodePlacer.stopped) break;
        }
        for (EdgeCursor ec = nonTreeEdges.edges(); ec.ok(); ec.next()) {
            graph.unhide(ec.edge());
            if (AbstractRotatableNodePlacer.stopped) break;
        }

        // After the splice, removedEdges holds both the cycle edges and the caller-flagged edges,
        // and nonTreeEdges is empty.
        removedEdges.splice(nonTreeEdges);

        // Only the edges in removedEdges are set to true; every other edge reads as false.
        EdgeMap selection = graph.createEdgeMap();
        for (EdgeCursor ec = removedEdges.edges(); ec.ok(); ec.next()) {
            selection.setBool(ec.edge(), true);
            if (AbstractRotatableNodePlacer.stopped) break;
        }

        routeNonTreeEdges(graph, selection);
        graph.disposeEdgeMap(selection);
    }

    /**
     * Routes a set of edges using the current non tree edge router.
     */
    protected void routeNonTreeEdges(LayoutGraph graph, EdgeMap selection) {
        // With no router set, restored non-tree edges keep the routes they had before the layout.
        if (nonTreeEdgeRouter == null) return;
        DataProvider oldSelection = null;
        if (nonTreeEdgeSelectionKey != null) {
            // Any provider already registered under the selection key is saved so it can be put
            // back after routing.
            oldSelection = graph.getDataProvider(nonTreeEdgeSelectionKey);
            graph.addDataProvider(nonTreeEdgeSelectionKey, selection);
        }
        if (nonTreeEdgeRouter instanceof StraightlineRouter) {
            ((StraightlineRouter) nonTreeEdgeRouter).selection = selection;
        }
        nonTreeEdgeRouter.doLayout(graph);
        graph.removeDataProvider(nonTreeEdgeSelectionKey);
        if (oldSelection != null) {
            graph.addDataProvider(nonTreeEdgeSelectionKey, oldSelection);
        }
    }

    /**
     * @return The current non tree edge router.
     */
    public Layouter getNonTreeEdgeRouter() {
        return nonTreeEdgeRouter;
    }

    /**
     * Sets the non tree edge router.
     * @param nonTreeEdgeRouter The router to use to route the removed edges.
     */
    public void setNonTreeEdgeRouter(Layouter nonTreeEdgeRouter) {
        this.nonTreeEdgeRouter = nonTreeEdgeRouter;
    }

    /**
     * Returns the key to the current non tree edges selection
     * DataProvider.
     *
     * @return the key to the current non tree edges selection
     * DataProvider or <code>null</code> if none is set.
     */
    public Object getNonTreeEdgeSelectionKey() {
        return nonTreeEdgeSelectionKey;
    }

    /**
     * Sets the key to the non tree edges selection DataProvider.
     *
     * @param nonTreeEdgeSelectionKey The selection key.
     */
    public void setNonTreeEdgeSelectionKey(Object nonTreeEdgeSelectionKey) {
        this.nonTreeEdgeSelectionKey = nonTreeEdgeSelectionKey;
    }

    /**
     * Creates a simple non tree edge router that connects source and target
     * node directly with a straight line edge.
     *
     * @return the straightline non tree edge router.
     */
    public Layouter createStraightlineRouter() {
        return new StraightlineRouter();
    }

    class StraightlineRouter implements Layouter {

        DataProvider selection;

        /**
         * canLayout() always returns true.
         */
        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        public void doLayout(final LayoutGraph graph) {
            // Without a selection no edge is touched.
            if (selection == null) {
                return;
            }
            for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();

                if (selection.getBool(e)) {
                    // Resetting the path removes the bends and ports, leaving a straight line
                    // between the node centers.
                    LayoutTool.resetPath(graph, e);
                }
                if (AbstractRotatableNodePlacer.stopped) break;
            }
        }
    }
}
