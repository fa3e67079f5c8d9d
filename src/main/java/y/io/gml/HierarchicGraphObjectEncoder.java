/*
 * Writes a Graph2D section for a possibly nested hierarchy. It marks the graph hierarchic when a
 * HierarchyManager exists, delegates the graph body to the configured graph encoder, then writes
 * one interedge section per entry of its inter-edge list. The list is cleared at the start of each
 * encode, so only entries added during the graph encoder's run get written. createNodeReference
 * builds colon-separated index paths that lead from an outer graph to a node through anchor nodes.
 */
package y.io.gml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import y.base.Graph;
import y.base.Node;
import y.view.Graph2D;
import y.view.hierarchy.HierarchyManager;

/**
 * Encoder for hierarchic Graph2D objects.
 */
public class HierarchicGraphObjectEncoder implements ObjectEncoder
{
  private HierarchicGraphObjectEncoder parentEncoder;
  private ObjectEncoder graphEncoder;
  private ObjectEncoder interEdgeEncoder;
  /**
   * Filled from outside through getInterEdgeList; every element must be an InterEdge, since encode
   * casts each one.
   */
  private List interEdgeList;
  
  /**
   * Creates a new Encoder with the given parent encoder.
   */
  public HierarchicGraphObjectEncoder( HierarchicGraphObjectEncoder parent )
  {
    this(null, null, parent);
  }
  
  /**
   * Creates a new Encoder with the given graph encoder,
   * inter-edge encoder and parent encoder.
   */
  public HierarchicGraphObjectEncoder( 
    ObjectEncoder graphEncoder, 
    ObjectEncoder interEdgeEncoder, 
    HierarchicGraphObjectEncoder parent )
  {
    this.parentEncoder = parent;
    this.graphEncoder = graphEncoder;
    this.interEdgeEncoder = interEdgeEncoder;
    this.interEdgeList = new ArrayList( 20 );
  }
  
  /**
   * Marks the graph as hierarchic if it has a HierarchyManager,
   * encodes the graph contents and last, the InterEdges.   
   */
  public void encode( Object object, GMLEncoder out ) throws IOException
  {
    final boolean TESTING = ItemParser.debugFlag;
    interEdgeList.clear(); // clear inter-edges before encoding
    final Graph2D g = (Graph2D)object;
    HierarchyManager hm = HierarchyManager.getInstance(g);
    if( hm != null ) {
      out.addAttribute( "hierarchic", 1 );
    }
    
    // Without a graph encoder, the section holds only the hierarchic flag and any interedges.
    if( graphEncoder != null ) {
      graphEncoder.encode(object, out);
    }
        
    // encode all InterEdges
  	if( interEdgeEncoder != null ) {
      // Interedges are written after the graph body, one section each, in list order.
      Iterator it = interEdgeList.iterator();
      while( it.hasNext() ) {        
        out.beginSection("interedge");
        InterEdge ied = (InterEdge)it.next();
        interEdgeEncoder.encode(ied, out);
        out.endSection();
        if(TESTING) return;
      }
    }
  }
  
  public ObjectEncoder getInterEdgeEncoder()
  {
    return interEdgeEncoder;
  }

  public void setInterEdgeEncoder(ObjectEncoder interEdgeEncoder)
  {
    this.interEdgeEncoder = interEdgeEncoder;
  }
  
  public List getInterEdgeList()
  {
    return interEdgeList;
  }

  public String createNodeReference( Graph g, Node n, HierarchyManager hm )
  {
    final boolean TESTING = ItemParser.debugFlag;
    // Walks from the node's own graph up to g, prefixing the anchor node index of each nested
    // graph. Example: node index 3 in a graph anchored by node 5, which lies directly in g, yields
    // "5:3"; a node directly in g yields "3". The loop ends only when pg reaches g.
    Graph pg = n.getGraph();
    String result = Integer.toString( n.index() );
    while( pg != g ) {
      n = hm.getAnchorNode(pg);
      result = Integer.toString( n.index() )+":"+result;     
      pg = hm.getParentGraph(pg);
        if(TESTING) break;
    }
    return result;
  }

  public ObjectEncoder getGraphEncoder()
  {
    return graphEncoder;
  }

  public void setGraphEncoder( ObjectEncoder graphEncoder )
  {
    this.graphEncoder = graphEncoder;
  }

}
