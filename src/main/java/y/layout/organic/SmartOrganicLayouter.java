package y.layout.organic;

import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupBoundsCalculator;
import y.layout.grouping.MinimumSizeGroupBoundsCalculator;

/**
 * Holds the group bounds calculator wrapper that the organic layouter hands
 * to its group stages.
 */
public class SmartOrganicLayouter {
  /**
   * A group bounds calculator that passes the calculation on to another one
   * (a {@link MinimumSizeGroupBoundsCalculator} if none is given). The
   * result is a fresh rectangle, so callers may change it.
   */
  public static class _c implements GroupBoundsCalculator {
    /**
     * Never null; the constructor substitutes a default.
     */
    private final GroupBoundsCalculator delegate;

    /**
     * Creates a wrapper around the given calculator.
     */
    public _c(GroupBoundsCalculator delegate) {
      // A null argument gets a MinimumSizeGroupBoundsCalculator.
      this.delegate = delegate != null ? delegate : new MinimumSizeGroupBoundsCalculator();
    }

    public Rectangle2D calculateBounds(LayoutGraph graph, Node group, NodeList children) {
      Rectangle2D r = delegate.calculateBounds(graph, group, children);
      // The clone keeps callers' changes away from the delegate's rectangle. A null result is
      // passed through.
      return r == null ? null : (Rectangle2D) r.clone();
    }
  }
}
