package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Depth-first search that reports its steps to protected hooks. Subclasses override the hooks
 * they need. In undirected mode (the default) every edge is followed once, from the end that
 * reaches it first; in directed mode only out-edges are followed.
 */
public class Dfs {
  /** State of a node that is on the DFS stack. */
  public static final Object GRAY = "GRAY";
  /** State of a finished node. */
  private static final Object BLACK = "BLACK";

  /** Node states: null for unvisited nodes, GRAY while on the stack, then finished. */
  protected NodeMap stateMap;

  private boolean directed;
  private boolean lookFurther = true;

  /** Creates a search in undirected mode that visits the whole graph. */
  public Dfs() {
  }

  /** Whether only out-edges are followed. Default is false. */
  public void setDirectedMode(boolean directed) {
    this.directed = directed;
  }

  /**
   * Whether the search continues from the next unvisited node when a tree is done.
   * Default is true.
   */
  public void setLookFurtherMode(boolean lookFurther) {
    this.lookFurther = lookFurther;
  }

  /** Searches the whole graph, starting at its nodes in node order. */
  public void start(Graph graph) {
    if (!graph.isEmpty()) {
      search(graph, graph.firstNode());
    }
  }

  /** Starts the search at <code>v</code>. */
  public void start(Graph graph, Node v) {
    search(graph, v);
  }

  private void search(Graph graph, Node first) {
    int n = graph.N();
    // A fresh state map is made for each search and disposed at its end, so hooks can read it only
    // while the search runs.
    stateMap = graph.createNodeMap();
    // followed is indexed by edge and used only in undirected mode, so an edge is not walked back
    // from its other end.
    boolean[] followed = new boolean[graph.E()];
    int[] dfsNumber = new int[n];
    Node[] nodes = new Node[n];
    Edge[] entries = new Edge[n];
    EdgeCursor[] cursors = new EdgeCursor[n];
    // counter[0] is the next dfs number and counter[1] the next completion number. Both keep
    // counting across further trees.
    int[] counter = new int[2];
    visitTree(first, followed, dfsNumber, nodes, entries, cursors, counter);
    // With lookFurther off, only the tree of the start node is visited.
    if (lookFurther) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        if (stateMap.get(v) == null) {
          // The hook runs before the new root is opened and gets its dfs number.
          lookFurther(v);
          visitTree(v, followed, dfsNumber, nodes, entries, cursors, counter);
        }
      }
    }
    graph.disposeNodeMap(stateMap);
  }

  /** Visits the tree below root with an explicit stack; counter holds the dfs and completion numbers. */
  private void visitTree(Node root, boolean[] followed, int[] dfsNumber, Node[] nodes,
      Edge[] entries, EdgeCursor[] cursors, int[] counter) {
    int top = 0;
    open(root, null, 0, dfsNumber, nodes, entries, cursors, counter);
    // An explicit stack replaces recursion. Each node is opened once, so n slots bound its depth.
    while (top >= 0) {
      Node v = nodes[top];
      EdgeCursor ec = cursors[top];
      if (ec.ok()) {
        Edge e = ec.edge();
        // The cursor moves on before descending, so on return the node resumes with its next edge.
        ec.next();
        if (!directed) {
          if (followed[e.index()]) {
            continue;
          }
          followed[e.index()] = true;
        }
        Node w = e.opposite(v);
        // A GRAY or finished end makes this a non-tree edge.
        boolean treeEdge = stateMap.get(w) == null;
        preTraverse(e, w, treeEdge);
        if (treeEdge) {
          open(w, e, ++top, dfsNumber, nodes, entries, cursors, counter);
        }
      } else {
        stateMap.set(v, BLACK);
        // postVisit of a node comes before postTraverse of the tree edge that led to it.
        postVisit(v, dfsNumber[v.index()], counter[1]++);
        Edge entry = entries[top];
        nodes[top] = null;
        cursors[top] = null;
        entries[top] = null;
        top--;
        if (entry != null) {
          postTraverse(entry, v);
        }
      }
    }
  }

  private void open(Node v, Edge entry, int top, int[] dfsNumber, Node[] nodes, Edge[] entries,
      EdgeCursor[] cursors, int[] counter) {
    stateMap.set(v, GRAY);
    dfsNumber[v.index()] = counter[0];
    preVisit(v, counter[0]++);
    nodes[top] = v;
    entries[top] = entry;
    cursors[top] = directed ? v.outEdges() : v.edges();
  }

  /** Called when v is discovered; dfsNumber counts the discovered nodes from 0. */
  protected void preVisit(Node v, int dfsNumber) {
  }

  /** Called when v is finished; completionNumber counts the finished nodes from 0. */
  protected void postVisit(Node v, int dfsNumber, int completionNumber) {
  }

  /**
   * Called before e is followed to its end w; treeEdge tells whether w is unvisited and so
   * becomes a child.
   */
  protected void preTraverse(Edge e, Node w, boolean treeEdge) {
  }

  /** Called when the search returns over tree edge e from its child w. */
  protected void postTraverse(Edge e, Node w) {
  }

  /** Called when the search starts a further tree at v. */
  protected void lookFurther(Node v) {
  }
}
