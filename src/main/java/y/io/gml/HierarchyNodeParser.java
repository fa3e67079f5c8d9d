/*
 * Parses one node section of a hierarchic GML graph and yields a folder node, a group node, or the
 * plain node from the inherited parser. A nested graph section at level 0 creates a folder node at
 * once and registers a graph parser for its inner graph in the owning HierarchicGraphParser, keyed
 * by the node's id. A graphUrl attribute instead loads the inner graph from a file in end. For
 * folder and group nodes, the parsed realizer is copied onto the node, then its border insets,
 * label fitting and closed state are set. A gid attribute adds the resulting node to the parent's
 * gid2ChildMap.
 */
package y.io.gml;

import java.io.IOException;
import java.util.Map;

import y.base.Node;
import y.base.NodeList;
import y.geom.YInsets;
import y.io.GMLIOHandler;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;
import y.view.hierarchy.GroupFeature;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/**
 * Extends the <code>NodeParser</code> by the possibility to create
 * folder nodes and group nodes.
 */
public class HierarchyNodeParser extends NodeParser
{
  protected ParserFactory parserFactory;
  /**
   * Holds the folder or group node made for the current section; when non-null, getItem returns it
   * instead of the NodeParser result.
   */
  protected Node folderNode;
  
  protected HierarchicGraphParser parent;
  public HierarchyNodeParser(Graph2D graph, Map id2Node, HierarchicGraphParser parent, ParserFactory pf)
  {
    super(graph, id2Node);
    this.parserFactory = pf;
    this.parent = parent;
  }

  /**
   * First calls <code>NodeParser.begin</code>. 
   */
  public void begin() 
  {
  	super.begin();
  	// Reset after super.begin so a node from a previous section is not reused.
  	folderNode = null;
  }
  
  public void beginScope(String key)
  {
    // Only a graph key directly inside the node section counts; without a HierarchyManager the key
    // is passed on as usual.
    if(level==0 && "graph".equals(key)) {
      HierarchyManager hm = HierarchyManager.getInstance(graph);  
      if( hm != null ) {
        // mark as folder node
      	folderNode = hm.createFolderNode(graph);
  
        // create a parser for the inner graph of the folder node
        Graph2D innerGraph = (Graph2D)hm.getInnerGraph(folderNode);
        ItemParser parser = parserFactory.createGraphParser(innerGraph, parent);
        // Keyed by the id value present in attributes when the nested graph starts.
        parent.folderNodeId2Parser.put( attributes.get("id"), parser );
  
        addChild( key, parser );
      }
    }
    super.beginScope(key);
  }
  
  /**
   * Creates a folder node or group node if the attributes describe one,
   * otherwise a plain node, and records its group parent id.
   */
  public void end()
  {
    final boolean TESTING = ItemParser.debugFlag;
    String graphUrl = (String)attributes.get("graphUrl");
    // An embedded graph section takes precedence over graphUrl, because it has already set
    // folderNode.
    if( (graphUrl != null) && (folderNode == null) ) {
    	HierarchyManager hm = HierarchyManager.getInstance(graph);  
    	if( hm != null ) {
        folderNode = graph.createNode();
        // marks as folder node
        hm.convertToFolderNode(folderNode);
        //load the graph into the node
        Graph2D directSubGraph = (Graph2D)hm.getInnerGraph(folderNode);
        try {
          new GMLIOHandler().read(directSubGraph, graphUrl);
        } catch( IOException ioex ) {
          System.err.println("Could not load inner graph "+ioex);
          // drop the folder node again: the node is created as a plain one below
          graph.removeNode(folderNode);
          folderNode = null;
        }
     	}
    }
    
    // Folder branch: copy the parsed realizer if there is one, otherwise keep the node's realizer
    // and only apply the labels.
    if( folderNode != null ) {
      HierarchyManager.getInstance(graph);  
      if( nr != null ) {
      	handleLabels();
        copyRealizer(folderNode, nr);
        configureGroupRealizer( graph.getRealizer(folderNode) );
        if(TESTING) {
          nr = graph.getRealizer(folderNode);
          handleLabels();
        }
      } else {
      	nr = graph.getRealizer(folderNode);
        handleLabels();
      }
      id2Node.put( attributes.get("id"), folderNode );
    } 
    else if( attributes.containsKey("isGroup") 
      && ("1".equals(attributes.get("isGroup")) 
      || getBoolean("isGroup")) ) {
      // Reached when isGroup is the string "1" or reads as true through getBoolean.
      HierarchyManager hm = HierarchyManager.getInstance(graph);  
      // Without a HierarchyManager the isGroup flag has no effect and a plain node is built.
      if(hm!=null) {
        folderNode = hm.createGroupNode(
          hm.getAnchorNode(graph));
        if( nr != null ) {
          handleLabels();
          copyRealizer(folderNode, nr);
          configureGroupRealizer( graph.getRealizer(folderNode) );
          if(TESTING) {
            nr = graph.getRealizer(folderNode);
            handleLabels();
          }
        } else {
          nr = graph.getRealizer(folderNode);
          handleLabels();
        }
        id2Node.put( attributes.get("id"), folderNode );
      } else {
        super.end();
        if(TESTING) super.end();
      }
    } else {
      super.end();
    }

    Object gid = attributes.get("gid");
    // Children are collected per gid in a NodeList that is created for the first child of that
    // gid.
    if( gid != null ) {    	
      NodeList children = (NodeList)parent.gid2ChildMap.get( gid );
      if( children == null ) {
        children = new NodeList();
        parent.gid2ChildMap.put( gid, children );
      }
      children.add( getItem() );
    }  
  }
  
  void configureGroupRealizer(NodeRealizer groupRealizer)
  {
    // A proxy realizer is unwrapped so insets and group settings go to its delegate.
    if(groupRealizer instanceof ProxyShapeNodeRealizer) {
    	groupRealizer = ((ProxyShapeNodeRealizer)groupRealizer).getRealizerDelegate();
    }
    if( groupRealizer instanceof GroupFeature )	{
  		((GroupFeature)groupRealizer).setBorderInsets( 
  			// YInsets takes (top, left, bottom, right)
  			new YInsets( nodeGraphics.getDouble("topBorderInset"),
  			nodeGraphics.getDouble("leftBorderInset"),
  			nodeGraphics.getDouble("bottomBorderInset"),
  			nodeGraphics.getDouble("rightBorderInset") )
  		);
  	}
  	if( groupRealizer instanceof GroupNodeRealizer )	{
  		GroupNodeRealizer gnr = (GroupNodeRealizer)groupRealizer;
  		boolean considerLabels = nodeGraphics.getBoolean("considerLabels");
  		// considerLabels is applied only when true; false leaves the realizer's own setting.
  		if(considerLabels) gnr.setConsiderNodeLabelSize(considerLabels);
  		// Closed for a folder node, open for a group node, since folderNode holds whichever of the
  		// two was created.
  		gnr.setGroupClosed(HierarchyManager.getInstance(graph).isFolderNode(folderNode));
	}
  }
  
  void copyRealizer(Node folderNode, NodeRealizer nr) 
  {
  	final boolean TESTING = ItemParser.debugFlag;
  	// For a proxy, every contained realizer is replaced by a copy built from the parsed one, and
  	// the delegate is re-pointed to the copy made from the old delegate.
  	if( graph.getRealizer(folderNode) instanceof ProxyShapeNodeRealizer ) {
  		ProxyShapeNodeRealizer pnr = (ProxyShapeNodeRealizer)graph.getRealizer(folderNode);
  		NodeRealizer del = pnr.getRealizerDelegate();
  		for( int i = 0; i < pnr.realizerCount(); ++i ) {  			
  			NodeRealizer onr = pnr.getRealizer(i);
  			pnr.setRealizer(i, onr.createCopy(nr) );
  			if( onr == del ) {
  				pnr.setRealizerDelegate(pnr.getRealizer(i));
            }
            if(TESTING) return;
  		}
  	} else {  		
        // Otherwise the node's single realizer is replaced by the copy its current realizer
        // creates from the parsed one.
        graph.setRealizer( folderNode, graph.getRealizer(folderNode).createCopy(nr) );
  	}
  }
  
  /**
   * Returns the folder or group node if one was created,
   * otherwise the item of the <code>NodeParser</code>.
   */
  public Object getItem()
  {
    if( folderNode != null ) {
      return folderNode;
    } else {
    	return super.getItem();
    }
  }
}
