package y.algo;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Callee for functions that determine centrality parameter.
 *
 * Graph functions to determine degree, node-betweenness,
 * edgebetweenness, graph centrality and closeness centrality.
 *
 */
public class Centrality
{


  /**
   * Computes the node betweenness for all nodes in the graph.
   *
   * Betweeness is defined as the sum over all pairs of different nodes
   * s,t of the ratio between the number of paths from s to t that use v
   * (as inner node) and the number of paths from s to t of shortest
   * length
   *
   * @param graph             the input graph
   * @param betweenness stores the node betweeness centralities after termination
   * @param directedMode      whether the input graph should be considered as directed
   * @param pathLengths       the edge lengths used for the shortest paths.
   *                          If pass <code>null</code> then the unweighted version of
   *                          the algorithm is computed.
   */
  public static void nodeBetweenness( Graph graph,
      NodeMap betweenness,
      boolean directedMode,
      DataProvider pathLengths){
    // A null pathLengths picks the unweighted calculation; any other provider is passed on as the
    // edge lengths.
    if ( pathLengths == null ){
      BetweennessCalculator.calculate(graph, betweenness, directedMode);
    } else {
      BetweennessCalculator.calculate(graph,betweenness,pathLengths,directedMode);
    }

  }
  /**
   * Computes the betweenness for all edges in a graph.
   *
   * edge betweeness is defined as the number of shortest paths between any pair of nodes
   * that use this edge.
   * @param graph the input graph
   * @param betweenness stores the edge betweenness centralities after termination
   * @param directedMode whether the input graph should be considered as directed.
   * @param pathLengths the edge lengths used for the shortest paths. If one passes <code>null</code>, the
   * unweighted version of the algorithm is used.
   */
  public static void edgeBetweenness( Graph graph,
      EdgeMap betweenness,
      boolean directedMode,
      DataProvider pathLengths ){
    if ( pathLengths == null ){
      BetweennessCalculator.calculate(graph, betweenness, directedMode);
    } else {
      BetweennessCalculator.calculate(graph,betweenness,pathLengths,directedMode);
    }

  }

  /**
   * Computes the betweenness for the nodes and edges of the given graph.
   * Betweeness is a centrality measure that tells how many simple shortest paths between any pair
   * of nodes in the graph use this node or edge.
   *
   * @param graph the graph were all nodes and edges are of interest
   * @param nBetweenness stores the node betweeness centralities after termination
   * @param eBetweenness stores the edge betweeness centralities after termination
   * @param directedMode whether the graph should be handled as directed.
   * @param pathLengths the edge lengths used for the shortest paths. If one passes
   * <code>null</code> the unweighted version of the algorithm is calculated.
   */
  public static void nodeEdgeBetweenness( Graph graph,
      NodeMap nBetweenness,
      EdgeMap eBetweenness,
      boolean directedMode,
      DataProvider pathLengths ){
    // Both maps are filled by a single calculation instead of two separate calls.
    if ( pathLengths == null ){
      BetweennessCalculator.calculate(graph, nBetweenness, eBetweenness, directedMode);
    } else {
      BetweennessCalculator.calculate(graph, nBetweenness, eBetweenness, pathLengths, directedMode);
    }


  }
  /**
   * Calculates the nodes' closeness centrality indices.
   * Closeness centrality is based on the concept of distance, which gives an absolute measure of how far
   * a node is located from another node.
   * <p>
   * If directed mode is chosen, i.e. <code>useDirectedPaths</code> is set to <code>true</code>,
   * only paths whose edges are all oriented in the right direction are considered.
   * </p>
   * @param graph          the input graph
   * @param closeness      stores for each node its closeness, one of the centrality indices
   * @param useDirectedPaths if <code>true</code> the algorithm
   *        uses directed paths to compute the closeness, otherwise undirected.
   * @param pathLengths  assigns to each edge of the graph a length. If one passes
   *        <code>null</code> the unweighted version of the algorithm is computed.
   *
   */
  public static void closenessCentrality( Graph graph,
      NodeMap closeness,
      boolean useDirectedPaths,
      DataProvider pathLengths){
    // In the weighted case each edge's length comes from pathLengths; otherwise the unweighted
    // closeness is computed.
    if ( pathLengths == null ){
      ClosenessCentrality.closeness(graph,closeness,useDirectedPaths);
    } else {
      ClosenessCentrality.weightedCloseness(graph,closeness,pathLengths,useDirectedPaths);
    }
  }

  /**
   * Computes the graph centrality of the given graph.
   * Graph centrality depends on the distances from a chosen node
   * to all other nodes in the graph.
   * <i>The graph centrality is the reciprocal
   *  value of the maximum of these distances.</i>
   *
   * @param graph the input graph
   * @param graphCentrality stores the graph centralities after termination
   * @param directedMode whether the graph should be handled as directed.
   * @param pathLengths the lengths of the edges. If one passes <code>null</code> then
   * the unweighted version of the algorithm is computed.
   */
  public static void graphCentrality( Graph graph,
      NodeMap graphCentrality,
      boolean directedMode,
      DataProvider pathLengths){
    if ( pathLengths == null ){
      GraphCentralityCalculator.calculate(graph,graphCentrality,directedMode);
    } else {
      GraphCentralityCalculator.calculate(graph,graphCentrality,pathLengths,directedMode);
    }
  }

  /**
   * Determines the nodes's degree centrality indices for a given graph.
   * Graph degree centrality is based on the concept of counting the number
   * of edges that incide with a given node.
   *
   * @param graph the input graph
   * @param degreeCentrality stores the degree centrality index of the given node
   * @param countInCentrality if <code>true</code>, then the number of
   * incoming edges is counted for the degree centrality index otherwise not.
   * @param countOutCentrality if <code>true</code> then the number of
   * outgoing edges is counted for the degree centrality index, otherwise not.
   */
  public static void degreeCentrality( Graph graph,
      NodeMap degreeCentrality,
      boolean countInCentrality,
      boolean countOutCentrality)
  {
    // The stopped flag is read once at the start, so a change during the loop is not seen; when it
    // is set, only the first node gets a value.
    boolean stop = GraphConnectivity.stopped;

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // With both count flags false, every node gets 0. A self-loop adds one to both in- and
      // out-degree, so it counts twice when both flags are set.
      int centrality = 0;

      if (countInCentrality)
        centrality += nc.node().inDegree();

      if (countOutCentrality)
        centrality += nc.node().outDegree();

      degreeCentrality.setDouble(nc.node(), centrality);
      if (stop) return;
    }
  }

  /**
   * Determines a weighted node degree centrality index.
   * The in- (or out-degree) is not just the number of edges
   * that incide (or emanate from) the given node but the sum of
   * weights of those edges.
   *
   * @param graph the input graph
   * @param weightedDegreeCentrality stores the degree centrality index induced by
   *        edge weights
   * @param countInCentrality if <code>true</code> then the sum of incoming edges' weights
   *        is counted to the degree centrality index, otherwise not.
   * @param countOutCentrality if <code>true</code> then the sum of outgoing edges' weights
   *        is counted to the degree centrality index, otherwise not.
   * @param edgeWeights contains the weights of each edge of the graph.
   */
  public static void weightCentrality( Graph graph,
      NodeMap weightedDegreeCentrality,
      boolean countInCentrality,
      boolean countOutCentrality,
      DataProvider edgeWeights)
  {
    // The flag is read once; when it is set, the loops below stop after the first edge or node.
    boolean stop = GraphConnectivity.stopped;

    if (edgeWeights == null) {
      degreeCentrality(graph, weightedDegreeCentrality, countInCentrality, countOutCentrality);
      // Without weights the plain degree is used, which equals weighting every edge by 1. With the
      // stopped flag set, execution falls into the weighted loop below, which then reads
      // edgeWeights.
      if (!stop) return;
    }

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      double centrality = 0.0;

      if (countInCentrality) {
        for (EdgeCursor ec = nc.node().inEdges(); ec.ok(); ec.next()) {
          // Each edge adds its own weight, so parallel edges each count; for example, two in-edges
          // of weight 2.5 give 5.0.
          centrality += edgeWeights.getDouble(ec.edge());
          if (stop) return;
        }
      }

      if (countOutCentrality) {
        for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
          centrality += edgeWeights.getDouble(ec.edge());
          if (stop) return;
        }
      }

      weightedDegreeCentrality.setDouble(nc.node(), centrality);
      if (stop) return;
    }
  }
  /**
   * Normalizes a centrality node map.
   * Normalization divides each entry of the node map by the maximum
   * value of the node map.
   * @param graph the input graph
   * @param centrality the one that is to be normalized
   */
  public static void normalize( Graph graph,
      NodeMap centrality){
    boolean stop = GraphConnectivity.stopped;

    // The search starts at -Double.MAX_VALUE, so any stored value, negatives included, can become
    // the maximum.
    double max = - Double.MAX_VALUE;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (centrality.getDouble(nc.node()) > max) max = centrality.getDouble(nc.node());
      if (stop) return;
    }
    // Nothing is divided unless the maximum is positive, so an empty map or one with no value
    // above zero is left as it is. Example: values 2, 4 and 8 become 0.25, 0.5 and 1.0.
    if (max > 0) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        centrality.setDouble(nc.node(), centrality.getDouble(nc.node()) / max);
      if (stop) return;
      }
    }

  }

  /**
   * Normalizes a centrality edge map.
   * Normalization divides each entry of the edge map by the maximum
   * value of the edge map.
   * @param graph the input graph
   * @param centrality the one that is to be normalized
   */
  public static void normalize( Graph graph,
      EdgeMap centrality){
    boolean stop = GraphConnectivity.stopped;

    double max = - Double.MAX_VALUE;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (centrality.getDouble(ec.edge()) > max) max = centrality.getDouble(ec.edge());
      if (stop) return;
    }
    // Same rule as for the node map: division only happens by a positive maximum, which keeps zero
    // out of the divisor.
    if (max > 0) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        centrality.setDouble(ec.edge(), centrality.getDouble(ec.edge()) / max);
      if (stop) return;
      }
    }

  }
}
