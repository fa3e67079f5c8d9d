package y.layout.tree;

import java.util.Comparator;

import y.algo.Trees;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;

/**
 * The classic layered tree layouter: nodes of one depth share a layer, the
 * children follow the given comparator, and edges are straight or
 * orthogonal, with ports as the port style says.
 */
public class ConfiguredTreeLayouter extends CanonicMultiStageLayouter {
  private Comparator comparator;
  private int layoutStyle;
  private double minimalLayerDistance = 40;
  private double minimalNodeDistance = 20;
  private int portStyle;

  /**
   * Creates a new layouter.
   */
  public ConfiguredTreeLayouter() {
  }

  /** Sets the comparator of out-edges that orders the children. */
  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  /** Sets the layout style: 0 plain, 1 orthogonal. */
  public void setLayoutStyle(int layoutStyle) {
    this.layoutStyle = layoutStyle;
  }

  /** Sets the distance between two layers. */
  public void setMinimalLayerDistance(double d) {
    this.minimalLayerDistance = d;
  }

  /** Sets the distance between two neighbouring subtrees. */
  public void setMinimalNodeDistance(double d) {
    this.minimalNodeDistance = d;
  }

  /**
   * Sets the port style: 0 node center, 1 border center, 2 outgoing ports
   * distributed on the lower border.
   */
  public void setPortStyle(int portStyle) {
    this.portStyle = portStyle;
  }

  /** Returns whether the graph is a tree. */
  public boolean canLayoutCore(LayoutGraph graph) {
    return Trees.isTree(graph);
  }

  /** Lays out the tree. */
  public void doLayoutCore(LayoutGraph graph) {
    // Both matrices are the identity, so the drawing always grows top to bottom.
    LayeredNodePlacer placer = new LayeredNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT,
        AbstractRotatableNodePlacer.Matrix.DEFAULT);
    placer.setLayerSpacing(minimalLayerDistance);
    placer.setSpacing(minimalNodeDistance);
    placer.setRoutingStyle(layoutStyle);
    GenericTreeLayouter gtl = new GenericTreeLayouter();
    gtl.defaultNodePlacer = placer;
    gtl.defaultChildComparator = comparator;
    // Any other port style leaves the default assignment null, and GenericTreeLayouter then puts
    // both ends of every edge at the node center.
    if (portStyle == TreeLayouter.BORDER_CENTER_PORTS || portStyle == TreeLayouter.BORDER_DISTRIBUTED_PORTS) {
      gtl.defaultPortAssignment = new BorderPorts(portStyle == TreeLayouter.BORDER_DISTRIBUTED_PORTS);
    }
    // The core is called directly, so only this layouter's stages run around it, and grouping
    // stays off.
    gtl.doLayoutCore(graph);
  }

  /** Ports on the upper and lower border of the nodes. */
  static class BorderPorts implements PortAssignment {
    private final boolean distributed;

    BorderPorts(boolean distributed) {
      this.distributed = distributed;
    }

    public void assignPorts(LayoutGraph graph, Node node) {
      double w = graph.getWidth(node);
      double h = graph.getHeight(node);
      // In the directed tree a node has at most one incoming edge, from its parent.
      Edge in = node.firstInEdge();
      if (in != null) {
        graph.setTargetPointRel(in, new YPoint(0, -h / 2));
      }
      int i = 1;
      // Splits the width into outDegree + 1 gaps so no port sits on a corner. Example: width 60
      // and 2 out-edges give step 20 and ports at x = -10 and +10.
      double step = w / (node.outDegree() + 1);
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        graph.setSourcePointRel(e, new YPoint(distributed ? -w / 2 + i * step : 0, h / 2));
        i++;
      }
    }
  }
}
