package y.view;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Hit-tests a graph at a world point and records what was hit. The types are tested in the
 * order given: 0 bends, 1 edge labels, 2 node labels, 3 resize handles of selected nodes,
 * 4 nodes, 5 edges. Nodes are tested topmost (last) first.
 */
public class HitInfo {
  /** Type code: bends. */
  public static final int BEND = 0;
  /** Type code: edge labels. */
  public static final int EDGE_LABEL = 1;
  /** Type code: node labels. */
  public static final int NODE_LABEL = 2;
  /** Type code: resize handles of selected nodes. */
  public static final int HOTSPOT = 3;
  /** Type code: nodes. */
  public static final int NODE = 4;
  /** Type code: edges. */
  public static final int EDGE = 5;

  /**
   * Default test order when no types are given.
   */
  private static final int[] ALL = {BEND, EDGE_LABEL, NODE_LABEL, HOTSPOT, NODE, EDGE};

  private final List nodes = new ArrayList();
  private final List edges = new ArrayList();
  private final List bends = new ArrayList();
  private final List nodeLabels = new ArrayList();
  private final List edgeLabels = new ArrayList();
  private final List hotSpots = new ArrayList();

  /** Tests the graph at (x, y) for the given types in the given order; no types means all. */
  public HitInfo(Graph2D graph, double x, double y, boolean firstHitOnly, int... types) {
    if (types.length == 0) {
      types = ALL;
    }
    for (int i = 0; i < types.length; i++) {
      test(graph, x, y, firstHitOnly, types[i]);
      // With firstHitOnly, testing stops after the first type that hit, so earlier types win. A
      // bend over a node is reported only as a bend.
      if (firstHitOnly && hasHits()) {
        break;
      }
    }
  }

  /** Tests the view's graph at world point (x, y); no types means all. */
  public HitInfo(Graph2DView view, double x, double y, boolean firstHitOnly, int... types) {
    this(view.getGraph2D(), x, y, firstHitOnly, types);
  }

  private void test(Graph2D g, double x, double y, boolean first, int type) {
    List nl = new ArrayList();
    // Nodes are collected in reverse graph order, so the last node, which is painted on top, is
    // tested first.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      nl.add(0, nc.node());
    }
    switch (type) {
      case BEND:
        // With first, the loop stops as soon as one bend is recorded.
        for (BendCursor bc = g.bends(); bc.ok() && !(first && !bends.isEmpty()); bc.next()) {
          if (bc.bend().contains(x, y)) {
            bends.add(bc.bend());
          }
        }
        break;
      case EDGE_LABEL:
        // All edges are walked, but with first the inner check still limits the result to one
        // label.
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
          EdgeRealizer r = g.getRealizer(ec.edge());
          for (int i = 0; i < r.labelCount() && !(first && !edgeLabels.isEmpty()); i++) {
            // Invisible labels are never hit.
            if (r.getLabel(i).isVisible() && r.getLabel(i).contains(x, y)) {
              edgeLabels.add(r.getLabel(i));
            }
          }
        }
        break;
      case NODE_LABEL:
        for (int j = 0; j < nl.size(); j++) {
          NodeRealizer r = g.getRealizer((Node) nl.get(j));
          for (int i = 0; i < r.labelCount() && !(first && !nodeLabels.isEmpty()); i++) {
            if (r.getLabel(i).isVisible() && r.getLabel(i).contains(x, y)) {
              nodeLabels.add(r.getLabel(i));
            }
          }
        }
        break;
      case HOTSPOT:
        for (int j = 0; j < nl.size() && !(first && !hotSpots.isEmpty()); j++) {
          NodeRealizer r = g.getRealizer((Node) nl.get(j));
          // Only selected nodes count, and a negative hotSpotHit result means no hot spot is under
          // the point.
          if (r.isSelected() && r.hotSpotHit(x, y) >= 0) {
            hotSpots.add(nl.get(j));
          }
        }
        break;
      case NODE:
        for (int j = 0; j < nl.size() && !(first && !nodes.isEmpty()); j++) {
          NodeRealizer r = g.getRealizer((Node) nl.get(j));
          if (r.contains(x, y)) {
            nodes.add(nl.get(j));
          }
        }
        break;
      case EDGE:
        for (EdgeCursor ec = g.edges(); ec.ok() && !(first && !edges.isEmpty()); ec.next()) {
          EdgeRealizer r = g.getRealizer(ec.edge());
          if (r.contains(x, y)) {
            edges.add(ec.edge());
          }
        }
        break;
      default:
        break;
    }
  }

  /** Whether anything was hit. */
  public boolean hasHits() {
    return !(nodes.isEmpty() && edges.isEmpty() && bends.isEmpty() && nodeLabels.isEmpty()
        && edgeLabels.isEmpty() && hotSpots.isEmpty());
  }

  /** Returns the first node hit, or null. */
  public Node getHitNode() {
    // For nodes, the first hit is the topmost node.
    return nodes.isEmpty() ? null : (Node) nodes.get(0);
  }

  /** Returns the first edge hit, or null. */
  public Edge getHitEdge() {
    return edges.isEmpty() ? null : (Edge) edges.get(0);
  }

  /** Returns the first bend hit, or null. */
  public Bend getHitBend() {
    return bends.isEmpty() ? null : (Bend) bends.get(0);
  }

  /** Returns the first selected node whose hot spot was hit, or null. */
  public Node getHitHotSpotNode() {
    return hotSpots.isEmpty() ? null : (Node) hotSpots.get(0);
  }

  /** Returns the first node label hit, or null. */
  public NodeLabel getHitNodeLabel() {
    return nodeLabels.isEmpty() ? null : (NodeLabel) nodeLabels.get(0);
  }

  /** Whether a node was hit. */
  public boolean hasHitNodes() {
    return !nodes.isEmpty();
  }

  /** Whether an edge was hit. */
  public boolean hasHitEdges() {
    return !edges.isEmpty();
  }
}
