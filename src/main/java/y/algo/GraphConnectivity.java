package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.BoundedStack;
import y.util.Maps;

/**
 * Analyzes the connectivity of graphs. The class provides methods for
 * finding connected, biconnected or strongly connected subgraphs of
 * graphs.
 * @see y.base.Graph
 * @see y.base.Edge
 * @see y.base.Node
 */
public class GraphConnectivity {

  // checked inside the loops; when set, the algorithms leave their loops early
  public static boolean stopped;

    /**
     * Returns the connected components for a graph.
     * @return a <code>NodeList</code> array that specifies the nodes of each component
     * @param graph the graph which connectivity is to be tested
     */
    public static NodeList[] connectedComponents(Graph graph) {
        NodeMap nm = Maps.createIndexNodeMap(new int[graph.N()]);
        return toNodeListArray(graph, nm, connectedComponents(graph, nm));
    }

    /**
     * Assigns component numbers to the nodes of the graph.
     * @return the number of components
     * @param graph the graph which connectivity is to be tested
     * @param componentMap a NodeMap where the component numbers will be put.
     */
    public static int connectedComponents(Graph graph, NodeMap componentMap) {

        // initialize component numbers
        NodeCursor nc = graph.nodes();
        while(nc.ok()) { componentMap.setInt(nc.node(), -1); nc.next(); if(stopped) break; }
        int ccnum = 0;
        BoundedStack stack = new BoundedStack(graph.N());

        // visit all nodes
        int compnum;
        nc = graph.nodes();
        while(nc.ok()) {
            Node current = nc.node();
            // get component number of nodes
            compnum = componentMap.getInt(current);
	    // When stopped the method returns the current node's label, not a component count.
	    if(stopped) return compnum;
            // do not proceed with classified nodes
            if(compnum == -1)
                labelComponent(current, stack, componentMap, ccnum++);

            nc.next(); if(stopped) break; }

        return ccnum;
    }

    /**
     * Creates edges to make the graph to a connected graph and returns them.
     * Works exactly as
     * <pre>
     * NodeList[] conncomps = GraphConnectivity.connectedComponents(g);
     * EdgeList el = new EdgeList();
     * if(conncomps.length > 1)
     *     for(int i=1; i<conncomps.length; i++)
     *          el.add(g.createEdge(conncomps[i-1].firstNode(),
     *                              conncomps[i].lastNode()));
     * </pre>
     * @return the created edges
     * @param graph the graph which connectivity is to be improved
     */
    public static EdgeList makeConnected(Graph graph) {
        EdgeList newEdges = new EdgeList();
        NodeList[] components = connectedComponents(graph);

        // Joins consecutive components, giving k-1 new edges for k components; with one or no
        // component the list stays empty.
        for(int i = 0; i < components.length - 1; i++) {
            Edge e = graph.createEdge(components[i].firstNode(),
                                      components[i + 1].lastNode());
	    if(stopped) break;
            newEdges.add(e);
	    if(stopped) break;
        }

        return newEdges;
    }

    /**
     * Converts a component numbering of the nodes into one node list per component.
     */
    public static NodeList[] toNodeListArray(Graph graph, NodeMap nm, int num) {
        NodeList[] nl = new NodeList[num];
        for(int i = 0; i < num; i++) { nl[i] = new NodeList(); if(stopped) break; }

        NodeCursor nc = graph.nodes();
        while(nc.ok()) {
	    if(stopped)
	      return nl;
	    // Every node's number must be in 0..num-1, otherwise the array index fails.
	    nl[nm.getInt(nc.node())].addLast(nc.node());
	    nc.next(); if(stopped) break; }

        return nl;
    }

    /**
     * Tests if the graph is connected.
     * @param graph the graph which connectivity is to be tested
     */
    public static boolean isConnected(Graph graph) {
        if(graph.isEmpty()) return true;
        // A connected graph of N nodes needs at least N-1 edges, so fewer edges decides without a
        // search.
        if(graph.E() < graph.N() - 1) return false;
        return connectedComponents(graph, Maps.createIndexNodeMap(new int[graph.N()])) <= 1;
    }

    /**
     * Labels all nodes reachable from the given node, ignoring edge directions,
     * with the given component number.
     */
    private static void labelComponent(Node node, BoundedStack pStack, NodeMap componentMap, int comp) {
	Edge tmpE;
	Node tmpN;
	Node opp;
	int data;
	pStack.push(node);
	componentMap.setInt(node, comp);
	while (!pStack.isEmpty()) {
	    // Nodes are labeled when pushed, not when popped, so each node enters the stack at most
	    // once and a stack of N entries suffices.
	    tmpN = (Node)pStack.pop();
	    tmpE = tmpN.firstOutEdge();
	    while(true) {
		if (tmpE == null)
		    break;
		data = componentMap.getInt(opp = tmpE.target());
		if(data == -1) {
		    componentMap.setInt(opp, comp);
		    pStack.push(opp);
		}
		tmpE = tmpE.nextOutEdge(); if(stopped) break; }
	    // also follow the incoming edges
	    tmpE = tmpN.firstInEdge();
	    while(true) {
		if (tmpE == null)
		    break;
		data = componentMap.getInt(opp = tmpE.source());
		if(data == -1) {
		    componentMap.setInt(opp, comp);
		    pStack.push(opp);
		}
		tmpE = tmpE.nextInEdge(); if(stopped) return; } } }

    /**
     * Calculates the biconnected components of the graph.
     * @return an EdgeList array that specifies the edges of each component
     * @param graph the graph which connectivity is to be tested
     */
    public static EdgeList[] biconnectedComponents(Graph graph) {
        EdgeMap em = Maps.createIndexEdgeMap(new int[graph.E()]);
        return toEdgeListArray(graph, em, biconnectedComponents(graph, em));
    }

    /**
     * Assigns the biconnected component numbers of a graph to its edges.
     * @return the number of components of <tt>graph</tt>.
     * @param graph the graph
     * @param componentMap returns an enumeration (0...n -1) for each edge.
     * this enumeration represents the components of the graph.
     */
    public static int biconnectedComponents(Graph graph, EdgeMap componentMap) {
        return biconnectedComponents(graph, componentMap, Maps.createIndexNodeMap(new boolean[graph.N()]));
    }

    /**
     * Assigns the biconnected component numbers of a graph to its edges.
     * @return the number of components of <tt>graph</tt>.
     * @param graph the graph
     * @param componentMap returns an enumeration (0...n -1) for each edge.
     * this enumeration represents the components of the graph.
     * @param articulationMap returns info about the articulation nodes.
     */
    public static int biconnectedComponents(Graph graph, EdgeMap componentMap, NodeMap articulationMap) {
        BiconnectedVisitor v = new BiconnectedVisitor(componentMap, articulationMap);
        v.start(graph);
        return v.componentCount;
    }

    /**
     * Converts a component numbering of the edges into one edge list per component.
     */
    public static EdgeList[] toEdgeListArray(Graph graph, EdgeMap em, int num) {
        EdgeList[] el = new EdgeList[num];
        for(int i = 0; i < num; i++) { el[i] = new EdgeList(); if(stopped) break; }
        EdgeCursor ec = graph.edges();
        while(ec.ok()) {
	    if(stopped)
	      return el;
	    el[em.getInt(ec.edge())].add(ec.edge());
	    ec.next(); if(stopped) break; }

        return el;
    }

    /**
     * Creates edges to make the graph to be biconnected.<br>
     * For each biconnected component that is attached to the rest of the graph
     * by a single cut node, another node of the component is chosen; for a
     * component of a single edge, an end node of degree one is chosen.
     * The chosen nodes are chained by new edges.
     * If the graph has only one biconnected-subgraph,
     * the returned edge list will be empty.
     * @param graph the graph
     * @return the created edges
     */
    public static EdgeList makeBiconnected(Graph graph) {
        EdgeList edges = new EdgeList();
        NodeMap cutMap = Maps.createIndexNodeMap(new boolean[graph.N()]);
        EdgeMap em = Maps.createIndexEdgeMap(new int[graph.E()]);
        EdgeList[] components = toEdgeListArray(graph, em, biconnectedComponents(graph, em, cutMap));

        if(components.length > 1) {
            NodeList nodes = new NodeList();
            Node current;
            for(int i = 0; i < components.length; i++) {
                EdgeList comp = components[i];
                current = null;
	     // Stopping here returns a component list rather than newly created edges.
	     if(stopped) return comp;
                // biconn-subgraph is a single edge
                if(comp.size() == 1) {
                    Edge edge = comp.firstEdge();
                    // A bridge only needs an endpoint of degree one; a bridge between two cut
                    // nodes adds nothing to the chain.
                    if(edge.source().degree() == 1)
                        current = edge.source();
                    else if(edge.target().degree() == 1)
                        current = edge.target();

                    // biconn-subgraph is a graph
                } else {
                    // search biconn-subgraph for its only cut node
                    EdgeCursor componentEdges = comp.edges();
                    boolean finished = false;
                    while(!finished && componentEdges.ok()) {
                        Edge ce = componentEdges.edge();

                        if(cutMap.getBool(ce.source())) {
                            // Tracks the single cut node met in this component; a second,
                            // different cut node means the component is inner, not a leaf, and
                            // gets no new edge.
                            if(current == null || current == ce.source())
                                current = ce.source();
                            else {
                                current = null;
                                finished = true;
                            }
                        }

                        if(!finished && cutMap.getBool(ce.target())) {
                            if(current == null || current == ce.target())
                                current = ce.target();
                            else {
                                current = null;
                                finished = true;
                            }
                        }
			componentEdges.next(); }

                    // subgraph has exactly one cut node, so take another node of its first edge
                    if(current != null) {
                        Edge anyEdge = comp.firstEdge();
                        // a self-loop has no other node, so the first other edge is taken
                        for(EdgeCursor ac = comp.edges(); anyEdge.isSelfLoop() && ac.ok(); ac.next())
                            anyEdge = ac.edge();
                        // The chosen node must differ from the cut node, so that linking it
                        // elsewhere creates a second path into the component.
                        if(anyEdge.source() != current)
                            current = anyEdge.source();
                        else
                            current = anyEdge.target();
                    }
                }

                if(current != null)
                    // holds all relevant nodes
                    nodes.add(current);
	    if(stopped) break; }
            // create edges
            current = nodes.popNode();
            while(!nodes.isEmpty()) {
                Node next = nodes.popNode();
	     if(stopped) return edges;
                edges.push(graph.createEdge(current, next));
                current = next;
		if(stopped) break; } }

        return edges;
    }

    /**
     * Tests if a graph is biconnected.
     * That means whether it has at most one biconnected component.
     * @param graph the graph
     */
    public static boolean isBiconnected(Graph graph) {
        return biconnectedComponents(graph, Maps.createIndexEdgeMap(new int[graph.E()])) <= 1;
    }

    /**
     * Standard algorithm to find a biconnected component on an undirected graph
     */
    static class BiconnectedVisitor extends Dfs {
        int[] lowLink, discovery;
        BoundedStack edgeStack;
        EdgeMap edgeComponents;
        NodeMap cutNodes;
        boolean rootVisited;
        int componentCount;

        BiconnectedVisitor(EdgeMap em, NodeMap nm) {
            this.cutNodes = nm;
            this.edgeComponents = em;
            rootVisited = false;
        }

        public void start(Graph graph) {
            lowLink = new int[graph.nodeCount()];
            discovery = new int[graph.nodeCount()];
            // Every edge is pushed exactly once, so a stack of E entries cannot overflow.
            edgeStack = new BoundedStack(graph.E());
            super.start(graph);
            // Self-loops are kept off the stack (one at a DFS root would stay below its
            // components and make the root a cut node); each joins a component at its node, or
            // forms its own component at a node without other edges.
            for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                if(e.isSelfLoop()) {
                    Edge other = null;
                    for(EdgeCursor nc = e.source().edges(); nc.ok() && other == null; nc.next()) {
                        if(!nc.edge().isSelfLoop()) other = nc.edge();
                    }
                    edgeComponents.setInt(e, other != null ? edgeComponents.getInt(other) : componentCount++);
                }
            }
        }

        protected void preVisit(Node n, int index) {
            lowLink[n.index()] = index;
            discovery[n.index()] = index;
        }

        protected void preTraverse(Edge e, Node n, boolean treeEdge) {
            if(e.isSelfLoop()) return;
            edgeStack.push(e);
            // For a non-tree edge the lowLink of the opposite, already visited node is lowered to
            // n's discovery number, recording that the subtree can reach n.
            if(!treeEdge) {
                Node opp = e.opposite(n);
                lowLink[opp.index()] = Math.min(lowLink[opp.index()], discovery[n.index()]);
            }
        }

        protected void lookFurther(Node n) {
            // Each new DFS root starts with no closed component, so the root flag is reset per
            // connected component.
            rootVisited = false;
        }

        protected void postTraverse(Edge e, Node n) {
            Node opp = e.opposite(n);

            // If no node in the subtree below n reaches above opp, the edges pushed since e,
            // together with e, form one biconnected component and opp separates it.
            if(lowLink[n.index()] >= discovery[opp.index()]) {
                // remove edges from stack down to the edge e, they form a new component
                while(edgeStack.top() != e) {
                    edgeComponents.setInt(edgeStack.pop(), componentCount);
                }
                edgeComponents.setInt(edgeStack.pop(), componentCount);
                componentCount++;

                // mark node as articulation node
                if(edgeStack.isEmpty()) {
                    // opp is the root of the search: it is a cut node only
                    // if it closes more than one component
                    if(rootVisited)
                        cutNodes.setBool(opp, true);
                    else
                        rootVisited = true;
                } else {
                    cutNodes.setBool(opp, true);
                }
	    }

            // Propagates the subtree's lowest reachable discovery number to the parent after the
            // child is finished.
            lowLink[opp.index()] = Math.min(lowLink[opp.index()],
                                            lowLink[n.index()]);
        }
    }

    /**
     * Marks all reachable nodes starting at a node.
     * @param start the node where the search starts
     * @param directed if true, forward direction is used only
     * @param mark with the help of this array reachable nodes are marked
     */
    public static void reachable(Graph graph, Node start, boolean directed, boolean[] mark) {
        // mark is indexed by node index, so its length must be at least N.
        for(int i = 0; i < mark.length; i++) { mark[i] = false; if(stopped) return; }
        markReachable(start, directed, mark);
    }

    /**
     * Marks all nodes reachable from a node without traversing the flagged edges.
     * @param start the node where the search starts
     * @param directed if true, forward direction is used only
     * @param em edges flagged true in this array are not traversed
     * @param nm with the help of this array reachable nodes are marked
     */
    public static void reachable(Graph g, Node start, boolean directed, boolean[] em, boolean[] nm) {
        for(int i = 0; i < nm.length; i++) { nm[i] = false; if(stopped) return; }
        markReachableEdges(start, directed, em, nm);

    }

    /**
     * Returns all nodes with a certain distance in forward direction from
     * a list of nodes.
     * The distances of the returned nodes will be less or equal to a given number.
     * @param g the graph
     * @param start list of start nodes
     * @param maxDistance maximum distance of returned nodes from start nodes
     */
    public static NodeList getSuccessors(Graph g, NodeList start, int maxDistance) {
        return collectWithinSteps(g, start, maxDistance, 1);
    }

    /**
     * Returns all nodes with a certain distance in backward direction from
     * a list of nodes.
     * The distances of the returned nodes will be less or equal to a given number.
     * @param g the graph
     * @param start list of start nodes
     * @param maxDistance maximum distance of returned nodes from start nodes
     */
    public static NodeList getPredecessors(Graph g, NodeList start, int maxDistance) {
        return collectWithinSteps(g, start, maxDistance, -1);
    }

    /**
     * Returns all nodes with a certain distance from
     * a list of nodes.
     * The distances of the returned nodes will be less or equal to a given number.
     * @param g the graph
     * @param start list of start nodes
     * @param maxDistance maximum distance of returned nodes from start nodes
     */
    public static NodeList getNeighbors(Graph g, NodeList start, int maxDistance) {
        return collectWithinSteps(g, start, maxDistance, 0);
    }

    private static NodeList collectWithinSteps(Graph g, NodeList start, int maxSteps, int orientation) {
        NodeList nol = new NodeList();
        NodeMap visited = Maps.createIndexNodeMap(new boolean[g.N()]);

        if(g.isEmpty() || start.isEmpty())
            return nol;

        boolean firstPathLevel = true;
        NodeList currentPathLevel = new NodeList();
        // the start nodes form the first level
        NodeCursor nc = start.nodes();
        while(nc.ok()) {
            visited.setBool(nc.node(), true);
            currentPathLevel.addLast(nc.node());
            nc.next(); if(stopped) return nol; }

        // The first pass expands the start nodes; with maxDistance d there are d+1 passes, and the
        // last level found is never spliced into the result.
        while(!currentPathLevel.isEmpty() && maxSteps-- >= 0) {
            NodeList lastPathLevel = currentPathLevel;
            currentPathLevel = new NodeList();
            nc = lastPathLevel.nodes();
            while(nc.ok()) {
                Node onc = nc.node();
                // Orientation 1 follows out edges, -1 in edges and 0 both.
                if(orientation >= 0) {
                    Edge e = onc.firstOutEdge();
                    Node opp, tmp;
                    while(e != null) {
                        tmp = e.target();
                        // Visited marks are set on discovery, so a node reached by two paths is
                        // added to only one level.
                        opp = visited.getBool(tmp)? null : tmp;
                        if(opp != null) {
                            visited.setBool(opp, true);
                            currentPathLevel.addLast(opp);
                        }
                        e = e.nextOutEdge(); if(stopped) break; } }

                if(orientation <= 0) {
                    Edge e = onc.firstInEdge();
                    Node opp, tmp;
                    while(e != null) {
                        tmp = e.source();
                        opp = visited.getBool(tmp)? null : tmp;
                        if(opp != null) {
                            visited.setBool(opp, true);
                            currentPathLevel.addLast(opp);
                        }
                        e = e.nextInEdge(); if(stopped) break; } }
                nc.next(); if(stopped) break; }

            // the start nodes themselves are not returned
            if(firstPathLevel)
                firstPathLevel = false;
            else
                nol.splice(lastPathLevel);
        }

        return nol;
    }

    private static void markReachableEdges(Node start, boolean directed, boolean[] em, boolean[] nm) {
        // Recursive search; a long path can make the call depth as large as the node count.
        nm[start.index()] = true;
        EdgeCursor ec = directed ? start.outEdges() : start.edges();
        while(ec.ok()) {
            Edge e = ec.edge();
            // flagged edges are not traversed
            if(!em[e.index()]) {
                Node opp = e.opposite(start);
                if(!nm[opp.index()])
                    markReachableEdges(opp, directed, em, nm);
            }
            ec.next(); if(stopped) break; }
    }

    private static void markReachable(Node start, boolean directed, boolean[] mark) {
        mark[start.index()] = true;
        NodeCursor nc = directed ? start.successors() : start.neighbors();
        while(nc.ok()) {
            Node current = nc.node();
            if(!mark[current.index()])
                markReachable(current, directed, mark);
            nc.next(); if(stopped) break; }
    }

    private static void markPredecessors(Node start, boolean[] marks, int maxDist) {
        // Marks stop at distance maxDist-1; a start with maxDist 0 is itself not marked.
        if(maxDist <= 0)
            return;
        marks[start.index()] = true;
        Edge e = start.firstInEdge();
        while(e != null) {
            Node opp = e.source();
            if(!marks[opp.index()])
                markPredecessors(opp, marks, maxDist - 1);
            e = e.nextInEdge(); if(stopped) break; }
    }

    private static void markSuccessors(Node start, boolean[] marks, int maxDist) {
        if(maxDist <= 0)
            return;
        marks[start.index()] = true;
        Edge e = start.firstOutEdge();
        while(e != null) {
            Node opp = e.target();
            if(!marks[opp.index()])
                markSuccessors(opp, marks, maxDist - 1);
            e = e.nextOutEdge(); if(stopped) break; }
    }

    private static void markNeighbors(Node start, boolean[] marks, int maxDist) {
        if(maxDist <= 0)
            return;
        marks[start.index()] = true;
        Edge e = start.firstOutEdge();
        while(e != null) {
            Node opp = e.target();
            if(!marks[opp.index()])
                markNeighbors(opp, marks, maxDist - 1);
            e = e.nextOutEdge(); if(stopped) break; }
        e = start.firstInEdge();
        while(e != null) {
            Node opp = e.source();
            if(!marks[opp.index()])
                markNeighbors(opp, marks, maxDist - 1);
            e = e.nextInEdge(); if(stopped) break; }
    }

    /**
     * Calculates the strongly connected components of the graph.
     * @return a NodeList array which specifies the nodes of each strong component
     * @param graph the graph which connectivity is to be tested
     */
    public static NodeList[] stronglyConnectedComponents(Graph graph) {
        NodeMap nm = Maps.createIndexNodeMap(new int[graph.N()]);
        return toNodeListArray(graph, nm, stronglyConnectedComponents(graph, nm));
    }

    /**
     * Assigns the strong component number of a graph to its nodes.
     * @return the number of components
     * @param graph the graph which strong connectivity is to be tested
     * @param componentMap a NodeMap where the component numbers will be put
     */
    public static int stronglyConnectedComponents(Graph graph, NodeMap componentMap) {
        // initialize component numbers
        NodeCursor nc = graph.nodes();

        while(nc.ok()) { componentMap.setInt(nc.node(), -1); nc.next(); if(stopped) break; }
        return tarjanComponents(graph, componentMap);
    }

    /**
     * Tests if the graph is strongly connected.
     * That means whether it has at most one strongly connected component.
     * @param graph the graph which strong connectivity is to be tested
     */
    public static boolean isStronglyConnected(Graph graph) {
        return stronglyConnectedComponents(graph, Maps.createIndexNodeMap(new int[graph.N()])) <= 1;
    }

    /**
     * Computes the strongly connected components with an iterative depth-first search.
     */
    private static int tarjanComponents(Graph graph, NodeMap componentMap) {
        // Returns the number of strong components and writes 0..compCount-1 into componentMap; if
        // stopped early the returned value is not a count.
        int count = 1, compCount = 0, numOfNodes = graph.N();
        boolean[] onStack = new boolean[numOfNodes];
        boolean[] elementOfComponent = new boolean[numOfNodes];
        int[] dfsnum = new int[numOfNodes];
        Edge[] nextEdge = new Edge[numOfNodes];
        BoundedStack dfsStack = new BoundedStack(numOfNodes);
        BoundedStack lowStack = new BoundedStack(numOfNodes);
        BoundedStack componentStack = new BoundedStack(numOfNodes);

        NodeCursor nc = graph.nodes();
        while(nc.ok()) {
            Node v = nc.node();
            int index = v.index();
	    if(stopped) return dfsnum[index];

            // dfsnum 0 means unvisited, so numbering starts at 1; a node already numbered was
            // covered by an earlier search.
            if(0 == dfsnum[index]) {
                // start depth-first search
                dfsnum[index] = count++;
                dfsStack.push(v);
                onStack[index] = true;
                lowStack.push(v);
                componentStack.push(v);
                elementOfComponent[index] = true;
                Node ww, w;
                Edge e;

            dfs: while(!dfsStack.isEmpty()) {
                    // continue with the next edge of the topmost node
                    v = (Node)dfsStack.top();
                    int wIndex, vIndex = v.index();

                    // nextEdge remembers per node how far its out edges were scanned, which
                    // replaces the recursion's call frame; a null entry means the node was just
                    // entered.
                    if(nextEdge[vIndex] == null)
                        e = nextEdge[vIndex] = v.firstOutEdge();
                    else
                        e = nextEdge[vIndex] = nextEdge[vIndex].nextOutEdge();

                    if(e != null) {
                        w = e.target();
                        wIndex = w.index();

                        // recursive call
                        if(0 == dfsnum[wIndex]) {
                            dfsnum[wIndex] = count++;
                            dfsStack.push(w);
                            onStack[wIndex] = true;
                            componentStack.push(w);
                            elementOfComponent[wIndex] = true;
                            lowStack.push(w);
                            continue dfs; }

                        // w leads back into an unfinished component: merge
                        if((onStack[wIndex] && dfsnum[wIndex] <= dfsnum[vIndex])
                           || (!onStack[wIndex] && dfsnum[wIndex] < dfsnum[vIndex] && elementOfComponent[wIndex])) {
                            // Pops candidate roots whose discovery number is above w's, so the
                            // lowest-numbered root of the merged cycle stays on top; e.g. lowStack
                            // holding dfsnum 1, 3, 5 and w with dfsnum 2 leaves only 1.
                            while(dfsnum[wIndex] < dfsnum[((Node)lowStack.top()).index()]) {
                                lowStack.pop();
                                if(stopped) break dfs; }
                        }
                        continue dfs;
                    }

                    // all edges of v are done
                    w = (Node)dfsStack.pop();
                    wIndex = w.index();
                    onStack[wIndex] = false;

                    // it's a strong component
                    if(w == lowStack.top()) {
                        lowStack.pop();
                        // remove all elements of the component from the stack
                        while(!componentStack.isEmpty()) {
                            ww = (Node)componentStack.top();
                            // Nodes discovered after the root sit above it on componentStack, so
                            // the pop stops at the first node with a smaller discovery number,
                            // which belongs to an outer component.
                            if(dfsnum[wIndex] <= dfsnum[ww.index()]) {
                                ww = (Node)componentStack.pop();
                                elementOfComponent[ww.index()] = false;
                                componentMap.setInt(ww, compCount);
                                if(stopped) break;
                                continue;
                            }
                            break;
                        }

                        compCount++;
                        if(stopped) break dfs;
                    } } }
            nc.next();
	    if(stopped) break;
	    }

        return compCount;
    }
}
