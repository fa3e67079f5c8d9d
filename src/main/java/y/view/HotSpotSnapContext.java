/*
 * Snaps the size and borders of nodes being resized in a view to the sizes and borders of other
 * visible nodes. initializeResize must run first. It stores the resized nodes and their bounds
 * provider, sorts the widths and heights of the fixed nodes into two skip lists of SnapEntry
 * buckets, and builds snap lines along those nodes' borders. Each adjustMouseCoordinates call
 * turns the mouse movement since the initial location into a tentative rectangle per resized node.
 * It gathers weighted candidates from equal sizes and nearby border lines and passes them to
 * processSnapResults. cleanUp drops this per-resize state.
 */
package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Node;
import y.geom.Geom;
import y.geom.YDimension;
import y.geom.YPoint;
import y.util.SkipList;

/**
 * Implementation of {@link SnapContext} that handles snapping 
 * while resizing {@link NodeRealizer node realizers} in a {@link Graph2DView}.
 */
public class HotSpotSnapContext extends AbstractSnapContext {

  /**
   * Nodes being resized, iterated on every adjustMouseCoordinates call; null until
   * initializeResize and after cleanUp.
   */
  private Collection resizedNodes;
  /**
   * Expected to return a Rectangle2D.Double per resized node; any other result type is skipped in
   * adjustMouseCoordinates.
   */
  private DataProvider nodeBounds;

  /**
   * Sorted ascending by width, each cell holding one SnapEntry that groups all fixed nodes sharing
   * exactly that width; empty means adjustMouseCoordinates returns the mouse point unchanged.
   */
  private SkipList widthEntries;
  /**
   * Border lines of the fixed nodes, matched against the edges of each tentative rectangle.
   */
  private List snapLines;
  /**
   * Same structure as widthEntries, keyed by node height.
   */
  private SkipList heightEntries;

  /**
   * Creates a new instance of <code>HotSpotSnapContext</code>.
   */
  public HotSpotSnapContext() {
    this(null);
  }

  /**
   * Creates a new instance of <code>HotSpotSnapContext</code> for
   * the specified view.
   * @param view the view to work on.
   */
  public HotSpotSnapContext(final Graph2DView view) {
    super(view);
  }

  /**
   * After this, adjustMouseCoordinates fails on the null entry lists until initializeResize is
   * called again.
   */
  public void cleanUp() {
    super.cleanUp();
    this.resizedNodes = null;
    this.widthEntries = null;
    this.heightEntries = null;
    this.nodeBounds = null;
    this.snapLines = null;
  }

  /**
   * Initializes the context for the specified nodes whose container rectangles
   * are retrievable by calling {@link DataProvider#get(Object)}
   * on the specified provider.
   * @param initialLocation specifies the location where the resize operation starts.
   * @param nodesToResize specifies the nodes of the rectangular bounds that are resized.
   * @param nodeBounds a data provider of rectangular {@link Node} bounds.
   */
  public void initializeResize(
          final YPoint initialLocation,
          final Collection nodesToResize,
          final DataProvider nodeBounds) {
    // Stored first because adjustMouseCoordinates measures every mouse delta from this point.
    setInitialCoordinates(initialLocation);
    final Graph2DView view = getView();
    initialize();

    this.resizedNodes = nodesToResize;
    this.nodeBounds = nodeBounds;
    this.heightEntries = new SkipList();
    this.widthEntries = new SkipList();

    // The set only removes duplicates so the list capacity equals the node count minus the
    // distinct resized nodes.
    final Set snapNodes = new HashSet(nodesToResize);
    final List otherNodes = new ArrayList(view.getGraph2D().N() - snapNodes.size());
    collectFixedNodes(nodesToResize, otherNodes);
    // Only nodes that collectFixedNodes put into otherNodes and that intersect the view contribute
    // sizes; nodes with equal width or height share one entry.
    for (Iterator it = otherNodes.iterator(); it.hasNext();) {
      final Node node = (Node) it.next();
      final NodeRealizer realizer = view.getGraph2D().getRealizer(node);
      if (intersectsView(realizer)) {
        addNodeToEntries(node, realizer.getWidth(), widthEntries);
        addNodeToEntries(node, realizer.getHeight(), heightEntries);
      }
    }
    // Built from the same fixed nodes, and addFixedSnapLines applies the same view check, so no
    // visible fixed node means no lines either.
    this.snapLines = getFixedSnapLines(otherNodes);
  }

  /**
   * Returns the list that contains the snap lines that belong to the given
   * node set that doesn't change their location while the other nodes are
   * adjusted.
   * @param fixedNodes specifies the nodes for which the snaplines are to be calculated.
   * @return the list that contains the snaplines that belong to the given node set.
   */
  protected List getFixedSnapLines(final Collection fixedNodes) {
    // A new list per call, ordered as fixedNodes iterates.
    final List snapLines = new ArrayList();
    for (Iterator it = fixedNodes.iterator(); it.hasNext();) {
      final Node fixedNode = (Node) it.next();
      addFixedSnapLines(fixedNode, snapLines);
    }
    return snapLines;
  }

  /**
   * Adds the snap lines for the {@link NodeRealizer} that is associated with
   * the given node to the snaplines list.
   * @param fixedNode The node the snaplines of which are to be added.
   * @param snapLines The list that contains the snaplines.
   * @see #getFixedSnapLines(Collection)
   */
  protected void addFixedSnapLines(final Node fixedNode, final Collection snapLines) {
    final NodeRealizer nodeRealizer = getView().getGraph2D().getRealizer(fixedNode);
    // Nodes outside the visible area contribute no lines.
    if (intersectsView(nodeRealizer)) {
      addFixedSnapLines(nodeRealizer, snapLines);
    }
  }

  /**
   * Adds the snap lines for the given node realizer to the snaplines list.
   * @param nr The node realizer the snaplines of which are to be added.
   * @param snapLines The list that contains the snaplines.
   * @see #getFixedSnapLines(Collection)
   */
  protected void addFixedSnapLines(final NodeRealizer nr, final Collection snapLines) {
    //snap lines at the top and bottom border
    final double centerX = nr.getCenterX();
    final double top = nr.getY();
    // Type 1 lines are later compared with a resized node's top edge and type 2 with its bottom
    // edge, so these two align tops and bottoms respectively.
    snapLines.add(new SnapLine((byte) 0, (byte) 1, new YPoint(centerX, top), null, 1.0));
    final double bottom = top + nr.getHeight();
    snapLines.add(new SnapLine((byte) 0, (byte) 2, new YPoint(centerX, bottom), null, 1.0));
    final double width = nr.getWidth();
    final double left = nr.getX();
    final double right = left + width;
    // These lines swap the types, so a resized bottom can meet this node's top and a resized top
    // its bottom, stacking nodes edge to edge; left and right bound the horizontal range in which
    // the line is accepted.
    snapLines.add(new SnapLine((byte) 0, (byte) 2, new YPoint(centerX, top), left, right, null, 1.0));
    snapLines.add(new SnapLine((byte) 0, (byte) 1, new YPoint(centerX, bottom), left, right, null, 1.0));

    //snap lines at the left and right border
    final double centerY = nr.getCenterY();
    // Orientation 1 lines have a fixed x; type 4 is compared with the resized left edge and type 8
    // with the right edge.
    snapLines.add(new SnapLine((byte) 1, (byte) 4, new YPoint(left, centerY), null, 1.0));
    snapLines.add(new SnapLine((byte) 1, (byte) 8, new YPoint(right, centerY), null, 1.0));
    // Same swap as above: a resized right edge can meet this left border and vice versa, limited
    // to the vertical span top to bottom.
    snapLines.add(new SnapLine((byte) 1, (byte) 8, new YPoint(left, centerY), top, bottom, null, 1.0));
    snapLines.add(new SnapLine((byte) 1, (byte) 4, new YPoint(right, centerY), top, bottom, null, 1.0));
  }

  /**
   * Inserts a node into the given collection of node coordinates.
   */
  private void addNodeToEntries(final Node n, final double coordinate, final SkipList entries) {
    // Keeps the list ascending with one SnapEntry per distinct coordinate; for example inserting a
    // second node of width 60 into entries 40 and 60 appends it to the existing 60 entry.
    SnapEntry entry = new SnapEntry(coordinate);
    SkipList.Cell predecessor = entries.findPredecessor(entry);

    // No predecessor means the list is empty or the coordinate belongs at or before the first
    // cell.
    if (predecessor == null) {
      if (entries.size() == 0) {
        entries.insertCell(entry);
        entry.nodes.add(n);
        return;
      }
      final SnapEntry first = (SnapEntry) entries.firstCell().getInfo();
      if (first.coordinate == coordinate) {
        first.nodes.add(n);
        return;
      }
      entries.insertBefore(entries.firstCell(), entry);
      entry.nodes.add(n);
      return;
    }

    // An equal coordinate is looked for only in the predecessor's successor; when found, the fresh
    // entry is dropped so the coordinate stays unique.
    if (predecessor.succ() == null || ((SnapEntry) predecessor.succ().getInfo()).coordinate != coordinate) {
      entries.insertAfter(predecessor, entry);
    } else {
      entry = (SnapEntry) predecessor.succ().getInfo();
    }
    entry.nodes.add(n);
  }

  /**
   * hotSpot follows the case comments below (0 to 7); the returned point is whatever
   * processSnapResults makes of the candidates.
   */
  public YPoint adjustMouseCoordinates(
          final YPoint newPoint,
          final byte hotSpot,
          final boolean keepAspectRatio,
          final boolean resizeSymmetric) {
    final YPoint click = getInitialCoordinates();

    // Called before the early returns, so every call starts from reset results.
    resetResults();
    if (widthEntries.size() == 0) {
      return newPoint;
    }
    // With a kept aspect ratio, corner drags return the raw point; border drags still snap.
    if (keepAspectRatio) {
      // corner hot spots
      switch (hotSpot) {
        case 0:
        case 2:
        case 3:
        case 5:
          return newPoint;
      }
    }

    // widthM maps horizontal mouse movement to width change, xOffsetM to left-edge movement and
    // xOffsetH to right-edge movement; e.g. left border, not symmetric, deltaX -10 gives width
    // +10, left -10, and right-edge lines ignored since xOffsetH is 0.
    final double deltaX = newPoint.x - click.x;
    final double deltaY = newPoint.y - click.y;
    double widthM, heightM, xOffsetM, yOffsetM, xOffsetH, yOffsetH;
    switch (hotSpot) {
      case 0:
        // top left corner
        widthM = -1.0;
        heightM = -1.0;
        xOffsetM = 1.0;
        yOffsetM = 1.0;
        xOffsetH = resizeSymmetric ? -1.0 : 0.0;
        yOffsetH = resizeSymmetric ? -1.0 : 0.0;
        break;
      case 1:
        // top border
        widthM = 0.0;
        heightM = -1.0;
        xOffsetM = 0.0;
        yOffsetM = 1.0;
        xOffsetH = 0.0;
        yOffsetH = resizeSymmetric ? -1.0 : 0.0;
        break;
      case 2:
        // top right corner
        widthM = 1.0;
        heightM = -1.0;
        xOffsetM = resizeSymmetric ? -1.0 : 0.0;
        yOffsetM = 1.0;
        xOffsetH = 1.0;
        yOffsetH = resizeSymmetric ? -1.0 : 0.0;
        break;
      case 3:
        // bottom left corner
        widthM = -1.0;
        heightM = 1.0;
        xOffsetM = 1.0;
        yOffsetM = resizeSymmetric ? -1.0 : 0.0;
        xOffsetH = resizeSymmetric ? -1.0 : 0.0;
        yOffsetH = 1.0;
        break;
      case 4:
        // bottom border
        widthM = 0.0;
        heightM = 1.0;
        xOffsetM = 0.0;
        yOffsetM = resizeSymmetric ? -1.0 : 0.0;
        xOffsetH = 0.0;
        yOffsetH = 1.0;
        break;
      case 5:
        // bottom right corner
        widthM = 1.0;
        heightM = 1.0;
        xOffsetM = resizeSymmetric ? -1.0 : 0.0;
        yOffsetM = resizeSymmetric ? -1.0 : 0.0;
        xOffsetH = 1.0;
        yOffsetH = 1.0;
        break;
      case 6:
        // left border
        widthM = -1.0;
        heightM = 0.0;
        xOffsetM = 1.0;
        yOffsetM = 0.0;
        xOffsetH = resizeSymmetric ? -1.0 : 0.0;
        yOffsetH = 0.0;
        break;
      case 7:
        // right border
        widthM = 1.0;
        heightM = 0.0;
        xOffsetM = resizeSymmetric ? -1.0 : 0.0;
        yOffsetM = 0.0;
        xOffsetH = 1.0;
        yOffsetH = 0.0;
        break;
      default:
        widthM = 0.0;
        heightM = 0.0;
        xOffsetM = 0.0;
        yOffsetM = 0.0;
        xOffsetH = 0.0;
        yOffsetH = 0.0;
    }

    // Symmetric resizing moves both opposite edges, so size changes twice as fast: dragging the
    // right border 10 right moves left by -10 and grows width by 20.
    if (resizeSymmetric) {
      widthM *= 2;
      heightM *= 2;
    }

    final double widthDelta = deltaX * widthM;
    final double heightDelta = deltaY * heightM;
    final double xOffset = deltaX * xOffsetM;
    final double yOffset = deltaY * yOffsetM;

    final List snapResults = new ArrayList(5);
    // The snap distance is in view units; dividing by zoom gives world units, e.g. 10 at zoom 2
    // becomes 5.
    final double maxDelta = getSnapDistance() / getView().getZoom();

    for (final Iterator it = resizedNodes.iterator(); it.hasNext();) {
      final Node node = (Node) it.next();
      final Rectangle2D.Double bounds;
      // Nodes whose bounds are null, cannot be fetched, or are not Rectangle2D.Double are skipped.
      try {
        bounds = (Rectangle2D.Double) nodeBounds.get(node);
        if (bounds == null) {
          continue;
        }
      } catch (Exception e) {
        //skip nodes whose bounds cannot be retrieved
        continue;
      }
      double left = bounds.getX() + xOffset;
      double width = bounds.width + widthDelta;
      double right = left + width;
      double top = bounds.getY() + yOffset;
      double height = bounds.height + heightDelta;
      double bottom = top + height;
      final NodeRealizer nr = getView().getGraph2D().getRealizer(node);
      final SizeConstraintProvider sizeConstraintProvider = nr.getSizeConstraintProvider();
      if (sizeConstraintProvider != null) {
        final YDimension minimumSize = sizeConstraintProvider.getMinimumSize();
        if (minimumSize != null) {
          // Near a size limit the dimension's multipliers are zeroed, disabling size and edge
          // snapping in that direction; e.g. minimum width 30, maxDelta 5, tentative width 33: 28
          // is below 30, so no horizontal snapping.
          if (width - maxDelta < minimumSize.width) {
            widthM = xOffsetM = xOffsetH = 0.0;
          }
          if (height - maxDelta < minimumSize.height) {
            heightM = yOffsetM = yOffsetH = 0.0;
          }
        }
        final YDimension maximumSize = sizeConstraintProvider.getMaximumSize();
        if (maximumSize != null) {
          if (width + maxDelta > maximumSize.width) {
            widthM = xOffsetM = xOffsetH = 0.0;
          }
          if (height + maxDelta > maximumSize.height) {
            heightM = yOffsetM = yOffsetH = 0.0;
          }
        }

      }

      if (widthM != 0.0) {
        // 1 / widthM turns a width difference back into mouse movement; symmetric left border has
        // widthM -2, so a needed width change of +6 moves the mouse x by -3.
        final SnapResult sr = computeSnapResult(node, 1 / widthM, width, widthEntries, newPoint.x, true);
        if (sr.getWeight() > 0) {
          snapResults.add(sr);
        }
      }

      if (heightM != 0.0) {
        final SnapResult sr = computeSnapResult(node, 1 / heightM, height, heightEntries, newPoint.y, false);
        if (sr.getWeight() > 0) {
          snapResults.add(sr);
        }
      }

      for (final Iterator it2 = snapLines.iterator(); it2.hasNext();) {
        final SnapLine snapLine = (SnapLine) it2.next();
        // orientation 1: snap lines with a fixed x coordinate
        if (snapLine.getOrientation() == 1) {
          // Needs a moving left edge and a line span that overlaps the tentative top to bottom
          // range.
          if (snapLine.getSnapType() == 4) {
            if (xOffsetM != 0.0 &&
                    snapLine.getFrom() < bottom && snapLine.getTo() > top) {
              final double delta = snapLine.getCoordinates().x - left;
              if (Math.abs(delta) < maxDelta) {
                snapResults.add(SnapResult.createOrthogonalSnapResult(maxDelta - Math.abs(delta), snapLine, true, newPoint.x + delta * xOffsetM));
              }
            }
          }
          if (snapLine.getSnapType() == 8) {
            if (xOffsetH != 0.0 &&
                    snapLine.getFrom() < bottom && snapLine.getTo() > top) {
              final double delta = snapLine.getCoordinates().x - right;
              if (Math.abs(delta) < maxDelta) {
                snapResults.add(SnapResult.createOrthogonalSnapResult(maxDelta - Math.abs(delta), snapLine, true, newPoint.x + delta * xOffsetH));
              }
            }
          }
          // Fixed-x lines are done here; the checks below are for lines with a fixed y.
          continue;
        }
        if (snapLine.getSnapType() == 1) {
          if (yOffsetM != 0.0 &&
                  snapLine.getFrom() < right && snapLine.getTo() > left) {
            final double delta = snapLine.getCoordinates().y - top;
            if (Math.abs(delta) < maxDelta) {
              snapResults.add(SnapResult.createOrthogonalSnapResult(maxDelta - Math.abs(delta), snapLine, false, newPoint.y + delta * yOffsetM));
            }
          }
        }
        if (snapLine.getSnapType() == 2) {
          if (yOffsetH != 0.0 &&
                  snapLine.getFrom() < right && snapLine.getTo() > left) {
            final double delta = snapLine.getCoordinates().y - bottom;
            if (Math.abs(delta) < maxDelta) {
              snapResults.add(SnapResult.createOrthogonalSnapResult(maxDelta - Math.abs(delta), snapLine, false, newPoint.y + delta * yOffsetH));
            }
          }
        }
      }
    }
    // Candidates from all resized nodes are judged together against the unsnapped point.
    return processSnapResults(snapResults, newPoint);
  }

  /**
   * coordinate is the tentative width or height; the result moves initialCoordinate, the mouse
   * coordinate, by the size difference scaled by movementFactor.
   */
  private SnapResult computeSnapResult(final Node contextNode,
                                    final double movementFactor,
                                    final double coordinate,
                                    final SkipList entries,
                                    final double initialCoordinate,
                                    final boolean horizontalSnap) {
    final double maxDelta = (getSnapDistance() / getView().getZoom());

    //Determine the node size that is closest to the new node size
    final SkipList.Cell predecessor = entries.findPredecessor(new SnapEntry(coordinate));
    final SkipList.Cell successor;
    // Without a predecessor the first cell is the only neighbour above the size.
    if (predecessor != null) {
        successor = predecessor.succ();
    } else {
        successor = entries.firstCell();
    }

    // Signed deltas; a missing neighbour gets infinity so it never falls within maxDelta.
    final double predecessorDelta = predecessor != null
            ? ((SnapEntry) predecessor.getInfo()).coordinate - coordinate : Double.POSITIVE_INFINITY;

    final double successorDelta = successor != null
            ? ((SnapEntry) successor.getInfo()).coordinate - coordinate : Double.POSITIVE_INFINITY;
    final double effectiveDelta;
    final SnapEntry snapEntry;
    // The nearer neighbour wins and ties go to the predecessor; sizes 48 and 53, tentative 50,
    // maxDelta 5 give deltas -2 and 3, so 48 is chosen.
    if (Math.abs(predecessorDelta) < maxDelta) {
      if (Math.abs(successorDelta) < Math.abs(predecessorDelta)) {
        effectiveDelta = successorDelta * movementFactor;
        snapEntry = (SnapEntry)successor.getInfo();
      } else {
        effectiveDelta = predecessorDelta * movementFactor;
        snapEntry = (SnapEntry)predecessor.getInfo();
      }
    } else if (Math.abs(successorDelta) < maxDelta) {
      effectiveDelta = successorDelta * movementFactor;
      snapEntry = (SnapEntry)successor.getInfo();
    } else {
      return SnapResult.NULL_RESULT;
    }

    //provide SnapResult for closest size
    final double weight = effectiveDelta != 0.0 ? 1 / (1 + Math.abs(effectiveDelta)) : 1.0;
    final Drawable snapLine = new Drawable() {
        public void paint(final Graphics2D gfx) {
          final Graph2D graph = getView().getGraph2D();
          gfx.setColor(Color.lightGray);
          for (final Iterator entryIterator = snapEntry.nodes.iterator(); entryIterator.hasNext();) {
            final Node snapNode = (Node) entryIterator.next();
            paintSnapLine(gfx, graph, snapNode, horizontalSnap);
          }
          paintSnapLine(gfx, graph, contextNode, horizontalSnap);
        }

        private void paintSnapLine(final Graphics2D gfx, final Graph2D graph, final Node node, final boolean horizontal) {
          final NodeRealizer nodeRealizer = graph.getRealizer(node);
          if (horizontal) {
            drawLine(gfx, nodeRealizer.getX(), nodeRealizer.getY() - 5,
                    nodeRealizer.getX() + nodeRealizer.getWidth(), nodeRealizer.getY() - 5);
          } else {
            drawLine(gfx, nodeRealizer.getX() - 5, nodeRealizer.getY(),
                    nodeRealizer.getX() - 5, nodeRealizer.getY() + nodeRealizer.getHeight());
          }
        }

        public Rectangle getBounds() {
          final Graph2D graph = getView().getGraph2D();
          // Negative width and height serve as the starting value for the union below.
          final Rectangle2D bounds = new Rectangle2D.Double(0d, 0d, -1d, -1d);
          for (final Iterator entryIterator = snapEntry.nodes.iterator(); entryIterator.hasNext();) {
            final Node snapNode = (Node) entryIterator.next();
            Geom.calcUnion(bounds, getSnapLineBounds(graph, snapNode, horizontalSnap), bounds);
          }
          Geom.calcUnion(bounds, getSnapLineBounds(graph, contextNode, horizontalSnap), bounds);
          return bounds.getBounds();
        }
      };

    // The target mouse coordinate is the current one shifted by the scaled size difference.
    return SnapResult.createOrthogonalSnapResult(weight, snapLine, horizontalSnap, initialCoordinate + effectiveDelta);
  }

  /**
   * A box from 15 units before to 10 units past the node's top or left edge encloses the marker
   * drawn 5 units outside it.
   */
  private Rectangle2D getSnapLineBounds(final Graph2D graph, final Node node, final boolean horizontal) {
    final NodeRealizer nodeRealizer = graph.getRealizer(node);
    final Line2D.Double snapLineRect;
    if (horizontal) {
      snapLineRect = new Line2D.Double(
              nodeRealizer.getX(), nodeRealizer.getY() - 15,
              nodeRealizer.getX() + nodeRealizer.getWidth(),
              nodeRealizer.getY() + 10);
    } else {
      snapLineRect = new Line2D.Double(
              nodeRealizer.getX() - 15, nodeRealizer.getY(),
              nodeRealizer.getX() + 10,
              nodeRealizer.getY() + nodeRealizer.getHeight());
    }
    return snapLineRect.getBounds2D(); 
  }

  /**
   * Bucket of fixed nodes sharing one size, ordered by size in the skip lists.
   */
  private static final class SnapEntry implements Comparable {
    final double coordinate;
    final ArrayList nodes = new ArrayList();

    SnapEntry(final double coordinate) {
      this.coordinate = coordinate;
    }

    public int compareTo(final Object o) {
      final SnapEntry snapEntry = (SnapEntry) o;
      final double delta = coordinate - snapEntry.coordinate;
      // Returns 0 only for equal sizes; NaN compares as 0 with every entry.
      return delta > 0 ? 1 : delta < 0 ? -1 : 0;
    }

    /**
     * Lists the grouped nodes and labels the coordinate as size.
     */
    public String toString() {
      final StringBuffer buffer = new StringBuffer();
      buffer.append("Entry{").append("nodes=").append(nodes).append(", ").append("size=").append(coordinate).append('}');
      return buffer.toString();
    }
  }
}
