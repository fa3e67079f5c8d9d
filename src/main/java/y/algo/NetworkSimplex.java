package y.algo;

import java.util.ArrayList;
import java.util.Stack;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.pq.ArrayIntNodePQ;

/**
 * This class implements the Network Simplex algorithm for node ranking.
 */
class NetworkSimplex {
  private Graph graph;
  
  private int[] edgeLength; // edge length array
  private int[] edgeDelta; // edge delta array
  private int[] nodePotential; // node potentials array
  
  private Node root;
  private int[] postOrder; // postorder array
  private int[] preOrder; // preorder array
  private Edge[] parentEdge;
  private int[] treeDepth;
  private EdgeList[] nodeTreeEdges;
  private EdgeListNode searchCursor; //next edge to start search at 
  private boolean[] isTreeEdge; // tells if some of the edges is a Tree Edge
  private EdgeList treeEdges; // the set of treeEdges
  /**
   * Meaningful only for current tree edges; entries of other edges are stale.
   */
  private int[] cutValue; // the cutValues of treeEdges.
  private int nodeCount;
  private int edgeCount;
  private boolean[] edgeDirection; // direction of TreeEdge from root to Leaf(false) or vice versa(true)
  
  /**
   * Even/odd state per node for assignDfsNumbers; even between traversals.
   */
  private int[] dfsState;
  private int[] dfsStack;
  private int[] pathDelta;
  private Edge[] edgeArray;
  private int[] edgeSourceIndex;
  private int[] edgeTargetIndex;
  private ArrayList cycleEdges;
  private ArrayList pathEdges;
  private EdgeListNode[] forwardEntries;
  private EdgeListNode[] backwardEntries;
  
  /**
   * Calculate the node ranking for the specified graph without any fixed edges and without any initial node ranking.
   * @param graph The input graph
   * @param edgeLengths Edge property specifying edge length (default is all edge lengths equal 1)
   * @param edgeDeltas Edge property specifying Delta values (default is all Delta's equal 1)
   * @param result The map for the node ranking. 
   * @return the number of ranks used (zero for an empty graph)
   */
  public int rank( Graph graph, NodeMap result, DataProvider edgeLengths, DataProvider edgeDeltas){
    return rank(graph, result, edgeLengths,edgeDeltas, null, null, false, Long.MAX_VALUE);
  }
  
  
  /**
   * Calculate the node ranking for the specified graph without any fixed edges and without any initial node ranking.
   * @param graph The input graph
   * @param edgeLengths Edge property specifying edge length (default is all edge lengths equal 1)
   * @param edgeDeltas Edge property specifying Delta values (default is all Delta's equal 1)
   * @param result The map for the node ranking. 
   * @param timeLimit the max time to use
   * @return the number of ranks used (zero for an empty graph)
   */
  public int rank( Graph graph, NodeMap result, DataProvider edgeLengths, DataProvider edgeDeltas,long timeLimit){
    return rank(graph, result, edgeLengths,edgeDeltas, null, null, false, timeLimit);
  }
  
  
  /**
   * Calculate the node ranking for the specified graph with fixed edges and an optional initial node ranking.
   * @param graph The input graph
   * @param edgeLengths Edge property specifying edge length (default is all edge lengths equal 1)
   * @param edgeDeltas Edge property specifying Delta values (default is all Delta's equal 1)
   * @param result The map for the node ranking. 
   * @param fixedEdges the fixedEdges
   * @param root the initial root to use. If null a node from the graph will be choosen.
   * @param useInitialNodeRankings use the node rankings in the result map as initial node potential
   * @return the number of ranks used (zero for an empty graph)
   */
  public int rank( Graph graph, NodeMap result, DataProvider edgeLengths, DataProvider edgeDeltas, DataProvider fixedEdges, Node root, boolean useInitialNodeRankings){
    return rank(graph, result, edgeLengths,edgeDeltas, fixedEdges, root, useInitialNodeRankings, Long.MAX_VALUE);
  }
  
  
  /**
   * Calculate the node ranking for the specified graph with fixed edges and an optional initial node ranking.
   * @param graph The input graph
   * @param edgeLengths Edge property specifying edge length (default is all edge lengths equal 1)
   * @param edgeDeltas Edge property specifying Delta values (default is all Delta's equal 1)
   * @param result The map for the node ranking. 
   * @param fixedEdges the fixedEdges
   * @param root the initial root to use. If null a node from the graph will be choosen.
   * @param useInitialNodeRankings use the node rankings in the result map as initial node potential
   * @param timeLimit the max time to use
   * @return the number of ranks used (zero for an empty graph)
   */
  public int rank( Graph graph, NodeMap result, DataProvider edgeLengths, DataProvider edgeDeltas, DataProvider fixedEdges, Node root, boolean useInitialNodeRankings,long timeLimit){
    boolean stop = GraphConnectivity.stopped;
    // Empty graph: no ranks. A single node gets rank 0 and one rank is used.
    if (graph.nodeCount() < 1){
      return 0;
    }
    if (graph.nodeCount() == 1) {
      result.setInt(graph.firstNode(), 0);
      return 1;
    }
    
    final long startTime = System.currentTimeMillis();
    // do initialization stuff
    this.graph = graph;
    
    this.initialize(result, edgeLengths, edgeDeltas, useInitialNodeRankings, root, fixedEdges,timeLimit,startTime);
    
    // main loop
 rankloop:
    while (System.currentTimeMillis()-startTime<timeLimit) {
    if (stop) break rankloop;
      Edge leavingEdge;
      // A tree edge with negative cut value can be exchanged; when none exists the tree is
      // optimal.
      if ((leavingEdge = this.findLeavingEdge()) != null) {
        this.exchangeTreeEdge(leavingEdge, this.findEnteringEdge(leavingEdge));
        if (stop) break rankloop;
      }
      else {
        // optimal solution found !
        break;
      }
    }
    
    // prepare result for use
    final int rankCount = this.normalizePotentials();
    // Potentials are normalized first, so the written ranks start at 0.
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      result.setInt(nodes.node(), nodePotential[nodes.node().index()]);
      if (stop) return rankCount;
    }
    return rankCount;
  }
  
  
  private void initialize(NodeMap result, DataProvider edgeLengths, DataProvider edgeDeltas, 
  boolean useInitialNodePotentials, Node root, DataProvider fixedEdges, long timeLimit, long startTime){
    boolean stop = GraphConnectivity.stopped;
    // initialize edge length
    this.nodeCount = this.graph.nodeCount();
    this.edgeCount = this.graph.edgeCount();
    this.edgeLength = new int[this.edgeCount];
    
    if (edgeLengths != null){
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
        Edge e = ec.edge();
        this.edgeLength[e.index()] = edgeLengths.getInt(e);
        if (stop) return;
      }
    }
    else{
      for (int i=0; i < this.edgeLength.length;i++){
        this.edgeLength[i] = 1;
        if (stop) return;
      }
    }
    
    this.edgeDelta = new int[this.edgeCount];
    if (edgeDeltas != null){
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
        Edge e = ec.edge();
        this.edgeDelta[e.index()] = edgeDeltas.getInt(e);
        if (stop) return;
      }
    }
    else{
      // edgeLength.length equals edgeCount, so this fills every delta.
      for (int i=0; i < this.edgeLength.length;i++){
        this.edgeDelta[i] = 1;
        if (stop) return;
      }
    }
    
    this.nodePotential = new int[this.nodeCount];
    if (useInitialNodePotentials){
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
        Node node = nc.node();
        this.nodePotential[node.index()] = result.getInt(node);
        if (stop) return;
      }
    }
    else{
      this.computeInitialPotentials();
    }
    
    this.postOrder = new int[this.nodeCount];
    this.preOrder = new int[this.nodeCount];
    this.treeDepth = new int[this.nodeCount];
    this.parentEdge = new Edge[this.nodeCount];
    this.cutValue = new int[this.edgeCount];
    
    // create root - node
    this.treeEdges = new EdgeList();
    if (root == null){
      // Without a given root, the graph's first node is used.
      this.root = graph.nodes().node(); //choose arbitrary node 
      if (stop) this.root=root;
    }
    else{
      this.root = root;
    }
    
    // initialize array of entries within the treeEdges data structure.
    forwardEntries = new EdgeListNode[this.edgeCount];
    backwardEntries = new EdgeListNode[this.edgeCount];
    // Both entries of every edge exist up front, so later exchanges only relink them and never
    // allocate.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      final int idx = e.index();
      forwardEntries[idx] = new EdgeListNode(idx, e);
      backwardEntries[idx] = new EdgeListNode(idx, e);
      if (stop) return;
    }
    
    // initialize treeEdges data structures for nodes
    this.nodeTreeEdges = new EdgeList[this.nodeCount];
    for (int i = 0; i < this.nodeTreeEdges.length; i++) {
      this.nodeTreeEdges[i] = new EdgeList();
      if (stop) return;
    }
    
    this.isTreeEdge = new boolean[this.edgeCount];
    if (fixedEdges != null){
      for (EdgeCursor ec =graph.edges();ec.ok();ec.next()){
        Edge e = ec.edge();
        final boolean fixed = fixedEdges.getBool(e);
        if (stop) return;
        if (fixed)
          this.isTreeEdge[e.index()]=true;
      }
    }
    else{
      // Given fixed edges replace the built tree; they are marked as tree edges without any slack
      // check.
      this.buildFeasibleTree(timeLimit);
    }
    
    // build the tree adjacency lists from the marked tree edges
    this.collectTreeEdges();
    this.searchCursor = this.treeEdges.first;
    
    this.edgeDirection = new boolean[this.edgeCount]; 
    // dfsState, pathDelta, dfsStack and the source/target index arrays must exist before
    // computeCutValues, whose numbering uses them.
    this.dfsState = new int[this.nodeCount];
    this.pathDelta = new int[this.nodeCount];
    this.edgeSourceIndex = new int[this.edgeCount];
    this.edgeTargetIndex = new int[this.edgeCount];
    this.edgeArray = graph.getEdgeArray();
    for (int i = 0; i < this.edgeCount; i++) {
      Edge e = this.edgeArray[i];
      this.edgeSourceIndex[i] = e.source().index();
      this.edgeTargetIndex[i] = e.target().index();
      if (stop) return;
    }
    
    this.cycleEdges = new ArrayList(nodeCount);
    this.pathEdges = new ArrayList(nodeCount);
    this.dfsStack = new int[this.nodeCount];
    // If the time limit is already used up, cut values stay 0. No leaving edge is then found and
    // the current potentials are returned.
    if (timeLimit-(System.currentTimeMillis()-startTime)>0){
      this.computeCutValues(); // now the cutvalues
    }
  }
  
  
  // initialize node potential of G, so that every edge is fulfilling its constraints
  private void computeInitialPotentials(){
    boolean stop= GraphConnectivity.stopped;
    // Potentials start at 0 and are raised in topological order, so each node is final before its
    // out edges are relaxed. Example with deltas a->b 1, b->c 2, a->c 1: a=0, b=1, c=max(1,3)=3.
    NodeList topsort = NodeOrders.topological(graph);
    for (NodeCursor topIt = topsort.nodes(); topIt.ok(); topIt.next()){
      Node actualNode = topIt.node();
      int actualPot = this.nodePotential[actualNode.index()];
      for (EdgeCursor outEdgesIt = actualNode.outEdges(); outEdgesIt.ok(); outEdgesIt.next()){
        Edge outEdge = outEdgesIt.edge();
        final int potentialDiff = actualPot+this.edgeDelta[outEdge.index()];
        if (stop) return;
        if (potentialDiff>this.nodePotential[outEdge.target().index()]){
          this.nodePotential[outEdge.target().index()] = actualPot+this.edgeDelta[outEdge.index()];
        }
      }
      if (stop) return;
    }
  }
  
  
  /* marks a tree of tight edges (slack 0) reachable from the root */
  private void buildFeasibleTree(long timeLimit){
    boolean stop = GraphConnectivity.stopped;
    TightTreeBuilder initSolver = new TightTreeBuilder();
    initSolver.connectTightEdges(this.graph, this.nodePotential, this.edgeDelta,timeLimit);
    
    Stack stack = new Stack();
    stack.push(this.root);
    boolean visited[] = new boolean[this.nodeCount];
    EdgeCursor iterators[] = new EdgeCursor[this.nodeCount];
    for (NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()){
      // One cursor per node lets a node resume its edge scan where it stopped after a child is
      // finished. The edge leading to that child is skipped then, because the child is already
      // visited.
      iterators[nc.node().index()] = nc.node().edges();
      if (stop) return;
    }
    
search:
    while(!stack.isEmpty()){
      Node node = (Node)stack.peek();
      visited[node.index()] = true;
      EdgeCursor edges = iterators[node.index()];
      for (;edges.ok(); edges.next()){
        Edge edge = edges.edge();
        Node adjNode = edge.opposite(node);
        if (visited[adjNode.index()])
          continue;
        if (stop) break search;
        // Only edges with slack 0 under the current potentials can join the tree.
        if (this.nodePotential[edge.target().index()]-this.nodePotential[edge.source().index()]
          - this.edgeDelta[edge.index()] == 0){
          // feasible edge: add to tree and push adjacent node
          this.isTreeEdge[edge.index()] = true;
          stack.push(adjNode);
          if (stop) return;
          // This restarts with the new top of the stack, so the scan goes depth first.
          continue search;
        }
        if (stop) break search;
      }
      // no more feasible edges: begin backtracking 
      if (stack.peek() == node){
        stack.pop();
        if (stop) return;
      }
    }
  }
  
  
  private void collectTreeEdges(){
    boolean stop = GraphConnectivity.stopped;
    Stack stack = new Stack(); //to construct DFS
    stack.push(this.root);
    boolean visited[] = new boolean[nodeCount];
    EdgeCursor iterators[] = new EdgeCursor[nodeCount];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
      iterators[nc.node().index()] = nc.node().edges();
      if (stop) return;
    }
    
search:
    while (!stack.isEmpty()){
      Node node = (Node)stack.peek();
      visited[node.index()] = true;
      EdgeCursor edges = iterators[node.index()];
      // for all adjacent edges test if edge is tree edge
      for (; edges.ok(); edges.next()){
        Edge edge = edges.edge();
        Node adjNode = edge.opposite(node);
        if (visited[adjNode.index()])
          continue;
        if (stop) continue;
        if (this.isTreeEdge[edge.index()]){
          // The forward entry goes into the parent's child list with target set to the child. The
          // backward entry goes into the global tree edge list. Two entries are needed because an
          // entry's links allow only one list at a time.
          final EdgeListNode el = this.forwardEntries[edge.index()];
          el.target = adjNode.index();
          this.nodeTreeEdges[node.index()].append(el);
          parentEdge[adjNode.index()] = edge;
          treeEdges.append(this.backwardEntries[edge.index()]);
          stack.push(adjNode);
          if (stop) return;
          continue search;
        }
        if (stop) continue search;
      }
      if (stack.peek() == node){
        stack.pop();
        if (stop) return;
      }
    }
  }
  
  
  private void computeCutValues(){
    boolean stop = GraphConnectivity.stopped;
    // Preorder/postorder numbering starts at 1 and depth at 0. It must exist before the
    // depth-ordered pass below.
    this.numberDfs(this.root, null, 1, 0);
    
    //order treeEdges by height and calculate cutvalues in this order
    //to allow correctness
    int maxDepth = graph.nodeCount();
    ArrayIntNodePQ pq = new ArrayIntNodePQ(graph, maxDepth+1);
    for (NodeCursor nodeC = graph.nodes(); nodeC.ok(); nodeC.next()){
      Node node = nodeC.node();
      // Depth is at most nodeCount - 1, so priorities lie in 1..nodeCount. Lower priority means
      // deeper, so every node's child edges get their cut values before its parent edge.
      pq.add(node, maxDepth - this.treeDepth[node.index()]);
      if (stop) return;
    }
    while (!pq.isEmpty()){
      Node node = pq.removeMin();
      this.computeCutValue(node);
      if (stop) break;
    }
    pq.dispose();
  }
  
  
  private void computeCutValue(Node node){
    boolean stop= GraphConnectivity.stopped;
    if (node == this.root)
      return;
    Edge parentEdge = this.parentEdge[node.index()];
    // Example: a leaf v with parent edge p->v of length 1, non-tree v->x of length 2 and y->v of
    // length 3 gives 1 - 2 + 3 = 2.
    int cutValue = this.edgeLength[parentEdge.index()];
    
    for (EdgeCursor edges = node.edges();edges.ok(); edges.next()){
      if (stop) break;
      Edge edge = edges.edge();
      final int index = edge.index();
      // Tree edges at node other than its parent edge are child edges. Their cut values are
      // already known because deeper nodes are processed first.
      if (this.isTreeEdge[index]){
        if (edge == parentEdge){
          continue;// skip the parent edge itself
        }
        else if (this.isOppositeEdge(edge, parentEdge)){
          //edge goes from leaf to root
          cutValue = cutValue + this.cutValue[index] - this.edgeLength[index];
          if (stop) return;
          continue;
        }
        else{//edge goes from root to leaf
          cutValue = cutValue + this.edgeLength[index] - this.cutValue[index];
          continue;
        }
      }
      
      // A non-tree edge that continues the parent edge's direction through node is subtracted; one
      // pointing against it is added.
      if (this.isOppositeEdge(parentEdge, edge)){ 
        cutValue = cutValue - this.edgeLength[index];
        if (stop){
          cutValue = cutValue + this.edgeLength[index];
        }
      }
      else{
        cutValue = cutValue + this.edgeLength[index];
      }
    }
    this.cutValue[parentEdge.index()] = cutValue;
  }
  
  
  /**
   * When the edges share a node, true means they are directed the same way through that node.
   */
  private boolean isOppositeEdge(Edge e1, Edge e2){
    //true if the two edges meet head to tail
    return (e1.source()==e2.target()) || (e1.target()==e2.source());
  }
  
  
  private void numberDfs(Node start, Node reattached, int i, int depth){
    this.assignDfsNumbers(start, reattached, i, depth);
  }
  
  
  /* assigns DFS-numbers to the nodes of the tree below start, counting on iNum
   * and tracking tree height with iDepth; the potential of reattached is recomputed
   * from its parent edge and passed on to its subtree */
  private void assignDfsNumbers(Node start, Node reattached, int iNum, int iDepth){
    boolean stop = GraphConnectivity.stopped;
    //use dfsStack as explicit stack of the DFS
    int dfsTop = 0;
    int reattachedIdx = reattached==null?-1:reattached.index();
    int startIdx = start.index();
    int[] stack = this.dfsStack;
    stack[dfsTop] = startIdx;
    final int[] pDelta = this.pathDelta;
    pDelta[startIdx] = 0;
    final int[] edgeDelta = this.edgeDelta;
    final EdgeList[] nodeTreeEdges = this.nodeTreeEdges;
    final int[] nodePot = this.nodePotential;
    final Edge[] parentEdges = this.parentEdge;
    final int[] dfsStates = this.dfsState;
    final int[] preOrder = this.preOrder;
    final int[] treeDepth = this.treeDepth;
    final int[] postOrder = this.postOrder;
    final int[] edgeSources = this.edgeSourceIndex;
    final int[] edgeTargets = this.edgeTargetIndex;
    
    while(dfsTop >= 0){
      int actNode = stack[dfsTop];
      int dfsState = dfsStates[actNode];
      //expand node, enumerate
      if (dfsState % 2 == 0){
        int pDelt = pDelta[actNode];
        dfsStates[actNode]++;
        // iNum only advances when a node is finished, so preOrder[v] is the smallest postorder
        // number in v's subtree. That gives the rule: u lies below v iff preOrder[v] <=
        // postOrder[u] <= postOrder[v]. Example, starting at 1: root with leaf children a and b
        // gives b 1/1, a 2/2, root 1/3.
        preOrder[actNode] = iNum;
        treeDepth[actNode] = iDepth;
        //adjust potential if actNode is the subgraph root
        if (actNode == reattachedIdx){
          final int pid = parentEdges[reattachedIdx].index();
          final int psEdge = edgeSources[pid];
          final int ptEdge = edgeTargets[pid];
          if (psEdge == reattachedIdx){ //reattached is source of its parent edge
            pDelt = -edgeDelta[pid] - nodePot[psEdge] + nodePot[ptEdge];
          }
          else{//reattached is target, parent is source
            pDelt = edgeDelta[pid] + nodePot[psEdge] - nodePot[ptEdge];
          }
        }
        nodePot[actNode] += pDelt;
        iDepth++;//increase tree depth for traversal
        //push all tree children to the stack
        EdgeListNode adjEdge = nodeTreeEdges[actNode].first;
        
        forall:
        while (adjEdge != null){
          final int targetIdx = adjEdge.target;
          // Every child inherits its parent's shift, so tree edges inside the subtree stay tight.
          // With reattached == null every shift is 0 and only the numbers change.
          pDelta[targetIdx] = pDelt;
          stack[++dfsTop] = targetIdx;
          if (stop) return;
          //test for end
          adjEdge = adjEdge.next;
          continue forall;
        }
        continue;
      }
      //////////go up/////////////////////
      dfsStates[actNode]++;
      postOrder[actNode] = iNum++;
      dfsTop--;
      iDepth--;
      if (stop) return;
    }
  }
  
  
  private boolean isNotOnCycle(Edge e, Node n){
    // The root is never below any edge, so this is true exactly when n is not in the subtree cut
    // off by e, that is, when n stays on the root's side.
    return !this.isOnPath(e, n, this.root);
  }
  
  private boolean isOnPath(Edge e, Node n, Node m){
    final int targetIdx = e.target().index();
    final int sourceIdx = e.source().index();
    final int nIdx = n.index();
    final int mIdx = m.index();
    return isInCycleRange(targetIdx,sourceIdx,nIdx, mIdx);
  }
  
  /* true if exactly one of the nodes m and m1 lies in the subtree of the
   * lower endpoint of the tree edge (np, np1) */
  private boolean isInCycleRange(int np, int np1, int m, int m1){
    int subtreeMax;//postorder of the lower endpoint
    int subtreeMin;//preorder of the lower endpoint

    boolean stop = GraphConnectivity.stopped;
    // A child is always finished before its parent, so the smaller postorder marks the lower
    // endpoint of the tree edge.
    if (this.postOrder[np] > this.postOrder[np1]) {
      subtreeMax = this.postOrder[np1];
      subtreeMin = this.preOrder[np1];
      if (stop){
        subtreeMax = this.postOrder[np];
        subtreeMin = this.preOrder[np];
      }
    }
    else {
      subtreeMax = this.postOrder[np];
      subtreeMin = this.preOrder[np];
    }
    final int mPost = this.postOrder[m];
    final int m1Post = this.postOrder[m1];
    
    // Both inside or both outside the subtree means the tree path between m and m1 does not use
    // the edge.
    if (subtreeMin <= mPost && subtreeMin <= m1Post && subtreeMax >= mPost && subtreeMax >= m1Post
      || (subtreeMin > mPost || subtreeMax < mPost) && (subtreeMin > m1Post || subtreeMax < m1Post)) {
      return false;
    }
    return true;
  }
  
  
  /* finds the lowest common ancestor of n1 and n2; the tree path from n1 over
   * the ancestor to n2 is collected in cycleEdges and the orientation of its
   * edges is stored in direction */
  private Node findCommonAncestor(Node n1, Node n2, ArrayList cycleEdges, boolean[] direction){
    boolean stop = GraphConnectivity.stopped;
    //need tree depth(height)
    int n1Idx = n1.index();
    int n2Idx = n2.index();
    this.pathEdges.clear();

    // lift n2 until it is not deeper than n1
    while (treeDepth[n1Idx] < treeDepth[n2Idx]){
      final Edge pathEdge = parentEdge[n2Idx]; //n2->...->root path
      this.pathEdges.add(pathEdge);
      if (stop){
        break;
      }
      // For each edge on the walk from n1 to n2, false marks an edge pointing the same way as the
      // walk and true the opposite way.
      direction[pathEdge.index()] = pathEdge.target() != n2;
      n2 = pathEdge.opposite(n2);
      n2Idx = n2.index();
    }

    // lift n1 until it is not deeper than n2
    while (treeDepth[n1Idx] > treeDepth[n2Idx]){
      final Edge cycleEdge = this.parentEdge[n1Idx];
      cycleEdges.add(cycleEdge);
      direction[cycleEdge.index()] = cycleEdge.source() != n1;
      n1 = cycleEdge.opposite(n1);
      n1Idx = n1.index();
      if (stop){
        break;
      }
    }
    
    // lift both nodes until they meet in the common ancestor
    while (n1 != n2){
      final Edge cycleEdge = this.parentEdge[n1Idx];
      cycleEdges.add(cycleEdge);
      direction[cycleEdge.index()] = cycleEdge.source() != n1;
      n1 = cycleEdge.opposite(n1);
      n1Idx = n1.index();
      
      final Edge pathEdge = this.parentEdge[n2Idx];
      this.pathEdges.add(pathEdge);
      direction[pathEdge.index()] = pathEdge.target() != n2;
      n2 = pathEdge.opposite(n2);
      n2Idx = n2.index();
      if (stop){
        break;
      }
    }
    
    // append the path from the common ancestor down to n2
    for (int i = this.pathEdges.size() -1; i >= 0; i--){
      cycleEdges.add(this.pathEdges.get(i));
      if (stop) break;
    }
    return n1;
  }
  
  
  /* search for a tree edge with negative cut value, if none is found then
   * the spanning tree is optimal */
  private Edge findLeavingEdge(){
    boolean stop = GraphConnectivity.stopped;
    /* look from last call to all edges and pick one edge which is in TreeEdges
     * but has a negative cut value
     */
    int i = 0;
    final int[] cutValues = this.cutValue;
    
    EdgeListNode te = this.searchCursor;
    //choose first treeEdge in treeEdges
    for (; i++ < nodeCount ;){
      if (te == null){
        te = this.treeEdges.first;
      }
      if (cutValues[te.index] < 0){
        //use edge
        final Edge ret = te.edge;
        // The next search resumes after the returned edge, so the choice of leaving edges rotates
        // through the tree instead of always restarting at the head.
        this.searchCursor = te.next;
        return ret;
      }
      
      te = te.next;
      if (stop) break;
    }
    this.searchCursor = te;
    return null; // no edge with negative cutValue found
  }
  
  
  /* find the edge with minimal slack that reconnects the two parts of the
   * tree separated by leavingEdge, crossing the cut in the opposite direction
   * of leavingEdge */
  private Edge findEnteringEdge(Edge leavingEdge){
    final boolean stop = GraphConnectivity.stopped;
    int enteringIdx = -1;
    int minSlack = Integer.MAX_VALUE;
    //source and target of leaving edge
    final int nsIdx = leavingEdge.source().index();
    final int ntIdx = leavingEdge.target().index();
    final int[] postOrder = this.postOrder;
    final int ntPost = postOrder[ntIdx];
    int subtreeMax;//postorder of the lower endpoint of the leaving edge
    int subtreeMin;//preorder of the lower endpoint of the leaving edge
    
    // The endpoint finished first in postorder is the lower one. Its preorder/postorder range is
    // the cut-off subtree.
    if (postOrder[nsIdx] > postOrder[ntIdx]) {
      subtreeMax = postOrder[ntIdx];
      subtreeMin = preOrder[ntIdx];
      if (stop){
        subtreeMax = postOrder[nsIdx];
        subtreeMin = preOrder[nsIdx];
      }
    }
    else {
      subtreeMax = postOrder[nsIdx];
      subtreeMin = preOrder[nsIdx];
    }
    //local copy of field lookup
    final int[] edgeSources = this.edgeSourceIndex;
    final int[] edgeTargets = this.edgeTargetIndex;
    final int[] nodePot = this.nodePotential;
    final int[] edgeDelt = this.edgeDelta;
    
    for (int i = this.edgeCount-1; i >= 0 ; i--){ 
      final int srcNode = edgeSources[i];
      final int tgtNode = edgeTargets[i];
      final int slack = nodePot[tgtNode] - nodePot[srcNode] - edgeDelt[i];
      // Strict comparison keeps the first edge found on ties, which is the one with the highest
      // index. The slack test comes first, so the subtree test is skipped for edges that cannot
      // win.
      if (minSlack > slack){
        final int postSrc = postOrder[srcNode];
        final int postTgt = postOrder[tgtNode];
        // An edge qualifies only if exactly one endpoint lies in the subtree cut off by
        // leavingEdge, and it crosses the cut in the direction opposite to leavingEdge. When nt is
        // inside, it must leave the subtree; otherwise it must enter it.
        if ((subtreeMin > postTgt || subtreeMax < postTgt
            || (subtreeMin > postSrc || subtreeMax < postSrc) && (subtreeMin > ntPost || subtreeMax < ntPost))
          && (subtreeMin <= postTgt && subtreeMax >= postTgt
            || subtreeMin <= postSrc && subtreeMax >= postSrc && subtreeMin <= ntPost && subtreeMax >= ntPost)){
          minSlack = slack;
          enteringIdx = i;
        }
      }
      if (stop) break;
    }
    return this.edgeArray[enteringIdx];
  }
  
  
  // throw out outEdge and adds inEdge to Tree
  private void exchangeTreeEdge(Edge outEdge, Edge inEdge){
    boolean stop = GraphConnectivity.stopped;
    //find cycle edges
    this.cycleEdges.clear();
    
    final int outEdgeIdx = outEdge.index();
    final int inEdgeIdx = inEdge.index();
    
    final Node ns = inEdge.source();
    final Node nt = inEdge.target();
    //pseudoRoot is the endpoint of inEdge inside the subtree cut off by outEdge
    Node lca;
    Node pseudoRoot;
    
    pseudoRoot = ns;
    // If nt stays on the root side, ns is in the cut-off subtree and becomes the pseudo root, so
    // the cycle walk starts at ns.
    if (this.isNotOnCycle(outEdge, nt)){
      this.edgeDirection[inEdgeIdx] = true;
      lca = this.findCommonAncestor(ns, nt,this.cycleEdges, this.edgeDirection);
      if (stop){
        pseudoRoot = nt;
        this.edgeDirection[inEdgeIdx] = false;
        lca = this.findCommonAncestor(nt, ns,this.cycleEdges, this.edgeDirection);
      }
    }
    else{
      pseudoRoot = nt;
      this.edgeDirection[inEdgeIdx] = false;
      lca = this.findCommonAncestor(nt, ns,this.cycleEdges, this.edgeDirection);
    }
    //update cut values along the cycle and reverse the parent edges on the path from pseudoRoot up to outEdge
    Edge newParent = inEdge;
    boolean first = true;
    final int cv = this.cutValue[outEdgeIdx];
    // outEdge lies on the tree path between the endpoints of inEdge, so findCommonAncestor has
    // just set its direction.
    final boolean outEdgeDir = this.edgeDirection[outEdgeIdx];
    Node traverseNode = pseudoRoot;
    int traverse = pseudoRoot.index();
    for (int i = 0; i < this.cycleEdges.size(); i++){
      final Edge cycleEdge = (Edge)cycleEdges.get(i);
      final int edgeIdx =  cycleEdge.index();
      boolean sameDir = this.edgeDirection[edgeIdx];
      
      if (stop) return;
      // Only the cut values of edges on the cycle change. Each changes by the old cut value of
      // outEdge, with the sign given by whether it points like outEdge.
      if (sameDir == outEdgeDir){
        //edges in direction of outEdge get decreased
        this.cutValue[edgeIdx] = this.cutValue[edgeIdx] - cv;
        if (stop){
          this.cutValue[edgeIdx] = this.cutValue[edgeIdx] + cv;
        }
      }
      else{
        //edges in adverse direction get increased
        this.cutValue[edgeIdx] = this.cutValue[edgeIdx] + cv;
      }
      // Walking up from pseudoRoot until outEdge is reached turns parent and child around. Each
      // node gets the previous edge as its parent edge, and the edge's child-list entry moves from
      // the old parent to the node below. Edges after outEdge are left untouched.
      if (first){
        this.parentEdge[traverse] = newParent;
        final int newParentIdx = traverse;
        traverseNode = cycleEdge.opposite(traverseNode);
        traverse = traverseNode.index();
        final EdgeListNode el = this.forwardEntries[edgeIdx];
        this.nodeTreeEdges[traverse].remove(el);
        
        // outEdge's entry was just removed from its old parent's list and is not re-added, which
        // detaches it from the tree.
        if (cycleEdge != outEdge){ //else el is the outEdge, which leaves the tree
          this.nodeTreeEdges[newParentIdx].append(el);
          el.target = traverse;
          newParent = cycleEdge;
          if (stop){
            first = false;
          }
        }
        else{
          first = false;
        }
      }
    }
    
    //cut value of the new tree edge
    this.cutValue[inEdgeIdx] = this.edgeDirection[outEdgeIdx] == this.edgeDirection[inEdgeIdx]?
    -cv:cv;
    this.isTreeEdge[outEdgeIdx] = false;
    this.isTreeEdge[inEdgeIdx] = true;
    // The backward entries hold the global set of tree edges used by findLeavingEdge; each entry
    // sits in at most one list.
    this.treeEdges.remove(this.backwardEntries[outEdgeIdx]);
    this.treeEdges.append(this.backwardEntries[inEdgeIdx]);
    

    final int lcaIdx = lca.index();
    // Only the subtree of the lca changes shape and it keeps the same node set. Restarting from
    // the lca's old preorder number and depth therefore reuses exactly its old number range, and
    // numbers outside it stay valid.
    int lcaPreorder = preOrder[lcaIdx];//preorder number of the lca
    final EdgeListNode el = this.forwardEntries[inEdgeIdx];
    //attach inEdge below its endpoint outside the cut off subtree and renumber from the lca
    if (this.isNotOnCycle(outEdge, ns)){
      el.target = nt.index();
      this.nodeTreeEdges[ns.index()].append(el);
      this.numberDfs(lca, nt, lcaPreorder,treeDepth[lcaIdx]);
      // On this branch the method returns here, so the attachment below runs only when ns is in
      // the cut-off subtree.
      if (!stop) return;
    }
    el.target = ns.index();
    this.nodeTreeEdges[nt.index()].append(el);
    this.numberDfs(lca, ns, lcaPreorder,treeDepth[lcaIdx]);
  }
  
  
  //shifts all potentials so that the smallest one is 0 and returns the number of ranks
  private int normalizePotentials(){
    boolean stop = GraphConnectivity.stopped;
    int minPot = Integer.MAX_VALUE;
    // nodeCount is at least 2 here, so both bounds are always replaced by real values.
    int maxPot = -Integer.MAX_VALUE;
    for (int i = 0; i < nodePotential.length; i++){
      final int actPot = this.nodePotential[i];
      if (stop) {
        return actPot + minPot;
      }
      if (minPot > actPot){
        minPot = actPot;
      }
      if (actPot > maxPot){
        maxPot = actPot;
      }
    }
    // Example: potentials {3,5,4} become {0,2,1}, and 3 ranks are returned.
    if (minPot != 0){
      for (int i=0;i<this.nodePotential.length;i++){
        this.nodePotential[i] -= minPot;
      }
      maxPot -= minPot;
    }
    return maxPot+1; //potential count starting at 0
  }
  
  
  /**
   * Prints to standard output whether the tree is consistent: every tree node is reached once from
   * the root, parent edges match, tree edges are marked and tight, and no edge has negative slack.
   */
  private void checkConsistency(){
    boolean stop = GraphConnectivity.stopped;
    NodeList startOnly = new NodeList();
    startOnly.add(this.root);
    boolean res = true;
    boolean visited[] = new boolean[nodeCount];
search:
    while (!startOnly.isEmpty()){
      Node node = startOnly.popNode();
      visited[node.index()] = true;
      //test all tree edges with resp. to their parent
      EdgeListNode adjE = this.nodeTreeEdges[node.index()].first;
      
      while (adjE != null){
        final Edge actE = edgeArray[adjE.index];
        startOnly.push(actE.opposite(node));
        if (stop) break search;
        if (parentEdge[actE.opposite(node).index()] != actE){
          res = false;
          System.out.println("Parent inconsistent");
        }
        if (!isTreeEdge[adjE.index]){
          res = false;
          System.out.println("treeEdge mark inconsistent");
        }
        if (visited[actE.opposite(node).index()]){
          res = false;
          System.out.println("Loop !");
        }
        if (this.nodePotential[actE.target().index()]-this.nodePotential[actE.source().index()]
          - this.edgeDelta[actE.index()] != 0){
          res = false;
          System.out.println("Slack int Tree != 0");
        }
        adjE = adjE.next;
      }
    }
    //slack of each edge should not be < 0
    EdgeCursor ei = this.graph.edges();int i=0;
    for (; ei.ok(); ei.next()){
      Edge e = ei.edge();
      i = this.nodePotential[e.target().index()]-this.nodePotential[e.source().index()]
      - this.edgeDelta[e.index()];
      if (stop) break;
      if (i < 0){
        res = false;
        System.out.println("Slack < 0");
      }
    }
    if (!stop) i = 0;
    //test if every node was visited!
    for (int j=i;j<nodeCount;j++){
      if (!visited[j]){
        res = false;
        System.out.println("Node not visited !");
      }
      if (stop) break;
    }
    System.out.println("Conistent:"+res);
    return;
  }
  
  
  /* doubly linked list of EdgeListNode entries */
  static final class EdgeList {
    /**
     * Intrusive list: links live in the entries, so an entry can be in one list at a time.
     */
    public EdgeListNode first;
    public EdgeListNode last;
    
    /**
     * Links are reset first, so an entry removed from another list can be appended directly.
     */
    public void append(EdgeListNode n){
      boolean stop = GraphConnectivity.stopped;
      n.prev = null;
      n.next = null;
      if (this.last == null){
        this.last = n;
        this.first = n;
        if (!stop) 
          return;
      }
      this.last.next = n;
      n.prev = this.last;
      this.last = n;
    }
    
    /**
     * n must currently be in this list; its own links are left as they were.
     */
    public void remove(EdgeListNode n){
      boolean stop = GraphConnectivity.stopped;
      if (n != this.first){
        n.prev.next = n.next;
        if (stop) this.first = n.next;
      }
      else{
        this.first = n.next;
      }
      if (n != this.last){
        n.next.prev = n.prev;
        if (stop) this.last = n.prev;
      }
      else{
        this.last = n.prev;
      }
    }
    
    /**
     * Only the ends are dropped; the entries keep their links.
     */
    public void clear(){
      this.first = this.last = null;
    }
  }
  
  
  /* list entry for one edge */
  static final class EdgeListNode {
    EdgeListNode next;
    EdgeListNode prev;
    final int index; 
    /**
     * Child node index, set only while the entry sits in a node's child list.
     */
    int target;
    final Edge edge;
    
    EdgeListNode(int index, Edge e){
      this.index = index;
      this.edge = e;
    }
  }
}
