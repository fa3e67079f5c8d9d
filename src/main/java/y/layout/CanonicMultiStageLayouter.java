package y.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.grouping.GroupNodeHider;

/**
 * A layouter that runs its core algorithm inside a chain of optional stages. From outside in:
 * prepended stages, label layouter, group node hider, component layouter,
 * self-loop layouter, parallel-edge layouter, appended stages, core.
 */
public abstract class CanonicMultiStageLayouter implements Layouter {
  private LayoutStage labelLayouter;
  private LayoutStage groupNodeHider;
  private LayoutStage componentLayouter;
  private LayoutStage selfLoopLayouter;
  private LayoutStage parallelEdgeLayouter;
  /**
   * Off by default, unlike the other standard stages.
   */
  private boolean labelLayouterEnabled;
  private boolean groupNodeHidingEnabled = true;
  private boolean componentLayouterEnabled = true;
  private boolean selfLoopLayouterEnabled = true;
  private boolean parallelEdgeLayouterEnabled = true;
  private List prependedStages = new ArrayList();
  private List appendedStages = new ArrayList();

  /** Creates a layouter with the default stages. */
  public CanonicMultiStageLayouter() {
    labelLayouter = new LabelLayoutTranslator();
    // No core yet; the chain sets one each time it is built.
    groupNodeHider = new GroupNodeHider(null);
    componentLayouter = new ComponentLayouter();
    selfLoopLayouter = new SelfLoopLayouter();
    parallelEdgeLayouter = new ParallelEdgeStage();
  }

  /** Returns whether the core algorithm can lay out the graph. */
  protected abstract boolean canLayoutCore(LayoutGraph graph);

  /** Runs the core algorithm. */
  protected abstract void doLayoutCore(LayoutGraph graph);

  /** Returns whether the graph can be laid out by the core inside the active stages. */
  public boolean canLayout(LayoutGraph graph) {
    // The chain is rebuilt on every call, so changed settings take effect at the next call.
    return buildChain().canLayout(graph);
  }

  /** Lays out the graph with the core inside the active stages. */
  public void doLayout(LayoutGraph graph) {
    buildChain().doLayout(graph);
  }

  private Layouter buildChain() {
    // Innermost layouter, which delegates to the subclass's core algorithm.
    Layouter current = new Layouter() {
      public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
      }

      public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
      }
    };
    // Built from the inside out: each wrap puts its stage around what exists so far, so the last
    // wrap is outermost and runs first.
    current = wrap(appendedStages, current);
    current = wrap(parallelEdgeLayouter, parallelEdgeLayouterEnabled, current);
    current = wrap(selfLoopLayouter, selfLoopLayouterEnabled, current);
    current = wrap(componentLayouter, componentLayouterEnabled, current);
    current = wrap(groupNodeHider, groupNodeHidingEnabled, current);
    current = wrap(labelLayouter, labelLayouterEnabled, current);
    return wrap(prependedStages, current);
  }

  /**
   * A null or disabled stage is left out of the chain, and its core is not updated.
   */
  private static Layouter wrap(LayoutStage stage, boolean enabled, Layouter core) {
    if (stage == null || !enabled) {
      return core;
    }
    // Rewires the stage's core on every build, so one stage instance serves one chain at a time.
    stage.setCoreLayouter(core);
    return stage;
  }

  private static Layouter wrap(List stages, Layouter core) {
    // Wrapped from the end, so the first list entry ends up outermost and runs first.
    for (int i = stages.size() - 1; i >= 0; i--) {
      core = wrap((LayoutStage) stages.get(i), true, core);
    }
    return core;
  }

  /** Adds a stage that runs before all others. */
  public void prependStage(LayoutStage stage) {
    // Inserted at the front, so the most recently prepended stage runs first of all.
    prependedStages.add(0, stage);
  }

  /** Adds a stage that runs after all others, right around the core. */
  public void appendStage(LayoutStage stage) {
    // Kept in call order: the first appended stage runs first, and the last one sits next to the
    // core.
    appendedStages.add(stage);
  }

  /** Disables all standard stages; prepended and appended stages stay active. */
  public void enableOnlyCore() {
    labelLayouterEnabled = false;
    groupNodeHidingEnabled = false;
    componentLayouterEnabled = false;
    selfLoopLayouterEnabled = false;
    parallelEdgeLayouterEnabled = false;
  }

  /** Switches the hiding of group nodes from the core. */
  public void setGroupNodeHidingEnabled(boolean enabled) {
    groupNodeHidingEnabled = enabled;
  }

  /** Returns the self-loop stage (a {@link SelfLoopLayouter} by default). */
  public LayoutStage getSelfLoopLayouter() {
    return selfLoopLayouter;
  }

  /** Switches the self-loop stage. */
  public void setSelfLoopLayouterEnabled(boolean enabled) {
    selfLoopLayouterEnabled = enabled;
  }

  /** Switches the parallel-edge stage. */
  public void setParallelEdgeLayouterEnabled(boolean enabled) {
    parallelEdgeLayouterEnabled = enabled;
  }

  /** Returns whether the parallel-edge stage is active. */
  public boolean isParallelEdgeLayouterEnabled() {
    return parallelEdgeLayouterEnabled;
  }

  /** Returns the component stage (a {@link ComponentLayouter} by default). */
  public LayoutStage getComponentLayouter() {
    return componentLayouter;
  }

  /** Sets the component stage. */
  public void setComponentLayouter(LayoutStage stage) {
    componentLayouter = stage;
  }

  /** Switches the component stage. */
  public void setComponentLayouterEnabled(boolean enabled) {
    componentLayouterEnabled = enabled;
  }

  /** Returns whether the component stage is active. */
  public boolean isComponentLayouterEnabled() {
    return componentLayouterEnabled;
  }

  /** Returns the label stage (a {@link LabelLayoutTranslator} by default). */
  public LayoutStage getLabelLayouter() {
    return labelLayouter;
  }

  /** Sets the label stage. */
  public void setLabelLayouter(LayoutStage stage) {
    labelLayouter = stage;
  }

  /** Switches the label stage; it is off by default. */
  public void setLabelLayouterEnabled(boolean enabled) {
    labelLayouterEnabled = enabled;
  }

  /**
   * Hides all but one edge of each bundle of parallel edges from the core and routes the hidden
   * ones beside their representative afterwards.
   */
  static class ParallelEdgeStage extends AbstractLayoutStage {
    /**
     * Spacing between neighbouring copies within a bundle, in graph coordinates.
     */
    private static final double DISTANCE = 10.0;

    public boolean canLayout(LayoutGraph graph) {
      return canLayoutCore(graph);
    }

    /**
     * The core sees only one edge per node pair.
     */
    public void doLayout(LayoutGraph graph) {
      Map representatives = new HashMap();
      Map bundles = new HashMap();
      EdgeList hidden = new EdgeList();
      // The first edge seen between two nodes represents the bundle; later ones in either
      // direction are hidden from the core.
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // Self-loops form no bundles and stay visible.
        if (e.isSelfLoop()) {
          continue;
        }
        Object key = pairKey(e);
        Edge rep = (Edge) representatives.get(key);
        if (rep == null) {
          representatives.put(key, e);
        } else {
          YList bundle = (YList) bundles.get(rep);
          if (bundle == null) {
            bundle = new YList();
            bundles.put(rep, bundle);
          }
          bundle.add(e);
          hidden.add(e);
        }
      }
      // Hidden only after the scan, so the edge cursor is not disturbed while hiding.
      for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
        graph.hide(ec.edge());
      }
      doLayoutCore(graph);
      // Restored before routing; the core never saw these bundle members.
      for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
        graph.unhide(ec.edge());
      }
      for (Iterator it = bundles.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        routeBundle(graph, (Edge) entry.getKey(), (YList) entry.getValue());
      }
    }

    private static Object pairKey(Edge e) {
      Node s = e.source();
      Node t = e.target();
      // An ordered index pair, so A→B and B→A share a key; nodes 7 and 3 both give (3, 7).
      return s.index() < t.index() ? new YPoint(s.index(), t.index()) : new YPoint(t.index(), s.index());
    }

    /**
     * Copies the representative's path, shifted sideways by alternating multiples of the distance;
     * the shifted ends are kept inside their end nodes.
     */
    private static void routeBundle(LayoutGraph graph, Edge rep, YList others) {
      YPoint s = graph.getCenter(rep.source());
      YPoint t = graph.getCenter(rep.target());
      double dx = t.x - s.x;
      double dy = t.y - s.y;
      double len = Math.sqrt(dx * dx + dy * dy);
      // Unit normal of the center line; when the centers coincide, the shift falls back to
      // vertical (0, 1).
      double nx = len > 0 ? -dy / len : 0;
      double ny = len > 0 ? dx / len : 1;
      int i = 1;
      for (Iterator it = others.iterator(); it.hasNext(); i++) {
        Edge e = (Edge) it.next();
        // Shifts alternate sides and grow, using integer halving: i = 1, 2, 3, 4 give +10, -10,
        // +20, -20.
        double shift = ((i + 1) / 2) * DISTANCE * (i % 2 == 1 ? 1 : -1);
        YList path = new YList();
        // Reads the representative's path as the core left it.
        for (Iterator pit = graph.getPathList(rep).iterator(); pit.hasNext();) {
          YPoint p = (YPoint) pit.next();
          YPoint q = new YPoint(p.x + nx * shift, p.y + ny * shift);
          // The first point is held inside the source box and the last inside the target box; the
          // bends between them move freely.
          Node end = path.isEmpty() ? rep.source() : pit.hasNext() ? null : rep.target();
          if (end != null) {
            YRectangle r = graph.getRectangle(end);
            // Clamps into the node rectangle; for example, x = 130 with the box spanning 100 to
            // 120 becomes 120.
            q = new YPoint(Math.max(r.x, Math.min(r.x + r.width, q.x)), Math.max(r.y, Math.min(r.y + r.height, q.y)));
          }
          // An edge running opposite to the representative takes the points in reverse, each added
          // at the front.
          if (e.source() == rep.source()) {
            path.addLast(q);
          } else {
            path.addFirst(q);
          }
        }
        graph.setPath(e, path);
      }
    }
  }
}
