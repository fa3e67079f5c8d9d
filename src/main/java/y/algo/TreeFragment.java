/*
 * Holds a group of nodes and edges with an optional anchor node, so the group can be hidden from
 * and restored to a graph as a unit, checked for tree shape by counting, and written as the owner
 * of its edges into an EdgeMap.
 */
package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

class TreeFragment {
  NodeList nodeList;
  EdgeList edgeList;
  Node anchor;

  TreeFragment() {
    nodeList = new NodeList();
    edgeList = new EdgeList();
  }


  void setAnchor( Node n ) {
    anchor = n;
  }


  Node getAnchor() {
    return anchor;
  }


  void addNode( Node n ) {
    nodeList.addLast( n );
  }


  void addEdge( Edge e ) {
    edgeList.addLast( e );
  }


  void hideAll( Graph g ) {
    // The stop flag is read once here, so a change to it after this line does not end the loops.
    boolean stop = GraphConnectivity.stopped;
    for ( EdgeCursor ec = edgeList.edges(); ec.ok() && !stop; ec.next() ) {
      g.hide( ec.edge() );
    }
    for ( NodeCursor nc = nodeList.nodes(); nc.ok() && !stop; nc.next() ) {
      g.hide( nc.node() );
    }
  }


  void unhideAll( Graph g ) {
    boolean stop = GraphConnectivity.stopped;
    // Nodes are restored before edges because an edge can only return once both of its endpoints
    // are back in the graph.
    for ( NodeCursor nc = nodeList.nodes(); nc.ok() && !stop; nc.next() ) {
      g.unhide( nc.node() );
    }
    for ( EdgeCursor ec = edgeList.edges(); ec.ok() && !stop; ec.next() ) {
      g.unhide( ec.edge() );
    }
  }


  /**
   * Checks only the counts, so three nodes and two edges pass even if the edges do not connect
   * those nodes.
   */
  boolean isTree() {
    return ( ( edgeList.size() + 1 ) == nodeList.size() );
  }


  void assignEdges( NodeMap markedNodes, EdgeMap edgeAssign ) {
    boolean stop = GraphConnectivity.stopped;
    for ( EdgeCursor ec = edgeList.edges(); ec.ok() && !stop; ec.next() ) {
      Edge e = ec.edge();
      if ( markedNodes.getBool( e.source() ) || markedNodes.getBool( e.target() ) ) {
        edgeAssign.set( e, this );
      }
    }
  }


  EdgeCursor edges() {
    return edgeList.edges();
  }

}
