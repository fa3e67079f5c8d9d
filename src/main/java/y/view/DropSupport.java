package y.view;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import y.base.Node;
import y.base.NodeList;
import y.geom.YPoint;
import y.util.DataProviders;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.DefaultHierarchyGraphFactory;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.GroupFeature;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/**
 * This class implements drop support for instances of
 * {@link y.view.Graph2DView}.
 * This implementation allows clients to drop {@link NodeRealizer}s and
 * {@link EdgeRealizer}s as well as user-defined data types.
 * <ul>
 * <li>To support drop operations with node and edge realizers for a
 * given {@link Graph2DView}, call {@link #createRealizerDropSupport(Graph2DView)}.
 * Similarly, {@link #removeRealizerDropSupport(Graph2DView)} removes the support
 * for drops with node and edge realizers.
 * <li>To create and remove custom drop support, the {@link #setListener(Graph2DView, DataFlavor, java.awt.dnd.DropTargetListener)}
 * and {@link #removeListener(Graph2DView, DataFlavor)} methods
 * can be used.
 * </ul>
 * {@link #createSupport(Graph2DView)} is called implicitly during
 * the first {@link #setListener(Graph2DView, DataFlavor, java.awt.dnd.DropTargetListener)}
 * call that registers a listener.
 * <p>
 * One {@link java.awt.dnd.DropTarget} instance is registered to the
 * {@link javax.swing.JComponent canvas component} of a view.
 * An internal multiplexer allows registering
 * multiple {@link DropTargetListener DropTargetListeners},
 * one for each supported data flavor.
 * </p>
 * <p>
 * Snapping of dropped nodes can be enabled through the
 * {@link #setSnappingEnabled(boolean)} method.
 * By default, snapping is disabled. The {@link MoveSnapContext} used for
 * snapping is available through {@link #getSnapContext()}.
 * Besides, a preview of the node while dragging is shown. This preview is on
 * by default and can be disabled by calling {@link #setPreviewEnabled(boolean)}.
 * </p>
 * @see y.view.EditMode
 */
public class DropSupport {
  
  
  private static final String MULTIPLEXER_PROPERTY =
      "com.yworks.DropSupport.Multiplexer";
  /**
   * On Mac OS a 1x1 transparent drag image is passed when drag images are supported; elsewhere the
   * platform's default drag visual is used.
   */
  static boolean macOs = System.getProperty("os.name").toLowerCase().startsWith("mac os");
  static BufferedImage dragImage = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
  static Point dragOffset = new Point(0,0);
  private HashMap realizerRefs = new HashMap();
  private long nextId;
  Object draggedRealizer;
  /**
   * The context that holds information needed for snapping.
   */
  private MoveSnapContext snapContext;
  /**
   * Specifies whether snapping is enabled or not.
   */
  boolean snappingEnabled;
  /**
   * Specifies whether the preview of the item should be shown or not.
   */
  boolean previewEnabled = true;
  /**
   * The active DropTargetListener for the current operation.
   */
  DropTargetListener activeListener;
  
  static final Method getTransferableMethod;
  
  private static final DataFlavor nodeFlavor, edgeFlavor, dataFlavor;
  
  static Class dropTargetDragEventClass;
  static Class nodeTokenClass;
  static Class edgeTokenClass;
  static Class dataTokenClass;
  
  
  static {
    // Any failure, including errors, only leaves the method null, so class loading never fails
    // because of it.
    Method m = null;
    try {
      m = ((dropTargetDragEventClass != null)
      ? dropTargetDragEventClass
      : (dropTargetDragEventClass = loadClass("java.awt.dnd.DropTargetDragEvent")))
      .getMethod(
          "getTransferable");
    } catch (NoSuchMethodException nsme) {
      // ignore, fail silently
    } catch(Exception e){
    } catch(Error er){
    }
    getTransferableMethod = m;
    
    // Each flavor is typed by its token class; the name shown is only the human presentable name.
    nodeFlavor = new DataFlavor(((nodeTokenClass != null)
        ? nodeTokenClass
        : (nodeTokenClass = loadClass("y.view.DropSupport$_g"))), "Node");
    edgeFlavor = new DataFlavor(((edgeTokenClass != null)
        ? edgeTokenClass
        : (edgeTokenClass = loadClass("y.view.DropSupport$_i"))), "Edge");
    dataFlavor = new DataFlavor(((dataTokenClass != null)
        ? dataTokenClass
        : (dataTokenClass = loadClass("y.view.DropSupport$_j"))), "Data");
  }

  /**
   * Creates a new, default instance of a DropSupport class.
   * Snapping will be disabled, but the preview of items during a drag operation
   * is enabled.
   */
  public DropSupport() {
    super();
    snapContext = new MoveSnapContext(null);
    snapContext.setUsingOrthogonalMovementConstraints(false);
  }

    /**
     * Creates a new instance and sets
     * {@link #createRealizerDropSupport(y.view.Graph2DView) createRealizerDropSupport}
     * for
     * the given view.
     * Snapping will be disabled, but the preview of items during a drag operation
     * is enabled.
     */
    public DropSupport(Graph2DView view) {
        this();
        createRealizerDropSupport(view);
    }

  public void startDrag(DragSource dragSource, DropTargetListener listener, DragGestureEvent event, Cursor cursor) {
    // The listener is fixed before the drag starts so the multiplexer routes events to it
    // regardless of flavor; it is cleared when the drag ends.
    activeListener = listener;
    if(macOs && DragSource.isDragImageSupported()){
      dragSource.startDrag(event, cursor, dragImage, dragOffset, new DataTransferable(new _j()), new DragSourceAdapter() {
          public void dragDropEnd(DragSourceDropEvent dsde) {
            activeListener = null;
          }
        });
    } else {
      dragSource.startDrag(event, cursor, new DataTransferable(new _j()), new DragSourceAdapter() {
          public void dragDropEnd(DragSourceDropEvent dsde) {
            activeListener = null;
          }
        });
    }
  }

  /**
   * Starts a drag operation for the given
   * {@link y.view.Graph2DView} with the specified
   * {@link y.view.NodeRealizer}.
   * @param dragSource the source of the drag operation
   * @param realizer the realizer to drag
   * @param event the trigger
   * @param cursor the mouse cursor
   */
  public void startDrag(DragSource dragSource, NodeRealizer realizer,
                        DragGestureEvent event, Cursor cursor) {
    // Kept so drop listeners can still find the realizer when the transferable cannot be read;
    // cleared when the drag ends, on success or failure.
    draggedRealizer = realizer;
    if(macOs && DragSource.isDragImageSupported()){
        dragSource.startDrag(event, cursor, dragImage, dragOffset, createTransferable(realizer), new DragSourceAdapter() {
          public void dragDropEnd(DragSourceDropEvent dtde) {
            draggedRealizer = null;
          }
        });
    } else {
        dragSource.startDrag(event, cursor, createTransferable(realizer), new DragSourceAdapter() {
          public void dragDropEnd(DragSourceDropEvent dtde) {
            draggedRealizer = null;
          }
        });
    }
  }

    /**
     * Starts a drag operation for the given
     * {@link y.view.Graph2DView} with the specified
     * {@link y.view.EdgeRealizer}.
     * @param dragSource the source of the drag operation
     * @param realizer the realizer to drag
     * @param event the trigger
     * @param cursor the mouse cursor
     */
  public void startDrag(DragSource dragSource, EdgeRealizer realizer,
                        DragGestureEvent event, Cursor cursor) {
    draggedRealizer = realizer;
    if(macOs && DragSource.isDragImageSupported()){
      dragSource.startDrag(event, cursor, dragImage, dragOffset, createTransferable(realizer), new DragSourceAdapter() {
          public void dragDropEnd(DragSourceDropEvent dtde) {
            draggedRealizer = null;
          }
        });
    } else {
      dragSource.startDrag(event, cursor, createTransferable(realizer), new DragSourceAdapter() {
          public void dragDropEnd(DragSourceDropEvent dtde) {
            draggedRealizer = null;
          }
        });
    }
  }

  /**
   * Returns the flag that determines whether the snapping feature of this drop support is enabled.
   * Initially, this flag is set to <code>false</code>.
   * @return <code>true</code> if snapping feature is enabled; <code>false</code> otherwise.
   * @see #setSnappingEnabled(boolean) 
   */
  public boolean isSnappingEnabled()
  {
    return snappingEnabled;
  }

  /**
   * Sets the flag that determines whether the snapping feature of this drop support is enabled.
   * @param snappingEnabled the flag to enable or disable the snapping feature.
   * @see #isSnappingEnabled() 
   */
  public void setSnappingEnabled(boolean snappingEnabled)
  {
    this.snappingEnabled = snappingEnabled;
  }

  /**
   * Returns the flag that determines whether the preview feature of this drop support is enabled.
   * Initially, this flag is set to <code>true</code>.
   * @return <code>true</code> if the preview feature is enabled; <code>false</code> otherwise.
   * @see #setPreviewEnabled(boolean)
   */
  public boolean isPreviewEnabled()
  {
    return previewEnabled;
  }

  /**
   * Sets the flag that determines whether the preview feature of this drop support is enabled.
   * @param previewEnabled the flag to enable or disable the preview feature.
   * @see #isPreviewEnabled()
   */
  public void setPreviewEnabled(boolean previewEnabled)
  {
    this.previewEnabled = previewEnabled;
  }

  /**
   * Returns the {@link MoveSnapContext}
   * which this drop support uses for snapping.
   * @return the {@link MoveSnapContext}.
   */
  public MoveSnapContext getSnapContext()
  {
    return snapContext;
  }

  /**
   * Sets the {@link MoveSnapContext}
   * which this drop support uses for snapping.
   * @param snapContext the new {@link MoveSnapContext}.
   */
  public void setSnapContext(MoveSnapContext snapContext)
  {
    this.snapContext = snapContext;
  }

  NodeRealizer getNodeRealizer(Transferable t) {
    NodeRealizer r = null;
    if (draggedRealizer instanceof NodeRealizer)
      r = (NodeRealizer)draggedRealizer;
    // Without a transferable, only the realizer of a drag started by this instance can be
    // returned.
    if (t == null) {
      return r;
    }
    try {
      // The token only carries an id; the realizer is looked up in the weak map. A missing id or a
      // collected realizer raises a runtime error here, caught below, which falls back to the
      // realizer of the current local drag.
      _g token = (_g)t.getTransferData(nodeFlavor);
      return (NodeRealizer) ((WeakReference) realizerRefs.get(token.id)).get();
    } catch (UnsupportedFlavorException ex) {
      return r;
    } catch (IOException ex) {
      // ignore, fail
      return r;
    } catch (RuntimeException e) {
	    return r;
    }
  }

  EdgeRealizer getEdgeRealizer(Transferable t) {
    EdgeRealizer r = null;
    if (draggedRealizer instanceof EdgeRealizer)
      r = (EdgeRealizer)draggedRealizer;

    if (t == null) {
      return r;
    }
    try {
      _i token = (_i)t.getTransferData(edgeFlavor);
      return (EdgeRealizer)((WeakReference)realizerRefs.get(token.id)).get();
    } catch (UnsupportedFlavorException e) {
      return r;
    } catch (IOException e) {
      // ignore, fail
      return r;
    } catch (RuntimeException e) {
      return r;
    }
  }

  /**
   * Creates a new {@link DropTarget}.
   * The associated {@link DropTargetListener} needs to
   * be registered through
   * {@link #setListener(Graph2DView, DataFlavor, java.awt.dnd.DropTargetListener) setListener}.
   * This method is called automatically from {@link  #setListener(Graph2DView, DataFlavor, java.awt.dnd.DropTargetListener)}.
   * @param view The view to use
   */
  public void createSupport(Graph2DView view) {
    JComponent c = view.getCanvasComponent();
    
    // Only one drop target and multiplexer per canvas; repeated calls reuse the one stored as a
    // client property.
    if (getMultiplexer(c) == null) {
      MultiplexerListener mux = new MultiplexerListener();
      new CanvasDropTarget(c, mux);
      c.putClientProperty(MULTIPLEXER_PROPERTY, mux);
    }
  }
  
  /**
   * Removes a {@link DropTarget} from the given view.
   * @param view The view to use
   */
  public void removeSupport(Graph2DView view) {
    JComponent c = view.getCanvasComponent();
    
    MultiplexerListener mux = getMultiplexer(c);
    if (mux != null) {
      mux.clear();
      c.putClientProperty(MULTIPLEXER_PROPERTY, null);
      // Only the drop target created here is removed; one set by other code stays.
      if (c.getDropTarget() instanceof CanvasDropTarget) {
        c.setDropTarget(null);
      }
    }
  }
  
  /**
   * Registers default {@link DropTargetListener} instances for
   * {@link DataFlavor}s that have node
   * {@link NodeRealizer} or edge
   * {@link EdgeRealizer}
   * support.
   * Also, this will register the necessary listeners to support the snapping
   * feature and the preview feature, which both can be configured
   * through {@link #setSnappingEnabled(boolean)} and {@link #setPreviewEnabled(boolean)}
   * respectively.
   * <p>
   * Custom support for other data flavors may be added by a call to
   * {@link #setListener(Graph2DView, DataFlavor, java.awt.dnd.DropTargetListener)}.
   * </p>
   * @param view The view to use
   * @see #setListener(Graph2DView, DataFlavor, java.awt.dnd.DropTargetListener)
   */
  public void createRealizerDropSupport(Graph2DView view){
    setListener(view, nodeFlavor, new NodeDropListener(view));
    setListener(view, edgeFlavor, new EdgeDropListener(view));
  }

  /**
   * Removes the default {@link DropTargetListener} instances for
   * {@link DataFlavor}s that have node {@link NodeRealizer} or edge
   * {@link EdgeRealizer} support.
   * These instances are registered with a call to
   * {@link #createRealizerDropSupport(Graph2DView) createRealizerDropSupport}.
   * @param view The view to use
   * @see #removeListener(Graph2DView, DataFlavor)
   */
  public void removeRealizerDropSupport(Graph2DView view){
    setListener(view, nodeFlavor, null);
    setListener(view, edgeFlavor, null);
  }

  /**
   * Sets the {@link DropTargetListener} for the given data flavor.
   * If there is no {@link DropTarget} associated with
   * <code>view</code>, {@link #createSupport(Graph2DView)} will be called.
   * <p>
   * <b>Note:</b> Only one listener per flavor can be installed. The last
   * call of this method overrides all previous calls for the same flavor.
   * To unregister a listener, call {@link #removeListener(Graph2DView,
   * DataFlavor)}.
   * </p>
   * @param view The view to use
   * @param flavor The related data flavor
   * @param listener The listener to setup. If <code>null</code> the specific
   * listener will be removed
   * @see #createSupport(Graph2DView)
   * @see #removeListener(Graph2DView,DataFlavor)
   */
  public void setListener(Graph2DView view, DataFlavor flavor, DropTargetListener listener){
    JComponent c = view.getCanvasComponent();

    MultiplexerListener mux = getMultiplexer(c);
    // Removing a listener from a view without support does not create the support.
    if (mux == null && listener != null) {
      createSupport(view);
      mux = getMultiplexer(c);
    }
    if (mux != null) {
      mux.register(flavor, listener);
    }
  }

  /**
   * Unregisters the listener for the given data flavor that is
   * specified with {@link #setListener(Graph2DView, DataFlavor, java.awt.dnd.DropTargetListener)}.
   * @param view The current view
   * @param flavor The related data flavor
   * @see java.awt.datatransfer.DataFlavor
   * @see #setListener(Graph2DView,DataFlavor,java.awt.dnd.DropTargetListener)
   */
  public void removeListener(Graph2DView view, DataFlavor flavor) {
    setListener(view, flavor, null);
  }
  
  private MultiplexerListener getMultiplexer(JComponent comp) {
    return (MultiplexerListener)comp.getClientProperty(MULTIPLEXER_PROPERTY);
  }
  
  protected EditMode findEditMode(Graph2DView view) {
    // the last edit mode of the view is used
    EditMode editMode = null;
    // The last edit mode in the list wins if there are several.
    for (Iterator iter = view.getViewModes(); iter.hasNext();) {
      ViewMode vm = (ViewMode) iter.next();
      if (vm instanceof EditMode) {
        editMode = (EditMode) vm;
      }
    }
    return editMode;
  }

  /**
   * The transferable is fetched through reflection; if the method was not found at class load or
   * the call fails, null is returned and callers fall back to the locally dragged realizer.
   */
  private Transferable getDragTransferable(DropTargetDragEvent e) {
    Transferable t = null;
    if(getTransferableMethod != null){
      try {
        t = (Transferable) getTransferableMethod.invoke(e, new Object[0]);
      } catch (InvocationTargetException ex) {
        // ignore, fail
      } catch (IllegalAccessException ex) {
        // ignore, fail
      } catch(Exception ex) {
      } catch(Error ex) {
      }
    }
    return t;
  }
  
  protected boolean dropNodeRealizer(Graph2DView view, NodeRealizer r, double x, double y) {
    if ( createNode( view, r,  x,  y ) != null ) {
	    view.getGraph2D().updateViews();
	    return true;
    }
    return false;
  }

  /**
   * Creates a node with respect to the specified view, realizer and possibly
   * under a folder or a group node.
   * If the graph for this drop is hierarchically managed and the specified
   * point (x,y) lies within a group node (or a folder node), the
   * node to be created is created as a child of that group node (or folder node).
   * Additionally, if a group node (or a folder node)
   * realizer is dropped, a group node (or a folder node) is created.
   * @param view the view of the drop
   * @param r realizer that the node to be dropped should have.
   * @param x the geometrical X position of the dropped location
   * @param y the geometrical Y position of the dropped location
   * @return the created or <code>null</code> node
   */
  protected Node createNode(Graph2DView view, NodeRealizer r, double x, double y) {
    Graph2D graph = view.getGraph2D();

    NodeRealizer newRealizer = r.createCopy();
    if (view.getGridMode()) {
      double gridResolution = view.getGridResolution();
      // Rounds to the nearest grid point. Example: resolution 10, x 23 gives floor(2.3 + .5) * 10
      // = 20, x 25 gives 30.
      newRealizer.setCenter(
          Math.floor(x / gridResolution + .5) * gridResolution,
          Math.floor(y / gridResolution + .5) * gridResolution);
    }
    else  {
      newRealizer.setCenter(x, y);
    }
    HierarchyManager hm = view.getGraph2D().getHierarchyManager();
    Node parent = null;
    if(hm != null){
      // A hit node that is a group becomes the parent; a hit plain node contributes its own
      // parent, so the drop lands beside it in the same group.
      HitInfo hi = new HitInfo(view,x,y,true,HitInfo.NODE);
      Node p = hi.getHitNode();
      if(p != null){
	      if(hm.isGroupNode(p)){
          parent = p;
        } else {
          parent = hm.getParentNode(p);
        }
      }
      // Group or folder realizers are created through the hierarchy manager only when its factory
      // is the default one, because the realizer is passed in as the factory's temporary default.
      if( (newRealizer instanceof GroupNodeRealizer || newRealizer instanceof GenericGroupNodeRealizer) && hm.getGraphFactory() instanceof DefaultHierarchyGraphFactory){
        Node n = null;
        DefaultHierarchyGraphFactory df = (DefaultHierarchyGraphFactory) hm.getGraphFactory();
        if( ( (GroupFeature) newRealizer).isGroupClosed()){
          n = createFolderNode(newRealizer,hm,df,parent,graph);
	} else {
          n = createGroupNode(newRealizer,hm,df,parent,graph);
        }
        view.getGraph2D().updateViews();
        return n;
      }
    }
    // Pre and post events bracket creation and reparenting, so both count as one change for
    // listeners such as undo.
    if(parent != null) {
      graph.firePreEvent();
    }
    Node n = graph.createNode(newRealizer);
    if(parent != null){
      setParent(n, parent);
      graph.firePostEvent();
    }
    return n;
  }
  private Node createFolderNode(NodeRealizer newRealizer, HierarchyManager hm, DefaultHierarchyGraphFactory df, Node parent, Graph2D graph){
    NodeRealizer oldDefault = df.getDefaultFolderNodeRealizer();
    // The factory default is swapped just for this creation and restored right after, so later
    // folder nodes keep the old default.
    df.setDefaultFolderNodeRealizer(newRealizer);
    Node n = null;
    if(parent != null){
      n = hm.createFolderNode(parent);
    } else {
      n = hm.createFolderNode(graph);
    }
    df.setDefaultFolderNodeRealizer(oldDefault);
    return n;
  }
  private Node createGroupNode(NodeRealizer newRealizer, HierarchyManager hm, DefaultHierarchyGraphFactory df, Node parent, Graph2D graph){
    NodeRealizer oldDefault = df.getDefaultGroupNodeRealizer();
    // Same temporary swap as for folder nodes, restoring the previous default group realizer.
    df.setDefaultGroupNodeRealizer(newRealizer);
    Node n = null;
    if(parent != null) {
      n = hm.createGroupNode(parent);
    } else {
      n = hm.createGroupNode(graph);
    }
    df.setDefaultGroupNodeRealizer(oldDefault);
    return n;
  }
  
  /**
   * Sets the parent of the specified child and ensures that the hierarchy manager
   * does not violate auto-bounds of the new parent.
   * If the parent node is an automatically sized group node, the size of the
   * group node will not be affected by adding the given child.
   * Overwrite this method if the parent should be set differently.
   * @param child the child node that will be assigned to a new parent.
   * @param parent the parent node that will contain the child.
   * @see HierarchyManager#setParentNode(y.base.Node, y.base.Node)
   */
  protected void setParent(Node child, Node parent)
  {
    Graph2D graph = (Graph2D) child.getGraph();
    HierarchyManager hm = HierarchyManager.getInstance(graph);

    // if the parent node will be auto-sized,
    // then the size of the node would change when adding the child,
    // therefore we disable auto-bounds temporarily
    final AutoBoundsFeature abf = graph.getRealizer(parent).getAutoBoundsFeature();
    final boolean isAutoBounds = abf != null && abf.isAutoBoundsEnabled();
    
    // The realizer backup is taken before auto bounds are changed, so the saved state still has
    // them enabled.
    if (isAutoBounds) {
      // back up the parent's realizer before changing auto-bounds
      graph.backupRealizers(new NodeList(parent).nodes());
      
      // disable auto-bounds recalculation
      abf.setAutoBoundsEnabled(false);
    }
    
    try {
      hm.setParentNode(child, parent);
    } finally {
      if (isAutoBounds) {
        // enable auto-sizing again
        abf.setAutoBoundsEnabled(true);
      }
    }
  }
  
  protected boolean dropEdgeRealizer(Graph2DView view, EdgeRealizer r, double x, double y) {
    EditMode em = findEditMode(view);
    // forbid edge creation in editmodes that can't deal with it!
    if (em != null && isEdgeCreationAllowed(em) && em.getChild() == null) {
      ViewMode mode = em.getCreateEdgeMode();
      
      if (mode instanceof CreateEdgeMode) {
        CreateEdgeMode cem = (CreateEdgeMode)mode;
        Graph2D graph = view.getGraph2D();
        
        // The default edge realizer is swapped for the dropped one so the edge mode creates edges
        // with it; every path that swapped it restores the saved value before returning.
        EdgeRealizer def = graph.getDefaultEdgeRealizer();
        if (r != null)
          graph.setDefaultEdgeRealizer(r);
        
        // View coordinates are truncated to int, because the synthetic mouse events carry integer
        // pixel positions.
        Point p = new Point((int)view.toViewCoordX(x),(int)view.toViewCoordY(y));
        
        Node hitNode;
        // The edge mode's hit test needs a view; when it is not active it has none, so the view is
        // set only for this lookup and reset afterwards.
        if (cem.view == null) {
          cem.view = view;
          hitNode = cem.getHitInfo(x, y).getHitNode();
          cem.view = null;
        } else
          hitNode = cem.getHitInfo(x, y).getHitNode();
        
        if (hitNode != null && cem.acceptSourceNode(hitNode, x, y)) {
          if (graph.isSelected(hitNode)) {
            /* unselect source node so that it doesn't get added to the group
            node when cem.mousePressed is called below. */
            graph.setSelected(hitNode, false);
          }
          
          // Synthetic events get timestamps ending just before now and increasing by one each, so
          // the edit mode sees them in order and none lies in the future.
          long mouseEventTime = System.currentTimeMillis() - 6L;
          
          em.mousePressed(new MouseEvent(
              view.getCanvasComponent(), MouseEvent.MOUSE_PRESSED,
              mouseEventTime++, MouseEvent.BUTTON1_MASK,p.x, p.y, 0, false, MouseEvent.BUTTON1
          ));
          // A first drag far away from the press point moves past any drag threshold so the edit
          // mode switches to its edge creation child mode.
          em.mouseDragged(new MouseEvent(
              view.getCanvasComponent(), MouseEvent.MOUSE_DRAGGED,
              mouseEventTime++, MouseEvent.BUTTON1_MASK, p.x + 1000, p.y + 1000, 0, false
          ));
          // If the edit mode did not hand over to the edge mode, the gesture is completed with a
          // drag back and a release; otherwise the edge mode stays active with a drag to the drop
          // point, and the user finishes the edge.
          if (em.getChild() != cem) {
            em.mouseDragged(new MouseEvent(
                view.getCanvasComponent(), MouseEvent.MOUSE_DRAGGED,
                mouseEventTime++, MouseEvent.BUTTON1_MASK, p.x, p.y, 0, false
            ));
            em.mouseReleased(new MouseEvent(
                view.getCanvasComponent(), MouseEvent.MOUSE_RELEASED,
                mouseEventTime++, 0, p.x, p.y, 0, false, MouseEvent.BUTTON1
            ));
            view.getGraph2D().updateViews();
            graph.setDefaultEdgeRealizer(def);
            return true;
          }
          /* now perform the second drag to the drop location */
          em.mouseDragged(new MouseEvent(
              view.getCanvasComponent(), MouseEvent.MOUSE_DRAGGED,
              mouseEventTime++, MouseEvent.BUTTON1_MASK, p.x, p.y, 0, false
          ));
          graph.setDefaultEdgeRealizer(def);
          return true;
        }
        graph.setDefaultEdgeRealizer(def);
      }
      return false;
    }
    return false;
  }
  
  protected boolean isEdgeCreationAllowed(EditMode em){
    return em.doAllowEdgeCreation();
  }

  /**
   * Creates a Transferable to represent
   * the given {@link y.view.NodeRealizer}.
   * @param r The realizer to use
   */
  public Transferable createTransferable(NodeRealizer r) {
    // Each drag gets a fresh id as a string; the map holds only weak references, so realizers no
    // longer used elsewhere may be collected while the id entry stays.
    String s = Long.toString(nextId++);
    realizerRefs.put(s, new WeakReference(r));
    _g token = new _g();
    token.id = s;
    return new NodeTransferable(token);
  }

  /**
   * Creates a Transferable to represent
   * the given {@link y.view.EdgeRealizer}.
   * @param r The realizer to use
   */
  public Transferable createTransferable(EdgeRealizer r) {
    String s = Long.toString(nextId++);
    realizerRefs.put(s, new WeakReference(r));
    _i token = new _i();
    token.id = s;
    return new EdgeTransferable(token);
  }

  private static Class loadClass(String name) {
    Class c;
    try {
      c = Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return c;
  }
  
  /**
   * A multiplexer is used to register {@link DropTargetListener}s for
   * different DataFlavors with one single
   * {@link DropTarget}.
   */
  private final class MultiplexerListener implements DropTargetListener {
    private final Map flavorListeners = new HashMap();
    // true while the active listener was chosen by flavor and so serves only the current drag
    private boolean chosenByFlavor;
    
    public void register(DataFlavor flavor, DropTargetListener listener) {
      if (listener != null) {
        flavorListeners.put(flavor, listener);
      } else {
        flavorListeners.remove(flavor);
      }
    }
    
    public void clear() {
      flavorListeners.clear();
    }
    
    /** When a programmatic drag is started (e.g. initialized in a mouse
     * listener), this method should be called to set the proper listener to
     * use for the drag.
     *
     * @param listener the listener to use.
     */
    public void setActiveListener(DropTargetListener listener) {
      activeListener = listener;
    }
    
    public void dragEnter(DropTargetDragEvent evt) {
      DropTargetListener listener = null;
      
      // With no fixed listener, the first flavor of the drag that has a registered listener is
      // chosen, in the drag's flavor order; without a match the drag is rejected.
      if (activeListener == null) {
        DataFlavor[] flavors = evt.getCurrentDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
          listener = (DropTargetListener) flavorListeners.get(flavors[i]);
          if (listener != null) {
            activeListener = listener;
            chosenByFlavor = true;
            break;
          }
        }
      }
      else
        listener = activeListener;
      
      if (listener != null) {
        activeListener.dragEnter(evt);
      } else {
        evt.rejectDrag();
      }
    }
    
    public void dragExit(DropTargetEvent evt) {
      if (activeListener != null) {
        activeListener.dragExit(evt);
        // A drag that leaves or is cancelled ends here, so the next drag chooses again by flavor.
        if (chosenByFlavor) {
          activeListener = null;
          chosenByFlavor = false;
        }
      }
    }
    
    public void dragOver(DropTargetDragEvent evt) {
      if (activeListener != null) {
        activeListener.dragOver(evt);
      }
    }
    
    public void drop(DropTargetDropEvent evt) {
      if (activeListener != null) {
        activeListener.drop(evt);
        // Cleared after the drop so the next drag chooses again by flavor.
        activeListener = null;
        chosenByFlavor = false;
      } else {
        evt.dropComplete(false);
      }
    }
    
    public void dropActionChanged(DropTargetDragEvent evt) {
      if (activeListener != null) {
        activeListener.dropActionChanged(evt);
      } else {
        evt.rejectDrag();
      }
    }
  }
  
  // a distinct subclass of DropTarget, so that removeSupport
  // only unregisters drop targets created by this class
  
  private static final class CanvasDropTarget extends DropTarget {
    public CanvasDropTarget(Component c, DropTargetListener dtl)
        throws HeadlessException {
      super(c,dtl);
    }
  }
  
  private class NodeDropListener implements DropTargetListener {

    private final Graph2DView view;
	private Point2D.Double pointerWorld;
	private Graph2DViewRepaintManager repaintManager;
	private PreviewDrawable previewDrawable;
	private Point2D.Double previewOffset;
	private NodeRealizer previewRealizer;

	public NodeDropListener(Graph2DView view) {
      this.view = view;

      pointerWorld = new Point2D.Double();
      repaintManager = new Graph2DViewRepaintManager(view);
      previewDrawable = new PreviewDrawable();
      repaintManager.add(previewDrawable);
      repaintManager.add(snapContext.getDrawable());
      previewOffset = new Point2D.Double();
    }

    public void dragEnter(DropTargetDragEvent evt) {
      NodeRealizer realizer;
      try{
        realizer = getNodeRealizer(getDragTransferable(evt));
      } catch(InvalidDnDOperationException e){
        realizer = null;
      }
      if (realizer != null) {
        acceptOrReject(evt);

        // initialize the pointer and preview center
        Point p = evt.getLocation();
        pointerWorld.x = view.toWorldCoordX(p.x);
        pointerWorld.y = view.toWorldCoordY(p.y);

        // Preview node is built when either preview or snapping is on, since snapping moves this
        // node too.
        if(previewEnabled || snappingEnabled) {
          Graph2D g = previewDrawable.graph;
          g.clear();
          NodeRealizer r = realizer.createCopy();
          r.setCenter(pointerWorld.x, pointerWorld.y);
          previewRealizer = g.getRealizer(g.createNode(r));
          previewOffset.x = previewRealizer.getCenterX();
          previewOffset.y = previewRealizer.getCenterY();
        }
        else {
          previewOffset.x = pointerWorld.x;
          previewOffset.y = pointerWorld.y;
        }

        // initialize preview
        if(previewEnabled) {
          view.addDrawable(previewDrawable);
        }

        // initialize snapping
        if (snappingEnabled) {
          // Snapping moves only the preview node, with its current bounds fixed as the moved box.
          List snapNodes = new ArrayList(1);
          snapNodes.add(previewRealizer.getNode());
          snapContext.setView(view);
          //noinspection unchecked
          snapContext.initializeMove(
                  new YPoint(pointerWorld.x, pointerWorld.y),
                  snapNodes,
                  Collections.EMPTY_LIST,
                  Collections.EMPTY_SET,
                  DataProviders.createConstantDataProvider(new Rectangle2D.Double(
                     previewRealizer.getX(),
                     previewRealizer.getY(),
                     previewRealizer.getWidth(),
                     previewRealizer.getHeight()
                     )));
          // Draws the snapping context's drawables.
          repaintManager.update();
        }
      }
    }

    private void acceptOrReject(DropTargetDragEvent evt){
    // accept the drag only if it provides the node flavor
	    if (hasNodeFlavor(evt) ) {
        evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
      } else {
        evt.rejectDrag();
      }
    }

    private boolean hasNodeFlavor(DropTargetDragEvent evt){
    	DataFlavor[] flavors = evt.getCurrentDataFlavors();
      for (int i = 0; i < flavors.length; i++) {
        // Identity comparison: an equal flavor from another source does not count, so only drags
        // carrying this class's own nodeFlavor instance are accepted here.
        if (flavors[i] == nodeFlavor) {
            return true;
        }
      }
      return false;
    }

    public void drop(DropTargetDropEvent evt) {
      // transform drop point from device to world coordinates.
      Point p = evt.getLocation();
      double x = view.toWorldCoordX(p.x);
      double y = view.toWorldCoordY(p.y);

      // adjust positions due to snapping
      YPoint cp;
      if (snappingEnabled) {
        cp = snapContext.adjustMouseCoordinates(new YPoint(x, y));
      } else {
        cp = new YPoint(x, y);
      }

      // remove the preview instances
      removePreview();

      try {
        NodeRealizer r = getNodeRealizer(evt.getTransferable());
        if (r != null) {
          double xcreate, ycreate;

          if (previewEnabled || snappingEnabled) {
              // The preview center may differ from the pointer, for example after the copy adjusts
              // its center; the node is created at the preview's start center plus the pointer's
              // movement. Example: preview center (100,50), pointer start (98,48), drop at
              // (120,60) gives (122,62).
              xcreate = previewOffset.x + cp.x - pointerWorld.x;
              ycreate = previewOffset.y + cp.y - pointerWorld.y;
          } else {
            xcreate = x;
            ycreate = y;
          }
          // The drop counts as complete only when a node was created.
          evt.dropComplete(dropNodeRealizer(view, r, xcreate, ycreate));
          return;
        }
        evt.dropComplete(false);
      } catch (RuntimeException re) {
        evt.dropComplete(false);
        throw re;
      }
    }

    /**
     * Removes the preview instances.
     */
    private void removePreview()
    {
	    view.removeDrawable(previewDrawable);
      view.getGraph2D().updateViews();
      if(snappingEnabled) {
        snapContext.cleanUp();
        repaintManager.update();
      }
    }

    public void dragExit(DropTargetEvent evt) {
      removePreview();
    }

    public void dropActionChanged(DropTargetDragEvent evt) {
	    acceptOrReject(evt);
    }
    
    public void dragOver(DropTargetDragEvent evt) {
      // The preview node is still unset when dragEnter could not resolve the first drag's realizer.
      if(previewEnabled && previewRealizer != null) {
        Point p = evt.getLocation();
        double x = view.toWorldCoordX(p.x);
        double y = view.toWorldCoordY(p.y);

        // perform snap
        YPoint cp;
        if (snappingEnabled) {
          cp = snapContext.adjustMouseCoordinates(new YPoint(x, y));
        } else {
          cp = new YPoint(x, y);
        }
        
        // Same offset rule as in drop, so the preview sits where the node will be created.
        previewRealizer.setCenter(
            previewOffset.x + cp.x - pointerWorld.x,
            previewOffset.y + cp.y - pointerWorld.y
        );
        repaintManager.update();
      }
      acceptOrReject(evt);
    }

    class PreviewDrawable implements Drawable {
      Graph2D graph;
      Graph2DRenderer renderer;

      PreviewDrawable() {
        graph = new Graph2D();
        renderer = new DefaultGraph2DRenderer();
      }

      public void paint(Graphics2D gfx) {
        renderer.paint(gfx, graph);
      }

      public Rectangle getBounds() {
        return graph.getBoundingBox();
      }
    }

  }

  private class EdgeDropListener implements DropTargetListener {
    private final Graph2DView view;
    
    public EdgeDropListener(Graph2DView view) {
      this.view = view;
    }
    
    public void dragEnter(DropTargetDragEvent evt) {
      // Any copy or move the source allows is accepted; other actions become zero and the drag
      // gets no usable action.
      evt.acceptDrag(evt.getSourceActions() & DnDConstants.ACTION_COPY_OR_MOVE);
    }
    
    public void dragExit(DropTargetEvent evt) {
      // nothing todo
    }
    
    public void dragOver(DropTargetDragEvent evt) {
      // nothing todo
    }
    
    public void drop(DropTargetDropEvent evt) {
      EdgeRealizer r = getEdgeRealizer(evt.getTransferable());
      Point p = evt.getLocation();
      double x = view.toWorldCoordX(p.x);
      double y = view.toWorldCoordY(p.y);
      evt.dropComplete(dropEdgeRealizer(view, r, x, y));
    }

    public void dropActionChanged(DropTargetDragEvent evt) {
      // nothing todo
    }
    
  }
  
  static final class NodeTransferable implements Transferable {
    private final _g nodeToken;
    
    NodeTransferable(_g n) {
      nodeToken = n;
    }
    
    /**
     * Matches by identity, not equals, so only the exact shared nodeFlavor instance yields the
     * token; an equal but distinct flavor object is refused.
     */
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
      if (flavor != nodeFlavor)
        throw new UnsupportedFlavorException(flavor);
      return nodeToken;
    }
    
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] { nodeFlavor };
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return nodeFlavor.equals(flavor);
    }
    
  }
  
  static final class EdgeTransferable implements Transferable {
    private final _i edgeToken;
    
    EdgeTransferable(_i e) {
      edgeToken = e;
    }
    
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
      if (flavor != edgeFlavor)
        throw new UnsupportedFlavorException(flavor);
      return edgeToken;
    }
    
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] { edgeFlavor };
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return edgeFlavor.equals(flavor);
    }
  }
  
  /** Token of custom data drags; its name is looked up by the data flavor. */
  static final class _j implements Serializable {
    String id;
  }
  
  /** Token of edge realizer drags; its name is looked up by the edge flavor. */
  static final class _i implements Serializable {
    String id;
  }
  
  /** Token of node realizer drags; its name is looked up by the node flavor. */
  static final class _g implements Serializable {
    String id;
  }
  
  static final class DataTransferable implements Transferable {
    private _j data;
    
    DataTransferable(_j data) {
      this.data = data;
    }
    
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] { dataFlavor };
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return dataFlavor.equals(flavor);
    }
    
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
      if (flavor != dataFlavor)
        throw new UnsupportedFlavorException(flavor);
      return data;
    }
  }
  
}
