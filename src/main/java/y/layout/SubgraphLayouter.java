package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * This class is used to occlude unselected parts of the graph from being layouted.
 */
public class SubgraphLayouter extends AbstractLayoutStage {
  EdgeList hiddenEdges;
  NodeList hiddenNodes;

  /**
   * Creats a new instance of SubgraphLayouter
   */
  public SubgraphLayouter() {
    hiddenEdges = new EdgeList();
    hiddenNodes = new NodeList();
  }

  /**
   * Creats a new instance of SubgraphLayouter and sets the given coreLayouter as the 
   * core property of this layouter stage.
   */
  public SubgraphLayouter(Layouter coreLayouter) {
    this();
    setCoreLayouter( coreLayouter );
  }

  /**
   * lays out the graph, by hiding the unselected parts
   */
  public void doLayout(LayoutGraph graph) {
    // Without a core layouter nothing is hidden or laid out.
    if (getCoreLayouter() != null) {
      hideUnselected( graph );
      doLayoutCore( graph );
      this.restoreHidden( graph );
    }
  }

  /**
   * checks whether the given graph can be layouted. Delegated to the
   * internal layouter.
   */
  public boolean canLayout(LayoutGraph graph) {
    if (getCoreLayouter() != null) {
      hideUnselected( graph );
      // Hiding first makes the core judge only the selected subgraph. The graph is restored before
      // the result is returned.
      boolean result = getCoreLayouter().canLayout(graph);
      this.restoreHidden(graph);
      return result;
    }
    return true;
  }

  /**
   * hides all the parts of the graph, that are not selected
   * @param graph	to modify
   */
  private void hideUnselected( final Graph graph ) {
    // If no SELECTED_NODES provider is registered, nothing is hidden and the core sees the whole
    // graph.
    DataProvider selection = graph.getDataProvider(Layouter.SELECTED_NODES);
    if (selection != null) {

      // Edges are hidden before nodes, so hiding a node never takes its edges with it. An edge
      // stays visible only if both of its ends are selected.
      for( EdgeCursor ec = graph.edges();ec.ok(); ec.next()) {
        Edge currentEdge = ec.edge();
        if (!(selection.getBool(currentEdge.source()) && selection.getBool(currentEdge.target()))) {
          hiddenEdges.push( currentEdge );
          graph.hide( currentEdge );
        }
      }

      for( NodeCursor nc = graph.nodes();nc.ok(); nc.next()) {
        if (!selection.getBool(nc.node())) {
          hiddenNodes.push( nc.node() );
          graph.hide( nc.node() );
        }
      }
    }
  }

  /**
   * unhides all the elements, that were hidden before
   * @param graph to modify
   */
  private void restoreHidden( Graph graph ) {
    // Nodes are unhidden before edges, so every edge gets both of its endpoints back. Popping in
    // reverse order also leaves the lists empty for the next call.
    while( !hiddenNodes.isEmpty() ){
      graph.unhide( hiddenNodes.popNode() );
    }
    while( !hiddenEdges.isEmpty() ){
      graph.unhide( hiddenEdges.popEdge() );
    }
  }
}
