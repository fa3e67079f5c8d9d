package y.layout.hierarchic.incremental;

import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YInsets;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.DataProviderAdapter;
import y.util.GraphHider;

/**
 * Arranges the top-level group nodes of a grouped graph as swim lanes
 * (left to right).
 * <p/>
 * Each top-level group becomes a swim lane for the core layouter via
 * {@link IncrementalHierarchicLayouter#SWIMLANE_DESCRIPTOR_DPKEY}; the group
 * nodes themselves are hidden during the core layout and afterwards resized
 * to cover their lane.
 * <p/>
 * This stage relies on the {@link GroupingKeys} data providers.
 *
 * @see #doLayout(LayoutGraph)
 * @see #canLayout(LayoutGraph)
 * @see #getCoreLayouter()
 */
public class TopLevelGroupToSwimlaneStage extends AbstractLayoutStage {
  private boolean fromSketchSwimlaneOrderingEnabled;
  private double spacing;

  /**
   * Gets the horizontal spacing between two top-level groups.
   * It is added to the right inset of each lane.
   * <p/>
   * The default value is 0.
   * @return the spacing between two top-level groups
   */
  public double getSpacing() {
    return spacing;
  }

  /**
   * Sets the horizontal spacing between two top-level groups.
   * @see #getSpacing()
   */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * Whether the order of the swim lanes is taken from the current positions
   * of the top-level groups.
   * <p/>
   * The default value is <code>false</code>.
   * @return <code>true</code> if a sketch-driven order of swim lanes is
   * enabled, otherwise <code>false</code>
   * @see #setFromSketchSwimlaneOrderingEnabled(boolean)
   */
  public boolean isFromSketchSwimlaneOrderingEnabled() {
    return fromSketchSwimlaneOrderingEnabled;
  }

  /**
   * Specifies whether the order of the swim lanes is taken from the current
   * positions of the top-level groups.
   * @param value <code>true</code> to enable a sketch-driven order of swim
   * lanes, otherwise <code>false</code>
   * @see #isFromSketchSwimlaneOrderingEnabled()
   */
  public void setFromSketchSwimlaneOrderingEnabled(boolean value) {
    this.fromSketchSwimlaneOrderingEnabled = value;
  }
  
  public boolean canLayout(final LayoutGraph graph) {
    return getCoreLayouter() != null && getCoreLayouter().canLayout(graph);
  }

  /**
   * Assigns the content of each top-level group to a swim lane, applies the
   * core layout and finally places the top-level group nodes on their lanes.
   * <p/>
   * If grouping information is missing, the core layout is applied directly.
   * If the graph consists of top-level groups only, these are placed next to
   * each other with the configured spacing and the core layout is not applied.
   * @param graph the graph to be laid out
   */
  public void doLayout(final LayoutGraph graph) {
    // An empty graph has nothing to lay out, and the core layouter is not called at all.
    if(graph.isEmpty()) return;

    final DataProvider groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    final DataProvider idDP = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    final DataProvider parentIdDP = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);

    // without grouping information the core layout is applied directly
    if(groupDP == null
            || idDP == null
            || parentIdDP == null) {
      // All three grouping providers are needed to find top-level groups, so if any one is missing
      // the graph is laid out without swim lanes.
      getCoreLayouter().doLayout(graph);
      return;
    }

    final HashSet nodeIds = new HashSet();
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
      // A node is top-level only if its parent id is absent from this set. That includes a null
      // parent id, unless some node itself has a null id.
      nodeIds.add(idDP.get(nc.node()));
    }

    // determine top-level groups
   
    final NodeList roots = new NodeList();
    final Map descriptorMap = new HashMap();
    final Map id2Node = new HashMap();

    int rootIndex = 0;

    // determine nodes and id map
    final DataProvider insetsDP = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
      Node node = nc.node();
      id2Node.put(idDP.get(node), node);
      // Only group nodes whose parent id matches no node in the graph become roots; a plain node
      // with such a parent id gets no lane of its own.
      if(groupDP.getBool(node) && !nodeIds.contains(parentIdDP.get(node))) {
        if(!roots.contains(node)) {
          roots.add(node);
          // initialize root order key
          RootOrderKey key = new RootOrderKey(graph, node, rootIndex++);
          // Each root's lane key is ordered by the root's current x-center, and its creation index
          // breaks ties.
          LaneInsetDescriptor d = new LaneInsetDescriptor(key);
          d.setRightLaneInset(0.0);
          d.setLeftLaneInset(0.0);
          if(insetsDP != null) {
            Object o = insetsDP.get(node);
            // Only the left and right insets set the lane's margins. Any other insets type, or
            // none, leaves them at 0.
            if(o instanceof Insets) {
              Insets insets = (Insets) o;
              d.setLeftLaneInset(insets.left);
              d.setRightLaneInset(insets.right);
            } else if(o instanceof YInsets) {
              YInsets insets = (YInsets) o;
              d.setLeftLaneInset(insets.left);
              d.setRightLaneInset(insets.right);
            }
          }
          // remember the insets before the spacing is added
          d.originalLeftInset = d.getLeftLaneInset();
          // The original insets are kept so that the later resize can subtract exactly what this
          // stage added: the spacing plus any room reserved for empty neighbors.
          d.originalRightInset = d.getRightLaneInset();
          d.setRightLaneInset(d.getRightLaneInset() + spacing);
          // Lane indices are fixed only in from-sketch mode, so that the sketch order of the
          // groups is kept.
          d.setIndexFixed(fromSketchSwimlaneOrderingEnabled);
          descriptorMap.put(node, d);
        }
      }
    }

    // temporarily hide root groups
    final GraphHider hider = new GraphHider(graph);
    
    // orders top level groups by the order of their lane descriptors
    Comparator comparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        // Sorts roots by comparing their descriptors. Every node passed in must be a root,
        // otherwise the map lookup gives null and the cast fails.
        return ((Comparable) descriptorMap.get(o1)).compareTo(descriptorMap.get(o2));
      }
    };

    // Hiding the roots also hides their edges, and the paths of those edges are reset because they
    // would no longer match after the roots move.
    hider.hide(roots);
    // reset paths of connecting edges
    for ( EdgeCursor ec = hider.hiddenEdges(); ec.ok(); ec.next() ) {
      LayoutTool.resetPath(graph, ec.edge());
    }
    // If only roots were present, the graph is empty now, and the code at the end places the
    // groups left to right.
    if ( !graph.isEmpty() ) {
      // lane for the nodes that do not belong to any top-level group
      RootOrderKey key = new RootOrderKey(graph, null, ++rootIndex);
      SwimLaneDescriptor d = new SwimLaneDescriptor(key);
      d.setIndexFixed(false);
      d.setLeftLaneInset(0.0);
      d.setRightLaneInset(spacing);

      // children of top-level groups get the parent of that group instead
      DataProviderAdapter parentDP = new DataProviderAdapter() {
        public Object get(Object node) {
          Object parentId = parentIdDP.get(node);
          Object parent = id2Node.get(parentId);
          // Direct children of a hidden root report the root's own parent id. That id is not a
          // node in the graph, so the core layouter treats these children as top-level.
          return roots.contains(parent) ? parentIdDP.get(parent) : parentId;
        }
      };
      graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentDP);

      // temporarily assign swim lanes
      NodeMap swimlaneNodeMap = graph.createNodeMap();

      Set assignedRoots = new HashSet();
      Node node;
      for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
        node = nc.node();
        Object id = parentIdDP.get(node);
        do {
          // Walks up the parent ids until it either leaves the graph, meaning the node belongs to
          // no top-level group, or reaches a root. This only ends if the parent chain is free of
          // cycles.
          if(!nodeIds.contains(id)) {
            // node outside of all top-level groups
            swimlaneNodeMap.set(node, d);
            break;
          }
          Object parent = id2Node.get(id);
          if(roots.contains(parent)) {
            swimlaneNodeMap.set(node, descriptorMap.get(parent));
            assignedRoots.add(parent);
            break;
          }
          id = parentIdDP.get(parent);
        } while (true);
      }

      // for from sketch ordering, reserve room in the neighboring lanes for
      // top-level groups without assigned content
      if(!(assignedRoots.size() == roots.size())) {
        if(fromSketchSwimlaneOrderingEnabled) {
          double actualOffset = 0;
          SwimLaneDescriptor lastLane = null;
          roots.sort(comparator);
          for ( NodeCursor nc = roots.nodes(); nc.ok(); nc.next() ) {
            Node n = nc.node();
            SwimLaneDescriptor sld = (SwimLaneDescriptor) descriptorMap.get(n);
            if(!assignedRoots.contains(n)) {
              double offset = graph.getLayout(n).getWidth();
              if(lastLane == null) {
                // A run of empty roots before the first filled lane is collected here and later
                // added to that lane's left inset.
                actualOffset += offset + spacing;
              } else {
                lastLane.setRightLaneInset(lastLane.getRightLaneInset()
                                                   + offset
                                                   + spacing);
              }
            } else {
              sld.setLeftLaneInset(sld.getLeftLaneInset() + actualOffset);
              actualOffset = 0;
              lastLane = sld;
            }
          }
        }
      }

      DataProvider oldSwimlanes = graph.getDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY);
      if(oldSwimlanes != null) {
        // A swim lane provider the caller had already registered is removed for the duration of
        // the core layout and put back afterwards.
        graph.removeDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY);
      }
      graph.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, swimlaneNodeMap);

      // core layout
      getCoreLayouter().doLayout(graph);

      // restore DPs
      graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIdDP);

      graph.removeDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY);
      if(oldSwimlanes != null) {
        graph.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, oldSwimlanes);
      }
      graph.disposeNodeMap(swimlaneNodeMap);

      Rectangle bounds = graph.getBoundingBox();
      hider.unhideAll();
      // determine vertical extent of the lanes
      double y = bounds.y;
      // each lane's height is taken as bottom - y
      double bottom = bounds.y + bounds.height;

      // whether the lanes left of the current one have already been placed
      boolean fixedLeft = false;
      if(insetsDP != null) {
        for(NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
          Object insetsObj = insetsDP.get(nc.node());
          if(insetsObj instanceof Insets) {
            Insets insets = (Insets) insetsObj;
            y = Math.min(bounds.y - insets.top, y);
            bottom = Math.max(bounds.y + bounds.height + insets.bottom, bottom);
          }
        }
      } else {
        // Without insets data, the lanes are extended by 10 above and below the bounds of their
        // content.
        y -= 10;
        bottom += 10;
      }

      double xOffset = Double.NaN;
      // the lane of the ungrouped nodes counts too: it may lie right of the group lanes
      double rightX = d.getComputedLaneIndex() < 0 ? -Double.MAX_VALUE
          : d.getComputedLanePosition() + d.getComputedLaneWidth();
      if(assignedRoots.isEmpty()) {
        // If no root received content, only the ungrouped lane exists, so the empty roots are
        // placed to the right of it.
        fixedLeft = true;
        xOffset = d.getComputedLanePosition() + d.getComputedLaneWidth();
        rightX = xOffset;
      }

      for ( NodeCursor nc = roots.nodes(); nc.ok(); nc.next() ) {
        node = nc.node();
        d = (SwimLaneDescriptor) descriptorMap.get(node);
        NodeLayout layout = graph.getNodeLayout(node);

        int index = d.getComputedLaneIndex();
        if(index >= 0) {
          // apply position and width
          double additionalLeftInset = 0.0;
          double additionalRightInset = 0.0;
          if(d instanceof LaneInsetDescriptor) {
            LaneInsetDescriptor lid = (LaneInsetDescriptor)d;
            additionalLeftInset = d.getLeftLaneInset() - lid.originalLeftInset;
            additionalRightInset = d.getRightLaneInset() - lid.originalRightInset;
          }
          // Subtracting the added insets leaves the group covering its own lane only. For example,
          // a computed width of 300 with spacing 20 on the right gives a width of 280.
          layout.setSize(d.getComputedLaneWidth() - (additionalLeftInset + additionalRightInset), bottom - y);
          layout.setLocation(d.getComputedLanePosition() + additionalLeftInset, y);
          xOffset = layout.getX() + layout.getWidth();
          rightX = Math.max(xOffset, rightX);

          // place the preceding roots to the left of the first lane
          if(!fixedLeft && fromSketchSwimlaneOrderingEnabled) {
            double x = layout.getX();
            NodeCursor nc2 = roots.nodes();
            for ( ; nc2.ok(); nc2.next() ) {
              Object leftRoot = nc2.current();
              if(leftRoot == node) {
                break;
              }
            }
            // reverse iteration over previous nodes
            for ( nc2.prev(); nc2.ok(); nc2.prev() ) {
              NodeLayout l2 = graph.getNodeLayout(nc2.node());
              l2.setSize(l2.getWidth(), bottom - y);
              l2.setLocation(x - l2.getWidth() - spacing, y);
              x -= l2.getWidth() + spacing;
            }
          }
          // avoid adjusting left nodes
          fixedLeft = true;
        } else if(fixedLeft && fromSketchSwimlaneOrderingEnabled) {
          // place roots without lane to the right of the previous one
          double w = layout.getWidth();
          layout.setSize(w, bottom - y);
          layout.setLocation(xOffset + spacing, y);
          xOffset = layout.getX() + layout.getWidth();
        }
      }

      if(fromSketchSwimlaneOrderingEnabled) {
        return; // ready
      }

      // place roots without lane to the right of all lanes
      double xpos = rightX;
      d = null;
      node = null;
      boolean onlyUpdateRight = false;
      NodeCursor nc = roots.nodes();
      while (true) {
        if(onlyUpdateRight) {
          // In normal mode, roots without a lane index are placed one after another to the right
          // of the rightmost lane.
          if(d.getComputedLaneIndex() < 0) {
            NodeLayout layout = graph.getNodeLayout(node);
            layout.setSize(layout.getWidth(), bottom - y);
            layout.setLocation(xpos + spacing, y);
            xpos = layout.getX() + layout.getWidth();
          }
          nc.next();
          onlyUpdateRight = false;
        }
        else {
          if(nc.ok()) {
            node = nc.node();
            d = (SwimLaneDescriptor) descriptorMap.get(node);
            onlyUpdateRight = true;
          }
          else {
            return;
          }
        }
      }
    }
    // This is reached only when no nodes other than the top-level groups exist.
    hider.unhideAll();

    // the graph consists of top-level groups only:
    // place them left to right with the height of the highest one
    
    if(fromSketchSwimlaneOrderingEnabled) {
      roots.sort(comparator);
    }
    double height = 0;
    for ( NodeCursor nc = roots.nodes(); nc.ok(); nc.next() ) {
      NodeLayout layout = graph.getLayout(nc.node());
      height = Math.max(height, layout.getHeight());
    }

    // apply layout
    double xpos = 0;
    for ( NodeCursor nc = roots.nodes(); nc.ok(); nc.next() ) {
      NodeLayout layout = graph.getLayout(nc.node());
      layout.setSize(layout.getWidth(), height);
      layout.setLocation(xpos, 0);
      xpos += layout.getWidth() + spacing;
    }
  }


  /**
   * Compares top-level groups by the horizontal center of their node layouts,
   * ties are broken by the index. A key without node is less than every other
   * key.
   */
  private static class RootOrderKey implements Comparable {
    private final LayoutGraph graph;
    private final Node node;
    private int index;

    public RootOrderKey(LayoutGraph graph, Node node, int index) {
      this.graph = graph;
      this.node = node;
      this.index = index;
    }

    public int compareTo(Object o) {
      RootOrderKey other = (RootOrderKey) o;
      if(node == null) {
        // The ungrouped lane's key sorts before every root key and equals only itself.
        return o == this ? 0 : -1;
      } else if(other.node == null) {
        return 1;
      }
      NodeLayout l1 = graph.getLayout(node);
      NodeLayout l2 = graph.getLayout(other.node);
      double d = (l1.getX() + l1.getWidth() * 0.5 - (l2.getX() + l2.getWidth() * 0.5));
      // Equal centers are ordered by the creation index, so two different roots never compare as
      // equal.
      return  d< 0 ? -1 : d > 0 ? 1 : index - other.index;
    }
  }

  /**
   * Swim lane descriptor that remembers the insets of the top-level group.
   */
  private static class LaneInsetDescriptor extends SwimLaneDescriptor {
    double originalLeftInset;
    double originalRightInset;

    private LaneInsetDescriptor(Comparable key) {
      super(key);
    }
  }
}
