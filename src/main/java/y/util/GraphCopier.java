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
 * Copies the elements of one graph into another through a {@link CopyFactory}.
 */
public class GraphCopier {
  /**
   * Creates copies of single elements and of whole graphs.
   */
  public static interface CopyFactory {
    /** Creates a copy of the original node in the target graph. */
    Node copyNode(Graph target, Node original);

    /** Creates a copy of the original edge between the given new end nodes. */
    Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge original);

    /** Creates a new empty graph. */
    Graph createGraph();

    /** Called before the elements are copied. */
    void preCopyGraphData(Graph original, Graph copy);

    /** Called after the elements are copied, with the maps from original to copy. */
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
   * Copies the source nodes of source, and the source edges whose ends were both copied, into
   * target; returns the new nodes.
   */
  public NodeList copy(Graph source, Graph target) {
    CopyFactory f = getCopyFactory();
    Map nodeMap = createNodeMap();
    Map edgeMap = createEdgeMap();
    NodeList result = new NodeList();
    preCopyGraphData(f, source, target);
    for (NodeCursor nc = getSourceNodes(source); nc.ok(); nc.next()) {
      Node copy = copyNode(f, target, nc.node());
      nodeMap.put(nc.node(), copy);
      result.add(copy);
    }
    for (EdgeCursor ec = getSourceEdges(source); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node s = (Node) nodeMap.get(e.source());
      Node t = (Node) nodeMap.get(e.target());
      if (s != null && t != null) {
        edgeMap.put(e, copyEdge(f, target, s, t, e));
      }
    }
    postCopyGraphData(f, source, target, nodeMap, edgeMap);
    return result;
  }

  /** Creates the map from original nodes to their copies. */
  protected Map createNodeMap() {
    return new HashMap();
  }

  /** Creates the map from original edges to their copies. */
  protected Map createEdgeMap() {
    return new HashMap();
  }

  /** Hands on to the factory's preCopyGraphData. */
  protected void preCopyGraphData(CopyFactory f, Graph source, Graph target) {
    f.preCopyGraphData(source, target);
  }

  /** Hands on to the factory's postCopyGraphData. */
  protected void postCopyGraphData(CopyFactory f, Graph source, Graph target, Map nodeMap, Map edgeMap) {
    f.postCopyGraphData(source, target, nodeMap, edgeMap);
  }

  /** Copies one node with the factory. */
  protected Node copyNode(CopyFactory f, Graph target, Node original) {
    return f.copyNode(target, original);
  }

  /** Copies one edge with the factory. */
  protected Edge copyEdge(CopyFactory f, Graph target, Node newSource, Node newTarget, Edge original) {
    return f.copyEdge(target, newSource, newTarget, original);
  }

  /** Returns the nodes to copy: all nodes of source. */
  protected NodeCursor getSourceNodes(Graph source) {
    return source.nodes();
  }

  /** Returns the edges to copy: all edges of source. */
  protected EdgeCursor getSourceEdges(Graph source) {
    return source.edges();
  }
}
