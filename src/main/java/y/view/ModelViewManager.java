package y.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.DataProviders;
import y.util.GraphCopier;
import y.util.GraphCopier.CopyFactory;
import y.util.Maps;

/**
 * Implementation of a Model-View that manages synchronization between models
 * and views.
 * <p>
 * A {@link ModelViewManager} manages a single model graph and its associated view graphs.
 * Each view graph stores maps from model nodes and edges to view nodes and edges
 * and vice versa as data providers. Structural changes can be propagated from the
 * model to the views and from the views to the model.
 * <p>
 * Manual updates to views and model, as well as queries for the current
 * synchronization state are supported.
 */
public class ModelViewManager 
{
  /**
   * Data provider key to obtain the manager instance that is registered at a model graph.
   * @see #MODEL_KEY_FIELD
   */
  private static final Object MANAGER_KEY_FIELD =
      "y.view.ModelViewManager.MANAGER_KEY"; 
  
  /**
   * Data provider key to store the model graph that a view graph belongs to.
   * @see #MANAGER_KEY_FIELD
   */
  private static final Object MODEL_KEY_FIELD = 
      "y.view.ModelViewManager.MODEL_KEY"; 

  /**
   * Data provider key to store maps from model edges to view edges.
   * The edge maps are stored in each view graph. 
   * @see #VIEW_2_MODEL_EDGES_FIELD
   */
  private static final Object MODEL_2_VIEW_EDGES_FIELD = 
      "y.view.ModelViewManager.MODEL_2_VIEW_EDGES";
  
  /**
   * Data provider key to store maps from model nodes to view nodes.
   * The node maps are stored in each view graph.
   * @see #VIEW_2_MODEL_NODES_FIELD
   */
  private static final Object MODEL_2_VIEW_NODES_FIELD = 
      "y.view.ModelViewManager.MODEL_2_VIEW_NODES";
  
  /**
   * Data provider key to store maps from view edges to model edges.
   * The edge maps are stored in each view graph.
   * @see #MODEL_2_VIEW_EDGES_FIELD
   */
  private static final Object VIEW_2_MODEL_EDGES_FIELD = 
      "y.view.ModelViewManager.VIEW_2_MODEL_EDGES";
  
  /**
   * Data provider key to store maps from view nodes to model nodes.
   * The node maps are stored in each view graph.
   * @see #MODEL_2_VIEW_NODES_FIELD
   */
  private static final Object VIEW_2_MODEL_NODES_FIELD = 
      "y.view.ModelViewManager.VIEW_2_MODEL_NODES";
  
  /**
   * The model graph is never replaced; every view's maps are keyed by elements of this graph, so
   * mapNode and mapEdge treat it as the hub between views.
   */
  private final Graph model;
  private final DelegatingCopyFactory modelCopyFactory;
  
  /**
   * One listener for the model and one shared by all views; each is switched off while the manager
   * writes into the other side, so a propagated change is not reported back as a new change.
   */
  private final ChangeListener modelListener;
  private final ChangeListener viewListener;
  
  /** @see #viewGraphs() */
  private final List viewGraphs;
  
  /** 
   * Maps each view graph to the current state (filter, preferences...) 
   * @see ViewState
   */
  private final Map viewStates;

  /** Whether structural model changes are propagated to the views. */
  private boolean updateViews;
  
  /**
   * Default CopyFactory for when the user does not supply
   * a customized factory.
   */
  private DelegatingCopyFactory defaultCopyFactory;

  /**
   * Private so that getInstance can keep one manager per model graph, registered under
   * MANAGER_KEY_FIELD.
   */
  private ModelViewManager(final Graph model) 
  {
    this.model = model;
    this.modelListener = new ChangeListener(new ChangeHandler() 
    {
      public void onChange(final Change change) 
      {
        ModelViewManager.this.propagateToViews(change);
      }
    });

    this.viewListener = new ChangeListener(new ChangeHandler() 
    {
      public void onChange(final Change change) 
      {
        ModelViewManager.this.propagateToModel(change);
      }
    });

    // The model listener is attached at once, which matches updateViews starting as true;
    // setUpdateViewsOnStructuralChangeEnabled relies on the two staying in step.
    this.model.addGraphListener(this.modelListener);
    // Wraps the model's own factory so that copies made into the model, when view changes are
    // derived there, still pass through postCopyGraphData and get bound in the view's maps.
    this.modelCopyFactory = new DelegatingCopyFactory(this.model.getGraphCopyFactory());

    this.updateViews = true;
    this.viewGraphs = new ArrayList(2);
    this.viewStates = new HashMap();
    // A null delegate makes DelegatingCopyFactory fall back to a HierarchicGraph2DCopyFactory.
    this.defaultCopyFactory = new DelegatingCopyFactory(null);
  }
  
  /**
   * Returns the model graph of this manager.
   * @return the model graph of this manager
   * @see #getInstance(Graph)
   */
  public Graph getModel() 
  {
    return model;
  }
  
  /**
   * Creates a new view graph for the model graph managed by this 
   * {@link ModelViewManager}.
   * <p>
   * The new view has model synchronization capabilities registered and its content is 
   * copied from the current state of the model graph.
   * <p>
   * The <em>factory</em> parameter allows customized node/edge instances in the view. If 
   * it is not provided, the {@link ModelViewManager}-associated default factory is 
   * used, which may be either a default implementation provided by the framework or
   * set by the user {@link #setDefaultCopyFactory(CopyFactory)}.
   * <p>
   * If the <em>filter</em> is provided, only elements accepted for insertion are 
   * copied to the view graph.
   * <p>
   * If <em>updateModel</em> is <code>true</code>, structural changes to the view are propagated to
   * the model. This can be changed later with 
   * {@link #setUpdateModelOnStructuralChangeEnabled(Graph, boolean)}.
   * 
   * @param factory A customized copy factory, if existing
   * @param filter An optional filter for view customization
   * @param updateModel True, if view changes are propagated to the model, false otherwise
   * @return Newly created view graph
   * @see ModelViewManager
   * @see #addViewGraph(Graph, Filter, boolean)
   */
  public Graph createViewGraph(CopyFactory factory, Filter filter, boolean updateModel)
  {
    return createViewGraph(factory, filter, updateModel, true);
  }

  /**
   * Creates a new view graph for the model graph managed by this 
   * {@link ModelViewManager}.
   * <p>
   * The new view has model synchronization capabilities registered and its content is 
   * copied from the current state of the model graph.
   * <p>
   * The <em>factory</em> parameter allows customized node/edge instances in the view. If 
   * it is not provided, the {@link ModelViewManager}-associated default factory is 
   * used, which may be either a default implementation provided by the framework or
   * set by the user {@link #setDefaultCopyFactory(CopyFactory)}.
   * <p>
   * If the <em>filter</em> is provided, only elements accepted for insertion are 
   * copied to the view graph.
   * <p>
   * If <em>updateModel</em> is <code>true</code>, structural changes to the view are propagated to
   * the model. This can be changed later with 
   * {@link #setUpdateModelOnStructuralChangeEnabled(Graph, boolean)}.
   * <p>
   * The parameter <em>updateView</em> denotes <code>true</code>, if a model change has
   * to be propagated to the view and <code>false</code>, if the interaction is one-way. 
   * 
   * @param factory A customized copy factory, if existing
   * @param filter An optional filter for view customization
   * @param updateModel True, if view changes are propagated to the model, false otherwise
   * @param updateView True, if model changes are allowed to be propagated to the view.  
   * @return Newly created view graph
   * @see ModelViewManager
   * @see #addViewGraph(Graph, Filter, boolean, boolean)
   */
  public Graph createViewGraph(CopyFactory factory, Filter filter, boolean updateModel, boolean updateView)
  {
    return insertViewGraph(null, factory, filter, updateModel, updateView, true);
  }

  /**
   * Associates a graph with this model view manager, which becomes a new view graph 
   * managed by the model of this {@link ModelViewManager}.
   * <p>
   * The content of the <code>graph</code> is not changed; its own copy factory is
   * used for propagating model changes.
   * <p>
   * If the <code>filter</code> is provided, only elements accepted 
   * for insertion are propagated to the view graph. Whether changes of the 
   * <code>graph</code> are propagated to the model depends on 
   * the <code>updateModel</code> flag, which can be changed later with 
   * {@link #setUpdateModelOnStructuralChangeEnabled(Graph, boolean)}.
   * 
   * @param graph the graph which becomes a view of the model
   * @param filter An optional filter for view customization
   * @param updateModel True, if view changes are propagated to the model, false otherwise
   * @see ModelViewManager
   * @see #createViewGraph(CopyFactory, Filter, boolean)
   * @see #addViewGraph(Graph, Filter, boolean, boolean)
   */
  public void addViewGraph(Graph graph, Filter filter, boolean updateModel) 
  {
    addViewGraph(graph, filter, updateModel, true);
  }
  
  /**
   * Associates a graph with this model view manager, which becomes a new view graph 
   * managed by the model of this {@link ModelViewManager}.
   * <p>
   * The content of the <code>graph</code> is not changed; its own copy factory is
   * used for propagating model changes.
   * <p>
   * If the <code>filter</code> is provided, only elements accepted 
   * for insertion are propagated to the view graph. Whether changes of the 
   * <code>graph</code> are propagated to the model depends on 
   * the <code>updateModel</code> flag, which can be changed later with 
   * {@link #setUpdateModelOnStructuralChangeEnabled(Graph, boolean)}.
   * <p>
   * The parameter <em>updateView</em> denotes <code>true</code>, if a model change has
   * to be propagated to the view and <code>false</code>, if the interaction is one-way. 
   * 
   * @param graph the graph which becomes a view of the model
   * @param filter An optional filter for view customization
   * @param updateModel True, if view changes are propagated to the model, false otherwise
   * @param updateView True, if model changes are propagated. 
   * @throws IllegalArgumentException if <code>graph</code> is <code>null</code> or
   * already associated to a model
   * @see ModelViewManager
   * @see #createViewGraph(CopyFactory, Filter, boolean, boolean)
   * @see #addViewGraph(Graph, Filter, boolean)
   */
  public void addViewGraph(Graph graph, Filter filter, boolean updateModel, boolean updateView) 
  {
    if (graph == null){
      throw new IllegalArgumentException("null");
    }

    // A graph carrying MODEL_KEY_FIELD is already a view of some manager; adding it again would
    // overwrite its maps and listeners.
    if (graph.getDataProvider(MODEL_KEY_FIELD) != null) {
      throw new IllegalArgumentException("view already associated to a model");
    }

    // Existing content is not copied, so elements already in the graph have no model counterpart
    // until bindModelToView or a synchronize call links them.
    insertViewGraph(graph, graph.getGraphCopyFactory(), filter, updateModel, updateView, false);
  }
  
  /**
   * Shared path for created and adopted views; graph is null only when a new graph must be created
   * and filled from the model.
   */
  private Graph insertViewGraph(
      final Graph graph,
      CopyFactory factory, 
      Filter filter,
      boolean updateModel,
      boolean updateView,
      boolean copyContent)
  {
    // A null factory shares the manager's current default wrapper instead of creating a new one,
    // so later setDefaultCopyFactory calls do not affect views already created.
    final DelegatingCopyFactory copyFactory = factory != null 
      ? new DelegatingCopyFactory(factory) : defaultCopyFactory;

    final Graph view = (graph != null ? graph : copyFactory.createGraph());

    // The graph keeps the unwrapped factory; the wrapper stays in ViewState and is only used by
    // the manager's own copies.
    view.setGraphCopyFactory(copyFactory.getDelegate());
    view.addDataProvider(
        MODEL_KEY_FIELD,
        DataProviders.createConstantDataProvider(this.model)
        );
    // Weak maps let removed view or model elements be collected, while the entries for elements
    // that are only hidden stay until they are re-inserted.
    view.addDataProvider(MODEL_2_VIEW_EDGES_FIELD, Maps.createEdgeMap(new WeakHashMap()));
    view.addDataProvider(MODEL_2_VIEW_NODES_FIELD, Maps.createNodeMap(new WeakHashMap()));
    view.addDataProvider(VIEW_2_MODEL_EDGES_FIELD, Maps.createEdgeMap(new WeakHashMap()));
    view.addDataProvider(VIEW_2_MODEL_NODES_FIELD, Maps.createNodeMap(new WeakHashMap()));

    // Copying happens before the view listener is attached, so filling the new view is not
    // reported back to the model.
    if (copyContent){
      new ViewCopier(copyFactory, filter).copy(this.model, view);
    }

    if (updateModel) {
      view.addGraphListener(this.viewListener);
    }

    // The view is registered last; a failure while copying leaves the manager without a
    // half-initialised entry.
    this.viewGraphs.add(view);
    this.viewStates.put(view, new ViewState(copyFactory, filter, updateModel, updateView));

    return view;
  }

  /**
   * Removes all synchronization mechanisms for the view graph <code>view</code>.
   * @param view The view identifier for unregistering
   */
  public void removeViewGraph(Graph view) 
  {
    if (view == null) {
      return;
    }

    // Throws for a graph this manager does not manage; a null view is silently ignored above
    // instead.
    checkViewGraph(view);
    detachViewGraph(view);
    this.viewStates.remove(view);
    this.viewGraphs.remove(view);
  }

  /**
   * Returns the view graph instances associated with this model.
   * @return an iterator over the managed view graphs
   */
  public Iterator viewGraphs() 
  {
    // Wraps the list iterator so callers cannot remove views while bypassing detachViewGraph.
    return new Iterator() 
    {
      private final Iterator iterator = viewGraphs.iterator();

      public boolean hasNext() 
      {
        return iterator.hasNext();
      }

      public Object next() 
      {
        return iterator.next();
      }

      public void remove() 
      {
        throw new UnsupportedOperationException();
      }
    };
  }
  
  /**
   * Returns whether the provided graph is one of the views
   * of the model graph, managed by this {@link ModelViewManager}.
   * @param graph the graph that needs to be checked. 
   * @return True, if <code>graph</code> is one of the registered view graphs, false otherwise
   * @see #addViewGraph(Graph, Filter, boolean)
   * @see #addViewGraph(Graph, Filter, boolean, boolean)
   * @see #createViewGraph(CopyFactory, Filter, boolean)
   * @see #createViewGraph(CopyFactory, Filter, boolean, boolean)
   */
  public boolean isViewGraph(Graph graph) 
  {
    return viewStates.containsKey(graph);
  }

  /**
   * Returns an iterator over the view edges that correspond to the given model edge
   * in the view graphs managed by this {@link ModelViewManager}.
   * @param edge the model edge which respective view edges will be returned
   * @return an iterator over the view edges in all views belonging to this model
   */
  public Iterator viewEdges(final Edge edge) 
  {
    // Views where the model edge has no live counterpart are skipped, so the iterator can yield
    // fewer elements than there are views.
    return new ViewIterator() 
    {
      @Override
      Object mapGraph(Graph graph) 
      {
        return findEdgeIn(model, edge, graph);
      }
    };
  }

  /**
   * Returns an iterator over the view nodes that correspond to the given model node
   * in the view graphs managed by this {@link ModelViewManager}.
   * @param node the model node which respective view nodes will be returned
   * @return an iterator over the view nodes in all views belonging to this model
   */
  public Iterator viewNodes(final Node node) 
  {
    return new ViewIterator() 
    {
      @Override
      Object mapGraph(Graph graph) 
      {
        return findNodeIn(model, node, graph);
      }
    };
  }

  /**
   * Returns the default {@link CopyFactory} that would be used by newly created
   * view graphs if no custom factory was provided. 
   * @return the default {@link CopyFactory} that would be used by newly created
   * view graphs
   */
  public CopyFactory getDefaultCopyFactory()
  {
    return defaultCopyFactory.getDelegate();
  }

  /**
   * Sets the default copy factory.
   * @param factory the factory which should be set as the default for subsequently
   * created view graphs of this manager. If <code>null</code>, a
   * {@link Graph2DCopyFactory.HierarchicGraph2DCopyFactory} is used.
   */
  public void setDefaultCopyFactory(CopyFactory factory)
  {    
    // A null factory is accepted here and replaced by the default factory inside
    // DelegatingCopyFactory.
    this.defaultCopyFactory = new DelegatingCopyFactory(factory);
  }

  /**
   * Maps a model edge to the corresponding view edge in the provided
   * view graph.
   * @param modelEdge edge in the model graph.
   * @param view view graph 
   * @return the view edge in the specified view graph that corresponds to
   *         the specified model edge or <code>null</code> if there is none.
   */
  public Edge getViewEdge(Edge modelEdge, Graph view) 
  {
    checkViewGraph(view);
    return findEdgeIn(model, modelEdge, view);
  }
  
  /**
   * Maps a view edge to the corresponding model edge.
   * @param viewEdge the view edge in a managed view graph.
   * @return the model edge corresponding to the given view edge
   *         or <code>null</code> if there is none.
   */
  public Edge getModelEdge(Edge viewEdge)
  {
    // A removed edge has no graph and is rejected with IllegalArgumentException rather than
    // answered with null.
    Graph view = viewEdge.getGraph();
    if (view != null) {
      checkViewGraph(view);
      return findEdgeIn(view, viewEdge, model);
    } else {
      throw new IllegalArgumentException("view does not belong to a graph");
    }
  }

  /**
   * Maps a model node to the corresponding view node in the provided
   * view graph.
   * @param modelNode node in the model graph.
   * @param view view graph 
   * @return the view node in the provided view graph that corresponds to
   *         the specified model node or <code>null</code> if there is none.
   */
  public Node getViewNode(Node modelNode, Graph view)
  {
    checkViewGraph(view);
    return findNodeIn(model, modelNode, view);
  }
  
  /**
   * Maps a view node to the corresponding model node.
   * @param viewNode node in a managed view graph.
   * @return the model node that corresponds to the given view node
   *         or <code>null</code> if there is none.
   */
  public Node getModelNode(Node viewNode)
  {
    Graph view = viewNode.getGraph();
    if (view != null) {
      checkViewGraph(view);
      return findNodeIn(view, viewNode, model);
    } else {
      throw new IllegalArgumentException("view does not belong to a graph");
    }
  }

  /**
   * Creates a model node instance in the model graph.
   * <p>
   * <em>propagate</em> is used to indicate whether node creation
   * should be propagated to views managed by this {@link ModelViewManager}.
   * @param propagate Should the node be propagated to all associated view graphs,
   * @return newly created node instance
   */
  public Node createModelNode(boolean propagate)
  {
    // When propagate is false the model listener is turned off only for this call and then
    // restored to its previous state, so a caller that had already disabled it keeps it disabled.
    if (propagate) {
      return this.model.createNode();
    } else {      
      final boolean enabled = this.modelListener.isEnabled();
      try {
        this.modelListener.setEnabled(false);
        return this.model.createNode();
      } finally {
        this.modelListener.setEnabled(enabled);
      }
    }
  }
  
  /**
   * Creates an edge instance in the model graph.
   * <p>
   * <em>propagate</em> is used to indicate whether edge creation
   * should be propagated to views managed by this {@link ModelViewManager}.
   * @param source source node, not <code>null</code> 
   * @param target target node, not <code>null</code>
   * @param propagate Should the edge be propagated to all associated view graphs,
   * @return newly created edge instance
   */
  public Edge createModelEdge(Node source, Node target, boolean propagate)
  {
    if (source == null || target == null) {
      throw new IllegalArgumentException("null");
    }

    if (propagate) {
      return this.model.createEdge(source, target);
    } else {      
      final boolean enabled = this.modelListener.isEnabled();
      try {
        this.modelListener.setEnabled(false);
        return this.model.createEdge(source, target);
      } finally {
        this.modelListener.setEnabled(enabled);
      }
    }
  }
  
  /**
   * Creates a node in the given view graph.
   * <p>
   * <em>updateModel</em> is used to indicate whether node creation
   * should be propagated to the model managed by this {@link ModelViewManager}.
   * @param view the view graph in which the node should be inserted. 
   * @param updateModel Should the node be propagated the model,
   * @return newly created node instance
   */
  public Node createViewNode(Graph view, boolean updateModel)
  {
   if (view == null) {
      throw new IllegalArgumentException("null");
    }
    
    checkViewGraph(view);
    // When the requested mode matches the view's current setting, its listener is already attached
    // or detached as needed and the node is created directly.
    if (((ViewState)viewStates.get(view)).updateModel == updateModel) {
      return view.createNode();
    } else {
      // The view listener's state is saved and restored in the finally block.
      final boolean enabled = this.viewListener.isEnabled();
      try {
        if (updateModel) {
          // The listener is attached only for this call and removed again in the finally block,
          // leaving the view's stored updateModel setting unchanged.
          view.addGraphListener(viewListener);
          viewListener.setEnabled(true);
          return view.createNode();
        } else {
          viewListener.setEnabled(false);
          return view.createNode();
        }
      } finally {        
        viewListener.setEnabled(enabled);
        if (updateModel) {
          view.removeGraphListener(viewListener);
        }
      }
    }
  }
  
  /**
   * Creates an edge in the view graph of the given nodes.
   * <p>
   * <em>updateModel</em> is used to indicate whether edge creation
   * should be propagated to the model managed by this {@link ModelViewManager}.
   * @param source source node in a view graph, not <code>null</code>
   * @param target target node in the same view graph, not <code>null</code>
   * @param updateModel Should the edge be propagated the model,
   * @return newly created edge instance
   */
  public Edge createViewEdge(Node source, Node target, boolean updateModel) 
  {
    if (source == null || target == null) {
      throw new IllegalArgumentException("null");
    }

    final Graph view = source.getGraph();
    if (view != null) {
      checkViewGraph(view);
      if (((ViewState)viewStates.get(view)).updateModel == updateModel) {
        return view.createEdge(source, target);
      } else {
        // Temporarily attaches or detaches the shared view listener for this one edge and restores
        // the view's usual attachment afterwards.
        try {
          if (updateModel) {
            view.addGraphListener(viewListener);
            return view.createEdge(source, target);
          } else {
            view.removeGraphListener(viewListener); 
            return view.createEdge(source, target);
          }
        } finally {
          if (updateModel) {
            view.removeGraphListener(viewListener); 
          } else {
            view.addGraphListener(viewListener);
          }
        }
      }
    } else {
      throw new IllegalArgumentException("source node does not belong to a graph");
    }
  }

  public void removeModelEdge(Edge edge, boolean propagate) 
  {
    if (propagate) {
      this.model.removeEdge(edge);
    } else {
      final boolean enabled = this.modelListener.isEnabled();
      try {
        this.modelListener.setEnabled(false);
        this.model.removeEdge(edge);
      } finally {
        this.modelListener.setEnabled(enabled);
      }
    }
  }
  
  public void removeModelNode(Node node, boolean propagate) 
  {
    if (propagate) {
      this.model.removeNode(node);
    } else {
      final boolean enabled = this.modelListener.isEnabled();
      try {
        this.modelListener.setEnabled(false);
        this.model.removeNode(node);
      } finally {
        this.modelListener.setEnabled(enabled);
      }
    }
  }
  
  public void removeViewEdge(Edge edge, boolean updateModel)
  {
    final Graph view = edge.getGraph();
    if (view != null) {
      checkViewGraph(view);
      if (((ViewState)viewStates.get(view)).updateModel == updateModel) {
        view.removeEdge(edge);
      } else {
        // Same temporary switch as in createViewEdge: the listener attachment is reversed for the
        // removal and restored in the finally block.
        try {
          if (updateModel) {
            view.addGraphListener(viewListener);
            view.removeEdge(edge);
          } else {
            view.removeGraphListener(viewListener); 
            view.removeEdge(edge);
          }
        } finally {
          if (updateModel) {
            view.removeGraphListener(viewListener); 
          } else {
            view.addGraphListener(viewListener);
          }
        }
      }
    } else {
      throw new IllegalArgumentException("edge does not belong to a graph");
    }
  }

  public void removeViewNode(Node node, boolean updateModel) 
  {
    final Graph view = node.getGraph();
    if (view != null) {
      checkViewGraph(view);
      if (((ViewState)viewStates.get(view)).updateModel == updateModel) {
        view.removeNode(node);
      } else {
        // Removing a node also removes its edges; with the listener attached those removals are
        // reported to the model as well.
        try {
          if (updateModel) {
            view.addGraphListener(viewListener);
            view.removeNode(node);
          } else {
            view.removeGraphListener(viewListener); 
            view.removeNode(node);
          }
        } finally {
          if (updateModel) {
            view.removeGraphListener(viewListener); 
          } else {
            view.addGraphListener(viewListener);
          }
        }
      }
    } else {
      throw new IllegalArgumentException("node does not belong to a graph");
    }
  }
  
  /**
   * Associates a model node with a node in a view graph, so that
   * {@link #getViewNode(Node, Graph)} and {@link #getModelNode(Node)}
   * map them onto each other.
   * @param modelNode Model node for association
   * @param viewNode View node for association
   * @see #getViewNode(Node, Graph)
   * @see #getModelNode(Node)
   * @see #bindModelToView(Edge, Edge)
   */
  public void bindModelToView(Node modelNode, Node viewNode)
  {
    // Only the node's graph is checked on the model side; the view side must be a managed view,
    // otherwise checkViewGraph throws.
    if(modelNode.getGraph() != model) {
      throw new IllegalArgumentException("model node not in model graph");
    }

    final Graph view = viewNode.getGraph();
    if (view != null) {
      // Both directions are written so that findNodeIn succeeds from either side; an older binding
      // of either node is overwritten, not cleared.
      checkViewGraph(view);
      ((NodeMap)view.getDataProvider(MODEL_2_VIEW_NODES_FIELD)).set(modelNode, viewNode);
      ((NodeMap)view.getDataProvider(VIEW_2_MODEL_NODES_FIELD)).set(viewNode, modelNode);
    } else {
      throw new IllegalArgumentException("view node does not belong to a graph");
    }
  }
  
  /**
   * Associates a model edge with an edge in a view graph, so that
   * {@link #getViewEdge(Edge, Graph)} and {@link #getModelEdge(Edge)}
   * map them onto each other.
   * @param modelEdge Model edge for association
   * @param viewEdge View edge for association
   * @see #getViewEdge(Edge, Graph)
   * @see #getModelEdge(Edge)
   * @see #bindModelToView(Node, Node)
   */
  public void bindModelToView(Edge modelEdge, Edge viewEdge) 
  {
    if(modelEdge.getGraph() != model)
    {
      throw new IllegalArgumentException("model edge not in model graph");
    }
    final Graph view = viewEdge.getGraph();
    if (view != null) {
      // As for nodes, both directions are bound and earlier entries for these edges are
      // overwritten.
      checkViewGraph(view);
      ((EdgeMap)view.getDataProvider(MODEL_2_VIEW_EDGES_FIELD)).set(modelEdge, viewEdge);
      ((EdgeMap)view.getDataProvider(VIEW_2_MODEL_EDGES_FIELD)).set(viewEdge, modelEdge);
    } else {
      throw new IllegalArgumentException("view edge does not belong to a graph");
    }
  }
  
  /**
   * Synchronizes all views with the model graph.
   * @see #synchronizeModelToViewGraph(Graph)
   * @see #synchronizeViewGraphToModel(Graph)
   */
  public void synchronizeModelToViewGraphs()
  {
    // Goes through the normal propagation path, so views with updateView set to false are not
    // synchronized.
    propagateToViews(new ModelToViewChange(this.model));
  }

  /**
   * Synchronizes the given view with the model graph.
   * @param view the view which will be synchronized from the model
   * @see #synchronizeModelToViewGraphs()
   * @see #synchronizeViewGraphToModel(Graph)
   */
  public void synchronizeModelToViewGraph(Graph view) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }

    checkViewGraph(view);
    
    // The view listener is off while the view is rebuilt so the removals and copies are not fed
    // back into the model.
    viewListener.setEnabled(false);
    final ModelToViewChange change = new ModelToViewChange(this.model);
    if (change.accepts(view)) {
      // Unlike synchronizeModelToViewGraphs, this ignores the view's updateView flag.
      change.apply(view);
    }
    // The listener is turned back on unconditionally, even if it was off before this call.
    viewListener.setEnabled(true);
  }
  
  /**
   * Clears the given view and copies the given model nodes and edges into it.
   * <p>
   * The nodes and edges are inserted to the provided view according
   * to the view's {@link #getFilter(Graph) Filter} and using {@link #getCopyFactory(Graph) 
   * the view's CopyFactory}.
   * 
   * @param nodes the cursor to traverse all model nodes, for which views shall be synchronized
   * @param edges the cursor to traverse all model edges, for which views shall be synchronized
   * @param view the view which will be synchronized from the model
   * @see #synchronizeModelToViewGraphs()
   * @see #synchronizeViewGraphToModel(Graph)
   * @see #synchronizeModelToViewGraph(Graph)
   */
  public void synchronizeModelToViewGraph(NodeCursor nodes, EdgeCursor edges, Graph view) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }

    checkViewGraph(view);
    viewListener.setEnabled(false);
    // The view is emptied first, so every element is newly copied; earlier bindings of its
    // elements no longer map to a live node or edge.
    view.clear();
    final NodeCopy nodeCopy = new NodeCopy(this.model);
    while(nodes.ok())
    {
      final Node node = nodes.node();
      // Throws as soon as a foreign node is met; nodes already collected are not copied and the
      // view stays empty.
      if (node.getGraph() == model)
      {
        nodeCopy.addNode(node);
      } else {
        throw new IllegalArgumentException("model node not in model graph");
      }
      nodes.next();
    }
    if (nodeCopy.accepts(view)) {
      nodeCopy.apply(view);
    }
    
    // Edges are copied after the nodes so that their end nodes can already be found in the view;
    // an edge whose ends were not copied is skipped.
    final EdgeCopy edgeCopy = new EdgeCopy(this.model);
    while(edges.ok())
    {
      final Edge edge = edges.edge();
      if (edge.getGraph() == model) 
      {
        edgeCopy.addEdge(edge); 
      } else {
        throw new IllegalArgumentException("model edge not in model graph");
      }
      edges.next();
    }
    if (edgeCopy.accepts(view)) {
      edgeCopy.apply(view);
    }

    viewListener.setEnabled(true);
  }

  /**
   * Synchronizes the model graph with the provided view.
   * <p>
   * The resulting model changes are propagated to the other views.
   * This manual propagation is carried out independent of 
   * {@link #isUpdateModelOnStructuralChangeEnabled(Graph)}.
   * @param view view graph
   * @see #synchronizeModelToViewGraphs()
   * @see #synchronizeModelToViewGraph(Graph)
   */
  public void synchronizeViewGraphToModel(Graph view) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }

    checkViewGraph(view);
    // ModelToViewChange built from the view treats the view as source, so the model is
    // synchronized to it without filtering, and the result is passed on to the other views.
    propagateToModel(new ModelToViewChange(view));
  }

  /**
   * Gets whether structural changes of the view graph are propagated to the model.
   * @param view view graph
   * @return denotes whether structural view changes are propagated to the model
   * @see #setUpdateModelOnStructuralChangeEnabled(Graph, boolean)
   */
  public boolean isUpdateModelOnStructuralChangeEnabled(Graph view) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }
    
    checkViewGraph(view);
    return ((ViewState)viewStates.get(view)).updateModel;
  }

  /**
   * Attaches or detaches the shared view listener; nothing is done when the value does not change,
   * so the listener is never added twice.
   */
  public void setUpdateModelOnStructuralChangeEnabled(Graph view, boolean enabled) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }

    checkViewGraph(view);
    final ViewState state = (ViewState) this.viewStates.get(view);
    if (state.updateModel != enabled) {
      if (enabled) {
        view.addGraphListener(this.viewListener);
      } else {
        view.removeGraphListener(this.viewListener);
      }
      state.updateModel = enabled;
    }
  }
  
  /**
   * Gets whether structural model changes are propagated to the view graph.
   * @param view view graph
   * @return denotes whether structural model changes are propagated to the view
   * @see #setUpdateViewOnStructuralChangeEnabled(Graph, boolean)
   */
  public boolean isUpdateViewOnStructuralChangeEnabled(Graph view) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }
    
    checkViewGraph(view);
    return ((ViewState)viewStates.get(view)).updateView;
  }

  /**
   * Only the flag changes; propagateToViews reads it on every change, so no listener needs to be
   * moved.
   */
  public void setUpdateViewOnStructuralChangeEnabled(Graph view, boolean enabled) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }

    checkViewGraph(view);
    final ViewState state = (ViewState) this.viewStates.get(view);
    state.updateView = enabled;
  }

  /**
   * Gets whether the model graph is registered for synchronization
   * with its views and structural changes are propagated to the views.
   * @return denotes whether model changes should propagated to its views
   * @see #setUpdateViewsOnStructuralChangeEnabled(boolean)
   */
  public boolean isUpdateViewsOnStructuralChangeEnabled() 
  {
    return this.updateViews;
  }
  
  /**
   * Attaching or detaching the model listener only on an actual change keeps it registered at most
   * once.
   */
  public void setUpdateViewsOnStructuralChangeEnabled(boolean enabled) 
  {
    if (this.updateViews != enabled) {
      if (enabled) {
        this.model.addGraphListener(this.modelListener);
      } else {
        this.model.removeGraphListener(this.modelListener);
      }      
      this.updateViews = enabled;
    }
  }

  /**
   * Gets the filter for a registered view graph's management by this {@link ModelViewManager}.
   * <p>
   * If the filter is not <code>null</code>, model changes are propagated only to elements
   * matching the accepts-predicate. 
   * <p>
   * <b>Warning:</b> View structural changes are propagated regardless of this 
   * value and reinserted into the model.
   * 
   * @param view the view graph
   * @return the filter, if existing.
   * @see #setFilter(Graph, Filter)
   */
  public Filter getFilter(Graph view) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }

    checkViewGraph(view);
    return ((ViewState)viewStates.get(view)).filter;
  }
  
 /**
   * Sets a filter which controls the model's propagation behavior to the view graph.
   * <p>
   * If the filter is not <code>null</code>, model changes are propagated only to elements
   * matching the accepts-predicate. 
   * <p>
   * <b>Warning:</b> View structural changes are propagated regardless of this 
   * value and reinserted into the model.
   * <p>
   * <b>Warning:</b> Existing elements, which are not accepted by the filter are not
   * removed from the view. To get the view graph reinitialized with respect to the modified filter
   * use {@link #synchronizeModelToViewGraph(Graph)}.
   * 
   * @param view The view graph
   * @param filter The filter, <code>null</code> for no filtering
   * @see #getFilter(Graph)
   * @see #synchronizeModelToViewGraph(Graph)
   */
  public void setFilter(Graph view, Filter filter) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }
    
    // Existing view elements are not filtered again until the view is synchronized.
    checkViewGraph(view);
    ((ViewState)viewStates.get(view)).filter = filter;
  }

  /**
   * Gets the {@link CopyFactory} which is currently responsible for propagation
   * to the view graph.
   * 
   * @param view the view graph
   * @return the copy factory set for the graph
   * @see #setCopyFactory(Graph, CopyFactory)
   */
  public CopyFactory getCopyFactory(Graph view) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }
    
    checkViewGraph(view);
    return ((ViewState)viewStates.get(view)).copyFactory.getDelegate();
  }
  
 /**
   * Sets a {@link CopyFactory} which controls the model's propagation behavior to the view graph.
   * <p>
   * If <code>factory</code> is <code>null</code>, the default copy factory of this manager is used.
   * <p>
   * <b>Warning:</b> Elements which currently exist in the view are not
   * replaced. To get the view graph reinitialized with respect to the modified factory
   * use {@link #synchronizeModelToViewGraph(Graph)}.
   * 
   * @param view The view graph
   * @param factory The factory
   * @see #getCopyFactory(Graph)
   * @see #synchronizeModelToViewGraph(Graph)
   */
  public void setCopyFactory(Graph view, CopyFactory factory) 
  {
    if (view == null) {
      throw new IllegalArgumentException("null");
    }
    
    // A null factory takes the manager's default wrapper current at this moment.
    checkViewGraph(view);
    ((ViewState)viewStates.get(view)).copyFactory = factory != null
      ? new DelegatingCopyFactory(factory) : defaultCopyFactory;
  }

  /**
   * After this call getInstance creates a new manager for the model; the views keep their elements
   * but lose all mappings and listeners.
   */
  public void dispose() 
  {
    this.model.removeGraphListener(this.modelListener);
    this.model.removeDataProvider(MANAGER_KEY_FIELD);

    for (Iterator it = viewGraphs.iterator(); it.hasNext();)
    {
      detachViewGraph((Graph) it.next());
    }
    viewStates.clear();
    viewGraphs.clear();
  }

  private void detachViewGraph(final Graph view) 
  {
    view.removeGraphListener(viewListener);
    view.removeDataProvider(MODEL_KEY_FIELD);
    view.removeDataProvider(MODEL_2_VIEW_EDGES_FIELD);
    view.removeDataProvider(MODEL_2_VIEW_NODES_FIELD);
    view.removeDataProvider(VIEW_2_MODEL_EDGES_FIELD);
    view.removeDataProvider(VIEW_2_MODEL_NODES_FIELD);
  }
  
  /**
   * Applies a view change to the model and propagates the resulting model change
   * to the other views.
   */
  private void propagateToModel(Change change) 
  {
    // The model listener is off so that writing the derived change into the model does not start a
    // second propagation; the views are then updated explicitly below.
    modelListener.setEnabled(false);
    // The pre and post events bracket all model edits of one change, so model listeners see them
    // as a single block.
    this.model.firePreEvent();
    // The change's source view is kept, so the reversed change is not applied back to the view it
    // came from.
    final ReversedChange reversed = new ReversedChange(
      ((GraphChange)change).graph, change.derive(this.model)
      );
    this.model.firePostEvent();
    modelListener.setEnabled(true);
    propagateToViews(reversed);
  }
  
  private void propagateToViews(Change change) 
  {
    // Views are updated with the view listener off, so edits made here are not sent back to the
    // model.
    viewListener.setEnabled(false);
    
    for (Iterator it = viewGraphs.iterator(); it.hasNext();) 
    {
      final Graph view = (Graph) it.next();
      final ViewState state = (ViewState) viewStates.get(view);
      // A view without a state entry is updated as well.
      final boolean updateView = state == null || state.updateView;
      // accepts returns false for the graph the change came from, so that graph is never changed
      // twice.
      if (updateView && change.accepts(view)) {
        view.firePreEvent();
        change.apply(view);
        view.firePostEvent();
      }
    }
    viewListener.setEnabled(true);
  }

  private CopyFactory getCopyFactoryFor(Graph graph) 
  {
    // The model has no ViewState; its wrapper factory is used so copies into it still record
    // bindings.
    if (graph == model) {
      return modelCopyFactory;
    }
    final ViewState viewState = ((ViewState)viewStates.get(graph));
    return viewState != null && viewState.copyFactory != null ?
        viewState.copyFactory : defaultCopyFactory;
  }
  
  private Filter getFilterFor(Graph graph) {
    // The model is never filtered; filters only restrict what reaches a view.
    if (graph == model) {
      return null;
    }
    final ViewState viewState = ((ViewState)viewStates.get(graph));
    return (viewState != null ? viewState.filter : null);
  }

  private Node findNodeIn(Graph from, Node fromNode, Graph to) {
    final Node node = mapNode(from, fromNode, to);
    // Mappings can point to removed or hidden elements; only an element currently in the target
    // graph counts as a match.
    return node != null && node.getGraph() == to ? node : null;
  }
  
  /**
   * Mapping between two views goes through the model: view to model in the source view, then model
   * to view in the target view. The result may belong to no graph, so callers check it.
   */
  private Node mapNode(Graph from, Node fromNode, Graph to) {
    if (from == model) {
      return (Node) to.getDataProvider(MODEL_2_VIEW_NODES_FIELD).get(fromNode);
    }
    else if (to == model) {
      return (Node) from.getDataProvider(VIEW_2_MODEL_NODES_FIELD).get(fromNode);
    }
    else {
      return (Node) to.getDataProvider(MODEL_2_VIEW_NODES_FIELD).get(
          from.getDataProvider(VIEW_2_MODEL_NODES_FIELD).get(fromNode)
        );
    }
  }
  
  private Edge findEdgeIn(Graph from, Edge fromEdge, Graph to) {
    final Edge edge = mapEdge(from, fromEdge, to);
    return edge != null && edge.getGraph() == to ? edge : null;
  }
  
  /**
   * Same routing through the model as mapNode, for edges.
   */
  private Edge mapEdge(Graph from, Edge fromEdge, Graph to) {
    if (from == model) {
      return (Edge) to.getDataProvider(MODEL_2_VIEW_EDGES_FIELD).get(fromEdge);
    }
    else if (to == model) {
      return (Edge) from.getDataProvider(VIEW_2_MODEL_EDGES_FIELD).get(fromEdge);
    }
    else {
      return (Edge) to.getDataProvider(MODEL_2_VIEW_EDGES_FIELD).get(
          from.getDataProvider(VIEW_2_MODEL_EDGES_FIELD).get(fromEdge)
        );
    }
  }

  private void checkViewGraph(Graph graph) {
    if (!viewStates.containsKey(graph)) {
      throw new IllegalArgumentException("not a view of model");
    }
  }
  
  /**
   * Returns the manager for the given model graph, if existing. If none 
   * exists, a new instance is created and returned.
   * <p>
   * Multiple calls to this method return the same {@link ModelViewManager}
   * instance until {@link #dispose()} removes it from the model graph.
   * @param model the model graph
   * @return the unique {@link ModelViewManager} instance for this <code>model</code>
   * @see #hasInstance(Graph)
   */
  public static ModelViewManager getInstance(Graph model) 
  {
    if (model == null) {
      throw new IllegalArgumentException("null");
    }

    DataProvider provider = model.getDataProvider(MANAGER_KEY_FIELD);
    if (provider != null) {
      // The constant provider returns the same manager for any key; the model is passed only
      // because a key is required.
      return (ModelViewManager)provider.get(model);
    } else {
      final ModelViewManager manager = new ModelViewManager(model);
      model.addDataProvider(MANAGER_KEY_FIELD, DataProviders.createConstantDataProvider(manager));
      return manager;
    }
  }
  
  /**
   * Returns whether there exists a {@link ModelViewManager} for the given model graph.
   * @param model the model graph
   * @return <code>true</code> if a {@link ModelViewManager} has been created or 
   * <code>false</code> otherwise.
   * @see #getInstance(Graph)
   */
  public static boolean hasInstance(Graph model) 
  {
    if (model == null) {
      throw new IllegalArgumentException("null");
    }

    final DataProvider provider = model.getDataProvider(MANAGER_KEY_FIELD);
    return (provider != null && provider.get(model) instanceof ModelViewManager); 
  }
  
  private static final class ViewState 
  {
    boolean updateModel;
    boolean updateView;
    Filter filter;
    DelegatingCopyFactory copyFactory;

    ViewState(DelegatingCopyFactory copyFactory, Filter filter, boolean updateModel, boolean updateView) 
    {
      this.copyFactory = copyFactory;
      this.filter = filter;
      this.updateModel = updateModel;
      this.updateView = updateView;
    }
  }

  /**
   * A structural change that originates in one graph and can be applied to other graphs.
   */
  private interface Change
  {
    boolean accepts(Graph graph);

    void apply(Graph graph);

    /** Applies the change to <code>graph</code> and returns the resulting change in that graph. */
    Change derive(Graph graph);
  }

  private interface ChangeHandler
  {
    void onChange(Change change);
  }
  
  /**
   * Turns graph events into Change objects; events from graphs that are neither the model nor a
   * managed view are ignored.
   */
  private final class ChangeListener implements GraphListener 
  {    
    private final ChangeHandler callback;
    private boolean enabled;
    
    ChangeListener(ChangeHandler callback) 
    {
      this.callback = callback;
      this.enabled = true;
    }

    /**
     * Only the event types handled below create changes; all other event types are ignored.
     */
    public void onGraphEvent(GraphEvent e) 
    {      
      if (enabled && this.isManaged(e.getGraph()))
      {
        // event type codes as reported by GraphEvent#getType()
        switch (e.getType()) 
        {
          case 0:
            this.callback.onChange(new ModelViewManager.NodeCopy(e.getGraph(), (Node)e.getData()));
            break;
          case 1:
            this.callback.onChange(new ModelViewManager.EdgeCopy(e.getGraph(), (Edge)e.getData()));
            break;
          case 3:
            this.callback.onChange(new ModelViewManager.NodeRemoval(e.getGraph(), (Node)e.getData()));
            break;
          case 5:
            this.callback.onChange(new ModelViewManager.EdgeRemoval(e.getGraph(), (Edge)e.getData()));
            break;
          case 6:
            this.callback.onChange(new ModelViewManager.NodeCreation(e.getGraph(), (Node)e.getData()));
            break;
          case 7:
            this.callback.onChange(new ModelViewManager.EdgeCreation(e.getGraph(), (Edge)e.getData()));
            break;
          case 9:
            this.callback.onChange(new ModelViewManager.EdgeRelink(e.getGraph(), (Edge)e.getData()));
            break;
          case 10:
            this.callback.onChange(new ModelViewManager.NodeRestore(e.getGraph(), (NodeList)e.getData()));
            break;
          case 11:
            this.callback.onChange(new ModelViewManager.NodeRemoval(e.getGraph(), (NodeList)e.getData()));
            break;
          default:
            break;
        }
      }
    }
    
    boolean isEnabled() 
    {
      return enabled;
    }
    
    void setEnabled(boolean enabled) 
    {
      this.enabled = enabled;
    }

    private boolean isManaged(Graph graph) 
    {
      return (graph == ModelViewManager.this.model 
          || ModelViewManager.this.viewStates.containsKey(graph)); 
    }
  }
  
  /**
   * Insertion checks decide what is copied into a view, removal checks decide whether a removal
   * reaches that view.
   */
  public interface Filter
  {
    boolean acceptInsertion(Node node);
    boolean acceptInsertion(Edge edge);
    boolean acceptRemoval(Node node);
    boolean acceptRemoval(Edge edge);
  }
  
  /**
   * Records which source elements the delegate copied between preCopyGraphData and
   * postCopyGraphData, so the manager can bind originals and copies in the view's maps.
   */
  private final class DelegatingCopyFactory implements CopyFactory 
  {
    private final CopyFactory delegate;
    private EdgeList copiedEdges;
    private NodeList copiedNodes;
    
    DelegatingCopyFactory(CopyFactory delegate) 
    {
      // A null delegate is replaced at construction, so getDelegate never returns null.
      this.delegate = delegate != null ? delegate : DelegatingCopyFactory.this.createDefaultFactory();
      this.copiedEdges = null;
      this.copiedNodes = null;
    }
    
    public Node copyNode(Graph target, Node sourceNode) 
    {
      // copiedNodes exists only between preCopyGraphData and postCopyGraphData; calling this
      // outside a copy run throws NullPointerException.
      this.copiedNodes.add(sourceNode);
      return this.delegate.copyNode(target, sourceNode);
    }

    public Edge copyEdge(Graph target, Node sourceNode, Node targetNode, Edge sourceEdge) 
    {
      this.copiedEdges.add(sourceEdge);
      return this.delegate.copyEdge(target, sourceNode, targetNode, sourceEdge);
    }

    public Graph createGraph() 
    {
      return this.delegate.createGraph();
    }

    /**
     * The lists are created after the delegate's own pre-copy step and are reset for each copy
     * run.
     */
    public void preCopyGraphData(Graph source, Graph target) 
    {
      this.delegate.preCopyGraphData(source, target);
      this.copiedEdges = new EdgeList();
      this.copiedNodes = new NodeList();
    }

    public void postCopyGraphData(Graph source, Graph target, Map node2Node, Map edge2Edge) 
    {
      // registers the copied elements in the model/view maps of the view graph involved
      final boolean modelToView = source == ModelViewManager.this.model;
      // Exactly one of three cases: from the model to a view, from a view to the model, or between
      // two views. The maps always live in the view graph.
      final boolean viewToModel = target == ModelViewManager.this.model;
      
      if (!copiedNodes.isEmpty()) {
        
        if (modelToView) {
          NodeMap model2ViewMap = (NodeMap)target.getDataProvider(MODEL_2_VIEW_NODES_FIELD);
          NodeMap view2ModelMap = (NodeMap)target.getDataProvider(VIEW_2_MODEL_NODES_FIELD);
          for(NodeCursor nc = copiedNodes.nodes(); nc.ok(); nc.next()) {
            final Node model = nc.node();
            final Node view = (Node)node2Node.get(model);
            model2ViewMap.set(model, view);
            view2ModelMap.set(view, model);
          }
        } else if (viewToModel) {
          // Here the source is the view and node2Node maps view nodes to new model nodes.
          NodeMap model2ViewMap = (NodeMap)source.getDataProvider(MODEL_2_VIEW_NODES_FIELD);
          NodeMap view2ModelMap = (NodeMap)source.getDataProvider(VIEW_2_MODEL_NODES_FIELD);
          for(NodeCursor nc = copiedNodes.nodes(); nc.ok(); nc.next()) {
            final Node view = nc.node();
            final Node model = (Node)node2Node.get(view);
            model2ViewMap.set(model, view);
            view2ModelMap.set(view, model);
          }
        } else {
          // view to view: the copies are bound to the model elements of their originals
          DataProvider sourceView2ModelMap = source.getDataProvider(VIEW_2_MODEL_NODES_FIELD);
          NodeMap model2ViewMap = (NodeMap)target.getDataProvider(MODEL_2_VIEW_NODES_FIELD);
          NodeMap view2ModelMap = (NodeMap)target.getDataProvider(VIEW_2_MODEL_NODES_FIELD);
          for(NodeCursor nc = copiedNodes.nodes(); nc.ok(); nc.next()) {
            final Node sourceNode = nc.node();
            // The copy in the target view is bound to the model element of its original; if the
            // original had no binding the model key is null.
            final Node model = (Node)sourceView2ModelMap.get(sourceNode);
            final Node view = (Node)node2Node.get(sourceNode);
            model2ViewMap.set(model, view);
            view2ModelMap.set(view, model);
          }
        }
      }
      
      if (!copiedEdges.isEmpty()) {
        
        if (modelToView) {
          EdgeMap model2ViewMap = (EdgeMap)target.getDataProvider(MODEL_2_VIEW_EDGES_FIELD);
          EdgeMap view2ModelMap = (EdgeMap)target.getDataProvider(VIEW_2_MODEL_EDGES_FIELD);
          for(EdgeCursor ec = copiedEdges.edges(); ec.ok(); ec.next()) {
            final Edge model = ec.edge();
            final Edge view = (Edge)edge2Edge.get(model);
            model2ViewMap.set(model, view);
            view2ModelMap.set(view, model);
          }
        } else if (viewToModel) {
          EdgeMap model2ViewMap = (EdgeMap)source.getDataProvider(MODEL_2_VIEW_EDGES_FIELD);
          EdgeMap view2ModelMap = (EdgeMap)source.getDataProvider(VIEW_2_MODEL_EDGES_FIELD);
          for(EdgeCursor ec = copiedEdges.edges(); ec.ok(); ec.next()) {
            final Edge view = ec.edge();
            final Edge model = (Edge)edge2Edge.get(view);
            model2ViewMap.set(model, view);
            view2ModelMap.set(view, model);
          }
        } else {
          EdgeMap sourceView2ModelMap = (EdgeMap)source.getDataProvider(VIEW_2_MODEL_EDGES_FIELD);
          EdgeMap model2ViewMap = (EdgeMap)target.getDataProvider(MODEL_2_VIEW_EDGES_FIELD);
          EdgeMap view2ModelMap = (EdgeMap)target.getDataProvider(VIEW_2_MODEL_EDGES_FIELD);
          for(EdgeCursor ec = copiedEdges.edges(); ec.ok(); ec.next()) {
            final Edge sourceEdge = ec.edge();
            final Edge model = (Edge)sourceView2ModelMap.get(sourceEdge);
            final Edge view = (Edge)edge2Edge.get(sourceEdge);
            model2ViewMap.set(model, view);
            view2ModelMap.set(view, model);
          }
        }
      }

      // clear state
      this.copiedNodes = null;
      this.copiedEdges = null;
      this.delegate.postCopyGraphData(source, target, node2Node, edge2Edge);
    }
        
    CopyFactory getDelegate() 
    {
      return this.delegate;
    }
    
    private CopyFactory createDefaultFactory() 
    {
      return new Graph2DCopyFactory.HierarchicGraph2DCopyFactory();
    }
  }

  /**
   * Wraps the change already derived into the model but keeps the view it came from as its source,
   * so propagateToViews skips that view while the others apply the model-side change.
   */
  private static final class ReversedChange extends GraphChange 
  {
    private final Change change;
    
    ReversedChange(Graph graph, Change change) 
    {
      super(graph);
      this.change = change;
    }
    
    public Change derive(Graph graph) 
    {
      return change.derive(graph);
    }

    public void apply(Graph graph) 
    {
      change.apply(graph);
    }
  }
  
  /**
   * Looks ahead one view at a time and skips views where mapGraph returns null, so hasNext can be
   * called repeatedly without skipping elements.
   */
  private abstract class ViewIterator implements Iterator 
  {
    private final Iterator graphIterator;
    private Object pending;
    private boolean hasPending;
    
    ViewIterator() 
    {
      this.graphIterator = viewGraphs.iterator();
    }

    public boolean hasNext() 
    {
      if (!hasPending) {
        advance();
      }
      return hasPending;
    }

    public Object next() 
    {
      if (!hasPending) {
        advance();
      }
      if (hasPending) {
        hasPending = false;
        return pending;
      } else {
        throw new NoSuchElementException();
      }
    }

    public void remove() 
    {
      throw new UnsupportedOperationException();
    }
    
    abstract Object mapGraph(Graph graph);

    private void advance() 
    {
      while(graphIterator.hasNext() && !hasPending)
      {
        final Object next = mapGraph((Graph) graphIterator.next());
        if(next != null)
        {
          pending = next;
          hasPending = true;
        }
      }
    }
  }
  
  private abstract static class GraphChange implements Change 
  {    
    final Graph graph;

    GraphChange(Graph graph) 
    {
      this.graph = graph;
    }

    public boolean accepts(Graph graph) 
    {
      // A change is applied to every graph except the one it was recorded on.
      return graph != this.graph;
    }
  }
  
  private abstract static class EdgeChangeBase extends GraphChange 
  {    
    final EdgeList edges;

    EdgeChangeBase(Graph graph) 
    {
      super(graph);
      this.edges = new EdgeList();
    }

    EdgeChangeBase(Graph graph, Edge edge) 
    {
      super(graph);
      this.edges = new EdgeList(edge);
    }
    
    void addEdge(Edge edge) 
    {
      this.edges.add(edge);
    }
  }
  
  private abstract static class NodeChangeBase extends GraphChange 
  {
    final NodeList nodes; 
    
    NodeChangeBase(Graph graph) 
    {
      super(graph);
      this.nodes = new NodeList();
    }

    NodeChangeBase(Graph graph, Node node) 
    {
      super(graph);
      this.nodes = new NodeList(node);
    }

    /**
     * The given list is used directly, not copied, so later edits to it change this change too.
     */
    NodeChangeBase(Graph graph, NodeList nodes) 
    {
      super(graph);
      this.nodes = nodes;
    }
    
    void addNode(Node node) 
    {
      this.nodes.add(node);
    }
  }
  
  private final class NodeCopy extends ModelViewManager.NodeChangeBase 
  {
    NodeCopy(Graph graph) 
    {
      super(graph);
    }

    NodeCopy(Graph graph, Node node) 
    {
      super(graph, node);
    }

    /**
     * derive copies into graph and records the new copies in next, so the returned change
     * describes the same nodes in graph.
     */
    public Change derive(Graph graph) 
    {
      final NodeCopy next = new NodeCopy(graph);
      copyNodesTo(graph, next);
      return next;
    }

    public void apply(Graph graph) 
    {
      copyNodesTo(graph, null);
    }
    
    private void copyNodesTo(Graph graph, NodeCopy next) 
    {
      final CopyFactory factory = getCopyFactoryFor(graph);
      final Filter filter = getFilterFor(graph);
      
      new ModelViewManager.ViewCopier(factory, filter).copyNodes(this.graph, this.nodes.nodes(), graph, next != null ? next.nodes : null);
    }
  }

  private final class EdgeCopy extends ModelViewManager.EdgeChangeBase 
  {
    EdgeCopy(Graph graph) 
    {
      super(graph);
    }

    EdgeCopy(Graph graph, Edge edge) 
    {
      super(graph, edge);
    }

    public Change derive(Graph graph) 
    {
      final EdgeCopy next = new EdgeCopy(graph);
      copyEdgesTo(graph, next);
      return next;
    }

    public void apply(Graph graph) 
    {
      copyEdgesTo(graph, null);
    }
    
    private void copyEdgesTo(Graph graph, EdgeCopy next) 
    {
      final CopyFactory factory = getCopyFactoryFor(graph);
      final Filter filter = getFilterFor(graph);
      
      new ModelViewManager.ViewCopier(factory, filter).copyEdges(this.graph, this.edges.edges(), graph, next != null ? next.edges : null);
    }
  }
  
  private final class NodeCreation extends ModelViewManager.NodeChangeBase 
  {
    NodeCreation(Graph graph) 
    {
      super(graph);
    }

    NodeCreation(Graph graph, Node node) 
    {
      super(graph, node);
    }

    public Change derive(Graph graph) 
    {
      final NodeCreation next = new NodeCreation(graph);
      recreateNodes(graph, next);
      return next;
    }

    public void apply(Graph graph) 
    {
      recreateNodes(graph, null);
    }
    
    /**
     * A counterpart that was hidden (belongs to no graph) is re-inserted instead of copied,
     * keeping its identity and bindings; a counterpart already in graph needs nothing.
     */
    private void recreateNodes(Graph graph, NodeCreation next) 
    {
      NodeList nodes = new NodeList();
      for(NodeCursor nc = this.nodes.nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        final Node mapped = mapNode(this.graph, node, graph);
        if (mapped != null) {
          if (mapped.getGraph() == null) {
            graph.reInsertNode(mapped);
          } else if (mapped.getGraph() != graph) {
            nodes.add(node);
          }
        } else {
          nodes.add(node);
        }
      }
      if (!nodes.isEmpty()) {
        final CopyFactory factory = getCopyFactoryFor(graph);
        final Filter filter = getFilterFor(graph);
        
        new ModelViewManager.ViewCopier(factory, filter).copyNodes(this.graph, nodes.nodes(), graph, null);
      }
      // next gets the live counterparts in graph, whether they were re-inserted, copied or already
      // there, so the change can be passed on from there.
      if (next != null) {
        for(NodeCursor nc = this.nodes.nodes(); nc.ok(); nc.next()) {
          final Node node = nc.node();
          final Node mapped = findNodeIn(this.graph, node, graph);
          if (mapped != null) {
            next.addNode(mapped);
          }
        }
      }
    }
  }
  
  private final class EdgeCreation extends ModelViewManager.EdgeChangeBase 
  {
    EdgeCreation(Graph graph) 
    {
      super(graph);
    }

    EdgeCreation(Graph graph, Edge edge) 
    {
      super(graph, edge);
    }

    public Change derive(Graph graph) 
    {
      final EdgeCreation next = new EdgeCreation(graph);
      recreateEdges(graph, next);
      return next;
    }

    public void apply(Graph graph) 
    {
      recreateEdges(graph, null);
    }
    
    private void recreateEdges(Graph graph, EdgeCreation next) 
    {
      EdgeList edges = new EdgeList();
      for(EdgeCursor ec = this.edges.edges(); ec.ok(); ec.next()) {
        final Edge edge = ec.edge();
        final Edge mapped = mapEdge(this.graph, edge, graph);
        if (mapped != null) {
          if (mapped.getGraph() == null) {
            final Node sourceNode = mapped.source();
            final Node targetNode = mapped.target();
            // A hidden edge is re-inserted only when both of its ends are currently in graph;
            // otherwise a new copy is made and attached to the mapped ends.
            if (sourceNode != null && sourceNode.getGraph() == graph &&
                targetNode != null && targetNode.getGraph() == graph) {
              graph.reInsertEdge(mapped);
            } else {
              edges.add(edge);
            }
          } else if (mapped.getGraph() != graph) {
            edges.add(edge);
          }
        } else {
          edges.add(edge);
        }
      }
      if (!edges.isEmpty()) {
        final CopyFactory factory = getCopyFactoryFor(graph);
        final Filter filter = getFilterFor(graph);
        
        new ModelViewManager.ViewCopier(factory, filter).copyEdges(this.graph, edges.edges(), graph, null);
      }
      if (next != null) {
        for(EdgeCursor ec = this.edges.edges(); ec.ok(); ec.next()) {
          final Edge edge = ec.edge();
          final Edge mapped = findEdgeIn(this.graph, edge, graph);
          if (mapped != null) {
            next.addEdge(mapped);
          }
        }
      }
    }
   
  }

  private final class EdgeRemoval extends ModelViewManager.EdgeChangeBase 
  {
    EdgeRemoval(Graph graph) 
    {
      super(graph);
    }

    EdgeRemoval(Graph graph, Edge edge) 
    {
      super(graph, edge);
    }

    /**
     * Removes the corresponding edges from <code>graph</code>.
     * 
     * @return  the change describing the edges removed from <code>graph</code>
     */
    public Change derive(Graph graph) 
    {
      final EdgeRemoval next = new EdgeRemoval(graph);
      removeEdges(graph, next);
      return next;
    }

    public void apply(Graph graph) 
    {
      removeEdges(graph, null);
    }
    
    private void removeEdges(Graph graph, EdgeRemoval next) 
    {
      final Filter filter = getFilterFor(graph);
      
      for(EdgeCursor ec = this.edges.edges(); ec.ok(); ec.next()) {
        final Edge removedEdge = ec.edge();
        // With a filter, removals it rejects leave the counterpart in the view.
        if (!(filter == null || filter.acceptRemoval(removedEdge))) {
          continue;
        }
        final Edge edge = findEdgeIn(this.graph, removedEdge, graph);
        if (edge != null) {
          graph.removeEdge(edge);
          if (next != null) {
            next.addEdge(edge);
          }
        }
      }
    }
  }
    
  private final class NodeRemoval extends ModelViewManager.NodeChangeBase 
  {
    NodeRemoval(Graph graph) 
    {
      super(graph);
    }

    NodeRemoval(Graph graph, Node node) 
    {
      super(graph, node);
    }

    NodeRemoval(Graph graph, NodeList nodes) 
    {
      super(graph, nodes);
    }

    /**
     * Removes the corresponding nodes from <code>graph</code>.
     * 
     * @return  the change describing the nodes removed from <code>graph</code>
     */
    public Change derive(Graph graph) 
    {
      final NodeRemoval next = new NodeRemoval(graph);
      removeNodes(graph, next);
      return next;
    }

    public void apply(Graph graph) 
    {
      removeNodes(graph, null);
    }
    
    private void removeNodes(Graph graph, NodeRemoval next) 
    {
      final Filter filter = getFilterFor(graph);
      
      for(NodeCursor nc = this.nodes.nodes(); nc.ok(); nc.next()) {
        final Node removedNode = nc.node();
        if (!(filter == null || filter.acceptRemoval(removedNode))) {
          continue;
        }
        final Node node = findNodeIn(this.graph, removedNode, graph);
        if (node != null) {
          graph.removeNode(node);
          if (next != null) {
            next.addNode(node);
          }
        }
      }
    }
  }

  private final class EdgeRelink extends ModelViewManager.EdgeChangeBase 
  {
    EdgeRelink(Graph graph) 
    {
      super(graph);
    }

    EdgeRelink(Graph graph, Edge edge) 
    {
      super(graph, edge);
    }
    
    public Change derive(Graph graph) 
    {
      final EdgeRelink next = new EdgeRelink(graph);
      relinkEdges(graph, next);
      return next;
    }
    
    public void apply(Graph graph) 
    {
      relinkEdges(graph, null);
    }
    
    private void relinkEdges(Graph graph, EdgeRelink next) 
    {
      for(EdgeCursor ec = this.edges.edges(); ec.ok(); ec.next()) {
        final Edge relinkedEdge = ec.edge();
        // Edges with no counterpart in graph are ignored. If an end node has no counterpart, the
        // edge is removed, and that removal is not added to next.
        final Edge edge = findEdgeIn(this.graph, relinkedEdge, graph);
        if (edge != null) {
          final Node source = findNodeIn(this.graph, relinkedEdge.source(), graph);
          final Node target = findNodeIn(this.graph, relinkedEdge.target(), graph);
          if(source != null && target != null) {
            graph.changeEdge(edge, source, target);
            if (next != null) {
              next.addEdge(edge);
            }
          } else {
            graph.removeEdge(edge);
          }
        }
      }
    }    
  }
  
  private final class NodeRestore extends ModelViewManager.NodeChangeBase 
  {
    NodeRestore(Graph graph) 
    {
      super(graph);
    }

    NodeRestore(Graph graph, NodeList nodes) 
    {
      super(graph, nodes);
    }
    
    public void apply(Graph graph) 
    {      
      restoreNodes(graph, null);
    }
    
    public Change derive(Graph graph) 
    {
      final NodeRestore next = new NodeRestore(graph);
      restoreNodes(graph, next);
      return next;
    }
    
    private void restoreNodes(Graph graph, NodeRestore next) 
    {
      // restored holds all reported nodes, including those re-inserted directly, so edges among
      // them can be found below.
      final Set restored = new HashSet();
      final NodeList nodes;
      
      {
        final NodeList restoredNodes = new NodeList();
        for(NodeCursor nc = this.nodes.nodes(); nc.ok(); nc.next())
        {
          final Node node = nc.node(); 
          restored.add(node);
          final Node mapped = mapNode(this.graph, node, graph);
          if (mapped != null)
          { 
            if (mapped.getGraph() == null) {
              graph.reInsertNode(mapped);
            } else if (mapped.getGraph() != graph) {
              restoredNodes.add(node);
            }
          } else {
            restoredNodes.add(node);
          }
        }
        nodes = restoredNodes;
      }

      final Set visitedEdges = new HashSet();
      final EdgeList edges = new EdgeList();
      for(NodeCursor nc = this.nodes.nodes(); nc.ok(); nc.next())
      {
        for(EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next())
        {
          final Edge edge = ec.edge();
          // Only edges whose opposite end was restored in the same event are handled; visitedEdges
          // stops an edge between two restored nodes from being handled twice.
          if (!visitedEdges.contains(edge)  
              && restored.contains(edge.opposite(nc.node())))
          {
            visitedEdges.add(edge);
            final Edge mapped = mapEdge(this.graph, edge, graph);
            if (mapped != null) {
              if (mapped.getGraph() == null) {
                final Node sourceNode = mapped.source();
                final Node targetNode = mapped.target();
                if (sourceNode != null && sourceNode.getGraph() == graph &&
                    targetNode != null && targetNode.getGraph() == graph) {
                  graph.reInsertEdge(mapped);
                } else {
                  edges.add(edge);
                }
              } else if (mapped.getGraph() != graph) {
                edges.add(edge);
              }
            } else {
              edges.add(edge);
            }
          }
        }
      }
      
      final CopyFactory factory = getCopyFactoryFor(graph);
      final Filter filter = getFilterFor(graph);
      // Edges whose ends were re-inserted are resolved through findNodeIn in copyGraph, since
      // those ends are not in node2Node.
      new ModelViewManager.ViewCopier(factory, filter).copyNodesAndEdges(this.graph, nodes.nodes(), 
          edges.edges(), graph, next != null ? next.nodes : null, null);
    }
  }
  
  /**
   * Synchronizes a graph with the source graph of this change. Elements without a
   * counterpart in the source graph, or rejected by the filter, are removed; missing
   * elements are copied, while elements that already have a counterpart are preserved.
   */
  private final class ModelToViewChange extends ModelViewManager.GraphChange 
  {
    ModelToViewChange(Graph graph) 
    {
      super(graph);
    }

    public Change derive(Graph graph) 
    {
      syncViewFromModel(graph);
      return new ModelToViewChange(graph);
    }
    
    public void apply(Graph graph) 
    {
      syncViewFromModel(graph);
    }

    private void syncViewFromModel(Graph view) 
    {
      // The filter applies only when the model is the source; synchronizing a view into the model
      // copies everything.
      final Filter filter = this.graph == ModelViewManager.this.model ? getFilterFor(view) : null;
      
      // remove nodes from the view which have no accepted counterpart in the source graph
      NodeList removeNodes = new NodeList();
      // The removal candidates are collected first, because removing while the view's own cursor
      // runs would break the iteration.
      for(NodeCursor nc = view.nodes(); nc.ok(); nc.next()) {
        final Node node = ModelViewManager.this.findNodeIn(view, nc.node(), this.graph);
        if (node == null || !(filter == null || filter.acceptInsertion(node))) {
          removeNodes.add(nc.node());
        }
      }
      for(NodeCursor nc = removeNodes.nodes(); nc.ok(); nc.next()) {
        view.removeNode(nc.node());
      }
      
      // Edges are checked after the node removals, because removing a node already removed its
      // edges.
      EdgeList removeEdges = new EdgeList();
      for(EdgeCursor ec = view.edges(); ec.ok(); ec.next()) {
        final Edge edge = ModelViewManager.this.findEdgeIn(view, ec.edge(), this.graph);
        if (edge == null || !(filter == null || filter.acceptInsertion(edge))) {
          removeEdges.add(ec.edge());
        }
      }
      for(EdgeCursor ec = removeEdges.edges(); ec.ok(); ec.next()) {
        view.removeEdge(ec.edge());
      }

      final NodeList nodes = new NodeList();
      for(NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()){        
        if (ModelViewManager.this.findNodeIn(this.graph, nc.node(), view) == null) {
          if (filter == null || filter.acceptInsertion(nc.node())) {
            nodes.add(nc.node());
          }
        }
      }

      final EdgeList edges = new EdgeList();
      for(EdgeCursor ec = this.graph.edges(); ec.ok(); ec.next()){        
        if (ModelViewManager.this.findEdgeIn(this.graph, ec.edge(), view) == null) {
          if (filter == null || filter.acceptInsertion(ec.edge())) {
            edges.add(ec.edge());
          }
        }
      }
      // Elements kept in the view are not copied again, so earlier bindings stay valid.
      final CopyFactory factory = getCopyFactoryFor(view);
      new ModelViewManager.ViewCopier(factory, filter).copyNodesAndEdges(
          this.graph, nodes.nodes(), edges.edges(), view, null, null);
    }
  }

  private final class ViewCopier extends GraphCopier 
  {
    private final ModelViewManager.Filter filter;
    
    ViewCopier(CopyFactory factory, ModelViewManager.Filter filter) 
    {
      super(factory);
      this.filter = filter;
    }

    protected NodeCursor getSourceNodes(Graph source) 
    {
      NodeList nodes = new NodeList();
      for(NodeCursor nc = source.nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        if(filter == null || filter.acceptInsertion(node)){
          nodes.add(node);
        }
      }
      return nodes.nodes();
    }
    
    protected EdgeCursor getSourceEdges(Graph source) 
    {
      EdgeList edges = new EdgeList();
      for(EdgeCursor ec = source.edges(); ec.ok(); ec.next()) {
        final Edge edge = ec.edge();
        if(filter == null || filter.acceptInsertion(edge)){
          edges.add(edge);
        }
      }
      return edges.edges();
    }
    
    void copyNodes(Graph source, NodeCursor nodes, Graph target, NodeList resultNodes) 
    {
      copyGraph(
        getCopyFactory(), source, nodes, null, target, resultNodes, null
        );
    }

    void copyEdges(Graph source, EdgeCursor edges, Graph target, EdgeList resultEdges) 
    {
      copyGraph(
        getCopyFactory(), source, null, edges, target, null, resultEdges
        );
    }

    void copyNodesAndEdges(
        Graph source, NodeCursor nodes, EdgeCursor edges, 
        Graph target, NodeList resultNodes, EdgeList resultEdges) 
    {
      copyGraph(
        getCopyFactory(), source, nodes, edges, target, resultNodes, resultEdges
        );
    }

    /**
     * Nodes are copied before edges; an edge is copied only when both ends can be resolved in
     * target, either among the nodes just copied or through existing bindings.
     */
    private void copyGraph(
        CopyFactory factory, 
        Graph source, 
        NodeCursor nodes, EdgeCursor edges, 
        Graph target, 
        NodeList resultNodes, EdgeList resultEdges
        ) {
      preCopyGraphData(factory, source, target);

      // nodes
      final Map node2Node = createNodeMap();
      if (nodes != null) {
        while(nodes.ok())
        {
          final Node node = nodes.node();
          if (this.filter == null || filter.acceptInsertion(node)) {
            final Node copy = copyNode(factory, target, node);
            if (copy != null) {
              node2Node.put(node, copy);
              if (resultNodes != null) {
                resultNodes.add(copy);
              }
            }
          }
          nodes.next();
        }
      }
      
      // edges 
      final Map edge2Edge = createEdgeMap();
      if (edges != null) {
        while (edges.ok()) {
          final Edge edge = edges.edge();
          if (this.filter == null || filter.acceptInsertion(edge)) {
            final Node edgeSource = edge.source();
            final Node edgeTarget = edge.target();

            final Node newSource = resolveNode(source, edgeSource, target, node2Node); 
            final Node newTarget = resolveNode(source, edgeTarget, target, node2Node);

            if (newSource != null && newTarget != null) {
              final Edge copy = copyEdge(factory, target, newSource, newTarget, edge);
              if (copy != null) {
                edge2Edge.put(edge, copy);  
                if (resultEdges != null) {
                  resultEdges.add(copy);
                }
              }
            }
          }
          edges.next();
        }
      }
      // post copy
      postCopyGraphData(factory, source, target, node2Node, edge2Edge);
    }
    
    private Node resolveNode(
        Graph source, Node node, Graph target, final Map node2Node
        ) {
      // Nodes copied in this run take precedence; otherwise the end must already have a live
      // counterpart in target.
      Node copy = (Node)node2Node.get(node);
      return copy != null ? copy : findNodeIn(source, node, target);
    }
  }
}
