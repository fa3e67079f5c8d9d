package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Copies the elements of one graph into another through a CopyFactory.
 */
public class GraphCopier {
  /**
   * Creates copies of single elements and whole graphs.
   */
  public interface CopyFactory {
    /** Creates a copy of <code>original</code> in <code>target</code>. */
    Node copyNode(Graph target, Node original);

    /** Creates a copy of <code>original</code> in <code>target</code> between the given nodes. */
    Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge original);

    /** Creates an empty graph. */
    Graph createGraph();

    /** Called before any element is copied. */
    void preCopyGraphData(Graph original, Graph copy);

    /** Called after the copy; the maps take each original to its copy. */
    void postCopyGraphData(Graph original, Graph copy, Map nodeMap, Map edgeMap);
  }

  private final CopyFactory factory;

  /** Creates a copier that uses the given factory. */
  public GraphCopier(CopyFactory factory) {
    this.factory = factory;
  }

  /** Returns the factory of this copier. */
  public CopyFactory getCopyFactory() {
    return factory;
  }

  /**
   * Copies the nodes and the edges of <code>source</code> into <code>target</code>. An edge is
   * copied only if both of its ends were copied.
   * @return the new nodes
   */
  public NodeList copy(Graph source, Graph target) {
    CopyFactory f = getCopyFactory();
    NodeList result = new NodeList();
    // The factory sees both graphs before any element is copied.
    preCopyGraphData(f, source, target);
    Map nodeMap = createNodeMap();
    // All nodes are copied before any edge, since an edge copy needs the copies of both its ends
    // from nodeMap.
    for (NodeCursor nc = getSourceNodes(source); nc.ok(); nc.next()) {
      Node copy = copyNode(f, target, nc.node());
      // A factory may return null to skip a node; its edges are then skipped too, and the result
      // lists only real copies, in cursor order.
      if (copy != null) {
        nodeMap.put(nc.node(), copy);
        result.add(copy);
      }
    }
    Map edgeMap = createEdgeMap();
    for (EdgeCursor ec = getSourceEdges(source); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node s = (Node) nodeMap.get(e.source());
      Node t = (Node) nodeMap.get(e.target());
      // A missing end means that node was skipped by the factory or not returned by
      // getSourceNodes.
      if (s != null && t != null) {
        Edge copy = copyEdge(f, target, s, t, e);
        // A null edge copy is left out of edgeMap.
        if (copy != null) {
          edgeMap.put(e, copy);
        }
      }
    }
    // Runs last, when both maps are complete.
    postCopyGraphData(f, source, target, nodeMap, edgeMap);
    return result;
  }

  /** Creates the map from original nodes to their copies. */
  protected Map createNodeMap() {
    // A subclass may choose another map; this same instance is passed to postCopyGraphData.
    return new HashMap();
  }

  /** Creates the map from original edges to their copies. */
  protected Map createEdgeMap() {
    return new HashMap();
  }

  /** Passes on to the factory. */
  protected void preCopyGraphData(CopyFactory f, Graph source, Graph target) {
    f.preCopyGraphData(source, target);
  }

  /** Passes on to the factory. */
  protected void postCopyGraphData(CopyFactory f, Graph source, Graph target, Map nodeMap,
      Map edgeMap) {
    f.postCopyGraphData(source, target, nodeMap, edgeMap);
  }

  /** Passes on to the factory. */
  protected Node copyNode(CopyFactory f, Graph target, Node original) {
    return f.copyNode(target, original);
  }

  /** Passes on to the factory. */
  protected Edge copyEdge(CopyFactory f, Graph target, Node newSource, Node newTarget,
      Edge original) {
    return f.copyEdge(target, newSource, newTarget, original);
  }

  /** The nodes that copy() takes from source: all of them. */
  protected NodeCursor getSourceNodes(Graph source) {
    return source.nodes();
  }

  /** The edges that copy() takes from source: all of them. */
  protected EdgeCursor getSourceEdges(Graph source) {
    return source.edges();
  }
}
