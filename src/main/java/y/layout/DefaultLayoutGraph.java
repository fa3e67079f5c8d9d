package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.Node;

/**
 * A stand-alone layout graph that keeps its own node, edge and label layouts.
 */
public class DefaultLayoutGraph extends LayoutGraph {
  /**
   * Layouts are keyed by node, edge or label. No entries are ever removed here.
   */
  private Map nodeLayouts = new HashMap();
  private Map edgeLayouts = new HashMap();
  private Map nodeLabels = new HashMap();
  private Map edgeLabels = new HashMap();
  private Map labelOwners = new HashMap();

  /** Creates an empty graph. */
  public DefaultLayoutGraph() {
    super();
  }

  /** Returns the layout of the node, creating a default one on first access. */
  public NodeLayout getLayout(Node node) {
    // Layouts are created lazily, so every node has one: a 30x30 box at the origin.
    NodeLayout nl = (NodeLayout) nodeLayouts.get(node);
    if (nl == null) {
      nl = new DefaultNodeLayout();
      nodeLayouts.put(node, nl);
    }
    return nl;
  }

  /** Returns the layout of the edge, creating a default one on first access. */
  public EdgeLayout getLayout(Edge edge) {
    EdgeLayout el = (EdgeLayout) edgeLayouts.get(edge);
    if (el == null) {
      el = new DefaultEdgeLayout();
      edgeLayouts.put(edge, el);
    }
    return el;
  }

  public NodeLabelLayout[] getLabelLayout(Node node) {
    NodeLabelLayout[] l = (NodeLabelLayout[]) nodeLabels.get(node);
    // A new empty array is returned when no labels were set, so callers can loop without a null
    // check.
    return l != null ? l : new NodeLabelLayout[0];
  }

  public EdgeLabelLayout[] getLabelLayout(Edge edge) {
    EdgeLabelLayout[] l = (EdgeLabelLayout[]) edgeLabels.get(edge);
    return l != null ? l : new EdgeLabelLayout[0];
  }

  /** Sets the label layouts of the node. */
  public void setLabelLayout(Node node, NodeLabelLayout[] labels) {
    // labels must not be null. Each label is recorded with its node, which getFeature relies on.
    nodeLabels.put(node, labels);
    for (int i = 0; i < labels.length; i++) {
      labelOwners.put(labels[i], node);
    }
  }

  /** Sets the label layouts of the edge. */
  public void setLabelLayout(Edge edge, EdgeLabelLayout[] labels) {
    edgeLabels.put(edge, labels);
    for (int i = 0; i < labels.length; i++) {
      labelOwners.put(labels[i], edge);
    }
  }

  /**
   * Returns null for a label that was never passed to setLabelLayout.
   */
  public Node getFeature(NodeLabelLayout label) {
    return (Node) labelOwners.get(label);
  }

  public Edge getFeature(EdgeLabelLayout label) {
    return (Edge) labelOwners.get(label);
  }
}
