package y.layout;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Sample implementation of a dynamic node label model.
 * This labeling model places a label near the given node. The
 * actual position is computed dynamically taking into account the actual 
 * bounding box of the node.
 * The label location is computed from average local edge vectors which are 
 * negated for the actual computation.
 */
public class EdgeOppositeNodeLabelModel implements NodeLabelModel{
	/**
	 * The model is bound to one node of one graph; the NodeLayout passed to getLabelPlacement only
	 * supplies the default center.
	 */
	private LayoutGraph graph;
	private Node node;

	private boolean computing;

	public EdgeOppositeNodeLabelModel(LayoutGraph graph, Node node)
	{
		this.graph = graph;
		this.node = node;
	}

	public Object getDefaultParameter() {
		return null;
	}
  
	  public YPoint getLabelPlacement(YDimension labelSize, NodeLayout nl, Object param) {
		    //default position: the center of the node
		    double x = nl.getX()+(nl.getWidth()-labelSize.getWidth())/2;
		    double y = nl.getY()+(nl.getHeight()-labelSize.getHeight())/2;
		    Node n = node;
		    //use opposite edge strategy only if not already computing
		    //and this node has edges
		    if(!computing && n != null && n.degree() > 0) {
		      // The flag is set before the loop and cleared in finally, so a re-entrant call
		      // during this computation falls back to the centered position instead of recursing,
		      // even if an exception is thrown.
		      computing = true;//avoid endless recursion
		      try {
		        double dx = 0;
		        double dy = 0;
		        for(EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
		          Edge e = ec.edge();
		          Node opp = e.opposite(n);
		          dx += graph.getCenterX(n)-graph.getCenterX(opp);
		          dy += graph.getCenterY(n)-graph.getCenterY(opp);
		        }
		        // Averaging over degree gives the mean vector from the neighbours toward this
		        // node; a self-loop adds a zero vector but still counts in the divisor.
		        dx /= n.degree();
		        dy /= n.degree();
		        //radius = node diagonal length + 10
		        double r = Math.sqrt(
		            graph.getHeight(n)*graph.getHeight(n)+
		            graph.getWidth(n)*graph.getWidth(n))+10;
		    	// When the neighbour vectors cancel out, the label stays centered to avoid
		    	// dividing by a zero length.
		    	if(dx != 0 || dy != 0)
		    	{  
		    		//calculate label position 
		    		double sc = Math.sqrt(dx*dx+dy*dy);
		    		// The unit direction is scaled to r; for a 30x40 node r is 50+10 = 60, so the
		    		// label moves 60 away from the center, opposite the average edge direction.
		    		x += dx*r/sc;
		    		y += dy*r/sc;
		    	}
		      } finally {
		        computing = false;
		      }

		    }
		    return new YPoint(x,y);
		  }
  
  public Object createModelParameter(YRectangle box, NodeLayout nl) {
    return null;
  }

  /**
   * Only one candidate is offered, and its parameter is null, matching createModelParameter.
   */
  public YList getLabelCandidates(NodeLabelLayout ll, NodeLayout owner)
  {
    //Actually many other candidates are imaginable.
    //However, in this example we only return the computed label candidate 
    YList candidates = new YList();
    candidates.add(new NodeLabelCandidate(
        getLabelPlacement(ll.getBox(),owner,null),ll.getBox(),null,ll));
    return candidates;
  }
}
