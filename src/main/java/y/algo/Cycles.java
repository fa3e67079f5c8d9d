package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.util.DataProviders;
import y.util.Maps;
import y.util.pq.BHeapDoubleNodePQ;

/**
 * Provides methods to compute cycles and cycle edges in graphs.
 */
public class Cycles
{
  /**
   * Marks the edges that are part of a cycle, using a weight
   * of 1 for every edge.
   * @param graph the input graph.
   * @param isCycleEdge contains <code>true</code> for all edges of the graph
   * that are part of a cycle, otherwise <code>false</code>.
   */
  public static void findCycleEdges(Graph graph, EdgeMap isCycleEdge)
  {
    // A weight of 1 per edge makes each node's priority the smaller of its in-degree and
    // out-degree.
    findCycleEdges(graph,isCycleEdge,DataProviders.createConstantDataProvider(new Double(1)));
  }
  /**
   * Marks the edges that are part of a cycle.
   * The nodes are processed in the order of their smallest remaining
   * incoming or outgoing edge weight. The edges of a processed node are removed,
   * and depending on which of its weights is smaller either its outgoing or its
   * incoming edges are marked.
   *
   * @param graph the input graph in which the cycles should be found
   * @param isCycleEdge contains <code>true</code> for all edges
   * that are part of a cycle in this graph, otherwise <code>false</code>.
   * @param edgeWeights contains the weights of the edges.
   *
   */
  public static void findCycleEdges(Graph graph, EdgeMap isCycleEdge, DataProvider edgeWeights)
  {
    // The stopped flag is read once; if it is set, every loop ends on its first element.
    boolean stop = GraphConnectivity.stopped;

    // Every edge starts out unmarked, so an edge the loop below never marks stays false.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      isCycleEdge.setBool(ec.edge(), false);
      if (stop) return;
    }

    // marks the edges that were already removed from the graph
    boolean[] edgeMap = new boolean[graph.E()];

    // remaining outgoing and incoming edge weight of each node
    double[] outWeight = new double[graph.N()];
    double[] inWeight = new double[graph.N()];

    BHeapDoubleNodePQ nodePQ = new BHeapDoubleNodePQ(graph);

    // init
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      double out = 0, in = 0;
      for(Edge e = nc.node().firstOutEdge(); e != null; e = e.nextOutEdge()){
        out += edgeWeights.getDouble(e);
        if (stop) return;
      }

      for(Edge e = nc.node().firstInEdge(); e != null; e = e.nextInEdge()){
        in += edgeWeights.getDouble(e);
        if (stop) return;
      }
      // A node's priority is its smaller remaining weight; a node with no in-edges or no out-edges
      // gets 0 and comes out first.
      nodePQ.add(nc.node(),Math.min(out,in));
      outWeight[nc.node().index()] = out;
      inWeight[nc.node().index()] = in;
    }

    while (stop || !nodePQ.isEmpty()) {
      // get the node with the least remaining weight
      Node v = nodePQ.removeMin();
      boolean tmpValue;
      Node u;
      int tmpPos;
      if (!stop) {
        int indexV = v.index();
        // When the in-weight is the larger or equal, the outgoing edges are the ones marked;
        // otherwise the incoming ones are. Either way all of v's remaining edges are removed.
        if (inWeight[indexV] >= outWeight[indexV]) {
          for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            tmpPos = e.index();
            tmpValue = edgeMap[tmpPos];
            if (stop) return;
            if (!tmpValue){
              // get to which node the egde leads
              u = e.target();
              // decrement the input weight as this edge will not be
              // used in the graph.
              int targ = u.index();
              // Taking the edge away lowers the neighbor's remaining weight, and its priority is
              // updated to match, so later choices only see edges still present.
              inWeight[targ] = inWeight[targ] - edgeWeights.getDouble(e);
              // mark the edge as cycle edge
              isCycleEdge.setBool(e,true);
              // tell the priortity queue to update
              nodePQ.changePriority(u, Math.min(inWeight[targ],outWeight[targ]));
              // Marking the edge as removed means it is never handled a second time from its other
              // end.
              edgeMap[tmpPos] = true;
            }
          }
          for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
            tmpPos = e.index();
            tmpValue = edgeMap[tmpPos];
            if (stop) return;
            if (!tmpValue){
              u = e.source();
              // decrement the output weight as this edge will not be
              // used in the graph.
              int src = u.index();
              outWeight[src] = outWeight[src] - edgeWeights.getDouble(e);
              // tell the priortity queue to update
              nodePQ.changePriority(u, Math.min(inWeight[src],outWeight[src]));
              edgeMap[tmpPos] = true;
            }
          }

        } else {
          for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            tmpPos = e.index();
            tmpValue = edgeMap[tmpPos];
            if (stop) return;
            if (!tmpValue){
              u = e.target();
              // decrement the input weight as this edge will not be
              // used in the graph.
              int targ = u.index();
              inWeight[targ] = inWeight[targ] - edgeWeights.getDouble(e);
              // tell the priortity queue to update
              nodePQ.changePriority(u, Math.min(inWeight[targ],outWeight[targ]));
              edgeMap[tmpPos] = true;
            }
          }
          for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
            tmpPos = e.index();
            tmpValue = edgeMap[tmpPos];
            if (stop) return;
            if (!tmpValue){
              u = e.source();
              // decrement the output weight as this edge will not be
              // used in the graph.
              int src = u.index();
              outWeight[src] = outWeight[src] - edgeWeights.getDouble(e);
              // mark the edge as cycle edge
              isCycleEdge.setBool(e,true);
              // tell the priortity queue to update
              nodePQ.changePriority(u, Math.min(inWeight[src],outWeight[src]));
              edgeMap[tmpPos] = true;
            }
          }
        }
      }
    }
  }


  /**
   * Marks the edges that are part of a cycle, based on
   * the dfs completion order of the nodes.
   * @param graph the input graph.
   * @param isCycleEdge contains <code>true</code> for all edges of the graph
   * that are part of a cycle, otherwise <code>false</code>.
   */
  public static void findCycleEdgesDFS(Graph graph, EdgeMap isCycleEdge)
  {
    boolean stop = GraphConnectivity.stopped;
    // Indexed by node index; dfsCompletion fills in each node's completion number.
    int[] order = new int[graph.N()];
    NodeOrders.dfsCompletion(graph, order);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      isCycleEdge.setBool(edge, false);
      // An edge whose source finishes before its target points against the DFS completion order,
      // and those are the edges marked.
      if (order[edge.source().index()] < order[edge.target().index()])
        isCycleEdge.setBool(edge, true);
      if (stop) return;
    }
  }

  /** Dfs that collects the edges of the first cycle it finds. */
  static class CycleFinder extends Dfs {
    /**
     * Holds the tree edges along the current DFS path; once a cycle is found, only the cycle's
     * edges remain.
     */
    EdgeList cycle;
    boolean cycleFound = false;

    CycleFinder(EdgeList result) {
      this.cycle = result;
    }

    public void preTraverse(Edge e, Node opposite, boolean treeEdge) {
      boolean stop = GraphConnectivity.stopped;
      if (!cycleFound) {
        // Reaching a GRAY node means it is still on the DFS stack, so e closes a cycle back to it.
        if (stateMap.get(opposite) == GRAY) {
          cycleFound = true;
          //Backarc part of the cycle
          int len = cycle.size();
          EdgeCursor fwdEdges = cycle.edges();
          fwdEdges.toLast();
          do {
            if (!fwdEdges.ok()) break;
            if (stop) break;
            Node source = fwdEdges.edge().source();
            if (stop) break;
            // Searches backward along the path for the first edge that touches the node being
            // re-entered; len ends up as the number of edges from the list's start up to that
            // edge.
            if (source == opposite || fwdEdges.edge().target() == opposite) break;
            fwdEdges.prev();
            len--;
          } while (true);
          // A self-loop is a complete cycle by itself, so the path is discarded and e alone is
          // kept.
          if (e.isSelfLoop()) {
            cycle.clear();
          } else {
            // Pops len-1 edges from the front, so what is left runs from the re-entered node to
            // the end of the path, and e is then appended to close the cycle.
            while (--len > 0) {
              if (stop) break;
              cycle.pop();
            }
          }
          cycle.addLast(e);
          return;
        }
        if (treeEdge)
          cycle.addLast(e);
      }
    }

    public void postTraverse(Edge e, Node opposite) {
      // While nothing has been found, the path shrinks as DFS backs out of a tree edge; after a
      // cycle is found the list is left unchanged.
      if (!cycleFound)
        cycle.removeCell(cycle.lastCell());
    }
  }

  /**
   * Returns a cycle in the graph if the graph has one.
   * If no cycle can be found, an empty list is returned.
   * @param graph the input graph
   * @param isDirected specifies whether the input is to be handled as directed
   * graph.
   */
  public static EdgeList findCycle(Graph graph, boolean isDirected)
  {
    // The list stays empty when no cycle exists.
    EdgeList result = new EdgeList();
    CycleFinder finder = new CycleFinder(result);
    finder.setDirectedMode(isDirected);
    finder.start(graph);
    return result;
  }

  /**
   * Returns the edges whose end-points belong to the same strongly connected
   * component (directed mode) or to the same connected component (undirected mode).
   *
   * @param graph the input graph
   * @param directedMode whether the input should be regarded as directed graph.
   * @return an edgelist containing exactly these edges.
   */
  public static final EdgeList findAllCycleEdges(Graph graph, boolean directedMode)
  {
    boolean stop = GraphConnectivity.stopped;
    EdgeList result = new EdgeList();
    // Stores one component number per node index; edges whose two ends share a number are the ones
    // collected.
    NodeMap assoc = Maps.createIndexNodeMap(new int[graph.N()]);
    if (directedMode) {
      GraphConnectivity.stronglyConnectedComponents(graph,assoc);
      // With the stopped flag set, connected components are computed on top of the strong
      // components and replace them.
      if (stop) {
        GraphConnectivity.connectedComponents(graph,assoc);
      }
    } else {
      GraphConnectivity.connectedComponents(graph,assoc);
    }

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (assoc.getInt(e.source()) == assoc.getInt(e.target())) {
        result.add(e);
      }
      if (stop) return result;
    }
    return result;
  }
}
