/*
 * Writes a node's attributes for a hierarchy-aware GML file. The optional plain node encoder runs
 * first. Then, if the node's graph has a HierarchyManager, a folder node gets a nested graph
 * section written by a fresh encoder from the factory, and a group node gets isGroup. A node whose
 * parent is not a folder gets gid set to the parent's index.
 */
package y.io.gml;

import java.io.IOException;

import y.base.Node;
import y.view.Graph2D;
import y.view.hierarchy.HierarchyManager;

/**
 * Encodes NodeObject information and hierarchy attributes.
 */
public class HierarchyNodeObjectEncoder implements ObjectEncoder
{
  private HierarchicGraphObjectEncoder hierarchicGraphEncoder;
  private ObjectEncoder nodeEncoder;
  private HierarchicGraphEncoderFactory hierarchicEncoderFactory;

  public HierarchyNodeObjectEncoder( HierarchicGraphObjectEncoder hierarchicGraphEncoder, 
                                     HierarchicGraphEncoderFactory hierarchicEncoderFactory )
  {
    this( null, hierarchicGraphEncoder, hierarchicEncoderFactory );
  }

  public HierarchyNodeObjectEncoder( ObjectEncoder nodeEncoder,
                                     HierarchicGraphObjectEncoder hierarchicGraphEncoder, 
                                     HierarchicGraphEncoderFactory hierarchicEncoderFactory )
  {
    this.hierarchicGraphEncoder = hierarchicGraphEncoder;
    this.hierarchicEncoderFactory = hierarchicEncoderFactory;
    this.nodeEncoder = nodeEncoder;
  }

  /* (non-Javadoc)
   * @see y.io.gml.ObjectEncoder#encode(java.lang.Object, y.io.gml.GMLEncoder)
   */
  public void encode(Object object, GMLEncoder out) throws IOException
  {
    if( nodeEncoder != null ) {
      nodeEncoder.encode(object, out);
    }    
    Node n = (Node)object;
    HierarchyManager hm = HierarchyManager.getInstance((Graph2D)n.getGraph());
    if( hm != null ) {
      if( hm.isFolderNode(n) ) { 
        final Graph2D foldergraph = (Graph2D)hm.getInnerGraph(n);       
        out.beginSection("graph");
        // The factory builds a new encoder with a null parent for each folder, so each inner graph
        // is written by its own encoder instance.
        hierarchicEncoderFactory.createGraphEncoder(null).encode(foldergraph, out);
      	out.endSection();
      } else if( hm.isGroupNode(n) ) {
        out.addAttribute( "isGroup", true );
      }
      Node parent = hm.getParentNode(n);
      // Children of folder nodes get no gid; they are written inside the folder's nested graph
      // section instead.
      if( parent != null && !hm.isFolderNode( parent ) ) {
        out.addAttribute( "gid", parent.index() );
      }
    }
  }

}
