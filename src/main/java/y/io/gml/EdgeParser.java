/*
 * Turns one edge section into an edge of the graph. The graphics child hands over its realizer
 * through childFinished, and each LabelGraphics child adds its attribute map to a list. At end()
 * the source and target ids are looked up in the shared id2Node map. The edge is then created,
 * bends and labels are applied, and the edge is stored in the shared id2Edge map. begin() resets
 * the per-edge state, so one instance serves every edge section of a graph.
 */
package y.io.gml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.Node;
import y.util.D;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.Graph2D;

/**
 * Parses an <code>edge</code> section: creates the edge from <code>source</code> to
 * <code>target</code> (node ids) with the realizer and bends of its <code>graphics</code>
 * section, applies its <code>LabelGraphics</code> sections and stores it under its <code>id</code>.
 */
public class EdgeParser extends ItemParser {
  protected Graph2D graph;
  protected Map id2Node;
  protected Map id2Edge;
  protected EdgeGraphicsParser edgeGraphics;

  private ItemParser labelGraphics;
  private List labelAttributes = new ArrayList();
  private EdgeRealizer er;
  private Edge edge;

  public EdgeParser(Graph2D graph, Map id2Node, Map id2Edge) {
    this.graph = graph;
    this.id2Node = id2Node;
    this.id2Edge = id2Edge;
    edgeGraphics = new EdgeGraphicsParser();
    labelGraphics = new ItemParser();
    addChild("graphics", edgeGraphics);
    addChild("LabelGraphics", labelGraphics);
  }

  public void begin() {
    super.begin();
    er = null;
    edge = null;
    labelAttributes.clear();
  }

  public void childFinished(ItemParser child) {
    super.childFinished(child);
    if (child == edgeGraphics) {
      er = (EdgeRealizer) edgeGraphics.getItem();
    } else if (child == labelGraphics) {
      labelAttributes.add(child.getAttributes());
    }
  }

  /**
   * Creates the edge; an edge with an unknown end node is skipped.
   */
  public void end() {
    // Ids are map keys, so an Integer id from the tokenizer matches only a key of equal type and
    // value.
    Node s = (Node) id2Node.get(attributes.get("source"));
    Node t = (Node) id2Node.get(attributes.get("target"));
    if (s == null || t == null) {
      D.bug("Edge with unknown end node skipped: " + attributes.get("source") + " -> " + attributes.get("target"));
      return;
    }
    if (er != null) {
      edge = graph.createEdge(s, t, er);
      // addBends sets port offsets only when the realizer has an edge to read end node centres
      // from, so it runs after createEdge.
      edgeGraphics.addBends(er);
    } else {
      edge = graph.createEdge(s, t);
      er = graph.getRealizer(edge);
    }
    if (!"".equals(getString("label"))) {
      er.setLabelText(getString("label"));
    }
    LabelGraphicsParser lgp = new LabelGraphicsParser();
    for (int i = 0; i < labelAttributes.size(); i++) {
      EdgeLabel label;
      // The i-th LabelGraphics updates the i-th existing label. With one existing label and three
      // sections, index 0 reuses it and indices 1 and 2 add new EdgeLabels. With no labels, index
      // 0 first creates one through setLabelText("").
      if (i < er.labelCount()) {
        label = er.getLabel(i);
      } else if (i == 0) {
        er.setLabelText("");
        label = er.getLabel(0);
      } else {
        label = new EdgeLabel();
        er.addLabel(label);
      }
      lgp.setAttributes((Map) labelAttributes.get(i));
      lgp.commitValues(label);
    }
    if (attributes.containsKey("id")) {
      id2Edge.put(attributes.get("id"), edge);
    }
  }

  /** Returns the created edge, or null. */
  public Object getItem() {
    return edge;
  }
}
