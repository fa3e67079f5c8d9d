package y.layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLabelLayout;
import y.layout.LabelCandidate;
import y.layout.LabelRanking;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.ProfitModel;

/**
 * Base of labeling algorithms: collects the candidates that the label models offer, rates their
 * overlaps with nodes and edges, drops overlapping ones if asked to, and lets the subclass choose
 * one candidate per label. The chosen candidates are written back into their labels.
 */
public abstract class AbstractLabelingAlgorithm {
  private boolean removeNodeOverlaps;
  private boolean removeEdgeOverlaps;
  private ProfitModel profitModel = new LabelRanking();

  /** Sets whether candidates that overlap nodes are dropped where a label has others. */
  public void setRemoveNodeOverlaps(boolean remove) {
    this.removeNodeOverlaps = remove;
  }

  /** Sets whether candidates that overlap edges are dropped where a label has others. */
  public void setRemoveEdgeOverlaps(boolean remove) {
    this.removeEdgeOverlaps = remove;
  }

  /** Sets the model that rates candidates. */
  public void setProfitModel(ProfitModel profitModel) {
    this.profitModel = profitModel;
  }

  /**
   * Places the given node labels and edge labels (label layouts of the graph).
   */
  public void label(LayoutGraph graph, YList nodeLabels, YList edgeLabels) {
    // Holds one candidate list per label: node labels first, then edge labels, each in iteration
    // order. chooseCandidates relates its result to labels by this position.
    List perLabel = new ArrayList();
    for (Iterator it = nodeLabels.iterator(); it.hasNext();) {
      NodeLabelLayout nll = (NodeLabelLayout) it.next();
      Node v = graph.getFeature(nll);
      YList cands = nll.getLabelModel().getLabelCandidates(nll, graph.getLayout(v));
      // The owning node is passed so that a candidate is not penalised for overlapping its own
      // node.
      perLabel.add(rate(graph, cands, v, null));
    }
    for (Iterator it = edgeLabels.iterator(); it.hasNext();) {
      EdgeLabelLayout ell = (EdgeLabelLayout) it.next();
      Edge e = graph.getFeature(ell);
      YList cands = ell.getLabelModel().getLabelCandidates(ell, graph.getLayout(e),
          graph.getLayout(e.source()), graph.getLayout(e.target()));
      // The owning edge is passed so that crossing its own path costs nothing.
      perLabel.add(rate(graph, cands, null, e));
    }
    List chosen = chooseCandidates(perLabel);
    for (Iterator it = chosen.iterator(); it.hasNext();) {
      ((LabelCandidate) it.next()).propagate();
    }
  }

  /**
   * Chooses at most one candidate from each list (one list of {@link LabelCandidate}s per label)
   * and returns the chosen candidates.
   */
  protected abstract List chooseCandidates(List candidatesPerLabel);

  /** Returns the profit of the candidate, lessened by its overlap penalty. */
  protected double getScore(LabelCandidate lc) {
    // Higher is better; GreedyMISLabeling sorts candidates by this value.
    return profitModel.getProfit(lc) - lc.getOverlapPenalty();
  }

  /**
   * Sets the overlap penalties of the candidates and drops overlapping ones as configured,
   * as long as some candidate of the label remains.
   */
  private List rate(LayoutGraph graph, YList cands, Node ownerNode, Edge ownerEdge) {
    List result = new ArrayList();
    for (Iterator it = cands.iterator(); it.hasNext();) {
      LabelCandidate lc = (LabelCandidate) it.next();
      Rectangle2D r = new Rectangle2D.Double(lc.getX(), lc.getY(), lc.getWidth(), lc.getHeight());
      double nodePenalty = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        if (v == ownerNode) {
          continue;
        }
        Rectangle2D nb = new Rectangle2D.Double(graph.getX(v), graph.getY(v), graph.getWidth(v),
            graph.getHeight(v));
        Rectangle2D is = r.createIntersection(nb);
        // Boxes that only touch have an empty intersection and add nothing.
        if (is.getWidth() > 0 && is.getHeight() > 0) {
          // The floor guards the division against a zero-area candidate. Each node adds the
          // overlapped fraction of the candidate: a 10x10 box with 5x10 inside a node adds 0.5.
          double area = Math.max(r.getWidth() * r.getHeight(), 1e-9);
          nodePenalty += Math.min(1, is.getWidth() * is.getHeight() / area);
        }
      }
      double edgePenalty = 0;
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (e == ownerEdge) {
          continue;
        }
        YPoint prev = null;
        for (Iterator pit = graph.getPathList(e).iterator(); pit.hasNext();) {
          YPoint p = (YPoint) pit.next();
          // Each foreign edge adds at most 0.5, however many of its segments cross the box, so a
          // box crossing three edges gets 1.5.
          if (prev != null && r.intersectsLine(prev.x, prev.y, p.x, p.y)) {
            edgePenalty += 0.5;
            break;
          }
          prev = p;
        }
      }
      lc.setNodeOverlapPenalty(nodePenalty);
      lc.setEdgeOverlapPenalty(edgePenalty);
      result.add(lc);
    }
    // The node pass runs first and the edge pass only sees its survivors. Freedom from nodes
    // therefore wins over freedom from edges.
    if (removeNodeOverlaps) {
      dropOverlapping(result, true);
    }
    if (removeEdgeOverlaps) {
      dropOverlapping(result, false);
    }
    return result;
  }

  private static void dropOverlapping(List cands, boolean nodes) {
    List kept = new ArrayList();
    for (Iterator it = cands.iterator(); it.hasNext();) {
      LabelCandidate lc = (LabelCandidate) it.next();
      double penalty = nodes ? lc.getNodeOverlapPenalty() : lc.getEdgeOverlapPenalty();
      if (penalty <= 0) {
        kept.add(lc);
      }
    }
    // If every candidate overlaps, the list is left whole, so a label never loses all of its
    // candidates.
    if (!kept.isEmpty()) {
      cands.retainAll(kept);
    }
  }
}
