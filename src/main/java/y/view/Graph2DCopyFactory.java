package y.view;

import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

/**
 * Copies nodes and edges between Graph2Ds together with copies of their realizers. It creates
 * elements only through the realizer-taking create methods, so it also works while a Graph2D is
 * still being constructed.
 */
public class Graph2DCopyFactory implements GraphCopier.CopyFactory {

  /** Creates a factory. */
  public Graph2DCopyFactory() {
  }

  public Node copyNode(Graph target, Node original) {
    Graph src = original.getGraph();
    if (target instanceof Graph2D) {
      Graph2D t = (Graph2D) target;
      // The source realizer is copied; a node from a graph that is not a Graph2D gets a copy of
      // the target's default.
      NodeRealizer r = src instanceof Graph2D ? ((Graph2D) src).getRealizer(original).createCopy()
          : t.getDefaultNodeRealizer().createCopy();
      return t.createNode(r);
    }
    // A plain target gets a plain node without a realizer.
    return target.createNode();
  }

  public Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge original) {
    Graph src = original.getGraph();
    if (target instanceof Graph2D) {
      Graph2D t = (Graph2D) target;
      EdgeRealizer r = src instanceof Graph2D ? ((Graph2D) src).getRealizer(original).createCopy()
          : t.getDefaultEdgeRealizer().createCopy();
      // No reference edges are given, so placement at both ends is left to createEdge.
      return t.createEdge(newSource, null, newTarget, null, 0, 0, r);
    }
    return target.createEdge(newSource, newTarget);
  }

  /** Returns a new, empty Graph2D. */
  public Graph createGraph() {
    return new Graph2D();
  }

  /** Nothing to do: a Graph2D copy sets up its own defaults. */
  public void preCopyGraphData(Graph original, Graph copy) {
  }

  /** Nothing to do for flat graphs. */
  public void postCopyGraphData(Graph original, Graph copy, Map nodeMap, Map edgeMap) {
  }

  /**
   * Also copies the group and folder structure when both graphs have a HierarchyManager: group
   * nodes, folder nodes with copies of their inner graphs, parents and inter-edges.
   */
  public static class HierarchicGraph2DCopyFactory extends Graph2DCopyFactory {

    /** Creates a factory. */
    public HierarchicGraph2DCopyFactory() {
    }

    /** Returns a new, empty Graph2D with a HierarchyManager, so copies can take the hierarchy. */
    public Graph createGraph() {
      Graph2D g = new Graph2D();
      // A HierarchyManager is attached to g here, so postCopyGraphData finds one on the copy.
      new HierarchyManager(g);
      return g;
    }

    public void postCopyGraphData(Graph original, Graph copy, Map nodeMap, Map edgeMap) {
      super.postCopyGraphData(original, copy, nodeMap, edgeMap);
      HierarchyManager src = HierarchyManager.getInstance(original);
      HierarchyManager dst = HierarchyManager.getInstance(copy);
      // If either graph has no hierarchy, only the flat copy is kept.
      if (src == null || dst == null) {
        return;
      }
      // the real ends of inter-edges may lie in inner graphs, so their copies are mapped too
      Map all = new java.util.HashMap(nodeMap);
      for (NodeCursor nc = original.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        Node c = (Node) nodeMap.get(n);
        // Nodes that were not copied are skipped.
        if (c == null) {
          continue;
        }
        if (src.isGroupNode(n)) {
          dst.convertToGroupNode(c);
        } else if (src.isFolderNode(n)) {
          dst.convertToFolderNode(c);
          // The inner graph is copied with this factory, so its realizers are copied as well.
          new GraphCopier(this).copy(src.getInnerGraph(n), dst.getInnerGraph(c));
          mapInner(src, dst, src.getInnerGraph(n), dst.getInnerGraph(c), all);
        }
      }
      // Parents are set in a second pass, after every group and folder has been converted. A
      // parent link is kept only when the parent was copied too.
      for (NodeCursor nc = original.nodes(); nc.ok(); nc.next()) {
        Node c = (Node) nodeMap.get(nc.node());
        Node p = src.getParentNode(nc.node());
        if (c != null && p != null && nodeMap.get(p) != null) {
          dst.setParentNode(c, (Node) nodeMap.get(p));
        }
      }
      // Inter-edges come last, when the map covers the inner graphs as well. An edge whose real
      // ends were not copied stays a plain edge.
      for (EdgeCursor ec = original.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Edge c = (Edge) edgeMap.get(e);
        if (c != null && src.isInterEdge(e)) {
          Node rs = (Node) all.get(src.getRealSource(e));
          Node rt = (Node) all.get(src.getRealTarget(e));
          if (rs != null && rt != null) {
            dst.convertToInterEdge(c, rs, rt);
          }
        }
      }
    }

    /** Maps the nodes of an inner graph to those of its fresh copy, which are in the same order. */
    private static void mapInner(HierarchyManager src, HierarchyManager dst, Graph from, Graph to, Map map) {
      NodeCursor b = to.nodes();
      // Pairing relies on the copy keeping node order; the walk stops at the shorter graph.
      for (NodeCursor a = from.nodes(); a.ok() && b.ok(); a.next(), b.next()) {
        map.put(a.node(), b.node());
        if (src.isFolderNode(a.node()) && dst.isFolderNode(b.node())) {
          mapInner(src, dst, src.getInnerGraph(a.node()), dst.getInnerGraph(b.node()), map);
        }
      }
    }
  }
}
