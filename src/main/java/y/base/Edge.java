package y.base;

/**
 * A directed edge of a {@link Graph}. It knows its dense index and is linked into the out-list
 * of its source and the in-list of its target.
 */
public class Edge {
  Graph graph;
  int index;
  boolean hidden;
  Node source;
  Node target;
  Edge succ;
  Edge pred;
  Edge nextOut;
  Edge prevOut;
  Edge nextIn;
  Edge prevIn;

  /**
   * Creates an edge from s to t and inserts it into g. In the out-list of s it is placed after
   * sRef (sRel 0) or before it (sRel 1); a null reference means the end (0) or the front (1).
   * tRef and tRel do the same for the in-list of t. No graph event is fired here.
   */
  protected Edge(Graph g, Node s, Edge sRef, Node t, Edge tRef, int sRel, int tRel) {
    // Both ends must be visible nodes of g. The check runs before any field is set, so a rejected
    // edge is never linked.
    if (s.graph != g || t.graph != g || s.hidden || t.hidden) {
      throw new IllegalArgumentException("end node not in graph");
    }
    source = s;
    target = t;
    g.appendEdge(this, sRef, tRef, sRel, tRel);
  }

  /** Returns the source node. */
  public Node source() {
    return source;
  }

  /** Returns the target node. */
  public Node target() {
    return target;
  }

  /** Returns the end of this edge that is not v (v itself for a self-loop). */
  public Node opposite(Node v) {
    return v == source ? target : source;
  }

  /** Returns the index of this edge: 0..E()-1, in the order of the graph's edge cursor. */
  public int index() {
    // Removing a middle edge only marks indices stale, and they are renumbered on first read.
    // Example: after index 1 of 0,1,2 is removed, the old index 2 reads as 1.
    if (graph != null && graph.edgeIndicesDirty) {
      graph.renumberEdges();
    }
    return index;
  }

  /** Returns whether source and target are the same node. */
  public boolean isSelfLoop() {
    return source == target;
  }

  /** Returns the next edge in the out-list of the source, or null. */
  public Edge nextOutEdge() {
    return nextOut;
  }

  /** Returns the next edge in the in-list of the target, or null. */
  public Edge nextInEdge() {
    return nextIn;
  }

  /** Returns the graph of this edge, or null while the edge is hidden or after it was removed. */
  public Graph getGraph() {
    // Hidden edges keep their graph reference so they can be unhidden, so it is masked here.
    return hidden ? null : graph;
  }

  public String toString() {
    return "edge " + index() + " (" + source.index() + "->" + target.index() + ")";
  }
}
