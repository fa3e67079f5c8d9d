/*
 * Cleans edge paths after the core layout by dropping bends that repeat the last kept point or lie
 * straight between it and the next point. Bends where the path turns back stay. Only edges that
 * lost a bend get new points.
 */
package y.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.YList;
import y.geom.YPoint;

/**
 * Removes the bends that lie on a straight line with their neighbours (after running the core,
 * if there is one).
 */
public class RemoveColinearBendsStage extends AbstractLayoutStage {
  /**
   * Absolute tolerance shared by the cross-product and per-axis duplicate tests.
   */
  private static final double EPS = 1e-6;

  /** Creates the stage without a core. */
  public RemoveColinearBendsStage() {
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (graph.getLayout(e).pointCount() == 0) {
        continue;
      }
      // The list runs source point, bends, target point, so indices 1 to size-2 are the bends.
      List path = new ArrayList(graph.getPathList(e));
      List kept = new ArrayList();
      kept.add(path.get(0));
      for (int i = 1; i < path.size() - 1; i++) {
        // Measuring from the last kept point lets a run of collinear bends collapse together.
        YPoint a = (YPoint) kept.get(kept.size() - 1);
        YPoint b = (YPoint) path.get(i);
        YPoint c = (YPoint) path.get(i + 1);
        double cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
        double dot = (b.x - a.x) * (c.x - b.x) + (b.y - a.y) * (c.y - b.y);
        boolean duplicate = Math.abs(b.x - a.x) < EPS && Math.abs(b.y - a.y) < EPS;
        // For (0,0),(5,0),(10,0): cross 0, dot 25, so (5,0) is dropped.
        if (!duplicate && (Math.abs(cross) > EPS || dot < 0)) {
          kept.add(b);
        }
      }
      // kept minus its first entry counts the kept bends.
      if (kept.size() - 1 != path.size() - 2) {
        YList bends = new YList();
        // Index 1 skips the source point.
        for (Iterator it = kept.listIterator(1); it.hasNext();) {
          bends.add(it.next());
        }
        graph.setPoints(e, bends);
      }
    }
  }
}
