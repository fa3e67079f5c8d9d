package y.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;

import y.algo.Bfs;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.ComponentLayouter;
import y.layout.Layouter;
import y.layout.MinNodeSizeStage;
import y.layout.PortConstraintKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.GraphCopier;
import y.util.GraphCopier.CopyFactory;
import y.util.Maps;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/**
 * Base class which manages a view graph that presents a (local)
 * part of a model graph (also known as a <em>local view</em>).
 * Subclasses determine which part of the model graph is shown by
 * implementing {@link #buildViewGraph()}, which is invoked by
 * {@link #updateViewGraph()}.
 */
public abstract class LocalViewCreator {
  private Layouter layouter;
  
  /**
   * Creates a new instance of <code>LocalViewCreator</code>.
   */
  protected LocalViewCreator() {
    // This calls an overridable method from the constructor, so subclass fields are not yet
    // initialised when an override runs. The overrides shown here use none.
    layouter = createDefaultLayouter();
  }
  
  /**
   * Returns the {@link y.layout.Layouter} that will be used to layout
   * the view graph (if any) after it has been rebuild.
   * @see #setLayouter(y.layout.Layouter)
   */
  public Layouter getLayouter() {
    return layouter;
  }
  
  /**
   * Specifies the {@link y.layout.Layouter} that will be used to layout
   * the view graph (if any) after it has been rebuild.
   * A layouter may be <code>null</code> in which case no layout will be
   * performed at all. This might be useful in cases where the
   * local view has already been layouted when it is built.
   * The initial value is created by {@link #createDefaultLayouter()}.
   * @see #getLayouter()
   */
  public void setLayouter(Layouter layouter) {
    this.layouter = layouter;
  }
  
  /**
   * Creates and returns the initial layouter, i.e. the layouter
   * that will be set as default layouter for a newly created <code>LocalViewCreator</code>-instance.
   * This implementation returns a configured {@link y.layout.hierarchic.IncrementalHierarchicLayouter}.
   */
  protected Layouter createDefaultLayouter() {
    // The default is an orthogonal hierarchic layout with 5.0 between nodes that considers node
    // labels and places edge labels in the same pass.
    final IncrementalHierarchicLayouter hl = new IncrementalHierarchicLayouter();
    hl.setOrthogonallyRouted(true);
    hl.setNodeToNodeDistance(5.0d);
    hl.setConsiderNodeLabelsEnabled(true);
    hl.setIntegratedEdgeLabelingEnabled(true);
    return hl;
  }
  
  /**
   * Rebuilds the view graph as returned by {@link #getViewGraph()}.
   * This discards the current toplology of the view graph by clearing all
   * elements first, then {@link #buildViewGraph()} is invoked in order
   * to determine what a local view corresponding to the model selection would
   * look like. After the view graph has been fully rebuild
   * it will be layouted as specified by {@link #layoutViewGraph()}.
   * These steps are enclosed by <code>firePreEvent</code> and
   * <code>firePostEvent</code> of the view graph.
   * Afterwards {@link #publishViewGraph()} is invoked to update
   * the views of the view graph.
   */
  public void updateViewGraph() {
    final Graph2D g = getViewGraph();
    // The pre event and the post event bracket the clear, the build and the layout, so listeners
    // see one batched change. The post event fires even if building or layout throws.
    g.firePreEvent();
    try {
      g.clear();
      buildViewGraph();
      layoutViewGraph();
    } finally {
      g.firePostEvent();
    }
    // Views are published only after the post event and only on success. An exception skips
    // fitting the content and repainting.
    publishViewGraph();
  }
  
  /**
   * Automatically layouts the view graph after it has been rebuild. To
   * determine the layout style, {@link #getLayouter()} is invoked and the
   * returned layouter will be applied to the view graph, wrapped in a
   * {@link y.layout.MinNodeSizeStage} and with port intersection calculation enabled.
   * If no layouter is available then this method does nothing.
   * @see #getLayouter()
   */
  protected void layoutViewGraph() {
    final Layouter layouter = getLayouter();
    if(layouter != null) {
      final Graph2DLayoutExecutor executor = new Graph2DLayoutExecutor();
      executor.setPortIntersectionCalculatorEnabled(true);
      // MinNodeSizeStage wraps the layouter, and port intersection calculation is enabled, so edge
      // ends are clipped at node borders.
      executor.doLayout(getViewGraph(), new MinNodeSizeStage(layouter));
    }
  }
  
  /**
   * Customization hook invoked when the view graph has been fully rebuild and layouted.
   * Calls {@link y.view.Graph2DView#fitContent()} on all related <code>Graph2DView</code>-instances
   * and {@link View#updateView()} on all views of the view graph.
   */
  protected void publishViewGraph() {
    // publish changes to all associated views
    for (YCursor c = getViewGraph().getViews(); c.ok(); c.next()) {
      final View view = (View) c.current();
      if(view instanceof Graph2DView) {
        ((Graph2DView)view).fitContent();
      }
      view.updateView();
    }
  }  

  /**
   * Returns the model graph for which the local view is being constructed.
   */
  public abstract Graph2D getModel();
  
  /**
   * Returns the view graph that presents the currently desired local view
   * of the model graph.
   */
  public abstract Graph2D getViewGraph();
  
  /**
   * Customization hook invoked whenever {@link #updateViewGraph()} is called
   * after the view graph has been cleared.
   * Implementations fill the view graph with the local view of the model graph.
   * @see #getModel()
   * @see #getViewGraph()
   */
  protected abstract void buildViewGraph();
  
  /**
   * Returns the representative of the given node which is a member of the
   * model graph as returned by {@link #getModel()} or <code>null</code>.
   * @param viewNode the node for which a model representative is requested.
   * This node has to be a member of the view graph as returned by
   * {@link #getViewGraph()} or it has to be unrelated to the model graph.
   */
  public abstract Node getModelNode(Node viewNode);
  
  /**
   * Returns the representative of the given node which is a member of the
   * view graph as returned by {@link #getViewGraph()} or <code>null</code>.
   * @param modelNode the node for which a view representative is requested.
   * This node is required to be a member of the model graph
   * as returned by {@link #getModel()} or <code>null</code> is returned.
   */
  public abstract Node getViewNode(Node modelNode);
  
  /**
   * Returns the representative of the given edge which is a member of the
   * model graph as returned by {@link #getModel()} or <code>null</code>.
   * @param viewEdge the edge for which a model representative is requested.
   * This edge has to be a member of the view graph as returned by
   * {@link #getViewGraph()} or it has to be unrelated to the model graph.
   */
  public abstract Edge getModelEdge(Edge viewEdge);
  
  /**
   * Returns the representative of the given edge which is a member of the
   * view graph as returned by {@link #getViewGraph()} or <code>null</code>.
   * @param modelEdge the edge for which a view representative is requested.
   * This edge is required to be a member of the model graph
   * as returned by {@link #getModel()} or <code>null</code> is returned.
   */
  public abstract Edge getViewEdge(Edge modelEdge);
  
  /**
   * Helper class that wraps the model/view mapping for a specific
   * target graph.
   */
  private static final class ModelViewBridge {
    final Graph2D model;
    final CopyFactory copyFactory;
    final Graph2D viewGraph;
    
    ModelViewBridge(final Graph2D model, final CopyFactory factory, final Graph2D vg){
      this.model = model;
      this.copyFactory = factory;
      this.viewGraph = vg;
      // first register graph with ModelViewManager if not already done
      final ModelViewManager mgr = ModelViewManager.getInstance(model);
      if(!mgr.isViewGraph(vg)) {
        mgr.addViewGraph(vg, null, false, false);
        mgr.setCopyFactory(vg, factory);
      }
    }

    /**
     * The manager is looked up again on every call rather than cached in a field.
     */
    Node findModelNode(Node viewNode) {
      final ModelViewManager mgr = ModelViewManager.getInstance(model);
      return mgr.getModelNode(viewNode);
    }

    Node findViewNode(Node modelNode) {
      final ModelViewManager mgr = ModelViewManager.getInstance(model);
      return mgr.getViewNode(modelNode, viewGraph);
    }

    Edge findModelEdge(Edge viewEdge) {
      final ModelViewManager mgr = ModelViewManager.getInstance(model);
      return mgr.getModelEdge(viewEdge);
    }

    Edge findViewEdge(Edge modelEdge) {
      final ModelViewManager mgr = ModelViewManager.getInstance(model);
      return mgr.getViewEdge(modelEdge, viewGraph);
    }

    /**
     * The bridge's copy factory is installed only for this one synchronization, and whatever
     * factory the manager had before is restored, even on failure.
     */
    void synchronize(Collection nodes, Collection edges) {
      final ModelViewManager mgr = ModelViewManager.getInstance(model);
      final CopyFactory previousFactory = mgr.getCopyFactory(viewGraph);
      if(previousFactory != copyFactory) {
        mgr.setCopyFactory(viewGraph, copyFactory);
      }
      try {
        mgr.synchronizeModelToViewGraph(
          new NodeList(nodes.iterator()).nodes(),
          new EdgeList(edges.iterator()).edges(),
          viewGraph);
      } finally {
        if(previousFactory != copyFactory) {
          mgr.setCopyFactory(viewGraph, previousFactory);
        }
      }
    }    
  }
  
  /**
   * Implementation of a local view creator that takes folder nodes
   * as the focus and adds the contents of these folder nodes for
   * display in the view graph.
   * The contents of different folders are laid out as separate components
   * if the layouter is a {@link y.layout.ComponentLayouter}.
   */
  public static class FolderContents extends AbstractLocalViewCreator {
    /**
     * The folder policy value that configures that the contents of each
     * folder are always placed in a new group node in the view graph
     * (provided the view graph has a <code>HierarchyManager</code>).
     * @see #setFolderPolicy(byte)
     */
    public static final byte FOLDER_POLICY_ALWAYS = 1;
    /**
     * The folder policy value that configures that the contents of the
     * folders are placed in new group nodes only if more than one
     * folder is focused.
     * @see #setFolderPolicy(byte)
     */
    public static final byte FOLDER_POLICY_AS_NEEDED = 2;
    /**
     * The folder policy value that configures that the contents of the
     * folders are never placed in new group nodes.
     * @see #setFolderPolicy(byte)
     */
    public static final byte FOLDER_POLICY_NEVER = 3;

    private final Graph2D model;
    private final WeakValueMap nodeToViewMap;
    private final WeakValueMap viewToNodeMap;
    private final GraphCopier.CopyFactory copyFactory;
    private final Graph2D viewGraph;
    private final WeakHashMap groupIndexByNode;
    private byte folderPolicy;
    
    /**
     * Creates a new instance of <code>FoldersContents</code> bound to the
     * given model graph.
     * @param model the model graph to which this instance will be bound.
     */
    public FolderContents(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }
    
    /**
     * Creates a new instance of <code>FoldersContents</code> bound to the
     * given model graph.
     * @param model the model graph to which this instance will be bound.
     * @param copyFactory the copy factory used to create local views
     * representing the contents of a folder.
     */
    public FolderContents(final Graph2D model, final CopyFactory copyFactory) {
      this(model, copyFactory, (Graph2D) copyFactory.createGraph());
    }
    
    /**
     * Creates a new instance of <code>FoldersContents</code> bound to the
     * given model graph.
     * @param model the model graph to which this instance will be bound.
     * @param copyFactory the copy factory used to create local views
     * representing the contents of a folder.
     * @param viewg the view graph to be used to present folder contents.
     */
    public FolderContents(final Graph2D model, final CopyFactory copyFactory, final Graph2D viewg) {
      super(ELEMENT_TYPE_NODE);
      this.model = model;
      this.copyFactory = copyFactory;
      this.viewGraph = viewg;
      nodeToViewMap = new WeakValueMap();
      viewToNodeMap = new WeakValueMap();
      groupIndexByNode = new WeakHashMap();
      // AS_NEEDED by default
      this.folderPolicy = FOLDER_POLICY_AS_NEEDED;
    }
    
    /**
     * Returns the policy that is used to determine how to handle different folder nodes.
     */
    public byte getFolderPolicy() {
      return folderPolicy;
    }

    /**
     * Specifies the policy that is used to determine how to handle different folder nodes.
     * @param folderPolicy the folder policy to be used. Must be one of the values
     * {@link #FOLDER_POLICY_ALWAYS}, {@link #FOLDER_POLICY_AS_NEEDED} or
     * {@link #FOLDER_POLICY_NEVER}.
     * @see #getFolderPolicy()
     */
    public void setFolderPolicy(final byte folderPolicy) {
      // Only the three policy constants are accepted. Any other value throws and leaves the
      // current policy unchanged.
      switch(folderPolicy) {
        case FOLDER_POLICY_ALWAYS:
        case FOLDER_POLICY_AS_NEEDED:
        case FOLDER_POLICY_NEVER:
          this.folderPolicy = folderPolicy;
          return;
        default:
          throw new IllegalArgumentException("Unsupported folder policy: "+folderPolicy);
      }
    }
    
    /**
     * Returns the model graph for this local view creator.
     */
    public Graph2D getModel() {
      return model;
    }
    
    /**
     * Returns the view graph that presents the contents for the currently
     * focused folder nodes as specified by {@link #focusNodes()}.
     * @see #focusNodes()
     */
    public Graph2D getViewGraph() {
      return viewGraph;
    }
    
    public Node getModelNode(Node viewNode) {
      final Node tmp = (Node) viewToNodeMap.get(viewNode);
      // A looked-up value is returned only while it still belongs to the model. The referent may
      // have been collected, and after a graph change the node may belong to a different graph.
      return (tmp != null && tmp.getGraph() == getModel()) ? tmp : null;
    }
    
    public Node getViewNode(Node modelNode) {
      final Node tmp = (Node) nodeToViewMap.get(modelNode);
      // A mapped view node is returned only while it is still a member of the current view graph.
      // After the view graph has been cleared, stale entries yield null.
      return (tmp != null && tmp.getGraph() == getViewGraph()) ? tmp : null;
    }
    
    /**
     * Always returns <code>null</code>, edges are not mapped between
     * the model and the contents of the folder.
     */
    public Edge getModelEdge(Edge viewEdge) {
      return null;
    }
    
    /**
     * Always returns <code>null</code>, edges are not mapped between
     * the model and the contents of the folder.
     */
    public Edge getViewEdge(Edge modelEdge){
      return null;
    }    

    /**
     * The default layouter for this implementation is a {@link y.layout.ComponentLayouter}.
     */
    protected Layouter createDefaultLayouter() {
      return new ComponentLayouter();
    }

    /**
     * Performs the layout for the contents of all folders specified for
     * the view graph as determined by {@link #focusNodes()}.
     */
    protected void layoutViewGraph() {
      final Layouter l = getLayouter();
      if(l instanceof ComponentLayouter) {
        final Graph2D vg = getViewGraph();
        final Object gigdpKey = ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY;
        // Replace the given-id dp by the internal one and eventually reinstall the old one.
        final DataProvider oldgigdp = vg.getDataProvider(gigdpKey);
        // groupIndexByNode holds the component index assigned to each copied node in
        // buildViewGraph.
        vg.addDataProvider(gigdpKey, Maps.createNodeMap(groupIndexByNode));
        try {
          new Graph2DLayoutExecutor().doLayout(getViewGraph(), l);
        } finally {
          vg.removeDataProvider(gigdpKey);
          if(oldgigdp != null) {
            vg.addDataProvider(gigdpKey, oldgigdp);
          }
        }
      } else if(l != null) {
        new Graph2DLayoutExecutor().doLayout(getViewGraph(), l);
      }
    }
    
    /**
     * Builds the local view for the contents of all folders specified for
     * the view graph as determined by {@link #focusNodes()}.
     */
    protected void buildViewGraph() {
      // The weak maps are cleared before either early return, so a rebuild with an empty focus set
      // or without a HierarchyManager leaves no stale mappings behind.
      nodeToViewMap.clear();
      viewToNodeMap.clear();
      groupIndexByNode.clear();
      if(focusItems.isEmpty()) {
        return;
      }
      final HierarchyManager hm = getModel().getHierarchyManager();
      if(hm == null) {
        return;
      }
      // scan focus set and collect all non-duplicate folder nodes
      final Set tmpset = new HashSet();
      // The HashSet removes duplicates, while the list keeps iteration order stable, so the k-th
      // folder always receives group index k.
      final ArrayList foldernodes = new ArrayList(focusItems.size());
      for(final Iterator it = focusItems.iterator(); it.hasNext(); ) {
        final Node node = (Node) it.next();
        // Focus nodes that are not folders are ignored. If none are folders, nothing is copied.
        if(hm.isFolderNode(node) && tmpset.add(node)) {
          foldernodes.add(node);
        }
      }
      // Contents stay ungrouped if the policy is NEVER, or if it is AS_NEEDED and exactly one
      // distinct folder is focused. In both situations no view group node is created and no
      // folder-to-view mapping is recorded.
      if(getFolderPolicy() == FOLDER_POLICY_NEVER || getFolderPolicy() == FOLDER_POLICY_AS_NEEDED && foldernodes.size() == 1) {
        int k = 0;
        for(final Iterator it = foldernodes.iterator(); it.hasNext(); ++k) {
          final Node owner = (Node) it.next();
          final NodeList nodes = new GraphCopier(copyFactory).copy(hm.getInnerGraph(owner), getViewGraph());
          final Integer ki = new Integer(k);
          for(NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            // Every copied node is tagged with the position of its folder in 'foldernodes'.
            // layoutViewGraph feeds these tags to ComponentLayouter as given component ids, so
            // each folder's contents are laid out as one component.
            groupIndexByNode.put(nc.node(), ki);
          }
        }
      } else {
        for(int k = 0; k < foldernodes.size(); ++k) {
          // copy the subgraph of the folder into the view graph
          Node owner = (Node) foldernodes.get(k);
          final NodeList nodes = new GraphCopier(copyFactory).copy(hm.getInnerGraph(owner), getViewGraph());
          final Integer ki = new Integer(k);
          for(NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            groupIndexByNode.put(nc.node(), ki);
          }
          // if the hierarchymanager of the view graph exists, then fold all root nodes
          // to a new group node and assign it as the mapping for the folder node in the model
          HierarchyManager vhm = getViewGraph().getHierarchyManager();
          if(vhm == null) {
            continue;
          }
          Node vowner = vhm.createGroupNode(getViewGraph());
          // move all root nodes of the subgraph under the new group node
          // root nodes of a subgraph are those that do not have a parent node
          for(NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            // Only the top-level nodes of the copied subgraph are moved under the new group node.
            // Nodes nested further down keep their copied parents, which preserves the inner
            // hierarchy.
            if(vhm.getParentNode(nc.node()) == null) {
              vhm.setParentNode(nc.node(), vowner);
            }
          }
          NodeRealizer r = createViewRealizer(owner, vowner);
          // Comparing by identity skips setRealizer when the hook returned the realizer already
          // installed, which is what the default createViewRealizer does.
          if(r != null && r != getViewGraph().getRealizer(vowner)) {
            getViewGraph().setRealizer(vowner, r);
          }
          nodeToViewMap.put(owner, vowner);
          viewToNodeMap.put(vowner, owner);
          // The group node gets the same component index as its contents, so the layout keeps it
          // together with them.
          groupIndexByNode.put(vowner, ki);
          // An empty rectangle (negative width and height) is passed so that the union call runs
          // only for its effect on the realizer. The enclosing bounds are then refreshed after the
          // children were added.
          getViewGraph().getRealizer(vowner).
            calcUnionRect(new Rectangle2D.Double(0d, 0d, -1d, -1d));
        }
      }
    }
    
    /**
     * Customization hook that is invoked by {@link #buildViewGraph()}
     * after a new group node for a nested graph of a specified group node is created.
     * @param modelGroupNode the group node of the model graph whose
     * representative in the view graph has been created
     * @param viewGroupNode the node of the view graph which is a copy of
     * the specified group node in the model graph.
     * @return a node realizer which will be used for the specified group node in the
     * view graph or <code>null</code> for no change regarding the copied realizer.
     */
    protected NodeRealizer createViewRealizer(Node modelGroupNode, Node viewGroupNode) {  
      final NodeRealizer mr = getModel().getRealizer(modelGroupNode);
      final NodeRealizer vr = getViewGraph().getRealizer(viewGroupNode);
      vr.setSelected(mr.isSelected());
      // With labels present, only the text of the first model label is copied. Without labels,
      // every label is stripped from the view realizer, so the group node shows no leftover label.
      if(mr.labelCount() > 0) {
      	vr.setLabelText(mr.getLabelText());
        // if we copied a label then also adjust the defined preferred size for group nodes
        if(vr instanceof GroupNodeRealizer) {
          ((GroupNodeRealizer)vr).setConsiderNodeLabelSize(true);
        }
        return vr;
      }
      // The loop removes labels one at a time until none remain.
      while(vr.labelCount() > 0) {
        vr.removeLabel(vr.getLabel());
      }
      return vr;
    }

    /**
     * Simple map with weak keys that also references its values weakly.
     */
    private static final class WeakValueMap {
      private final WeakHashMap map;
    
      WeakValueMap() {
        map = new WeakHashMap();
      }

      void put(final Object key, final Object value){
        map.put(key, new WeakReference(value));
      }

      Object get(final Object key){
        final WeakReference wr = (WeakReference) map.get(key);
        return wr == null ? null : wr.get();
      }

      void clear(){
        map.clear();
      }
    }
  }
  
  /**
   * Implementation of a local view creator that adds all ancestor group
   * nodes of the focus nodes and optionally the focus nodes themselves to
   * the view graph.
   */
  public static class AncestorGroups extends BridgedViewCreator {
    private boolean includeFocusNodes;

    /**
     * Creates a new instance of <code>AncestorGroups</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     */
    public AncestorGroups(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }
    
    /**
     * Creates a new instance of <code>AncestorGroups</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     * @param factory the factory which provides the elements in the view graph
     */
    public AncestorGroups(final Graph2D model, final CopyFactory factory) {
      this(model, factory, (Graph2D) factory.createGraph());
    }
    
    /**
     * Creates a new instance of <code>AncestorGroups</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     * @param factory the factory which provides the elements in the view graph
     * @param viewGraph the view graph to be used
     */
    public AncestorGroups(final Graph2D model, final CopyFactory factory, Graph2D viewGraph) {
      super(model, factory, viewGraph);
      includeFocusNodes = true;
    }

    /**
     * Returns <code>true</code> if the focus nodes will be added to the
     * local view as well (if false only ancestor group nodes will be added).
     */
    public boolean isIncludeFocusNodes() {
      return includeFocusNodes;
    }
    
    /**
     * Configures if the focus nodes will be added to the
     * local view as well (if false only ancestor group nodes will be added).
     */
    public void setIncludeFocusNodes(final boolean includeFocusNodes) {
      this.includeFocusNodes = includeFocusNodes;
    }

    /**
     * Builds the view graph by adding all ancestor nodes of the focus nodes,
     * the focus nodes themselves (if {@link #isIncludeFocusNodes()}
     * returns <code>true</code>) and all edges between these nodes.
     * @see #isIncludeFocusNodes()
     */
    protected void buildViewGraph() {
      if(focusItems.isEmpty()) {
        return;
      }
      final HierarchyManager hm = getModel().getHierarchyManager();
      if(hm == null) {
        return;
      }
      EdgeCursor ec;
      final HashSet nodes = new HashSet();
      final HashSet edges = new HashSet();
      if(isIncludeFocusNodes()) {
        nodes.addAll(focusItems);
      }
      // collect all ancestor group nodes, that is, cascade 1st-level parents
      HashSet workingSet = new HashSet();
      HashSet collected = new HashSet();
      // Parent chains are climbed one level per iteration: the parents of the working set are
      // collected, and the collected set becomes the next working set. The loop ends when every
      // chain has reached the top level, whose parent is null.
      for(workingSet.addAll(focusItems); !workingSet.isEmpty(); ) {
        for(Iterator it = workingSet.iterator(); it.hasNext(); ) {
          collected.add(hm.getParentNode((Node)it.next()));
        }
        // remove the null parent of top-level nodes
        collected.remove(null);
        nodes.addAll(collected);
        workingSet.clear();
        // switch working set and collected
        HashSet t = workingSet; workingSet = collected; collected = t;
      }
      // collect all edges between the collected nodes
      for(Iterator it = nodes.iterator(); it.hasNext(); ) {
        Node n1 = (Node)it.next();
        // Each edge may be found from both of its endpoints. The HashSet keeps it only once.
        for(ec = n1.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          if(nodes.contains(e.opposite(n1))) {
            edges.add(e);
          }
        }
      }
      // sync model and view graph
      bridge.synchronize(nodes, edges);
    }
  }

  /**
   * Creates local views for the currently focused nodes that contain
   * all nodes sharing the parent group of a focus node (optionally
   * together with all their descendants) and the edges between them.
   */
  public static class CommonParentGroup extends BridgedViewCreator {
    private boolean includeDescendants;
    
    /**
     * Creates a new instance of <code>CommonParentGroup</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     */
    public CommonParentGroup(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Creates a new instance of <code>CommonParentGroup</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     * @param factory the factory which provides the elements in the view graph
     */
    public CommonParentGroup(final Graph2D model, final CopyFactory factory) {
       this(model, factory, (Graph2D) factory.createGraph());
    }

    /**
     * Creates a new instance of <code>CommonParentGroup</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     * @param factory the factory which provides the elements in the view graph
     * @param viewGraph the view graph to be used
     */
    public CommonParentGroup(final Graph2D model, final CopyFactory factory, Graph2D viewGraph) {
      super(model, factory, viewGraph);
    }
    
    /**
     * Returns <code>true</code> if nested group nodes will be completely
     * added as well.
     * Otherwise the view graph is restricted to all elements
     * of the model graph that are members of the same hierarchy level as the
     * focus items.
     */
    public boolean isIncludeDescendants() {
      return includeDescendants;
    }
    
    /**
     * Configures if nested group nodes will be completely
     * added as well.
     * @see #isIncludeDescendants()
     */
    public void setIncludeDescendants(final boolean includeDescendants) {
      this.includeDescendants = includeDescendants;
    }

    /**
     * Returns <code>null</code>, i.e. by default no layout is calculated.
     * @see #getLayouter()
     */
    protected Layouter createDefaultLayouter() {
      return null;
    }

    /**
     * Builds the view graph by adding all children of the parent groups of
     * the focus items as well as the edges between these nodes.
     * If {@link #isIncludeDescendants()} returns <code>true</code> then
     * nested group nodes will be completely
     * added as well.
     * @see #isIncludeDescendants()
     */
    protected void buildViewGraph() {
      if(focusItems.isEmpty()) {
        return;
      }
      HierarchyManager hm = getModel().getHierarchyManager();
      if(hm == null) {
        return;
      }
      Node tmpn;
      EdgeCursor ec;
      
      final HashSet nodes = new HashSet();
      final HashSet edges = new HashSet();
      if(isIncludeDescendants()) {
        // collect all nodes that are descendants (using cascade traversal) from all parents
        ArrayList l = new ArrayList();
        NodeCursor nc;
        for(final Iterator it = focusItems.iterator(); it.hasNext(); ) {
          // A node at the top level has a null parent. In that case getChildren is called with
          // null, presumably yielding the top-level nodes.
          for(nc = hm.getChildren(hm.getParentNode((Node)it.next())); nc.ok(); nc.next()) {
            l.add(nc.node());
            // Each child is expanded depth-first with an explicit stack. nodes.add returning false
            // means the node was already visited, so no group is descended into twice.
            while(!l.isEmpty()) {
              tmpn = (Node) l.remove(l.size()-1);
              if(nodes.add(tmpn) && hm.isGroupNode(tmpn)) {
                for(NodeCursor cc = hm.getChildren(tmpn); cc.ok(); cc.next()) {
                  l.add(cc.node());
                }
              }
            }
          }
        }
      } else {
        // restrict view graph to direct group
        for(final Iterator it = focusItems.iterator(); it.hasNext(); ) {
          for(NodeCursor nc = hm.getChildren(hm.getParentNode((Node)it.next())); nc.ok(); nc.next()) {
            nodes.add(nc.node());
          }
        }
      }
      // remove null entries
      nodes.remove(null);
      // collect all edges between the collected nodes
      for(final Iterator it = nodes.iterator(); it.hasNext(); ) {
        Node n1 = (Node)it.next();
        for(ec = n1.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          if(nodes.contains(e.opposite(n1))) {
            edges.add(e);
          }
        }
      }
      bridge.synchronize(nodes, edges);
    }
  }

  /**
   * Generates local views for all nodes that are in the local
   * neighborhood of the currently focused nodes in the model graph.
   */
  public static class Neighborhood extends BridgedViewCreator {
    /**
     * Policy used to indicate that only predecessors should be regarded
     * during creation of the local view.
     * @see #setNeighborhoodType(byte)
     */
    public static final byte NEIGHBORHOOD_TYPE_PREDECESSORS = 1;
    /**
     * Policy used to indicate that only successors should be regarded
     * during creation of the local view. 
     * @see #setNeighborhoodType(byte)
     */
    public static final byte NEIGHBORHOOD_TYPE_SUCCESSORS = 2;
    /**
     * Policy used to indicate that predecessors as well as successors
     * should be regarded  separately during creation of the local view.
     * This works by creating both a pure PREDECESSOR and a SUCCESSOR view and
     * combining both results in a single view graph.
     * @see #NEIGHBORHOOD_TYPE_PREDECESSORS
     * @see #NEIGHBORHOOD_TYPE_SUCCESSORS
     * @see #setNeighborhoodType(byte)
     */
    public static final byte NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS = 3;
    /**
     * Policy used to indicate that all neighbors regardless of edge direction
     * should be regarded during creation of the local view.
     * @see #NEIGHBORHOOD_TYPE_PREDECESSORS
     * @see #NEIGHBORHOOD_TYPE_SUCCESSORS
     * @see #setNeighborhoodType(byte)
     */
    public static final byte NEIGHBORHOOD_TYPE_NEIGHBORS = 4;
    
    /**
     * Policy used to indicate that no edges of the model graph should be added
     * to the view graph.
     * @see #setEdgePolicy(byte)
     */
    public static final byte EDGE_POLICY_NONE = 0;
    /**
     * Policy used to indicate that all edges between the elements that
     * will be contained in the local view should be added to the view
     * graph so that it contains an induced subgraph of the model graph.
     * @see #setEdgePolicy(byte)
     */
    public static final byte EDGE_POLICY_INDUCED_SUBGRAPH = 1;
    
    /**
     * Policy, the default, used to indicate that only the shortest path
     * edges, i.e. edges that connect nodes of successive graph distance layers,
     * should be added to the view graph.
     * @see #setEdgePolicy(byte)
     */
    public static final byte EDGE_POLICY_SHORTEST_PATHS = 2;
    
    private int maximumGraphDistance;
    private byte neighborhoodType;
    private byte edgePolicy;

    /**
     * Creates a new instance of <code>Neighborhood</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     */
    public Neighborhood(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Creates a new instance of <code>Neighborhood</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     * @param factory the factory which provides the elements in the view graph
     */
    public Neighborhood(final Graph2D model, final CopyFactory factory) {
       this(model, factory, (Graph2D) factory.createGraph());
    }

    /**
     * Creates a new instance of <code>Neighborhood</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     * @param factory the factory which provides the elements in the view graph
     * @param viewGraph the view graph to be used
     */
    public Neighborhood(final Graph2D model, final CopyFactory factory, final Graph2D viewGraph) {
      super(model, factory, viewGraph);
      maximumGraphDistance = 1;
      neighborhoodType = NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS;
      edgePolicy = EDGE_POLICY_SHORTEST_PATHS;
    }

    /**
     * Returns the maximum graph distance between a node
     * that should be in the local view and a node
     * that belongs to the currently focused set of nodes.
     * Direct predecessors and successors (depending on the configured neighborhood type
     * as returned by {@link #getNeighborhoodType()})
     * are at graph distance 1.
     * The value returned by this method is set to 1 per default.
     * A value of 0 will remove the neighborhood information, that is,
     * the view graph will contain only the focus nodes.
     * @see #setMaximumGraphDistance(int)
     * @see #getNeighborhoodType()
     */
    public int getMaximumGraphDistance() {
      return maximumGraphDistance;
    }
    
    /**
     * Specifies the maximum graph distance between a node
     * that should be in the local view and a node
     * that belongs to the currently focused set of nodes.
     * Negative values are treated as 0.
     * @see #getMaximumGraphDistance()
     */
    public void setMaximumGraphDistance(int maximumGraphDistance) {
      this.maximumGraphDistance = Math.max(0, maximumGraphDistance);
    }
    
    /**
     * Returns the desired neighborhood type as configured with the
     * {@link #setNeighborhoodType(byte)} method.
     * Per default this is set to the value
     * {@link #NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS}.
     */
    public byte getNeighborhoodType() {
      return neighborhoodType;
    }
    
    /**
     * Configures the desired neighborhood type for this class, that is,
     * whether predecessors, successors or both should be prepared for the
     * local view.
     * @param neighborhoodType one of the enumeration values
     * <ul>
     * <li>{@link #NEIGHBORHOOD_TYPE_PREDECESSORS}</li>
     * <li>{@link #NEIGHBORHOOD_TYPE_NEIGHBORS}</li>
     * <li>{@link #NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS} or</li>
     * <li>{@link #NEIGHBORHOOD_TYPE_SUCCESSORS}</li>
     * </ul>
     * 
     */
    public void setNeighborhoodType(byte neighborhoodType) {
      switch(neighborhoodType) {
      case NEIGHBORHOOD_TYPE_NEIGHBORS:
      case NEIGHBORHOOD_TYPE_PREDECESSORS:
      case NEIGHBORHOOD_TYPE_SUCCESSORS:
      case NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS:
        this.neighborhoodType = neighborhoodType;
        return;
      default:
        throw new IllegalArgumentException("Unsupported neighborhood type: "+neighborhoodType);
      }
    }

    /**
     * Returns the policy which is used to determine which edges will be
     * added to the view graph.
     * @see #EDGE_POLICY_NONE
     * @see #EDGE_POLICY_SHORTEST_PATHS
     * @see #EDGE_POLICY_INDUCED_SUBGRAPH
     * @see #setEdgePolicy(byte)
     */
    public byte getEdgePolicy() {
      return edgePolicy;
    }

    /**
     * Installs the policy which is used to determine which edges will be
     * added to the view graph.
     * @param edgePolicy must be one of the values
     * <ul>
     * <li>{@link #EDGE_POLICY_NONE},</li>
     * <li>{@link #EDGE_POLICY_INDUCED_SUBGRAPH} or</li>
     * <li>{@link #EDGE_POLICY_SHORTEST_PATHS}</li>
     * </ul>
     * @see #getEdgePolicy()
     */
    public void setEdgePolicy(byte edgePolicy) {
      switch(edgePolicy) {
      case EDGE_POLICY_INDUCED_SUBGRAPH:
      case EDGE_POLICY_NONE:
      case EDGE_POLICY_SHORTEST_PATHS:
        this.edgePolicy = edgePolicy;
        return;
      default:
        throw new IllegalArgumentException("Unsupported edge policy: "+edgePolicy);
      }
    }

    /**
     * Configures the view graph to contain neighbor nodes of the
     * currently focused nodes as well as the focus nodes.
     * The exact method to be used can be configured with
     * {@link #setNeighborhoodType(byte)}.
     * @see #getNeighborhoodType()
     */
    protected void buildViewGraph() {
      if(focusItems.isEmpty()) {
        return;
      }
      final HashSet nodes = new HashSet();
      final HashSet edges = new HashSet();
      // The type constants are tested as bit masks: PREDECESSORS_AND_SUCCESSORS (3) matches both
      // the predecessor test (1) and the successor test (2), producing two separate layerings
      // merged into one node and edge set. NEIGHBORS (4) matches only the third test.
      if((neighborhoodType & NEIGHBORHOOD_TYPE_PREDECESSORS) == NEIGHBORHOOD_TYPE_PREDECESSORS) {
        // we have compute just a single graph distance layer assignment for predecessors...
        collectNeighborhood(NEIGHBORHOOD_TYPE_PREDECESSORS, nodes, edges);
      }
      if((neighborhoodType & NEIGHBORHOOD_TYPE_SUCCESSORS) == NEIGHBORHOOD_TYPE_SUCCESSORS) {
        // ...an a second separate one for successors
        collectNeighborhood(NEIGHBORHOOD_TYPE_SUCCESSORS, nodes, edges);
      }
      if((neighborhoodType & NEIGHBORHOOD_TYPE_NEIGHBORS) == NEIGHBORHOOD_TYPE_NEIGHBORS) {
        // here we do a combined distance layer assignment
        collectNeighborhood((byte) 3, nodes, edges);
      }
      bridge.synchronize(nodes, edges);
    }
    
    /**
     * Collects all nodes within the maximum graph distance of the focus nodes
     * and adds edges according to the edge policy.
     * @param direction specify 1 for predecessors, 2 for successors and any
     * other value for a treatment of predecessors and successors as neighbors.
     */
    private void collectNeighborhood(byte direction, Collection nodes, Collection edges) {
      final NodeList[] lists = computeLayers(direction);
      // add all nodes from all layers
      for(int i = 0; i < lists.length; ++i) {
        nodes.addAll(lists[i]);
      }
      // EDGE_POLICY_NONE has no case, so only nodes are collected. Induced edges are computed
      // against the accumulated node set, so a second collection pass also picks up edges between
      // nodes gathered in an earlier pass.
      switch(getEdgePolicy()) {
      case EDGE_POLICY_INDUCED_SUBGRAPH:
        addInducedEdges(nodes, edges);
        break;
      case EDGE_POLICY_SHORTEST_PATHS:
        addShortestPathEdges(lists, direction, edges);
        break;
      }
    }

    /**
     * Computes the graph distance layers of the focus nodes.
     * The algorithm is controlled via the given direction,
     * {@link #getMaximumGraphDistance()} and {@link #focusNodes()}.
     * @param direction 1 for predecessors, 2 for successors and any other
     * value for neighbors.
     * @return arrays of node lists representing layered subgraphs of the model whose
     * vertices are at graph distance i away from the currently focused nodes.
     * @see #getMaximumGraphDistance()
     * @see #focusNodes()
     */
    private NodeList[] computeLayers(byte direction) {
      switch(direction) {
      case NEIGHBORHOOD_TYPE_PREDECESSORS:
        // Bfs is asked for getMaximumGraphDistance() + 1 layers because layer 0 holds the focus
        // nodes themselves. A distance of 2, for example, yields layers 0, 1 and 2, and a distance
        // of 0 yields only the focus nodes.
        return Bfs.getLayers(
              getModel(),
              new NodeList(focusItems.iterator()),
              (byte) 1, // predecessors
              Maps.createHashedNodeMap(),
              getMaximumGraphDistance() + 1);
      case NEIGHBORHOOD_TYPE_SUCCESSORS:
        return Bfs.getLayers(
              getModel(),
              new NodeList(focusItems.iterator()),
              true, // successors
              Maps.createHashedNodeMap(),
              getMaximumGraphDistance() + 1);
      default:
        return Bfs.getLayers(
              getModel(),
              new NodeList(focusItems.iterator()),
              false, // neighbors regardless of edge direction
              Maps.createHashedNodeMap(),
              getMaximumGraphDistance() + 1);
      }
    }

    /**
     * Adds all edges of the model whose source and target are both
     * contained in the given nodes.
     * @param nodes contains the nodes of the induced subgraph of the model.
     * @param edges must be modifiable and will receive those edges that
     * are part of the induced subgraph as implicitly defined by the first
     * parameter.
     */
    private void addInducedEdges(Collection nodes, Collection edges) {
      for(EdgeCursor ec = getModel().edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        if(nodes.contains(e.source()) && nodes.contains(e.target())) {
          edges.add(e);
        }
      }
    }
    
    /**
     * Adds the edges that connect nodes of successive graph distance layers,
     * i.e. the edges forming shortest paths from the focus nodes.
     * @param direction gives the effective neighborhood direction
     * @param edges must be modifiable and will receive those edges that
     * form the shortest paths for the elements in the <code>nodeLayers</code>.
     */
    private void addShortestPathEdges(final NodeList[] nodeLayers, final byte direction, final Collection edges) {     
      final HashSet neighbors = new HashSet();
      // The set 'neighbors' holds the previous layer. It is empty for layer 0, so no edge is taken
      // there, and for each later layer only the edges ending in the layer directly before it are
      // kept.
      for (int l = 0; l < nodeLayers.length; ++l) {  
        for (NodeCursor nc = nodeLayers[l].nodes(); nc.ok(); nc.next()) {
          final Node v = nc.node();
          for (EdgeCursor ec = selectEdges(v, direction); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (neighbors.contains(e.opposite(v)) ) {
              edges.add(e); // add the level edges that connect nodes of successive levels          
            }
          }
        }
        
        // The previous layer is replaced only after the whole current layer has been scanned, so
        // edges between two nodes of the same layer are never added.
        neighbors.clear();
        neighbors.addAll(nodeLayers[l]);
      }
    }

    /**
     * Returns the edges used to reach the previous layer from a node
     * depending on whether predecessors, successors, or neighbors are considered.
     * @param node the given node.
     * @param direction value determining whether successors, predecessors, or 
     * neighbors are considered.
     * @return the edges of the node to consider.
     */
    private EdgeCursor selectEdges(final Node node, final byte direction) {
      EdgeCursor result;
      switch(direction) {
      case NEIGHBORHOOD_TYPE_PREDECESSORS:
        // A predecessor in layer l reaches the previous layer along its out-edges, because the BFS
        // walked backwards over in-edges to find it. The successor case is the mirror image.
        result = node.outEdges();
        break;
      case NEIGHBORHOOD_TYPE_SUCCESSORS:
        result = node.inEdges();
        break;
      default:
        result = node.edges();
        break;
      }
      return result;
    }
  }
  
  /**
   * Local view creator that contains edges together with their
   * source and target nodes for a currently focused set of edges.
   */
  public static class SourceAndTarget extends BridgedEdgeViewCreator {
    
    /**
     * Creates a new instance of <code>SourceAndTarget</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     */
    public SourceAndTarget(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Creates a new instance of <code>SourceAndTarget</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     * @param factory the factory which provides the elements in the view graph
     */
    public SourceAndTarget(final Graph2D model, final CopyFactory factory) {
       this(model, factory, (Graph2D) factory.createGraph());
    }

    /**
     * Creates a new instance of <code>SourceAndTarget</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     * @param factory the factory which provides the elements in the view graph
     * @param viewGraph the view graph to be used
     */
    public SourceAndTarget(final Graph2D model, final CopyFactory factory, Graph2D viewGraph) {
      super(model, factory, viewGraph);
    }

    /**
     * Builds the view exclusively from the currently focused edges and
     * their source and target nodes.
     * Does nothing if no edges are focused.
     */
    protected void buildViewGraph() {
      if(focusItems.isEmpty()) {
        return;
      }
      // collect the 1st level structure, i.e. source and target nodes of the edges of interest
      final HashSet nodes = new HashSet();
      for(final Iterator it = focusItems.iterator(); it.hasNext();) {
        Edge tmp = (Edge) it.next();
        nodes.add(tmp.source());
        nodes.add(tmp.target());
      }
      bridge.synchronize(nodes, focusItems);
    }
  }

  /**
   * Local view creator that contains edges together with their
   * source and target nodes for a currently focused set of edges and
   * optionally all further edges at the same source and/or target
   * node of each focused edge (grouped by source, target, both
   * or source and target) together with their connected nodes. 
   */
  public static class EdgeGroup extends BridgedEdgeViewCreator {
    /**
     * Configures the EdgeGroup view creator to group the edges of interest
     * with all edges that share their source node.
     * @see #setGroupByPolicy(byte)
     */
    public static final byte GROUP_BY_SOURCE = 1;
    /**
     * Configures the EdgeGroup view creator to group the edges of interest
     * with all edges that share their target node.
     * @see #setGroupByPolicy(byte)
     */
    public static final byte GROUP_BY_TARGET = 2;
    /**
     * Configures the EdgeGroup view creator to group the edges of interest
     * with all edges that share either their source node or their target node.
     * @see #setGroupByPolicy(byte)
     */
    public static final byte GROUP_BY_SOURCE_OR_TARGET = GROUP_BY_SOURCE | GROUP_BY_TARGET;
    /**
     * Configures the EdgeGroup view creator to group the edges of interest
     * with all edges that share both their source node and their target node.
     * @see #setGroupByPolicy(byte)
     */
    public static final byte GROUP_BY_SOURCE_AND_TARGET = 4;
    
    private byte groupByPolicy;
    private boolean groupByIdEnabled;
    private Object sourceGroupidKey;
    private Object targetGroupidKey;
    
    /**
     * Creates a new instance of <code>EdgeGroup</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     */
    public EdgeGroup(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Creates a new instance of <code>EdgeGroup</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     * @param factory the factory which provides the elements in the view graph
     */
    public EdgeGroup(final Graph2D model, final CopyFactory factory) {
       this(model, factory, (Graph2D) factory.createGraph());
    }

    /**
     * Creates a new instance of <code>EdgeGroup</code> bound to the
     * given model graph.
     * @param model the model that will be related to the new local view creator
     * @param factory the factory which provides the elements in the view graph
     * @param viewGraph the view graph to be used
     */
    public EdgeGroup(final Graph2D model, final CopyFactory factory, Graph2D viewGraph) {
      super(model, factory, viewGraph);
      this.groupByPolicy = GROUP_BY_SOURCE_OR_TARGET;
      this.sourceGroupidKey = PortConstraintKeys.SOURCE_GROUPID_KEY;
      this.targetGroupidKey = PortConstraintKeys.TARGET_GROUPID_KEY;
    }
    
    /**
     * Returns <code>true</code> if edge grouping is done via the PortConstraintKeys
     * used by the classes creating parallel edge structures via groupids.
     * If this mode is enabled, the group by policy installed with {@link #setGroupByPolicy(byte)}
     * should be set to {@link #GROUP_BY_SOURCE_AND_TARGET} or
     * the local view contains all edges from the addressed group (set of grouping ids).
     */
    public boolean isGroupByIdEnabled() {
      return groupByIdEnabled;
    }

    /**
     * Configures the grouping such that edges are grouped via the PortConstraintKeys
     * used by the classes creating parallel edge structures via groupids.
     * If this mode is enabled, the group by policy installed with {@link #setGroupByPolicy(byte)}
     * should be set to {@link #GROUP_BY_SOURCE_AND_TARGET} or
     * the local view contains all edges from the addressed group (set of grouping ids).
     */
    public void setGroupByIdEnabled(boolean groupByIdEnabled) {
      this.groupByIdEnabled = groupByIdEnabled;
    }

    /**
     * Returns the grouping policy to be used.
     * @return one of the grouping policies
     * @see #GROUP_BY_SOURCE
     * @see #GROUP_BY_TARGET
     * @see #GROUP_BY_SOURCE_AND_TARGET
     * @see #GROUP_BY_SOURCE_OR_TARGET
     */
    public byte getGroupByPolicy() {
      return groupByPolicy;
    }

    /**
     * Installs the edge grouping policy which can be one of
     * {@link #GROUP_BY_SOURCE}, {@link #GROUP_BY_TARGET},
     * {@link #GROUP_BY_SOURCE_AND_TARGET} and {@link #GROUP_BY_SOURCE_OR_TARGET}.
     * @see #getGroupByPolicy()
     */
    public void setGroupByPolicy(byte groupByPolicy) {
      switch(groupByPolicy) {
      case GROUP_BY_SOURCE_AND_TARGET:
      case GROUP_BY_SOURCE_OR_TARGET:
      case GROUP_BY_SOURCE:
      case GROUP_BY_TARGET:
        this.groupByPolicy = groupByPolicy;
        return;
      default:
        throw new IllegalArgumentException("Unsupported policy: "+groupByPolicy);
      }
    }

    /**
     * Returns the key instance that will be used to search for source
     * groupids for the configuration of which edges can be grouped.
     * @return the key instance that will be used to search for source
     * groupids. The initial value is given by {@link PortConstraintKeys#SOURCE_GROUPID_KEY}.
     */
    public Object getSourceGroupidKey() {
      return sourceGroupidKey;
    }

    /**
     * Returns the key instance that will be used to search for target
     * groupids for the configuration of which edges can be grouped.
     * @return the key instance that will be used to search for target
     * groupids. The initial value is given by {@link PortConstraintKeys#TARGET_GROUPID_KEY}.
     */
    public Object getTargetGroupidKey() {
      return targetGroupidKey;
    }

    /**
     * Configures the name of the DataProvider to be used to search for
     * source groupids for the configuration of which edges can be grouped.
     */
    public void setSourceGroupidKey(Object sourceGroupidKey) {
      this.sourceGroupidKey = sourceGroupidKey;
    }

    /**
     * Configures the name of the DataProvider to be used to search for
     * target groupids for the configuration of which edges can be grouped.
     */
    public void setTargetGroupidKey(Object targetGroupidKey) {
      this.targetGroupidKey = targetGroupidKey;
    }

    /**
     * Builds the view from the currently focused edges and
     * the edges that are grouped with the focused edges
     * as well as their source and target nodes.
     * Does nothing if no edges are focused.
     */
    protected void buildViewGraph() {
      if(isGroupByIdEnabled()) {
        collectIdGroupEdges();
      } else {
        collectPolicyEdges();
      }
    }

    /**
     * Builds the view from the currently focused edges and
     * the edges that share their groupids with the focused edges
     * given the actual grouping policy.
     * This implementation takes care of grouping based on PortConstraintKeys.
     * This method does nothing if no edges are focused.
     * @see #isGroupByIdEnabled()
     */
    void collectIdGroupEdges() {
      if(focusItems.isEmpty()) {
        return;
      }
      // collect the 1st level structure, i.e. source and target nodes of the edges of interest
      final HashSet nodes = new HashSet();
      final HashSet edges = new HashSet();
      for(final Iterator it = focusItems.iterator(); it.hasNext();) {
        Edge tmp = (Edge) it.next();
        edges.add(tmp);
        nodes.add(tmp.source());
        nodes.add(tmp.target());
      }
      // collect the 2nd level structure, that is search matching edge pairs
      final Graph2D model = getModel();
      
      // SOURCE_AND_TARGET keeps only the edges whose source groupid and target groupid both match
      // those of the focus edge. A focus edge that lacks either id contributes nothing beyond
      // itself.
      if(groupByPolicy == GROUP_BY_SOURCE_AND_TARGET) {
        final DataProvider sourceGroupIdDp = model.getDataProvider(getSourceGroupidKey());
        final DataProvider targetGroupIdDp = model.getDataProvider(getTargetGroupidKey());
        if(sourceGroupIdDp != null && targetGroupIdDp != null) {
          // prepare search index for source and target
          final Map sourceGroupidMap = new HashMap();
          indexEdgesByValue(sourceGroupIdDp, sourceGroupidMap);
          final Map targetGroupidMap = new HashMap();
          indexEdgesByValue(targetGroupIdDp, targetGroupidMap);
          // If either index is empty, no edge has that id, so the intersection would always be
          // empty and the search is skipped.
          if(!sourceGroupidMap.isEmpty() && !targetGroupidMap.isEmpty()) {
            // Find the edges of interest
            for(final Iterator it = focusEdges(); it.hasNext();) {
              final Edge focus = (Edge) it.next();
              // use workingSet to calculate intersection of source and target groupid candidates
              final HashSet workingSet = new HashSet();
              final Object sgid = sourceGroupIdDp.get(focus);
              if(sgid != null) {
                // fill with all edges with the same source groupid
                workingSet.addAll((Collection) sourceGroupidMap.get(sgid));
              }
              final Object tgid = targetGroupIdDp.get(focus);
              if(tgid != null) {
                // keep only candidates that also share the target groupid
                workingSet.retainAll((Collection)targetGroupidMap.get(tgid));
              } else {
                // Without a target groupid no candidate can match both ids, so the working set is
                // discarded.
                workingSet.clear();
              }
              // add all edges and their requested nodes to the actual selection
              for(final Iterator it2 = workingSet.iterator(); it2.hasNext();) {
                final Edge sgtgMatch = (Edge) it2.next();
                edges.add(sgtgMatch);
                nodes.add(sgtgMatch.source());
                nodes.add(sgtgMatch.target());
              }
            }
          }
        }
      } else {
        // PER SOURCE GROUPID OR TARGET GROUPID
        if((groupByPolicy & GROUP_BY_SOURCE) == GROUP_BY_SOURCE) {
          final DataProvider sourceGroupIdDp = model.getDataProvider(getSourceGroupidKey());
          if(sourceGroupIdDp != null) {
            // first prepare search index
            final Map sourceGroupidMap = new HashMap();
            indexEdgesByValue(sourceGroupIdDp, sourceGroupidMap);
            // now add to view graph
            addEdgesSharingValue(sourceGroupIdDp, sourceGroupidMap, edges, nodes);
          }
        }
        if((groupByPolicy & GROUP_BY_TARGET) == GROUP_BY_TARGET) {
          final DataProvider targetGroupIdDp = model.getDataProvider(getTargetGroupidKey());
          if(targetGroupIdDp != null) {
            // first prepare search index
            final Map targetGroupidMap = new HashMap();
            indexEdgesByValue(targetGroupIdDp, targetGroupidMap);
            // now add to view graph
            addEdgesSharingValue(targetGroupIdDp, targetGroupidMap, edges, nodes);
          }
        }
      }
      bridge.synchronize(nodes, edges);
    }
    
    void indexEdgesByValue(final DataProvider dp, final Map edgesByValue) {
      final Graph2D g = getModel();
      Object value;
      Collection coll;
      for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        value = dp.get(e);
        if(value != null) {
          // Edges are grouped by their non-null provider value. Edges without a value are never
          // indexed, so they can only appear as focus edges.
          if((coll = (Collection) edgesByValue.get(value)) == null) {
            edgesByValue.put(value, coll = new ArrayList());
          }
          coll.add(e);
        }
      }
    }

    void addEdgesSharingValue(final DataProvider valueDp, final Map valueToEdgesMap, final Collection edges, final Collection nodes) {
      if(!valueToEdgesMap.isEmpty()) {
        Edge focusEdge;
        Object value;
        // Find the edges of interest
        for(final Iterator it = focusEdges(); it.hasNext();) {
          focusEdge = (Edge) it.next();
          value = valueDp.get(focusEdge);
          if(value != null) {
            // add all edges and their requested nodes to the actual selection
            for(final Iterator it2 = ((Collection)valueToEdgesMap.get(value)).iterator(); it2.hasNext();) {
              final Edge edge = (Edge) it2.next();
              edges.add(edge);
              nodes.add(edge.source());
              nodes.add(edge.target());
            }
          }
        }
      }
    }

    void collectPolicyEdges() {
      if(focusItems.isEmpty()) {
        return;
      }
      // collect the 1st level structure, i.e. source and target nodes of the edges of interest
      final HashSet nodes = new HashSet();
      final HashSet edges = new HashSet();
      // COLLECT WITH BOTH POLICY
      if(groupByPolicy == GROUP_BY_SOURCE_AND_TARGET) {
        Edge focusEdge;
        Node source;
        Node target;
        for(final Iterator it = focusItems.iterator(); it.hasNext();) {
          focusEdge = (Edge) it.next();
          source = focusEdge.source();
          target = focusEdge.target();
          // include both nodes in any case
          nodes.add(source);
          nodes.add(target);
          // determine which edge set to use that is smaller
          EdgeCursor ec;
          // The shorter of the two adjacency lists is scanned. For example, with an out-degree of
          // 2 at the source and an in-degree of 50 at the target, only 2 edges are checked. Either
          // list contains every parallel edge.
          if(source.outDegree() < target.inDegree()) {
            ec = source.outEdges();
          } else {
            ec = target.inEdges();
          }
          while(ec.ok()) {
            final Edge tmp = ec.edge();
            // Both ends are compared so that only edges parallel to the focus edge, in the same
            // direction, are kept.
            if(tmp.target() == target && tmp.source() == source) {
              edges.add(tmp);
            }
            ec.next();
          }
        }
      } else {
        EdgeCursor ec; Edge focusEdge; Edge tmp;
        for(final Iterator it = focusItems.iterator(); it.hasNext();) {
          focusEdge = (Edge)it.next();
          // add the edge of interest and its nodes to the grouped edges
          edges.add(focusEdge);
          nodes.add(focusEdge.source());
          nodes.add(focusEdge.target());
          if((groupByPolicy & GROUP_BY_SOURCE) == GROUP_BY_SOURCE) {
            // Edges that share the source
            for(ec = focusEdge.source().outEdges(); ec.ok(); ec.next()) {
              tmp = ec.edge();
              edges.add(tmp);
              nodes.add(tmp.target());
            }
          }
          if((groupByPolicy & GROUP_BY_TARGET) == GROUP_BY_TARGET) {
            // PER TARGET
            for(ec = focusEdge.target().inEdges(); ec.ok(); ec.next()) {
              tmp = ec.edge();
              edges.add(tmp);
              nodes.add(tmp.source());
            }
          }
        }
      }
      bridge.synchronize(nodes, edges);
    }
  }
  
  /**
   * Abstract base class for <code>LocalViewCreator</code>-implementations
   * that use nodes as their viewing subject and map model and view
   * elements via {@link ModelViewManager}.
   */
  abstract static class BridgedViewCreator extends AbstractLocalViewCreator {
    final ModelViewBridge bridge;
    
    BridgedViewCreator(final Graph2D model, final CopyFactory copyFactory, final Graph2D viewGraph) {
      super(ELEMENT_TYPE_NODE);
      bridge = new ModelViewBridge(model, copyFactory, viewGraph);
    }

    public Graph2D getModel() {
      return bridge.model;
    }
    
    public Graph2D getViewGraph() {
      return bridge.viewGraph;
    }
    
    public Node getModelNode(final Node vn) {
      return bridge.findModelNode(vn);
    }
    
    public Node getViewNode(final Node n) {
      return bridge.findViewNode(n);
    }
    
    public Edge getModelEdge(final Edge ve) {
      return bridge.findModelEdge(ve);
    }
    
    public Edge getViewEdge(final Edge e) {
      return bridge.findViewEdge(e);
    }
  }
  
  /**
   * The abstract base class for <code>LocalViewCreator</code>-implementations
   * that use edges as their viewing subject.
   */
  abstract static class BridgedEdgeViewCreator extends AbstractLocalViewCreator {
    final ModelViewBridge bridge;
    
    BridgedEdgeViewCreator(final Graph2D model, final CopyFactory copyFactory, final Graph2D viewGraph) {
      super(ELEMENT_TYPE_EDGE);
      bridge = new ModelViewBridge(model, copyFactory, viewGraph);
    }

    public Graph2D getModel() {
      return bridge.model;
    }
    
    public Graph2D getViewGraph() {
      return bridge.viewGraph;
    }
    
    public Node getModelNode(final Node vn) {
      return bridge.findModelNode(vn);
    }
    
    public Node getViewNode(final Node n) {
      return bridge.findViewNode(n);
    }
    
    public Edge getModelEdge(final Edge ve) {
      return bridge.findModelEdge(ve);
    }
    
    public Edge getViewEdge(final Edge e) {
      return bridge.findViewEdge(e);
    }    
  }
  
  /**
   * The abstract base <code>LocalViewCreator</code>-implementation that support either current node or edge sets
   * as the focus of interest. 
   */
  public static abstract class AbstractLocalViewCreator extends LocalViewCreator {
    /**
     * Constant that identifies the focus item type to be nodes
     * @see #getElementType()
     */
    public static final byte ELEMENT_TYPE_NODE = 1;
    /**
     * Constant that identifies the focus item type to be edges
     * @see #getElementType()
     */
    public static final byte ELEMENT_TYPE_EDGE = 2;

    final byte elementType;
    final Set focusItems;
    
    boolean singleFocus;
    int triggerDelay;
    
    Graph2DSelectionListener selectionTrigger;
    
    protected AbstractLocalViewCreator(final byte type) {
      switch(type) {
      case ELEMENT_TYPE_NODE:
      case ELEMENT_TYPE_EDGE:
        this.elementType = type;
        break;
      default:
        throw new IllegalArgumentException("Unsupported type: "+type);
      }
      // The default delay is 100 milliseconds for timers created after this point. Changing it
      // later does not affect triggers that already exist.
      this.triggerDelay = 100;
      this.focusItems = new HashSet();
    }
    
    /**
     * Returns the type of elements that this <code>LocalViewCreator</code> will take
     * into account as focus items, that is, the type of elements to which this
     * creator is dedicated.
     * @see #ELEMENT_TYPE_NODE,
     * @see #ELEMENT_TYPE_EDGE
     */
    public byte getElementType() {
      return elementType;
    }

    /**
     * Returns <code>true</code> if only the last added node or edge is
     * processed by the view creator.
     */
    public boolean isSingleFocus() {
      return singleFocus;
    }

    /**
     * Configures whether only one single node or edge should be focused at
     * a time. The last added focus element is used and previous
     * nodes or edges will be discarded.
     * @param singleFocus <code>true</code> for a single focus mode where focus items
     * will be replaced on demand.
     */
    public void setSingleFocus(boolean singleFocus) {
      this.singleFocus = singleFocus;
    }
    
    /**
     * Returns the trigger delay that is being used for {@link ViewMode}-instances
     * that will be constructed by {@link #createHoverTrigger()} or
     * {@link Graph2DSelectionListener}-instances constructed by {@link #createSelectionTrigger()}.
     * 
     * @see #setTriggerDelay(int)
     */
    public int getTriggerDelay() {
      return triggerDelay;
    }

    /**
     * Configures the trigger delay for any {@link ViewMode}-instances that will be
     * constructed by {@link #createHoverTrigger()} or
     * {@link Graph2DSelectionListener}-instances constructed by {@link #createSelectionTrigger()}.
     * @param triggerDelay the delay in milliseconds
     */
    public void setTriggerDelay(int triggerDelay) {
      this.triggerDelay = triggerDelay;
    }

    public void addFocusEdge(final Edge e) {
      if(ELEMENT_TYPE_EDGE == elementType) {
        // Only edges of the model graph are accepted. Passing null or a foreign edge throws. On a
        // node-type creator the call is silently ignored.
        if(e == null || e.getGraph() != getModel()) {
          throw new IllegalArgumentException();
        }
        // In single-focus mode every addition replaces the previous focus.
        if(singleFocus) {
          focusItems.clear();
        }
        focusItems.add(e);
      }
    }

    public void removeFocusEdge(final Edge e) {
      if(ELEMENT_TYPE_EDGE == elementType) {
        focusItems.remove(e);
      }
    }

    public boolean isFocusEdge(final Edge e) {
      return ELEMENT_TYPE_EDGE == elementType && focusItems.contains(e);
    }

    public void clearFocusEdges() {
      if(ELEMENT_TYPE_EDGE == elementType) {
        focusItems.clear();
      }
    }

    public Iterator focusEdges() {
      // Callers receive a read-only view. A creator for the other element type always yields an
      // empty iterator.
      return ELEMENT_TYPE_EDGE == elementType ?
              Collections.unmodifiableCollection(focusItems).iterator() :
              Collections.EMPTY_LIST.iterator();
    }
    
    public void addFocusNode(final Node n) {
      if(ELEMENT_TYPE_NODE == elementType) {
        // Only nodes of the model graph are accepted. Passing null or a foreign node throws. On an
        // edge-type creator the call is silently ignored.
        if(n == null || n.getGraph() != getModel()) {
          throw new IllegalArgumentException();
        }
        if(singleFocus) {
          focusItems.clear();
        }
        focusItems.add(n);
      }
    }

    public void removeFocusNode(final Node n) {
      if(ELEMENT_TYPE_NODE == elementType) {
        focusItems.remove(n);
      }
    }

    public boolean isFocusNode(final Node v) {
      return ELEMENT_TYPE_NODE == elementType && focusItems.contains(v);
    }
    
    public void clearFocusNodes() {
      if(ELEMENT_TYPE_NODE == elementType) {
        focusItems.clear();
      }
    }

    public Iterator focusNodes() {
      return ELEMENT_TYPE_NODE == elementType ?
              Collections.unmodifiableCollection(focusItems).iterator() :
              Collections.EMPTY_LIST.iterator();
    }

    /**
     * Automatically registers this <code>LocalViewCreator</code> with
     * its <code>Graph2D</code>-instance as specified with {@link #getModel()}.
     * A selection trigger is constructed if not already done via {@link #createSelectionTrigger()}
     * and added as listener to the model graph.
     * @see #removeSelectionTrigger()
     */
    public void addSelectionTrigger() {
      if(selectionTrigger == null) {
        selectionTrigger = createSelectionTrigger();
      }
      // Each call registers the single cached listener again. Calling this twice may add it twice,
      // while removeSelectionTrigger removes it once.
      getModel().addGraph2DSelectionListener(selectionTrigger);
    }

    /**
     * Unregisters from {@link #getModel()}, that is, the underlying
     * model graph. This undoes the effect of {@link #addSelectionTrigger()}.
     */
    public void removeSelectionTrigger() {
      // The listener is kept after removal, so a later addSelectionTrigger reuses the same
      // instance.
      if(selectionTrigger != null) {
        getModel().removeGraph2DSelectionListener(selectionTrigger);
      }
    }
    
    /**
     * Creates a new <code>Graph2DSelectionListener</code> to
     * trigger the construction of the local view
     * when the selection in the model graph changes.
     * The focus items are updated after the trigger delay has elapsed;
     * each new relevant selection event restarts the delay.
     * This method always constructs a new selection trigger instance.
     * @return an instance of <code>Graph2DSelectionListener</code>
     * @see #addSelectionTrigger()
     */
    protected Graph2DSelectionListener createSelectionTrigger() {
      return new Graph2DSelectionListener() {
        private final Timer selectionTimer = new Timer(getTriggerDelay(), new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Only the last event before the delay elapses is processed, so a burst of selection
            // changes triggers one rebuild.
            if(pendingSelectionEvent != null) {
              // configure the local view creator actually
              switch(elementType) {
              case ELEMENT_TYPE_NODE:
                handleNodeSelection(pendingSelectionEvent);
                break;
              case ELEMENT_TYPE_EDGE:
                handleEdgeSelection(pendingSelectionEvent);
                break;
              }
              pendingSelectionEvent = null;
            }
          }
    
          private void handleEdgeSelection(final Graph2DSelectionEvent evt) {
            if(evt.isEdgeSelection()) {
              // we have the case where at least one edge was selected in the model graph
              final Graph2D model = evt.getGraph2D();
              if(isSingleFocus()) {
                final Edge selEdge = (Edge) evt.getSubject();
                // A deselection event does not remove the focus. The last focused edge stays and
                // no rebuild happens.
                if(model.isSelected(selEdge)) {
                  addFocusEdge(selEdge);
                } else {
                  // if edge was deselected, then do nothing
                  return;
                }
              } else {
                // first, add all selected edges to the focus set
                clearFocusEdges();
                for(EdgeCursor ec = model.selectedEdges(); ec.ok(); ec.next()) {
                  addFocusEdge(ec.edge());
                }
              }
              updateViewGraph();
            }
          }

          private void handleNodeSelection(final Graph2DSelectionEvent evt) {
            if(evt.isNodeSelection()) {
              // we have the case where at least one node was selected in the model graph
              final Graph2D model = evt.getGraph2D();
              if(isSingleFocus()) {
                final Node selNode = (Node) evt.getSubject();
                if(model.isSelected(selNode)) {
                  addFocusNode(selNode);
                } else {
                  // if node was deselected, then do nothing
                  return;
                }
              } else {
                // first, add all selected nodes to the focus set
                clearFocusNodes();
                for(NodeCursor nc = model.selectedNodes(); nc.ok(); nc.next()) {
                  addFocusNode(nc.node());
                }
              }
              updateViewGraph();
            }
          }
        });
        {
          // The timer is one-shot. Each event calls restart, so the handler runs once, a full
          // delay after the last event.
          selectionTimer.setRepeats(false);
        }
        private Graph2DSelectionEvent pendingSelectionEvent;

        public void onGraph2DSelectionEvent(Graph2DSelectionEvent e) {
          // check if event for node focus
          if((e.isNodeSelection() && getElementType() == ELEMENT_TYPE_NODE) || 
             (e.isEdgeSelection() && getElementType() == ELEMENT_TYPE_EDGE)) {
            // Events of the other element type are ignored and do not restart the timer.
            pendingSelectionEvent = e;
            // restart timer
            selectionTimer.restart();
          }
        }
      };
    }

    /**
     * Creates a new <code>ViewMode</code> to
     * trigger the construction of the local view.
     * The <code>ViewMode</code> has <i>hovering policy behavior</i>,
     * that is, nodes or edges will be focused depending
     * on the mouse hovering over the controlled view.
     * This method always constructs a new hover behavior.
     * @return a configured <code>ViewMode</code> instance
     * @see #addSelectionTrigger()
     */
    public ViewMode createHoverTrigger() {
      return new ViewMode() {
        private final Timer hoverTimer = new Timer(getTriggerDelay(), new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The hit test uses the last mouse position recorded. Hovering over empty space
            // changes nothing, so the previous local view stays.
            if(pendingHoverPoint != null) {
              // configure the local view creator actually
              switch(elementType) {
              case ELEMENT_TYPE_NODE:
                focusHitNodes(getHitInfo(pendingHoverPoint.x, pendingHoverPoint.y));
                break;
              case ELEMENT_TYPE_EDGE:
                focusHitEdges(getHitInfo(pendingHoverPoint.x, pendingHoverPoint.y));
                break;
              }
              pendingHoverPoint = null;
            }
          }

          private void focusHitEdges(HitInfo hi) {
            if(hi.hasHitEdges()) {
              // Hovering always focuses exactly one element, whatever the single-focus setting.
              clearFocusEdges();
              addFocusEdge(hi.getHitEdge());
              updateViewGraph();
            }
          }

          private void focusHitNodes(HitInfo hi) {
            if(hi.hasHitNodes()) {
              clearFocusNodes();
              addFocusNode(hi.getHitNode());
              updateViewGraph();
            }
          }
        });
        {
          hoverTimer.setRepeats(false);
        }
        private YPoint pendingHoverPoint;

        public void mouseMoved(double x, double y) {
          super.mouseMoved(x, y);
          // we have the case where the mouse has been hovered over the controlled view
          pendingHoverPoint = new YPoint(x, y);
          // restart timer
          hoverTimer.restart();
        }
      };
    }
  }
}
