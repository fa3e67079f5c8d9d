/*
 * Keeps node, edge and label layouts in hash tables keyed by the caller's data holders, and each
 * getter returns whatever was stored for that holder, or null if nothing was. The bounding box is
 * worked out on demand from the stored node layouts and edge bend points, so it reflects the
 * layouts' current values.
 */
package y.layout;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

import y.geom.YPoint;

/**
 * A default implementation for a {@link y.layout.GraphLayout}.
 */
public class DefaultGraphLayout
  implements GraphLayout {

  Hashtable nodeLayouts;
  Hashtable edgeLayouts;
  /**
   * One table holds both node and edge label arrays, so setting either kind for a holder replaces
   * any earlier entry for that holder.
   */
  Hashtable labelLayouts;

  public DefaultGraphLayout() {
    nodeLayouts = new Hashtable();
    edgeLayouts = new Hashtable();
    labelLayouts = new Hashtable();
  }

  public void setNodeLayout(Object dataHolder, NodeLayout layout) {
    // Hashtable throws NullPointerException for a null holder or a null layout.
    nodeLayouts.put(dataHolder, layout);
  }

  public void setEdgeLayout(Object dataHolder, EdgeLayout layout) {
    edgeLayouts.put(dataHolder, layout);
  }

  /**
   * @see y.layout.GraphLayout#getEdgeLayout(Object)
   */
  public EdgeLayout getEdgeLayout(Object dataHolder) {
    return (EdgeLayout) edgeLayouts.get(dataHolder);
  }

  /**
   * @see y.layout.GraphLayout#getNodeLayout(Object)
   */
  public NodeLayout getNodeLayout(Object dataHolder) {
    return (NodeLayout) nodeLayouts.get(dataHolder);
  }

  public void setNodeLabelLayout(Object dataHolder, NodeLabelLayout[] layouts) {
    labelLayouts.put(dataHolder, layouts);
  }

  public NodeLabelLayout[] getNodeLabelLayout(Object dataHolder) {
    return (NodeLabelLayout[]) labelLayouts.get(dataHolder);
  }

  public void setEdgeLabelLayout(Object dataHolder, EdgeLabelLayout[] layouts) {
    labelLayouts.put(dataHolder, layouts);
  }

  public EdgeLabelLayout[] getEdgeLabelLayout(Object dataHolder) {
    return (EdgeLabelLayout[]) labelLayouts.get(dataHolder);
  }


  /**
   * Convenience method that calculates a bounding box for this graphlayout
   * based on the node layouts and the edge bends.
   * @return a rectangle which includes all nodes
   * and all edge bends in this graphlayout.
   */
  public Rectangle getBoundingBox() {
    // The four bounds start out inverted, so the first node or bend point sets every one of them.
    double left = Double.MAX_VALUE;
    double top = Double.MAX_VALUE;
    double right = -Double.MAX_VALUE;
    double bottom = -Double.MAX_VALUE;
    for (Enumeration nodes = nodeLayouts.elements(); nodes.hasMoreElements();) {
      NodeLayout layout = (NodeLayout)nodes.nextElement();
      double nl = layout.getX();
      double nt = layout.getY();
      double nr = nl + layout.getWidth();
      double nb = nt + layout.getHeight();
      left = Math.min(nl, left);
      top = Math.min(nt, top);
      right = Math.max(nr, right);
      bottom = Math.max(nb, bottom);
    }
    // Only bend points count; an edge's source and target points are not added to the bounds.
    for (Enumeration edges = edgeLayouts.elements(); edges.hasMoreElements();) {
      EdgeLayout layout = (EdgeLayout)edges.nextElement();
      for (int i = 0; i < layout.pointCount(); i++) {
        YPoint point = layout.getPoint(i);
        left = Math.min(point.getX(), left);
        top = Math.min(point.getY(), top);
        right = Math.max(point.getX(), right);
        bottom = Math.max(point.getY(), bottom);
      }
    }
    // This holds only when there are no nodes and no bends; a negative width and height mark the
    // box as empty.
    if (left == Double.MAX_VALUE && top == Double.MAX_VALUE) {
      return new Rectangle(0, 0, -1, -1);
    }
    // Rounding outward makes the integer box cover fractional extents: left 2.3 and right 7.6 give
    // x 2 and width 6.
    left = Math.floor(left);
    top = Math.floor(top);
    right = Math.ceil(right);
    bottom = Math.ceil(bottom);
    return new Rectangle((int)left, (int)top,
      (int)(right - left), (int)(bottom - top));
  }

}
