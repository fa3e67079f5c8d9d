package y.algo;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.BoundedQueue;

/**
 * Several methods for computing orders of the nodes in a graph.
 */
public class NodeOrders {
  /**
   * Topological sort. Orders the nodes of a acyclic directed graph so that
   * each node precedes all nodes that are reachable from it. If the graph
   * contains cycles this method returns false.
   *
   * @param graph acyclic directed graph.
   * @param indices array that is filled with an index for each node in graph.
   * This array must have a length of at least nodeCount(). After method execution
   * indices[Node.index()] refers to the index associated with Node.
   * @return true iff graph is acyclic.
   */
  public static boolean topological( Graph graph, int[] indices ) {
    return topologicalSort( graph, indices );
  }

  /**
   * Topological sort. Orders the nodes of a acyclic directed graph so that
   * each node precedes all nodes that are reachable from it.
   *
   * @param graph directed acyclic graph
   * @return the nodes of graph sorted in topological order, i.e., every node
   * precedes those nodes that are reachable from it.
   * @throws IllegalArgumentException if graph is not acyclic.
   */
  public static NodeList topological( Graph graph ) {
    int[] indices = new int[graph.N()];
    if ( topological( graph, indices ) ) {
      return toNodeList( graph, indices );
    } else {
      throw new IllegalArgumentException( "Graph is not acyclic" );
    }
  }


  /**
   * Computes all the nodes of the directed graph graph in postorder with
   * regards to a depth-first search.
   */
  public static void dfsCompletion( Graph graph, int[] indices ) {
    new PostorderDfs().dfsOrder( graph, indices );
  }

  /**
   * Computes all the nodes of the directed graph graph in postorder with
   * regards to a depth-first search.
   */
  public static NodeList dfsCompletion( Graph graph ) {
    return new PostorderDfs().dfsCompletionList( graph );
  }


  /**
   * Stores the position of each node in the st-order of graph in indices.
   */
  public static void st( Graph graph, int[] indices ) {
    assignIndices( new StOrdering( graph ).computeOrder(), indices );
  }

  public static void st( Graph graph, int[] indices, Edge startEdge ) {
    assignIndices( new StOrdering( graph ).computeOrder( startEdge ), indices );
  }

  /**
   * Computes the st-order of the nodes of graph.
   * @return the nodes of graph in st-order.
   */
  public static NodeList st( Graph graph ) {
    return new StOrdering( graph ).computeOrder();
  }


  /**
   * Converts indices array retrieved by topological() to a NodeList.
   */
  public static NodeList toNodeList( Graph graph, final int[] indices ) {
    Node[] nodes = new Node[ graph.nodeCount() ];
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
      Node v = nc.node();
      // Assumes indices holds a permutation of 0..nodeCount-1; with the -1 left by a cyclic graph
      // this write fails with an index error.
      nodes[ indices[ v.index() ] ] = v;
    }
    return new NodeList( nodes );
  }

  /**
   * Fills the given NodeMap so that it maps each node to its index according to
   * <code>indices</code>.
   */
  public static void toNodeMap( Graph graph, final int[] indices, NodeMap map ) {
    int i = 0;
    // Assumes indices is laid out in node iteration order, that is, indices[i] belongs to the i-th
    // node of the cursor, not to the node with index() i.
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), i++ ) {
      map.setInt( nc.node(), indices[ i ] );
    }
  }

  /**
   * Fills the given NodeMap so that it maps each node of a NodeList to its
   * index in the NodeList.
   */
  public static void toNodeMap( NodeList list, NodeMap map ) {
    int i = 0;
    for ( NodeCursor nc = list.nodes(); nc.ok(); nc.next(), i++ ) {
      map.setInt( nc.node(), i );
    }
  }

  private static void assignIndices( NodeList order, int[] indices ) {
    int i = 0;
    for ( NodeCursor nc = order.nodes(); nc.ok(); nc.next(), i++ ) {
      // Positions start at 0 and follow the order of the list, so the first node in the order gets
      // 0.
      indices[ nc.node().index() ] = i;
    }
  }

  private static boolean topologicalSort( Graph graph, int[] indices ) {
    int nodeCount = graph.nodeCount();
    int[] indegree = new int[ nodeCount ];
    // Each node is appended at most once, when its indegree first reaches zero, so a capacity of
    // nodeCount suffices.
    BoundedQueue unprocessed = new BoundedQueue( nodeCount );
    int count;
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
      Node v = nc.node();
      indegree[ v.index() ] = count = v.inDegree();
      if ( count == 0 ) {
        unprocessed.append( v );
      }
      // Marks every node as unassigned so that nodes left on a cycle stay at -1 when false is
      // returned.
      indices[ v.index() ] = -1;
    }
    count = 0;
    while ( !unprocessed.isEmpty() ) {
      Node v = ( Node ) unprocessed.pop();
      indices[ v.index() ] = count++;
      for ( Edge edge = v.firstOutEdge(); edge != null; edge = edge.nextOutEdge() ) {
        Node tgt = edge.target();
        indegree[ tgt.index() ]--;
        if ( indegree[ tgt.index() ] == 0 ) {
          unprocessed.append( tgt );
        }
      }
    }
    // Nodes on a cycle never reach indegree zero and keep index -1; fewer processed nodes than the
    // node count means the graph has a cycle.
    return count == graph.nodeCount();
  }

  private static class PostorderDfs {
    private static final byte STATE_NEW = 0;
    private static final byte STATE_ACTIVE = -1;
    private static final byte STATE_DONE = -2;

    private static final int INDEX_NEW = -1;
    private static final int INDEX_ACTIVE = -2;
    private static final int INDEX_DONE = -3;

    private int finishCounter;

    /**
     * Computes all the Nodes of the directed graph graph in postorder with
     * regards to a depth-first search.
     */
    private void dfsOrder( Graph graph, int[] indices ) {

      // Every slot starts as INDEX_NEW so that the second loop can find nodes that the first
      // search did not reach.
      for ( int i = graph.N() - 1; i >= 0; i-- ) {
        indices[ i ] = INDEX_NEW;
      }

      //current edges of nodes
      Edge[] e = new Edge[ graph.N() ];

      finishCounter = 0;

      // start with the first node that has no incoming edges
      NodeCursor nc = graph.nodes();
      // Only the first node with indegree zero is used as a start; if there is none, all nodes are
      // reached by the loop below.
      while ( nc.ok() ) {
        Node t = nc.node();
        if ( t.inDegree() == 0 ) {
          visitPostorder( t, e, indices );
          break;
        }
        nc.next();
      }

      // then visit all nodes that have not been reached yet
      for ( nc = graph.nodes(); nc.ok(); nc.next() ) {
        Node t = nc.node();
        if ( indices[ t.index() ] == INDEX_NEW ) {
          visitPostorder( t, e, indices );
        }
      }
    }

    /**
     * Computes all the Nodes of the directed graph graph in postorder with
     * regards to a depth-first search.
     */
    private NodeList dfsCompletionList( Graph graph ) {
      NodeList result = new NodeList();

      byte[] state = new byte[ graph.N() ];

      //current edges of nodes
      Edge[] e = new Edge[ graph.N() ];

      // start with the first node that has no incoming edges
      NodeCursor nc = graph.nodes();
      while ( nc.ok() ) {
        Node t = nc.node();
        if ( t.inDegree() == 0 ) {
          visitPostorderList( t, e, state, result );
          break;
        }
        nc.next();
      }

      // then visit all nodes that have not been reached yet
      for ( nc = graph.nodes(); nc.ok(); nc.next() ) {
        Node t = nc.node();
        if ( state[ t.index() ] == STATE_NEW ) {
          visitPostorderList( t, e, state, result );
        }
      }

      return result;
    }


    /**
     * Sets Node indices according the postorder of the Nodes reached from t,
     * using e as stack of current edges, where e[0] is a start edge and
     * e[1], e[2],... are the current edges of the depth first search where
     * e[i+1].source() is a descendant of e[i].source().
     */
    private void visitPostorder( Node t, Edge[] e, int[] indices ) {
      int stack = 0;

      Node target;
      Edge f;

      // A node without out-edges is finished at once, because the loop below needs a first
      // out-edge to start from.
      if ( t.outDegree() == 0 ) {
        indices[ t.index() ] = finishCounter++;
        return;
      }
      indices[ t.index() ] = INDEX_ACTIVE;
      e[ stack ] = t.firstOutEdge();

      while ( stack >= 0 ) {

        f = e[ stack ];

        target = f.target();

        int targetIndex = target.index();
        // A target that is not new is either active (a back edge, so a cycle) or already finished;
        // in both cases it is skipped, so cycles never cause a revisit.
        if ( indices[ targetIndex ] == INDEX_NEW ) {

          if ( target.outDegree() == 0 ) {
            indices[ targetIndex ] = finishCounter++;
            // The target is finished at once without a stack push; the same edge is examined again
            // on the next pass, finds the target no longer new, and then advances.
            continue;
          }
          indices[ targetIndex ] = INDEX_ACTIVE;
          // The stack depth can reach at most the number of nodes, since each node is pushed once
          // while active; e therefore needs N() slots.
          e[ ++stack ] = target.firstOutEdge();
          continue;
        }

        Edge next = f.nextOutEdge();
        if ( next == null ) {
          // The source is numbered only after its last out-edge, so every node gets a higher
          // number than all nodes it reaches first, except along back edges.
          indices[ f.source().index() ] = finishCounter++;
          stack--;
          continue;
        }
        e[ stack ] = next;

      }
    }

    /**
     * Sets Node states according the postorder of the Nodes reached from t,
     * using e as stack of current edges, where e[0] is a start edge and
     * e[1], e[2],... are the current edges of the depth first search where
     * e[i+1].source() is a descendant of e[i].source(). The finished Nodes
     * will appear in NodeList result.
     */
    private void visitPostorderList( Node t, Edge[] e, byte[] state, NodeList result ) {
      int stack = 0;

      Node target;
      Edge f;

      // A node without out-edges is added at once, because the loop below needs a first out-edge
      // to start from.
      if ( t.outDegree() == 0 ) {
        state[ t.index() ] = STATE_DONE;
        result.add( t );
        return;
      }
      state[ t.index() ] = STATE_ACTIVE;
      e[ stack ] = t.firstOutEdge();

      while ( stack >= 0 ) {

        f = e[ stack ];
        target = f.target();

        int targetIndex = target.index();
        if ( state[ targetIndex ] == STATE_NEW ) {

          // The target is added to the result immediately; the same edge is then checked again and
          // advances, since its target is no longer new.
          if ( target.outDegree() == 0 ) {
            state[ targetIndex ] = STATE_DONE;
            result.add( target );
            continue;
          }
          state[ targetIndex ] = STATE_ACTIVE;
          e[ ++stack ] = target.firstOutEdge();
          continue;
        }

        Edge next = f.nextOutEdge();
        if ( next == null ) {
          // The source is appended only after all of its out-edges are handled, which gives the
          // postorder of the list.
          state[ f.source().index() ] = STATE_DONE;
          result.add( f.source() );
          stack--;
          continue;
        }
        e[ stack ] = next;

      }
    }
  }
}
