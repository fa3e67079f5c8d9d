package y.view;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import y.base.Command;
import y.base.CommandStream;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.view.hierarchy.HierarchyEvent;
import y.view.hierarchy.HierarchyListener;
import y.view.hierarchy.HierarchyManager;

/**
 * This class manages undo and redo operations for diagrams displayed in
 * {@link y.view.Graph2D Graph2D} views. 
 * <p>
 * It provides default {@link javax.swing.Action Actions} for undo
 * and redo operations.
 * </p>
 * Below is a sample which shows how to use undo and redo
 * functions in a viewer component: 
 * <pre>  <b>final</b> {@link javax.swing.JMenu JMenu} menu = ...;
 *  <b>final</b> Graph2DUndoManager undoManager = ...;
 *  menu.add( undoManager.{@link Graph2DUndoManager#getUndoAction} );
 *  menu.add( undoManager.{@link Graph2DUndoManager#getRedoAction} );</pre>
 *
 *  @see y.view.Graph2D
 */
public class Graph2DUndoManager implements GraphListener,
        Graph2D.BackupRealizersHandler, HierarchyListener
{
  private YList     pendingCommands;
  private int       postEventDepth;
  private int       activeDepth;
  private CommandHistory commandHistory;
  private boolean exchangeRealizersOnBackup;
  private List undoListeners;
  private Action undoAction;
  private Action redoAction;
  private ViewContainer viewContainer;

  /**
   * Creates a new Graph2DUndoManager instance and sets the given graph
   * to be source for graph events.
   * @param graph The graph this manager should be notified of events
   * from.
   */
  public Graph2DUndoManager(Graph2D graph)
  {
    this(graph, graph == null ? null : graph.getHierarchyManager());
  }

  /**
   * Creates a new Graph2DUndoManager instance.
   */
  public Graph2DUndoManager()
  {
    this(null, null);
  }

  private Graph2DUndoManager(Graph2D graph, HierarchyManager hier)
  {
    pendingCommands = new YList();
    commandHistory = new CommandHistory();
    undoAction = new UndoAction(this);
    redoAction = new RedoAction(this);
    undoListeners = new ArrayList();
    if (hier != null)
    {
      hier.addHierarchyListener(this);
    }
    if (graph != null)
    {
      graph.addGraphListener(this);
      graph.setBackupRealizersHandler(this);
    }
  }

  private boolean selectionStateAdjusting = true;

  /**
   * Checks whether realizers restored by undo/redo operations take over
   * the selection state of the realizers they replace. By default this
   * is <code>true</code>.
   * @return true if the selection state is kept when realizers are
   * restored.
   */
  public boolean isSelectionStateAdjusting()
  {
    return selectionStateAdjusting;
  }

  /**
   * Changes whether realizers restored by undo/redo operations take over
   * the selection state of the realizers they replace. By default this
   * is <code>true</code>.
   * @param adjust true if the selection state should be kept when realizers
   * are restored.
   */
  public void setSelectionStateAdjusting(boolean adjust)
  {
    selectionStateAdjusting = adjust;
  }
  
  /**
   * Marks whether or not backupRealizers() methods should put copies of the
   * current realizers into the graph and keep the replaced realizers,
   * instead of storing copies of the current realizers. If this is true,
   * the undo/redo command also affects parts of the node/edge realizer that
   * are not covered by the command!
   */
  public void setExchangeRealizersOnBackup(boolean exchangeOnBackup)
  {
    this.exchangeRealizersOnBackup = exchangeOnBackup;
  }

  
  /**
   * Determines whether or not backupRealizers() methods will put copies of
   * the current realizers into the graph and keep the replaced realizers,
   * instead of storing copies of the current realizers. If this is true,
   * the undo/redo command also affects parts of the node/edge realizer that
   * are not covered by the command!
   */
  public boolean setExchangeRealizersOnBackup()
  {
    return exchangeRealizersOnBackup;
  }

  /**
   * Determines whether an undo operation can be performed.
   */
  public boolean canUndo()
  {
    return commandHistory.canUndo();
  }
  
  /**
   * Determines whether a redo operation can be performed.
   */
  public boolean canRedo()
  {
    return commandHistory.canRedo();
  }

  /**
   * Adds a new undoable operation to this manager. You should not
   * need to call this method.
   * @param command the command to be pushed on the command stack.
   */
  public void push(Command command)
  {
    // A maximum depth below 1 disables recording entirely, both here and in event handling.
    if(getMaximumUndoDepth() < 1)
      return;

    // Commands arising while an undo or redo is replayed are ignored. Recording them would clear
    // or corrupt the redo side of the history.
    if(activeDepth != 0)
      return;

    // Outside any event bracket, the command enters the history at once. Inside a bracket, it
    // waits for the matching closing bracket.
    if(postEventDepth == 0)
    {
      commandHistory.push(command);
      commandAdded(command);
      updateActions();
    }
    else
    {
      pendingCommands.add(command);
    }
  }

  /**
   * Specifies the maximum amount of undo operations to be stored.
   * By default this value is set to 40.
   */
  public void setMaximumUndoDepth(int size)
  {
    commandHistory.setMaximumSize(size);
    updateActions();
  }

  /**
   * Clears the content of the undo and redo stack.
   */
  public void resetQueue()
  {
    // Dropping the size to zero and then restoring it empties the stream while keeping the
    // configured limit. For example, a limit of 40 ends up as 40 with no entries.
    int maxDepth = commandHistory.getMaximumSize();
    commandHistory.setMaximumSize(0);
    commandHistory.setMaximumSize(maxDepth);
    updateActions();
  }

  /**
   * Returns the maximum amount of undo operations to be stored.
   */
  public int getMaximumUndoDepth()
  {
    return commandHistory.getMaximumSize();
  }

  /**
   * Performs an undo operation. You should not need to call this
   * method yourself. It is called by the action obtained by calling
   * {@link #getUndoAction()}.
   */
  public void undo()
  {
    pendingActiveGraph = null;
    Graph lastGraph = getActiveGraph();
    // Pending commands are committed before stepping back, so an interrupted bracket becomes a
    // history entry of its own. This also resets the bracket depth to zero.
    sanatize();
    // While activeDepth is positive, push drops everything. The graph and hierarchy events fired
    // by the replayed command are therefore not recorded as new commands.
    activeDepth++;
    commandHistory.undo();
    activeDepth--;
    updateActions();
    // Events fired during the replay only collect a target graph in pendingActiveGraph. It is
    // applied here, once activeDepth is back to zero, so that setActiveGraph actually stores it.
    if(pendingActiveGraph != null)
    {
      setActiveGraph(pendingActiveGraph);
      if(lastGraph != activeGraph)
      {
        propertyChangeSupport.firePropertyChange("activeGraph", lastGraph, activeGraph);
      }
      pendingActiveGraph = null;
    }
  }

  /**
   * Performs a redo operation. You should not need to call this
   * method yourself. It is called by the action obtained by calling
   * {@link #getRedoAction()}.
   */
  public void redo()
  {
    pendingActiveGraph = null;
    Graph lastGraph = getActiveGraph();
    sanatize();
    activeDepth++;
    commandHistory.redo();
    activeDepth--;
    updateActions();
    if(pendingActiveGraph != null)
    {
      setActiveGraph(pendingActiveGraph);
      if(lastGraph != activeGraph)
      {
        propertyChangeSupport.firePropertyChange("activeGraph", lastGraph, activeGraph);
      }
      pendingActiveGraph = null;
    }
  }

  /**
   * Sets the event depth counter to zero and commits pending operations, if any.
   */
  protected void sanatize()
  {
    postEventDepth = 0;
    commitPending(null);
    updateActions();
  }

  /**
   * Returns the current active token from a CommandStream. This
   * allows to put a marker into the CommandStream and get to
   * know when this marker has been reached by another action.
   * @see CommandStream#getActiveToken
   */
  public Object getActiveToken()
  {
    return commandHistory.getActiveToken();
  }

  /**
   * Determines if a marker is at the current active position.
   * @see #getActiveToken
   */
  public boolean isActiveToken(Object token)
  {
    return commandHistory.isActiveToken(token);
  }

  /**
   * Checks whether an undo or redo operation is currently active (in progress).
   */
  public boolean isActive()
  {
    return activeDepth > 0;
  }

  /**
   * Records undoable commands for the received graph events.
   */
  public void onGraphEvent(GraphEvent ev)
  {
    // Bracket events do not change the active graph. Every other event makes its graph the active
    // one, or only marks it as pending while an undo or redo is active.
    byte type = ev.getType();
    // event brackets do not change the active graph
    if(type != 13 && type != 12)
      setActiveGraph(ev.getGraph());

    // The active graph is still updated when recording is disabled, because that update happens
    // above this check.
    if(getMaximumUndoDepth() < 1)
      return;

    switch(type)
    {
      case 12: // opening event bracket
        postEventDepth++;
        break;

      case 13: // closing event bracket
        // The nested depth counts open brackets. Only the outermost closing bracket commits the
        // collected commands.
        postEventDepth--;
        if(postEventDepth == 0)
        {
          commitPending(ev.getGraph());
        }
        // The check runs after the commit attempt, so an unmatched closing bracket has already
        // tried to commit before the exception is thrown.
        if(postEventDepth < 0)
        {
          throw new IllegalStateException("Too many POST_EVENTs!");
        }
        break;

      case 1:
        push(new EdgeCreation( ev.getGraph(), (Edge)ev.getData() ));
        break;

      case 5:
        push(new EdgeRemoval( ev.getGraph(), (Edge)ev.getData() ));
        break;

      case 0:
        push(new NodeCreation( ev.getGraph(), (Node)ev.getData() ));
        break;

      case 3:
        push(new NodeRemoval( ev.getGraph(), (Node)ev.getData() ));
        break;

      case 8:
        push(new EdgeEndpointChange( ev.getGraph(), (Edge)ev.getData() ));
        break;

      case 6:
        push(new NodeInsertion( ev.getGraph(), (Node)ev.getData() ));
        break;

      case 7:
        push(new EdgeInsertion( ev.getGraph(), (Edge)ev.getData() ));
        break;

      case 11:
        push(new SubGraphMove( ev.getGraph(), (NodeList)ev.getData() ));
        break;
    }
  }

  /**
   * Returns an undo action which can be added to menus and tool-bars
   */
  public Action getUndoAction()
  {
    return undoAction;
  }

  /**
   * Returns a redo action which can be added to menus and tool-bars
   */
  public Action getRedoAction()
  {
    return redoAction;
  }

  /**
   * Records undoable commands for the received hierarchy events.
   */
  public void hierarchyChange(HierarchyEvent e)
  {
    HierarchyManager hm = e.getHierarchy();
    Object data = e.getData();
    Graph graph = null;
    Node node = null;

    switch(e.getType())
    {
      case HierarchyEvent.NODE_KIND_CHANGED:
        node = (Node)data;
        graph = e.getGraph();
        push(new NodeKindChange(node, hm));
        setActiveGraph(graph);
        break;

      case HierarchyEvent.INTER_EDGE_CHANGED:
        Edge edge = (Edge)data;
        graph = e.getGraph();
        push(new InterEdgeChange(graph, edge, hm.isInterEdge(edge), hm));
        setActiveGraph(graph);
        break;

      case HierarchyEvent.SUBGRAPH_GROUPED:
        NodeList nodeList = (NodeList)data;
        // An empty node list records nothing, because the graph is read from its first node.
        if (!nodeList.isEmpty())
        {
          graph = nodeList.firstNode().getGraph();
          node = (Node)e.getContext();
          push(new SubgraphGrouping(node, nodeList, hm));
          setActiveGraph(graph);
        }
    }
  }

  static class NodeKindChange extends UndoableCommand{
    static final byte NORMAL = 0;
    static final byte FOLDER = 1;
    static final byte GROUP = 2;

    byte kind;
    Graph innerGraph;
    Node node;
    private final HierarchyManager hier;

    public NodeKindChange(Node node, HierarchyManager hier){
      this.node = node;
      this.hier = hier;
      updateKind();

      if(kind == FOLDER)
        innerGraph = hier.getInnerGraph(node);
    }

    void updateKind(){
      if(hier.isGroupNode(node))
        kind = GROUP;
      else if (hier.isFolderNode(node))
        kind = FOLDER;
      else
        kind = NORMAL;
    }

    /**
     * Undo and redo are the same toggle. The current kind is saved before the node is converted
     * back to the previous kind, so the next call converts it forward again.
     */
    public void undo(){
      byte prevKind = this.kind;
      updateKind();
      // If the node is currently a folder, its inner graph is captured now, so a later conversion
      // back to a folder can restore it.
      if(this.kind == FOLDER)
        innerGraph = hier.getInnerGraph(node);

      if(prevKind == FOLDER)
        hier.convertToFolderNode(node, innerGraph);
      if(prevKind == NORMAL)
        hier.convertToNormalNode(node);
      if(prevKind == GROUP)
        hier.convertToGroupNode(node);
    }

    public void redo(){
      undo();
    }
  }

  /**
   * Grouping and Ungrouping need the same implementation.
   */
  static class SubgraphGrouping extends UndoableCommand
  {
    Node context;
    NodeList nodes;
    final HierarchyManager hier;

    SubgraphGrouping(Node context, NodeList nodes, HierarchyManager hier){
      this.context = context;
      this.nodes = nodes;
      this.hier = hier;
    }

    /**
     * The current parent of the first node is recorded before regrouping. Calling the method again
     * then moves the nodes back, which is why grouping and ungrouping share this code.
     */
    public void undo(){
      Node newContext = hier.getParentNode(nodes.firstNode());
      hier.groupSubgraph(nodes, context);
      context = newContext;
    }

    public void redo(){
      undo();
    }
  }

  static class InterEdgeChange extends UndoableCommand{
    boolean interEdge;
    private final HierarchyManager hier;

    Graph graph;
    Edge edge;
    Graph otherGraph;
    Node realSource;
    Node realTarget;

    public InterEdgeChange(Graph graph, Edge edge, boolean interEdge, HierarchyManager hier){
      this.graph = graph;
      this.edge = edge;
      this.interEdge = interEdge;
      this.hier = hier;

      if(interEdge){
        realSource = hier.getRealSource(edge);
        realTarget = hier.getRealTarget(edge);        
      }
    }

    /**
     * The real endpoints are captured just before converting to a normal edge, because that
     * conversion discards them. The opposite direction can then restore them.
     */
    public void undo(){
      if(interEdge){
        hier.convertToInterEdge(edge, realSource, realTarget);
      }
      else{
        realSource = hier.getRealSource(edge);
        realTarget = hier.getRealTarget(edge);
        hier.convertToNormalEdge(edge);
      }
    }

    public void redo(){
      if(interEdge){
        realSource = hier.getRealSource(edge);
        realTarget = hier.getRealTarget(edge);
        hier.convertToNormalEdge(edge);
      }
      else{
        hier.convertToInterEdge(edge, realSource, realTarget);
      }
    }
  }
    
  /* Following come the implementations of the Command Interface. */
  abstract static class UndoableCommand implements Command 
  {
    /**
     * Commands are recorded after the change has already happened, so execute has nothing to do.
     */
    public void execute(){}
  }

  /**
   * This {@link #getUndoAction undo action} is enabled whenever undo
   * operations are possible. The action to be performed is
   * {@link Graph2DUndoManager#undo}.
   */
  private static final class UndoAction extends AbstractAction 
  {
    private final Graph2DUndoManager owner;
    
    UndoAction( Graph2DUndoManager owner )
    {
      super("Undo");
      this.owner = owner;
      setEnabled(false);
    }
    
    public void actionPerformed(ActionEvent e)
    {
      // The views are refreshed only when a ViewContainer has been set.
      this.owner.undo();
      this.owner.updateViews();
    }
  }

  /**
   * This {@link #getRedoAction redo action} is enabled whenever redo operations
   * are possible. The action to be performed is
   * {@link Graph2DUndoManager#redo}.
   */
  private static final class RedoAction extends AbstractAction 
  {
    private final Graph2DUndoManager owner;
    
    RedoAction( Graph2DUndoManager owner )
    {
      super("Redo");
      this.owner = owner;
      setEnabled(false);
    }
    
    public void actionPerformed(ActionEvent e)
    {
      this.owner.redo();
      this.owner.updateViews();
    }
  }

  private void updateActions()
  {
    undoAction.setEnabled(canUndo());
    redoAction.setEnabled(canRedo());
  }
  
  /**
   * Inside an event bracket, commands collect in pendingCommands. A single command is pushed as it
   * is. Two or more become one CompoundCommand, so a single undo reverts them all. Zero commands
   * pushes nothing.
   */
  private void commitPending(Graph graph)
  {
    Command c = null;
    
    if (pendingCommands.size() == 1) {
      // With exactly one pending command, pop removes it, which leaves the list empty for reuse.
      c = (Command)pendingCommands.pop();
    } else if(pendingCommands.size() > 1) {
      // When graph is non-null, the compound is wrapped in bracket commands so that replaying it
      // also fires a pre/post event pair on that graph. A null graph, as passed from sanatize,
      // adds no brackets.
      if (graph != null) {
        pendingCommands.addFirst(new EventBracketStart(graph));
        pendingCommands.addLast(new EventBracketEnd(graph));
      }
      c = new CompoundCommand(pendingCommands);      
      // The list object now belongs to the compound command, so a fresh list is needed. Otherwise,
      // later pending commands would be appended to a command already in the history.
      pendingCommands = new YList();
    } else {
      return;
    }

    this.commandHistory.push(c);
    commandAdded(c);
    updateActions();
  }

  private static class CompoundCommand extends UndoableCommand
  {
    YList commands;

    CompoundCommand(YList commands ){
      this.commands = commands;
    }

    /**
     * The commands are undone from last to first, so each one sees the graph state it produced.
     * For example, an edge created after its node must be removed before the node is.
     */
    public void undo(){
      YCursor it = commands.cursor();
      it.toLast();
      while(it.ok()){
        ((Command)it.current()).undo();
        it.prev();
      }
    }

    /**
     * Redo replays the commands in recording order, from first to last.
     */
    public void redo(){
      for(YCursor it = commands.cursor(); it.ok(); it.next()){
        ((Command)(it.current())).redo();
      }
    }
  }
    
  private static class EdgeRemoval extends UndoableCommand
  {
    Edge edge;
    Graph graph;

    EdgeRemoval(Graph graph, Edge edge ){
      this.edge = edge;
      this.graph = graph;
    }

    public void undo(){
      graph.reInsertEdge(edge);
    }

    public void redo(){
      graph.removeEdge(edge);
    }
  }
    
  private static class NodeRemoval extends UndoableCommand
  {
    Node node;
    Graph graph;

    NodeRemoval(Graph graph, Node node){
      this.node = node;
      this.graph = graph;
    }

    public void undo(){
      graph.reInsertNode(node);
    }

    public void redo(){
      graph.removeNode(node);
    }
  }

  private static class EventBracketEnd extends UndoableCommand
  {
    private Graph graph;

    EventBracketEnd(Graph graph) {
      this.graph = graph;
    }

    /**
     * Undo walks a compound backwards, so this end marker is reached first. It therefore opens the
     * bracket with a pre event.
     */
    public void undo(){
      graph.firePreEvent();
    }

    public void redo(){
      graph.firePostEvent();
    }
  }
    
  private static class EventBracketStart extends UndoableCommand
  {
    private Graph graph;

    EventBracketStart(Graph graph) {
      this.graph = graph;
    }

    /**
     * Undo walks a compound backwards, so this start marker is reached last. It therefore closes
     * the bracket with a post event.
     */
    public void undo(){
      graph.firePostEvent();
    }

    public void redo(){
      graph.firePreEvent();
    }
  }
    
  private static class EdgeCreation extends UndoableCommand
  {
    Edge edge;
    Graph graph;

    EdgeCreation( Graph graph, Edge edge ){
      this.edge = edge;
      this.graph = graph;
    }

    public void undo(){
      graph.removeEdge(edge);
    }

    public void redo(){
      graph.reInsertEdge(edge);
    }
  }
    
  private static class NodeCreation extends UndoableCommand
  {
    Node node;
    Graph graph;

    NodeCreation( Graph graph, Node node ){
      this.node = node;
      this.graph = graph;
    }

    public void undo()
    {
      graph.removeNode(node);
    }

    public void redo()
    {
      graph.reInsertNode(node);
    }
  }
  
  private static class EdgeInsertion extends UndoableCommand
  {
    Edge edge;
    Graph graph;

    EdgeInsertion( Graph graph, Edge edge )
    {
      this.edge = edge;
      this.graph = graph;
    }

    public void undo(){
      graph.removeEdge(edge);
    }

    public void redo(){
      graph.reInsertEdge(edge);
    }
  }

  private static class NodeInsertion extends UndoableCommand
  {
    Node node;
    Graph graph;

    NodeInsertion( Graph graph, Node node )
    {
      this.node = node;
      this.graph = graph;
    }

    public void undo(){
      graph.removeNode(node);
    }

    public void redo(){
      graph.reInsertNode(node);
    }
  }

  private static class EdgeReversal extends UndoableCommand
  {
    Edge edge;
    Graph graph;

    EdgeReversal( Graph graph, Edge edge )
    {
      this.edge = edge;
      this.graph = graph;
    }

    public void undo(){
      graph.reverseEdge(edge);
    }

    public void redo(){
      graph.reverseEdge(edge);
    }
  }

  private static class EdgeEndpointChange extends UndoableCommand
  {
    Edge edge;
    Node source;
    Node target;
    Graph graph;

    EdgeEndpointChange( Graph graph, Edge edge )
    {
      this.graph = graph;
      this.edge = edge;
      source = edge.source();
      target = edge.target();
    }

    /**
     * The current endpoints are swapped with the stored ones, so repeated calls alternate between
     * the two states. This is why redo just calls undo.
     */
    public void undo(){
      Node s = edge.source();
      Node t = edge.target();
      graph.changeEdge(edge,source,target);
      source = s;
      target = t;
    }

    public void redo()
    {
      undo();
    }
  }

  private static class SubGraphMove extends UndoableCommand
  {
    NodeList nodes;
    Graph graph;

    SubGraphMove( Graph graph, NodeList nodes )
    {
      this.graph = graph;
      this.nodes = nodes;
    }

    /**
     * The graph the nodes currently belong to becomes the stored target for the next call, so the
     * move toggles back and forth. An empty list does nothing.
     */
    public void undo()
    {
      if(nodes.size() > 0)
      {
        Graph oldGraph = nodes.firstNode().getGraph();
        oldGraph.moveSubGraph(nodes, graph);
        graph = oldGraph;
      }
    }

    public void redo()
    {
      undo();
    }
  }
    
  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    propertyChangeSupport.removePropertyChangeListener(l);
  }
    
  private Graph activeGraph;
  
  private Graph pendingActiveGraph;
  
  /**
   * Returns the graph that is currently modified by this undo manager.
   */
  public Graph getActiveGraph()
  {
    return activeGraph;
  }
  
  /**
   * Sets the graph that is currently modified by this undo manager.
   * While an undo or redo operation is in progress, the graph is only
   * recorded and applied when the operation has finished.
   */
  public void setActiveGraph(Graph graph)
  {
    // During undo or redo, the first reported graph is kept. Each later graph narrows the pending
    // value to the nearest common ancestor of both in the hierarchy. If the graph is not a Graph2D
    // or has no hierarchy manager, the first graph stays.
    if(isActive()){
      // this is a change that has been requested by the Undo/Redo process.
      if(pendingActiveGraph == null)
      {
        pendingActiveGraph = graph;
        return;
      }
      HierarchyManager hm = graph instanceof Graph2D ? 
        ((Graph2D)graph).getHierarchyManager() : null;
      if(hm != null)
        pendingActiveGraph = hm.getNearestCommonAncestor(pendingActiveGraph, graph);
      return;
    }
    
    if(activeGraph == graph)
      return;

    activeGraph = graph;
  }
  
  public void addUndoListener(UndoListener listener)
  {
    this.undoListeners.add(listener);
  }

  public void removeUndoListener(UndoListener listener)
  {
    this.undoListeners.remove(listener);
  }

  protected void commandAdded(Command cmd)
  {
    for(int i = 0 ; i < undoListeners.size(); i++)
      ((UndoListener)undoListeners.get(i)).commandAdded(cmd);
  }
  
  public static interface UndoListener
  {
    public void commandAdded(Command command);
  }

  
  static class CommandHistory
  {
    CommandStream stream = new CommandStream();
    
    public CommandHistory()
    {
      // The default history depth is 40 commands.
      stream.setMaximumSize(40);
    }
    
    public void setMaximumSize(int size)
    {
      stream.setMaximumSize(size);
    }
    
    public int getMaximumSize()
    {
      return stream.getMaximumSize();
    }
    
    public void push(Command command)
    {
      stream.push(command);
    }
    
    public boolean canUndo()
    {
      return stream.backwardPossible();      
    }
    
    public boolean canRedo()
    {
      return stream.forwardPossible();
    }
    
    public void undo()
    {
      Command command = stream.backward();
      if (command != null) {
        command.undo();
      }
    }
    
    public void redo()
    {
      Command command = stream.forward();
      if (command != null) {
        command.redo();        
      }
    }
    
    public Object getActiveToken()
    {
      return stream.getActiveToken();
    }
    
    public boolean isActiveToken(Object token)
    {
      return stream.isActiveToken(token);
    }
  }
  

  private void updateViews()
  {
    // Without a view container, nothing is repainted after undo or redo.
    if (this.viewContainer != null) {
      this.viewContainer.getCurrentView().getGraph2D().updateViews();
    }
  }

  /**
   * Determines a ViewContainer whose Views should be updated after Undo
   * and Redo operations.
   */
  public void setViewContainer(ViewContainer viewContainer)
  {
    this.viewContainer = viewContainer;
  }
  
  /**
   * Determines the ViewContainer whose Views should be updated after Undo
   * and Redo operations.
   */
  public ViewContainer getViewContainer()
  {
    return viewContainer;
  } 
  
  private static class NodeRealizerChange extends UndoableCommand
  {
    NodeRealizer oldRealizer;
    NodeRealizer newRealizer;
    private boolean selectionFlag;
    
    NodeRealizerChange(NodeRealizer oldRealizer, NodeRealizer newRealizer, boolean adjustSelectionState) 
    {
      this.selectionFlag = adjustSelectionState;
      this.oldRealizer = oldRealizer;
      this.newRealizer = newRealizer;
    }
    
    public void undo()
    {
      // The node is taken from the realizer currently installed, and the old realizer is put back
      // on it. When selectionFlag is set, the restored realizer copies the current selection
      // first, so undo does not change what is selected.
      Node n = newRealizer.getNode();
      Graph2D g = (Graph2D)n.getGraph();
      if(selectionFlag)
        oldRealizer.setSelected(newRealizer.isSelected());
      g.setRealizer(n, oldRealizer);
    }
    
    public void redo()
    {
      Node n = oldRealizer.getNode();
      Graph2D g = (Graph2D)n.getGraph();
      if(selectionFlag)
        newRealizer.setSelected(oldRealizer.isSelected());
      g.setRealizer(n, newRealizer);
    }
  }
  
  private static class EdgeRealizerChange extends UndoableCommand
  {
    EdgeRealizer oldRealizer;
    EdgeRealizer newRealizer;
    private boolean selectionFlag;
    
    EdgeRealizerChange(EdgeRealizer oldRealizer, EdgeRealizer newRealizer, boolean adjustSelectionState) 
    {
      this.selectionFlag = adjustSelectionState;
      this.oldRealizer = oldRealizer;
      this.newRealizer = newRealizer;
    }
    
    public void undo()
    {
      Edge e = newRealizer.getEdge();
      Graph2D g = (Graph2D)e.getGraph();
      if(selectionFlag)
        oldRealizer.setSelected(newRealizer.isSelected());
      g.setRealizer(e, oldRealizer);
    }
    
    public void redo()
    {
      Edge e = oldRealizer.getEdge();
      Graph2D g = (Graph2D)e.getGraph();
      if(selectionFlag)
        newRealizer.setSelected(oldRealizer.isSelected());
      g.setRealizer(e, newRealizer);
    }
  }

  private static class RealizerBackup extends UndoableCommand
  {
    Hashtable originalRealizers;
    Hashtable swappedRealizers;
    Graph2D graph;
    private boolean restoreSelection;

    RealizerBackup(Graph2D graph, NodeCursor nodes, EdgeCursor edges, boolean restoreSelection)
    {
      super();
      this.restoreSelection = restoreSelection;
      this.graph = graph;
      // A null cursor counts as zero elements and contributes no entries.
      int nodeCount = nodes == null
                  ? 0
                  : nodes.size();
      int edgeCount = edges == null ? 0 : edges.size();
      // The initial capacity is twice the element count. For example, 3 nodes and 2 edges give a
      // capacity of 10.
      originalRealizers = new Hashtable(2 * (nodeCount+edgeCount));

      if (nodes != null)
      {
        for (; nodes.ok(); nodes.next())
        {
          originalRealizers.put(nodes.node(),
                                graph.getRealizer(nodes.node()).
                                createCopy());
        }
      }
      if (edges != null)
      {
        for (; edges.ok(); edges.next())
        {
          originalRealizers.put(edges.edge(),
                                graph.getRealizer(edges.edge()).
                                createCopy());
        }
      }
    }

    public void undo()
    {
      // The swap table is created only on the first undo. Later undo calls overwrite its entries
      // with whichever realizers are installed at that time.
      if (swappedRealizers == null)
      {
        swappedRealizers = new Hashtable(originalRealizers.size());
      }

      Enumeration enumeration = originalRealizers.keys();
      while (enumeration.hasMoreElements())
      {
        Object obj = enumeration.nextElement();
        if (obj instanceof Node)
        {
          NodeRealizer curRealizer = graph.getRealizer((Node) obj);
          swappedRealizers.put(obj, curRealizer);
          NodeRealizer origRealizer = (NodeRealizer) originalRealizers.get(obj);
          if(restoreSelection)
            origRealizer.setSelected(curRealizer.isSelected());
          graph.setRealizer((Node) obj, origRealizer);
        }
        else if (obj instanceof Edge)
        {
          EdgeRealizer curRealizer = graph.getRealizer((Edge) obj);
          swappedRealizers.put(obj, curRealizer);
          EdgeRealizer origRealizer = (EdgeRealizer) originalRealizers.get(obj);
          if(restoreSelection)
            origRealizer.setSelected(curRealizer.isSelected());
          graph.setRealizer((Edge) obj, origRealizer);
        }
      }
    }

    /**
     * Redo reads the table filled by undo. The history allows redo only after an undo, so the
     * table exists by then.
     */
    public void redo()
    {
      Enumeration enumeration = swappedRealizers.keys();
      while (enumeration.hasMoreElements())
      {
        Object obj = enumeration.nextElement();
        if (obj instanceof Node)
        {
          NodeRealizer curRealizer = graph.getRealizer((Node) obj);
          NodeRealizer newRealizer = (NodeRealizer) swappedRealizers.get(obj);
          if(restoreSelection)
            newRealizer.setSelected(curRealizer.isSelected());
          graph.setRealizer((Node) obj, newRealizer);
        }
        else if (obj instanceof Edge)
        {
          EdgeRealizer curRealizer = graph.getRealizer((Edge) obj);
          EdgeRealizer newRealizer = (EdgeRealizer) swappedRealizers.get(obj);
          if(restoreSelection)
            newRealizer.setSelected(curRealizer.isSelected());
          graph.setRealizer((Edge) obj,newRealizer);
          
        }
      }
    }
  }
  
  /**
   * Called when nodes or edges will modify their realizers.
   */
  public void backupRealizers(Graph2D graph, NodeCursor nodes)
  {
    if(getMaximumUndoDepth() == 0)
      return;

    // In exchange mode, the copy is placed in the graph and the original realizer becomes the undo
    // state. The upcoming modification then lands on the copy. Each element gets its own pushed
    // command, so inside an event bracket they are collected into one compound.
    if(exchangeRealizersOnBackup) {
      // An empty cursor pushes nothing and returns before firstNode is read, since reading a node
      // from an exhausted cursor has no element.
      if(!nodes.ok()) return;
      Node firstNode = nodes.node();
      for(; nodes.ok(); nodes.next()) {
        Node n = nodes.node();
        NodeRealizer realizer = graph.getRealizer(nodes.node());
        NodeRealizer copy = realizer.createCopy();
        graph.setRealizer(n, copy);
        push(new NodeRealizerChange(realizer,copy, selectionStateAdjusting));
      }
      // The loop above leaves the cursor exhausted, so it is rewound to the first node it was on
      // when the method was entered. The caller may then iterate the same cursor again. Any
      // elements before that first node are skipped over again. If the node is no longer
      // reachable, the cursor ends up not ok.
      nodes.toFirst();
      while(nodes.ok() && nodes.node() != firstNode) nodes.next();
    } else {
      // Snapshot mode stores copies of the current realizers. Undo later swaps those copies in, so
      // only the state before the modification is kept, not the object identity.
      push(new RealizerBackup(graph,nodes, null, selectionStateAdjusting));
    }
  }

  /**
   * Called when nodes or edges will modify their realizers.
   */
  public void backupRealizers(Graph2D graph, EdgeCursor edges)
  {
    if(getMaximumUndoDepth() == 0)
      return;

    if(exchangeRealizersOnBackup) {
      // An empty cursor pushes nothing and returns before firstEdge is read.
      if(!edges.ok()) return;
      Edge firstEdge = edges.edge();
      for(; edges.ok(); edges.next()) {
        Edge e = edges.edge();
        EdgeRealizer realizer = graph.getRealizer(edges.edge());
        EdgeRealizer copy = realizer.createCopy();
        graph.setRealizer(e, copy);
        push(new EdgeRealizerChange(realizer,copy, selectionStateAdjusting));
      }
      // This rewinds the cursor to the edge it was on when the method was entered, so the caller
      // can reuse it after the loop. Elements before that edge are skipped, the same way as in the
      // node variant.
      edges.toFirst();
      while(edges.ok() && edges.edge() != firstEdge) edges.next();
    } else {
      push(new RealizerBackup(graph, null, edges, selectionStateAdjusting));
    }
  }
}
