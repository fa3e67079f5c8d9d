package y.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.Node;
import y.base.NodeCursor;
import y.geom.YDimension;

/**
 * Enlarges nodes smaller than a minimum size (about their centers) while the core runs, and
 * gives them back their sizes afterwards, keeping the new centers.
 */
public class MinNodeSizeStage extends AbstractLayoutStage {
  private double minWidth = 1.0;
  private double minHeight = 1.0;

  /** Creates the stage around the given core. */
  public MinNodeSizeStage(Layouter core) {
    super(core);
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // Only enlarged nodes are recorded, so only they are shrunk back later.
    Map oldSizes = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double w = graph.getWidth(v);
      double h = graph.getHeight(v);
      if (w < minWidth || h < minHeight) {
        oldSizes.put(v, new YDimension(w, h));
        // The center is read before resizing so that setCenter can put the node back around it,
        // e.g. width 0.4 becomes 1.0 at the same center.
        double cx = graph.getCenterX(v);
        double cy = graph.getCenterY(v);
        graph.setSize(v, Math.max(w, minWidth), Math.max(h, minHeight));
        graph.setCenter(v, cx, cy);
      }
    }
    doLayoutCore(graph);
    for (Iterator it = oldSizes.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      Node v = (Node) entry.getKey();
      YDimension d = (YDimension) entry.getValue();
      // The center is read after the core has run, so the old size comes back around the node's
      // new position.
      double cx = graph.getCenterX(v);
      double cy = graph.getCenterY(v);
      graph.setSize(v, d.getWidth(), d.getHeight());
      graph.setCenter(v, cx, cy);
    }
  }
}
