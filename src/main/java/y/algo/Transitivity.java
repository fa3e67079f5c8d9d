package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.WrongGraphStructure;
import y.base.YList;
import y.util.Comparators;
import y.util.Maps;

/**
 * Provides algorithms for computing the transitive closure and the transitive reduction of a directed, acyclic
 * graph.
 */
public class Transitivity {
  /**
   * Hides the back edges of the specified graph and adds them to the given list, if one is given.
   */
  private static void hideCrossEdges( Graph graph, EdgeList hiddenEdges ) {
    // Without a caller list the hidden edges are collected in a throwaway list, so they cannot be
    // unhidden later through this method.
    EdgeList hiddenCrossEdges = ( hiddenEdges != null ) ? hiddenEdges : new EdgeList();

    // Both arrays are indexed by node index, which assumes indices run from 0 to nodeCount() - 1.
    final int[] dfsNumbers = new int[graph.nodeCount()];
    final int[] connectivityNumbers = new int[graph.nodeCount()];

    // Identify edges which belong to same strongly connected component.
    Dfs dfs = new Dfs() {
      protected void postVisit( Node node, int dfsNumber, int connectivityNumber ) {
        dfsNumbers[node.index()] = dfsNumber;
        connectivityNumbers[node.index()] = connectivityNumber;
      }
    };
    dfs.setDirectedMode( true );
    dfs.start( graph );
    for ( EdgeCursor ec = graph.edges(); ec.ok() && !GraphConnectivity.stopped; ec.next() ) {
      Edge edge = ec.edge();
      int s = edge.source().index();
      int t = edge.target().index();
      // A tree or forward edge points to a node finished later, so only edges into a node finished
      // earlier and with a larger connectivity number are hidden here.
      if ( dfsNumbers[s] > dfsNumbers[t] && connectivityNumbers[s] < connectivityNumbers[t] ) {
        hiddenCrossEdges.add( edge );
        // Hide the edge.
        graph.hide( edge );
      }
    }
  }


  /**
   * Rebuilds the edges of a directed, acyclic graph. The nodes are partitioned into chains and edges are created
   * along each chain, one chain at a time.
   *
   * @param graph The graph whose edges to rebuild. The graph is assumed to be directed and acyclic.
   *
   * @return <code>true</code> if the edges were rebuilt; <code>false</code> if the graph has no nodes.
   */
  private static boolean rebuildEdgesByComponent( Graph graph ) {
    // Compute node list in topological order and partition it into chains.
    int[] topoNums = topologicalNumbers( graph );
    if ( topoNums.length == 0 ) {
      return false;
    }
    // Nodes come out in topological order, which partitionIntoChains relies on; that call also
    // empties this list.
    NodeList topologicalNodeOrder = NodeOrders.toNodeList( graph, topoNums );
    YList chains = new YList();
    partitionIntoChains( topologicalNodeOrder, chains );
    NodeList[] chainArray = new NodeList[chains.size()];
    chains.toArray( chainArray );

    // Remove all existing edges.
    for ( EdgeCursor ec = graph.edges(); ec.ok() && !GraphConnectivity.stopped; ec.next() ) {
      // All edges go, including those not on any chain, so afterwards the graph holds only chain
      // edges, one per consecutive pair of nodes.
      graph.removeEdge( ec.edge() );
    }

    // Rebuild edges from left to right according to chain partitioning.
    for ( int c = 0; c < chainArray.length && !GraphConnectivity.stopped; c++ ) {
      NodeCursor nc = chainArray[c].nodes();
      // Every chain holds at least one node, so reading the first node before advancing is valid;
      // a single-node chain produces no edge.
      Node last = nc.node();
      for ( nc.next(); nc.ok() && !GraphConnectivity.stopped; nc.next() ) {
        Node node = nc.node();
        graph.createEdge( last, node );
        last = node;
      }
    }
    return true;
  }


  /**
   * Adds edges to a directed, acyclic graph to make it transitive.
   *
   * @param graph The graph to augment. The graph is assumed to be directed and acyclic.
   *
   * @see #transitiveClosure(Graph, EdgeList)
   */
  public static void transitiveClosure( Graph graph ) {
    transitiveClosure( graph, null );
  }

  /**
   * Adds edges to a directed, acyclic graph to make it transitive. The added edges are optionally returned in a list.
   *
   * @param graph The graph to augment. The graph is assumed to be directed and acyclic.
   * @param addedEdges An empty <code>EdgeList</code>, to which edges are added during the computation, or
   * <code>null</code>.
   *
   * @see #transitiveReduction(Graph, EdgeList)
   */
  public static void transitiveClosure( Graph graph, EdgeList addedEdges ) {
    // Compute node list in topological order and partition it into chains.
    int[] topologicalNums = topologicalNumbers( graph );
    NodeList topologicalOrder = NodeOrders.toNodeList( graph, topologicalNums );
    YList chains = new YList();
    partitionIntoChains( topologicalOrder, chains );
    NodeList[] chainArray = new NodeList[chains.size()];
    chains.toArray( chainArray );

    // Store desired node iteration order for efficient transitive closure computation.
    NodeList nodeIterationOrder = NodeOrders.toNodeList( graph, topologicalNums );

    // Reachabilities from all nodes to all chains.
    int[][] reachability = computeReachability( chainArray, nodeIterationOrder, topologicalNums );

    // Connect each node to every node reachable from it.
    for ( NodeCursor nc = graph.nodes(); nc.ok() && !GraphConnectivity.stopped; nc.next() ) {
      Node node = nc.node();
      int num = topologicalNums[node.index()];
      // For each chain: Insert an edge between node and every chain node reachable from node.
      for ( int c = 0; c < chainArray.length && !GraphConnectivity.stopped; c++ ) {
        // This value is overwritten on each inner iteration; it is the smallest topological number
        // reachable from node on chain c.
        int minimum = Integer.MAX_VALUE;
        for ( NodeCursor cc = chainArray[c].nodes(); cc.ok() && !GraphConnectivity.stopped; cc.next() ) {
          Node chainNode = cc.node();
          minimum = reachability[c][num];
          int chainNodeNum = topologicalNums[chainNode.index()];
          // There is a path from node to chainNode.
          if ( minimum <= chainNodeNum ) {
            // The self test skips the node's own chain position, and the containment test keeps
            // existing edges from being duplicated.
            if ( ( node != chainNode ) && ( !graph.containsEdge( node, chainNode ) ) ) {
              Edge newEdge = graph.createEdge( node, chainNode );
              if ( addedEdges != null ) {
                addedEdges.add( newEdge );
              }
            }
          }
        }
      }
    }
  }


  /**
   * Removes edges from a directed, acyclic graph to make it minimal w.r.t. the <i>transitive</i> property, e.g., the
   * reachability relation.
   *
   * @param graph The graph to purge of redundant edges. The graph is assumed to be directed and acyclic.
   *
   * @see #transitiveClosure(Graph, EdgeList)
   */
  public static void transitiveReduction( Graph graph ) {
    transitiveReduction( graph, null );
  }

  /**
   * Determines the edges of a directed, acyclic graph that are redundant w.r.t. the <i>transitive</i> property, e.g.,
   * the reachability relation. If a list is given, these edges are stored in it and stay in the graph; otherwise
   * they are removed from the graph.
   *
   * @param graph The graph to purge of redundant edges. The graph is assumed to be directed and acyclic.
   * @param removedEdges An empty <code>EdgeList</code>, to which edges are added during the computation, or
   * <code>null</code>.
   *
   * @see #transitiveClosure(Graph, EdgeList)
   */
  public static void transitiveReduction( Graph graph, EdgeList removedEdges ) {
    int[] topologicalNums = topologicalNumbers( graph );
    NodeList topologicalNodeOrder = NodeOrders.toNodeList( graph, topologicalNums );

    int n = topologicalNums.length;
    boolean[][] reachability = new boolean[n][n];
    boolean[] visited = new boolean[n];

    boolean[] incidentEdgesDone = null;
    if ( removedEdges != null ) {
      // Marks edges already collected, by edge index, so an edge found through several
      // intermediate nodes a is added only once.
      incidentEdgesDone = new boolean[graph.E()];
      if ( GraphConnectivity.stopped ) {
        incidentEdgesDone = null;
      }
    }

    Node[] topologicalOrder = topologicalNodeOrder.toNodeArray();

    // compute transitive closure of graph
    //
    // for all nodes, scanned in reverse topological order do ...
    for ( int i = n - 1; i > -1 && !GraphConnectivity.stopped; i-- ) {
      for ( int j = 0; j < n && !GraphConnectivity.stopped; j++ ) {
        reachability[i][j] = false;
      }
      reachability[i][i] = true;
      visited[i] = true;
      Node node = topologicalOrder[i];
      Edge outEdge = node.firstOutEdge();
      while ( outEdge != null && !GraphConnectivity.stopped ) {
        Node target = outEdge.target();
        int k = topologicalNums[target.index()];
        // if target not visited, compute reachable nodes
        if ( !visited[k] ) {
          // Starting at k is enough, since a node reaches only nodes with a number of at least its
          // own.
          for ( int j = k; j < n && !GraphConnectivity.stopped; j++ ) {
            if ( reachability[k][j] ) {
              if ( !visited[j] ) {
                visited[j] = true;
                reachability[i][j] = true;
              }
            }
          }
        }
        // remove transitive edges
        for ( int a = i + 1; a < k && !GraphConnectivity.stopped; a++ ) {
          if ( reachability[i][a] && reachability[a][k] ) {
            // only collect the transitive edges if a list is given
            if ( removedEdges != null ) {
              Edge e = null;
              // Scanning the shorter of the two incidence lists finds the parallel edges from node
              // to target with less work; every parallel copy is collected or removed.
              if ( target.inDegree() < node.outDegree() ) {
                for ( e = target.firstInEdge(); e != null && !GraphConnectivity.stopped; e = e.nextInEdge() ) {
                  if ( e.source() == node ) {
                    if ( !incidentEdgesDone[e.index()] ) {
                      incidentEdgesDone[e.index()] = true;
                      removedEdges.add( e );
                    }
                  }
                }
              } else {
                for ( e = node.firstOutEdge(); e != null && !GraphConnectivity.stopped; e = e.nextOutEdge() ) {
                  if ( e.target() == target ) {
                    if ( !incidentEdgesDone[e.index()] ) {
                      incidentEdgesDone[e.index()] = true;
                      removedEdges.add( e );
                    }
                  }
                }
              }
            } else {
              // actually remove the transitive edges
              if ( target.inDegree() < node.outDegree() ) {
                for ( Edge re = target.firstInEdge(); re != null && !GraphConnectivity.stopped; re = re.nextInEdge() ) {
                  if ( re.source() == node ) {
                    graph.removeEdge( re );
                  }
                }
              } else {
                for ( Edge re = node.firstOutEdge(); re != null && !GraphConnectivity.stopped; re = re.nextOutEdge() ) {
                  if ( re.target() == target ) {
                    graph.removeEdge( re );
                  }
                }
              }
            }
          }
        }
        outEdge = outEdge.nextOutEdge();
      }
      // Resets the visited marks set for row i, so the array starts clean for the next node.
      for ( int k = i; k < n && !GraphConnectivity.stopped; k++ ) {
        if ( reachability[i][k] ) {
          visited[k] = false;
        }
      }
    }
  }


  /**
   * Partitions the nodes of a graph into chains.
   *
   * @param topologicalNodeOrder A <code>NodeList</code>, containing the nodes of a graph in topological order. The list
   * is emptied by this method.
   * @param chainArray A list, to which the chains are added as <code>NodeList</code>s.
   */
  private static void partitionIntoChains( NodeList topologicalNodeOrder, YList chainArray ) {
    // Nodes are scanned in topological order and appended greedily to the end of the current chain.
    Node chainNode;
    while ( !topologicalNodeOrder.isEmpty() && !GraphConnectivity.stopped ) {
      NodeList chain = new NodeList();
      // Start new chain.
      chainNode = topologicalNodeOrder.firstNode();
      topologicalNodeOrder.remove( chainNode );
      chain.add( chainNode );
      // Extend current chain while possible. We greedily add the next node to the chain which is smallest in
      // topological order.
      for ( NodeCursor nc = topologicalNodeOrder.nodes();
            nc.ok() && !GraphConnectivity.stopped;
            nc.next() ) {
        Node child = nc.node();
        // A node is appended only if the current chain end has a direct edge to it. Because the
        // scan follows topological order, each chain increases in topological number.
        if ( chainNode.getEdgeTo( child ) != null ) {
          // Extend chain beyond chainNode. Remove node from the list
          // of remaining nodes.
          topologicalNodeOrder.remove( child );
          chain.add( child );
          chainNode = child;
        }
      }
      chainArray.add( chain );
    }
  }


  /**
   * Stores optimum reachabilities over a chain partitioning.
   *
   * @param chainArray An array of chain partitions of a graph's nodes.
   * @param nodeIterationOrder The list of the graph's nodes in topological order.
   * @param topologicalNums A mapping from nodes to positions in the topological order.
   *
   * @return the object <code>reachability</code>. reachability[i][v] holds the smallest topological number of a node
   *         on chain i that is reachable from the node with topological number v. If no such node exists,
   *         <code>Integer.MAX_VALUE</code> is stored.
   */
  private static int[][] computeReachability( NodeList[] chainArray,
                                              NodeList nodeIterationOrder,
                                              int[] topologicalNums ) {
    // Calculate chainIndices array.
    int[] chainIndices = new int[topologicalNums.length];
    for ( int c = 0; c < chainArray.length && !GraphConnectivity.stopped; c++ ) {
      for ( NodeCursor nc = chainArray[c].nodes(); nc.ok() && !GraphConnectivity.stopped; nc.next() ) {
        // Maps each topological number to the index of the chain containing that node.
        chainIndices[topologicalNums[nc.node().index()]] = c;
      }
    }

    int[][] reachability = new int[chainArray.length][chainIndices.length];
    for ( int c = 0; c < chainArray.length && !GraphConnectivity.stopped; c++ ) {
      for ( int i = 0; i < chainIndices.length && !GraphConnectivity.stopped; i++ ) {
        reachability[c][i] = Integer.MAX_VALUE;
      }
    }
    // Iterate over nodes backwards in topological order.
    NodeCursor myNodes = nodeIterationOrder.nodes();
    for ( myNodes.toLast(); myNodes.ok() && !GraphConnectivity.stopped;
          myNodes.prev() ) {
      Node node = myNodes.node();
      int num = topologicalNums[node.index()];
      // Update reachability array for this node.
      for ( EdgeCursor oec = node.outEdges(); oec.ok() && !GraphConnectivity.stopped; oec.next() ) {
        Edge outEdge = oec.edge();
        Node target = outEdge.target();
        int targetNum = topologicalNums[target.index()];
        int minimum = reachability[chainIndices[targetNum]][targetNum];
        // When the target is reached by some node on its own chain with a number no larger than
        // its own, the target's reachability row is merged into this node's row, chain by chain,
        // taking the minimum.
        if ( targetNum <= minimum ) {
          for ( int c = 0; c < chainArray.length && !GraphConnectivity.stopped; c++ ) {
            reachability[c][num] = Math.min( reachability[c][num], reachability[c][targetNum] );
          }
        }
      }
      // A node always reaches itself, so on its own chain the minimum becomes its own number. This
      // is set after the merge, since successors have larger numbers.
      reachability[chainIndices[num]][num] = num;
    }

    return reachability;
  }


  /**
   * Returns topological numbering of the given graph, that is: if (u,v) is an edge then the number of u is less than
   * the number of v. Furthermore, sorts the outgoing edges of each node into ascending order according to the
   * topological numbers of their targets.
   *
   * @param graph The input graph.
   *
   * @return The computed topological numbering.
   *
   * @throws WrongGraphStructure if the graph contains a cycle.
   */
  private static int[] topologicalNumbers( Graph graph ) {
    int[] topoNums = new int[graph.nodeCount()];
    if ( !NodeOrders.topological( graph, topoNums ) ) {
      throw new WrongGraphStructure( "Graph must be acyclic for this operation" );
    }
    // Sorting out-edges by the topological number of their targets is what the scan order in
    // transitiveReduction depends on.
    graph.sortEdges( null, Comparators.createIntDataTargetComparator( Maps.createIndexNodeMap( topoNums ) ) );
    return topoNums;
  }
}
