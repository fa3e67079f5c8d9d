package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.algo.Bfs;
import y.algo.Dfs;
import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YRectangle;
import y.util.Maps;

/** 
 * This stage reverses edges around a call to the core layouter. All edges are reversed, unless a
 * DataProvider with key {@link #REVERSE_EDGES_DPKEY} is found in the graph, in which case only the
 * edges specified by this DataProvider are reversed during layout. Port constraint and group id
 * data providers are adjusted to the reversed edges and restored afterwards.
 */
public class EdgeReversalStage extends AbstractLayoutStage
{
  /**
   * This DataProvider key can be used to provide a DataProvider specifying the edges that shall be reversed.
   */
  public static final Object REVERSE_EDGES_DPKEY = "y.layout.EdgeReversalStage.REVERSE_EDGES_DPKEY";

  public EdgeReversalStage()
  {
    this(null);
  }

  public EdgeReversalStage(final Layouter layouter)
  {
    super(layouter);
  }

    
  public boolean canLayout(final LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  public void doLayout(final LayoutGraph graph)
  {
    DataProvider sSourcePort = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    DataProvider sTargetPort = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    DataProvider sSourceGroup = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider sTargetGroup = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    
    //    save port constraint DataProviders, perform layout, restore data providers
    graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    graph.removeDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    DataProvider reverseSelection;
    // With a selection provider, each edge's port and group data is copied into fresh maps,
    // swapped between source and target keys only for edges that will be reversed.
    if ((reverseSelection = graph.getDataProvider(REVERSE_EDGES_DPKEY)) != null) {
      Map nsourcePort = new HashMap();
      Map ntargetPort = new HashMap();
      Map nsourceGroup = new HashMap();
      Map ntargetGroup = new HashMap();
      
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        if (reverseSelection.getBool(e)) {
          collectEdgeData(e, sSourcePort, ntargetPort);
          collectEdgeData(e, sTargetPort, nsourcePort);
          collectEdgeData(e, sSourceGroup, ntargetGroup);
          collectEdgeData(e, sTargetGroup, nsourceGroup);
        } else {
          collectEdgeData(e, sSourcePort, nsourcePort);
          collectEdgeData(e, sTargetPort, ntargetPort);
          collectEdgeData(e, sSourceGroup, nsourceGroup);
          collectEdgeData(e, sTargetGroup, ntargetGroup);
        }
      }
      // A provider is registered only when at least one edge had data, so the core layouter sees
      // no provider rather than an empty one.
      if (!nsourcePort.isEmpty())
		{
		  graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, Maps
				.createEdgeMap(nsourcePort));
		}
      if (!ntargetPort.isEmpty())
		{
		  graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, Maps
				.createEdgeMap(ntargetPort));
		}
      if (!nsourceGroup.isEmpty())
		{
		  graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, Maps
				.createEdgeMap(nsourceGroup));
		}
      if (!ntargetGroup.isEmpty())
		{
		  graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, Maps
				.createEdgeMap(ntargetGroup));
		}
    } else
    {
      //	all edges are reversed, so swap source and target data.
      if (sSourcePort != null) {
		graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, sSourcePort);
	}
      if (sTargetPort != null) {
		graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sTargetPort);
	}
      if (sSourceGroup != null) {
		graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, sSourceGroup);
	}
      if (sTargetGroup != null) {
		graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, sTargetGroup);
	}
    }
      

    // Data providers must be rearranged before this call, because they are keyed by edge and the
    // reversal swaps which end is the source.
    reverseEdges(graph);
    
    doLayoutCore(graph);
    
    // The second reversal restores the original directions; it reads the same REVERSE_EDGES_DPKEY
    // provider, so that provider must not change during the core layout.
    reverseEdges(graph);

    // The temporary providers are removed before the saved originals are put back, so keys that
    // had no provider end up with none.
    graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    graph.removeDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    if (sSourcePort != null) {
		graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sSourcePort);
	}
    if (sTargetPort != null) {
		graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, sTargetPort);
	}
    if (sSourceGroup != null) {
		graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, sSourceGroup);
	}
    if (sTargetGroup != null) {
		graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, sTargetGroup);
	}
  }
  
  /**
   * Reverses edges in the given graph, as indicated by the data provider
   * that may be associated with the graph under the key {@link #REVERSE_EDGES_DPKEY}.
   */
  public void reverseEdges(final LayoutGraph graph) {
	DataProvider reverseSelection =
		graph.getDataProvider(REVERSE_EDGES_DPKEY);
	if (reverseSelection == null) {
	  //without a data provider, all edges are reversed
	  for (EdgeCursor ec = graph.edges();ec.ok();ec.next()) {
		reverseEdge(graph, ec.edge());
	  }
	} else {
	  for (EdgeCursor ec = graph.edges();ec.ok();ec.next()) {
		if (reverseSelection.getBool(ec.edge())) {
		  reverseEdge(graph, ec.edge());
		}
	  }
	}
  }
	
  /**
   * Reverses the given <code>edge</code> i.e. changes the direction of the edge in the given <code>graph</code>, and also
   * changes the parameters of all corresponding edge labels, so the
   * layout on the edge is restored after reversing the underlying edge.
   */
  public void reverseEdge(final LayoutGraph graph, final Edge edge)
  {
	//reverse the label layouts
	final EdgeLabelLayout[] els = graph.getEdgeLabelLayout(edge);
	//save the labels' boxes, so they don't change during reverseEdge ...
	final YRectangle[] boxes = new YRectangle[els.length];
    // Boxes are captured before the edge flips, because the label models compute parameters
    // relative to source and target, which swap.
    for(int i = 0;i<els.length;++i)
    {
        boxes[i] = els[i].getBox();
    }
    //reverse the edge    
    graph.reverseEdge(edge);
	LayoutTool.reverseEdgeLayout(graph.getLayout(edge));
    for(int i = 0;i<els.length;++i)
    {
        // Recomputing each parameter from the saved box against the reversed layout keeps every
        // label where it was drawn.
        els[i].setModelParameter(els[i].getLabelModel().createModelParameter(boxes[i],
                                                                             graph.getEdgeLayout(edge),
                                                                             graph.getNodeLayout(edge.source()),
                                                                             graph.getNodeLayout(edge.target())));
    }
  }
    
	/**
	 * Identifies reversed edges in the supplied <code>graph</code> and marks them in the supplied
	 * <code>reversedEdges</code> acceptor. An edge counts as reversed if its source lies in a deeper
	 * BFS layer than its target, with layers computed from the <code>rootNode</code>.
	 */
  public static void findReversedTreeEdges(final LayoutGraph graph, final Node rootNode, final DataAcceptor reversedEdges) {
	// A null root, or a root from another graph, is rejected before any BFS layering.
	if (rootNode == null || rootNode.getGraph() != graph) {
      throw new IllegalArgumentException("Root node does not belong to graph");
	}
	// Layer ids are stored in an array indexed by node index, so node indices must be contiguous
	// from zero.
	final NodeMap layerId = Maps.createIndexNodeMap(new int[graph.nodeCount()]);
	Bfs.getLayers(graph, new NodeList(rootNode), false, layerId);
	//traverse edges in undirected mode
	final Dfs dfs = new Dfs() {
	  protected void preTraverse(Edge e, Node v, boolean d) {
		if (layerId.getInt(e.source()) > layerId.getInt(e.target())) {
		  reversedEdges.setBool(e, true);
		}
	  }
	};
	// Undirected traversal follows edges regardless of direction, so edges pointing back toward
	// the root are still visited and tested.
	dfs.setDirectedMode(false);
	dfs.setLookFurtherMode(false);
	dfs.start(graph, rootNode);
  }
  
  /**
   * A missing provider or a null value leaves the map without an entry for that edge.
   */
  private static void collectEdgeData(Edge e, DataProvider source, Map edgeData) {
	if (source != null) {
	  final Object object = source.get(e);
	  if (object != null) {
		edgeData.put(e, object);
	  }
	}
  }
}
