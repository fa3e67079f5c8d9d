package y.io.gml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import y.base.Node;
import y.view.Graph2D;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * Parses a <code>node</code> section: creates the node with the realizer of its
 * <code>graphics</code> section, applies its <code>label</code> and <code>LabelGraphics</code>
 * sections and stores it under its <code>id</code>.
 */
public class NodeParser extends ItemParser {
  protected Graph2D graph;
  /** Raw id value to Node. */
  protected Map id2Node;
  /** The realizer built from the graphics section, or null. */
  protected NodeRealizer nr;
  /** The parser of the graphics section. */
  protected NodeGraphicsParser nodeGraphics;

  /**
   * LabelGraphics sections are kept as raw attribute maps and only applied in end(), once the
   * realizer exists.
   */
  private ItemParser labelGraphics;
  private List labelAttributes = new ArrayList();
  private Node node;

  public NodeParser(Graph2D graph, Map id2Node) {
    this.graph = graph;
    this.id2Node = id2Node;
    nodeGraphics = new NodeGraphicsParser(graph.getURL());
    labelGraphics = new ItemParser();
    addChild("graphics", nodeGraphics);
    addChild("LabelGraphics", labelGraphics);
  }

  public void begin() {
    super.begin();
    // Every node section starts with begin(). The reset keeps one node's realizer and labels from
    // carrying over to the next.
    nr = null;
    node = null;
    labelAttributes.clear();
  }

  public void childFinished(ItemParser child) {
    super.childFinished(child);
    if (child == nodeGraphics) {
      nr = nodeGraphics.getNodeRealizer();
    } else if (child == labelGraphics) {
      labelAttributes.add(child.getAttributes());
    }
  }

  /**
   * Creates the node with the parsed realizer (or a default one) and applies the labels.
   */
  public void end() {
    // nr is null when the node has no graphics section, and the graph's default realizer is used
    // instead.
    if (nr != null) {
      node = graph.createNode(nr);
    } else {
      node = graph.createNode();
      nr = graph.getRealizer(node);
    }
    handleLabels();
    // The id is stored as the raw attribute value without conversion, so lookups must use an equal
    // object.
    id2Node.put(attributes.get("id"), node);
  }

  /**
   * Applies the node's <code>label</code> text and its label sections to <code>nr</code>;
   * each further section adds a label.
   */
  void handleLabels() {
    // An empty label text leaves the realizer's labels as they are.
    if (!"".equals(getString("label"))) {
      nr.setLabelText(getString("label"));
    }
    // One parser is reused for every label section. setAttributes gives it each section's own map
    // before commitValues.
    LabelGraphicsParser lgp = new LabelGraphicsParser();
    for (int i = 0; i < labelAttributes.size(); i++) {
      NodeLabel label;
      // Sections are matched to existing labels by index. The first section on a realizer without
      // labels uses its default label, and later ones add new labels.
      if (i < nr.labelCount()) {
        label = nr.getLabel(i);
      } else if (i == 0) {
        nr.setLabelText("");
        label = nr.getLabel();
      } else {
        label = new NodeLabel();
        nr.addLabel(label);
      }
      lgp.setAttributes((Map) labelAttributes.get(i));
      lgp.commitValues(label);
    }
  }

  /** Returns the created node. */
  public Object getItem() {
    return node;
  }
}
