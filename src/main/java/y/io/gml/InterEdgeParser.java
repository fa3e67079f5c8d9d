package y.io.gml;

import java.util.Map;

import y.base.Edge;
import y.base.Node;
import y.util.D;
import y.view.Graph2D;
import y.view.hierarchy.HierarchyManager;

/**
 * Parser for an inter edge object from a GML file.
 */
public class InterEdgeParser extends ItemParser
{
  private Graph2D graph;
  private Map nodeIdMap;
  
  private Edge representativeEdge;
  private HierarchicGraphParser parser;
  
  /**
   * Creates a new <code>InterEdgeParser</code> instance
   * with a reference to the GML parser's IDs.
   * 
   * @param graph destination graph.
   * @param nodeIdMap map for Integer-to-Node references
   * @param parser the hierarchic graph parser used to resolve node and edge ids
   */
  public InterEdgeParser( Graph2D graph, Map nodeIdMap, HierarchicGraphParser parser ) 
  {
    super();    
    this.graph = graph;
    this.nodeIdMap = nodeIdMap;
    this.parser = parser;
  }

  public void end()
  {
    try {     
      String source = (String)attributes.get( "sourcePath" );
      String target = (String)attributes.get( "targetPath" );
      // Without a "representative" attribute the id is -1, which id2Edge normally does not
      // contain.
      int representativeEdgeId = getInt("representative", -1);
      // Both paths are required; without them no inter-edge is created.
      if (source == null || target == null) {
      	System.out.println( "Could not find source or target for " + source 
      	  + " and " + target );
        return;
      }
      //create inter-edges object for graphs.
      HierarchyManager hm = HierarchyManager.getInstance(graph);
      if(hm==null) return;
      
      Node sourceNode = findNode(source, parser);
      Node targetNode = findNode(target, parser);
      if( sourceNode == null || targetNode == null ) return;
      // The representative edge must already be parsed and stored in id2Edge under an Integer key.
      // It is converted into the inter-edge between the resolved nodes.
      Edge representative = (Edge)parser.id2Edge.get( new Integer(representativeEdgeId) );
      if( representative == null ) {
        D.bug(this, 2, "Did not find representative edge " + representativeEdgeId);
        System.out.println( "Did not find representative edge " + representativeEdgeId);
        return;
      }
      hm.convertToInterEdge( 
        representative, sourceNode, targetNode ); 
      
      this.representativeEdge = representative;
    } 
    catch( NumberFormatException nfe ) {
      D.show( nfe );
    }   
  }

  /**
   * Resolves a ':'-separated path of node ids to a node.
   * @param path the node path
   * @param parser the parser the path starts at
   * @return the node, or <code>null</code> if a folder node parser is missing
   */
  protected Node findNode( String path, HierarchicGraphParser parser )
  {
    // The path format matches createNodeReference. For example, "4:2" takes the parser registered
    // for folder node 4 and then looks up node 2 there.
    int idx = path.indexOf(':');
    if( idx < 0 ) {
      // no ':' found and path refers to a node in parser
      Integer currentNodeId = new Integer(path);
      return (Node)parser.id2Node.get( currentNodeId );
    } else {
      // path leads through an interior folder node
      String next = path.substring(0, idx);
      String rest = path.substring(idx+1);
      
      // recurse to next folder node
      Integer currentNodeId = new Integer(next);
      HierarchicGraphParser p = (HierarchicGraphParser)parser.folderNodeId2Parser.get(currentNodeId);
      if( p == null ) {
        D.bug( this, 2, "Did not find parser for node "+currentNodeId+" in "+parser );
        return null;
      }
      return findNode( rest, p );
    }  
  }
  
  public Object getItem()
  {
    return representativeEdge;
  }
}
