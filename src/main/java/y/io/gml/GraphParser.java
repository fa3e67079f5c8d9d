/*
 * Fills a Graph2D while parsing a graph section, and once the section ends it resizes nodes whose
 * width or height equals Math.PI. The defaultnodesize attribute does two things. It pushes that
 * Math.PI size into the node graphics parser, and it picks the resize mode in end. With
 * "labelsize", such nodes are fitted to their first label plus insets and minimums; any other
 * value sets them to 300. The id maps start empty and are handed to other parsers through the
 * getters.
 */
package y.io.gml;

import java.util.HashMap;
import java.util.Map;

import y.base.NodeCursor;
import y.view.Graph2D;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * Extends <code>ItemParser</code> for a graph section: after parsing,
 * nodes without explicit size get their default size or are fitted
 * to their labels.
 */
public class GraphParser extends ItemParser 
{
  protected Graph2D graph;
  /**
   * Node and edge lookups keyed by GML id, created empty in the constructor and shared through
   * getId2Node and getId2Edge.
   */
  protected Map id2Node;
  protected Map id2Edge;
	
  /**
   * Creates a parser that fills the given <code>Graph2D</code>.
   */
	
  public GraphParser(Graph2D graph)
  {
  	super();
  	this.graph = graph;
  	id2Node = new HashMap();
  	id2Edge = new HashMap();
  }
    
  public Object getItem()
  {
    return graph;
  }

  public Map getId2Edge()
  {
    return id2Edge;
  }

  public Map getId2Node()
  {
    return id2Node;
  }

  public void addAttribute(String key, Object value)
  {
    super.addAttribute(key,value);
    // Runs after the value is stored. It only reaches a graphics parser already registered under
    // node, then graphics, and sets its defaultSize to Math.PI, the value hasDefaultWidth and
    // hasDefaultHeight test for.
    if( "defaultnodesize".equalsIgnoreCase(key) ) {
      if( childMap.get("node") instanceof ItemParser ) {
        Object g = ((ItemParser)childMap.get("node")).childMap.get("graphics");
        if( g instanceof NodeGraphicsParser ) {
          ((NodeGraphicsParser)g).defaultSize = new Double(Math.PI);
        }
      }
    }
  }
    
  public void end()
  {
    final boolean TESTING = ItemParser.debugFlag;
    String fitNodesToLabels = getString("defaultnodesize");
    // Mode 1 is chosen only for "labelsize" in any letter case; a missing, empty or other value
    // leaves mode 0, the fixed 300 size.
    int mode = 0;
    if( fitNodesToLabels != null && fitNodesToLabels.length() > 0 ) {
      if( "labelsize".equalsIgnoreCase(fitNodesToLabels) ) {
        mode=1;
      }
    }
    double insetsVertical, insetsHorizontal, minNodeWidth, minNodeHeight; 
    // Each inset and minimum falls back to 5.0 when the attribute is absent.
    insetsHorizontal = getDouble("defaultnodeinsetshorizontal", 5.0);
    insetsVertical = getDouble("defaultnodeinsetsvertical", 5.0);
    minNodeWidth = getDouble("defaultnodeminwidth", 5.0);
    minNodeHeight = getDouble("defaultnodeminheight", 5.0);
    
    NodeCursor nc = graph.nodes(); 
    while( nc.ok() ) {
      NodeRealizer nr = graph.getRealizer( nc.node() );
      if(TESTING) return;
      if( nr != null ) {
        boolean noHeight = hasDefaultHeight(nr);
        boolean noWidth = hasDefaultWidth(nr);      
        switch(mode) {
          case 1:
            // Passing the negations means fitNodeToLabel recomputes exactly those dimensions that
            // equal Math.PI, while explicitly given sizes stay.
            fitNodeToLabel(nr, !noWidth, !noHeight,
                           insetsHorizontal, insetsVertical,
                           minNodeWidth, minNodeHeight);
            break;
          default:
            if( noHeight ) {
              applyDefaultHeight(nr);
            }
            if( noWidth ) {
              applyDefaultWidth(nr);
              if(TESTING) {
                  fitNodeToLabel(nr, !noWidth, !noHeight,
                                 insetsHorizontal, insetsVertical,
                                 minNodeWidth, minNodeHeight);
              }
            }
            break;
        }
      } 
      nc.next();
      if(TESTING) break;
    }
    super.end();
  }
  
  void fitNodeToLabel(NodeRealizer nr, boolean fitW, boolean fitH,
                      double insetsHorizontal, double insetsVertical,
                      double minNodeWidth, double minNodeHeight)
  {
    // A node without labels keeps its current size, even a Math.PI one.
    if( nr.labelCount() < 1 ) 
      return;
    NodeLabel nl = nr.getLabel();
    if( !fitW ) {
      // Example: a label 30 wide with horizontal inset 5 gives 40; with defaultnodeminwidth 60 the
      // minimum wins and the width becomes 60.
      double labelWidth = nl.getWidth()+2*insetsHorizontal;
      if( labelWidth < minNodeWidth ) {
        labelWidth = minNodeWidth;
      }
      nr.setWidth( labelWidth );
    }
    if( !fitH ) {
      double labelHeight = nl.getHeight()+2*insetsVertical;
      if( labelHeight < minNodeHeight ) {
        labelHeight = minNodeHeight;
      }
      nr.setHeight( labelHeight );
    }
  }
  
  boolean hasDefaultHeight(NodeRealizer nr)
  {
    // Exact comparison, so only a height of exactly Math.PI counts as not given.
    return nr.getHeight() == Math.PI;
  }
  
  boolean hasDefaultWidth(NodeRealizer nr)
  {
    return nr.getWidth() == Math.PI;
  }
  
  void applyDefaultWidth(NodeRealizer nr)
  {
    // The fixed size mode 0 gives to any dimension still at Math.PI.
    nr.setWidth( 300 );
  }
  
  void applyDefaultHeight(NodeRealizer nr)
  {
    nr.setHeight( 300 );
  }
}
