package y.layout.tree;

import java.util.Iterator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LayoutGraph;

/**
 * The outline of a laid out subtree in the top-to-bottom frame of the tree
 * layouter: its bounding box together with the nodes, edge bends and labels
 * that move with it.
 */
public class SubtreeShape {
  final Node root;
  final byte orientation;
  double minX;
  double minY;
  double maxX;
  double maxY;
  final NodeList nodes = new NodeList();
  final EdgeList edges = new EdgeList();
  final YList labels = new YList();

  /**
   * The bounds start as the root's box alone.
   */
  SubtreeShape(LayoutGraph graph, Node root, byte orientation) {
    this.root = root;
    this.orientation = orientation;
    nodes.add(root);
    minX = graph.getX(root);
    minY = graph.getY(root);
    maxX = minX + graph.getWidth(root);
    maxY = minY + graph.getHeight(root);
  }

  /** Returns the root of the subtree. */
  Node getRoot() {
    return root;
  }

  /** Returns the width of the bounding box. */
  double getWidth() {
    return maxX - minX;
  }

  /** Enlarges the bounds so that they contain the given rectangle. */
  void addBounds(double x, double y, double w, double h) {
    minX = Math.min(minX, x);
    minY = Math.min(minY, y);
    maxX = Math.max(maxX, x + w);
    maxY = Math.max(maxY, y + h);
  }

  /** Adds a label box that moves with the shape and enlarges the bounds. */
  void addLabel(LabelLayoutData data, Object owner, double x, double y, double w, double h) {
    labels.add(new Label(data, owner, x, y, w, h));
    addBounds(x, y, w, h);
  }

  /** Adds an edge whose bends move with the shape and the bends to the bounds. */
  void addEdge(LayoutGraph graph, Edge e) {
    edges.add(e);
    EdgeLayout el = graph.getLayout(e);
    for (int i = 0; i < el.pointCount(); i++) {
      YPoint p = el.getPoint(i);
      // Each bend counts as a zero-size box. Port ends are not added here.
      addBounds(p.x, p.y, 0, 0);
    }
  }

  /** Merges the other shape into this one. */
  void append(SubtreeShape other) {
    nodes.splice(other.nodes);
    edges.splice(other.edges);
    labels.splice(other.labels);
    // Only the other shape's bounding box is united, not its single contents.
    addBounds(other.minX, other.minY, other.maxX - other.minX, other.maxY - other.minY);
  }

  /** Moves the shape together with its nodes, bends and labels. */
  void move(LayoutGraph graph, double dx, double dy) {
    // A zero move skips walking every node, bend and label.
    if (dx == 0 && dy == 0) {
      return;
    }
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      graph.setLocation(v, graph.getX(v) + dx, graph.getY(v) + dy);
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = graph.getLayout(ec.edge());
      for (int i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        // Ports are relative to the nodes and follow them, so only the bends need shifting.
        el.setPoint(i, p.x + dx, p.y + dy);
      }
    }
    // Only the stored boxes move. The LabelLayoutData is not changed here.
    for (Iterator it = labels.iterator(); it.hasNext();) {
      Label l = (Label) it.next();
      l.x += dx;
      l.y += dy;
    }
    minX += dx;
    maxX += dx;
    minY += dy;
    maxY += dy;
  }

  /** A label box of an edge or node in the layout frame. */
  static class Label {
    final LabelLayoutData data;
    final Object owner;
    double x;
    double y;
    final double w;
    final double h;

    Label(LabelLayoutData data, Object owner, double x, double y, double w, double h) {
      this.data = data;
      this.owner = owner;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }
  }
}
