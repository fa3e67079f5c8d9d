package y.io.gml;

import java.io.IOException;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.view.Graph2D;

/**
 * This writes a Graph2D to a GMLEncoder section.
 */
public class GraphObjectEncoder implements ObjectEncoder 
{
  private ObjectEncoder nodeEncoder;
  private ObjectEncoder edgeEncoder;
  
  /**
   * Creates a new GraphEncoder without node and edge encoders.
   */	
  public GraphObjectEncoder()
  {
    this(null, null);
  }
  
  /**
   * Creates a new GraphEncoder, with explicitly 
   * given encoders for nodes and edges.
   */	
  public GraphObjectEncoder(ObjectEncoder nodeEncoder, ObjectEncoder edgeEncoder)
  {
    this.nodeEncoder = nodeEncoder;
    this.edgeEncoder = edgeEncoder;
  }
  
  /* (non-Javadoc)
   * @see y.io.gml.ObjectEncoder#encode(java.lang.Object, y.io.gml.GMLEncoder)
   */
  public void encode(Object graph, GMLEncoder out) throws IOException 
  {
    final boolean TESTING = ItemParser.debugFlag;
    // Every graph section is written with an empty label and marked directed, whatever the graph
    // holds.
    final Graph2D g = (Graph2D) graph;
    out.addAttribute("label", "");
    out.addAttribute("directed", 1);
  	int nodeCount = 0;
  		
    // All nodes are written before any edge, so a reader meets each node section before the edges
    // that follow it. A null node or edge encoder skips those sections entirely.
    if( nodeEncoder != null ) {
  		for(NodeCursor nc1 = g.nodes(); nc1.ok(); nc1.next() ) {
  			nodeCount++;
  			Node aNode = nc1.node();
        // Each node gets its own "node" section, and the node encoder writes only inside it.
        out.beginSection("node");
        nodeEncoder.encode(aNode, out);
        out.endSection();
        if(TESTING) return;
  		}
  	}
  	
    if( edgeEncoder != null ) {
  		for(EdgeCursor ec1 = g.edges(); ec1.ok(); ec1.next() ) {
        Edge anEdge = ec1.edge();
        out.beginSection("edge");
        edgeEncoder.encode(anEdge, out);
        out.endSection();
        if(TESTING) return;
  		}
  	}
  }

  /**
   * @return Returns the edgeEncoder.
   */
  public ObjectEncoder getEdgeEncoder()
  {
    return edgeEncoder;
  }
  /**
   * @param edgeEncoder The edgeEncoder to set.
   */
  public void setEdgeEncoder(ObjectEncoder edgeEncoder)
  {
    this.edgeEncoder = edgeEncoder;
  }
  /**
   * @return Returns the nodeEncoder.
   */
  public ObjectEncoder getNodeEncoder()
  {
    return nodeEncoder;
  }
  /**
   * @param nodeEncoder The nodeEncoder to set.
   */
  public void setNodeEncoder(ObjectEncoder nodeEncoder)
  {
    this.nodeEncoder = nodeEncoder;
  }
}
