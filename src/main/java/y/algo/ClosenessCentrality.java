package y.algo;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * This class provides implementations for calculating different notions of the <i>closeness</i> of a node.
 * The <b>closeness</b> of a node v is defined as the reciprocal of the sum of the distances of v to all other
 * vertices in the graph.
 */
class ClosenessCentrality {

  /**
   * Calculates the closeness of the nodes of a (possibly directed) graph with weighted edges.
   */
  static void weightedCloseness( Graph g, NodeMap nm, DataProvider edgeCosts, boolean directed ) {
    // The flag is read once here, so a stop request made during the run is not seen.
    boolean stop = GraphConnectivity.stopped;
    double[] store = new double[g.edgeCount()];

    int i = 0;
    for ( EdgeCursor ec = g.edges(); ec.ok() && !stop; ec.next() ) {
      store[i++] = edgeCosts.getDouble( ec.edge() );
    }

    int n = g.nodeCount();
    double[][] dist = new double[n][n];
    // Edge costs are copied in edge-cursor order, which is how allPairs is expected to index them.
    ShortestPaths.allPairs( g, directed, store, dist );

    NodeCursor nc = g.nodes();
    for ( int j = 0; j != n; j++ ) {
      double wsum = 0;

      for ( int k = 0; k != n; k++ ) {
        wsum += dist[j][k];
        if ( stop ) {
          return;
        }
      }
      // Distances are summed in node-cursor order. An unreachable node or a single-node graph
      // makes the value 0 or non-finite, and no check guards against that.
      nm.setDouble( nc.node(), 1.0 / wsum );
      nc.next();
      if ( stop ) {
        return;
      }
    }
  }


  /**
   * Calculates the closeness of the nodes of a (possibly directed) graph with uniform edge costs.
   */
  static void closeness( Graph g, NodeMap nm, boolean directed ) {
    boolean stop = GraphConnectivity.stopped;
    double[] dist = new double[g.nodeCount()];
    for ( NodeCursor nc = g.nodes(); nc.ok() && !stop; nc.next() ) {
      Node source = nc.node();
      ShortestPaths.uniform( g, source, directed, dist );
      double sum = 0;
      for ( int j = 0; j != g.nodeCount(); j++ ) {
        // All distances, including the source's own, are added to the sum.
        sum += dist[j];
        if ( stop ) {
          return;
        }
      }
      nm.setDouble( source, 1.0 / sum );
    }
  }
}
