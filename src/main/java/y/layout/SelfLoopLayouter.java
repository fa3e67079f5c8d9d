/*
 * Lays out self-loops, the edges whose source and target are the same node, as a layout stage
 * around an optional core layouter. When a core is set, doLayout hides every self-loop, runs the
 * core on the rest of the graph, restores the loops and then routes them. Each routed loop is
 * drawn as a nested orthogonal or rounded path beside one node corner, by default the corner used
 * by the fewest other edges. Self-loops may instead keep their current route, marked per edge
 * through a data provider or all at once by a flag; they are then shifted along with their node.
 * hiddenSelfLoops is shared by the hide and restore steps, and originalCenters lives from the
 * start of doLayout until its end.
 */
package y.layout;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;

public class SelfLoopLayouter extends AbstractLayoutStage {
   /**
    * Key of an optional edge data provider; an edge whose boolean value is true keeps its current
    * self-loop route, which is only shifted with its node instead of being rerouted.
    */
   public static final Object KEEP_SELF_LOOP_LAYOUT_DPKEY = "y.layout.SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_DPKEY";
   public static final byte STYLE_ORTHOGONAL = 0;
   public static final byte STYLE_ROUNDED = 1;
   private byte layoutStyle;
   private boolean smartSelfloopPlacement;
   /**
    * Gap between neighbouring nested loops; it also caps how far apart their ends sit along the
    * node border.
    */
   private double lineDistance;
   /**
    * Number of points that replace each bend of a rounded loop; a value below 2 keeps the sharp
    * bend point instead of an arc.
    */
   private int cornerApproximationPointsCount;
   /**
    * Target length of one arc step, used to derive the step count of an arc from its radius.
    */
   private static final double arcSegmentLength = 5.0D;
   /**
    * Node centers recorded before the core layout, keyed by node; non-null only while doLayout
    * runs with kept self-loops, and also used as the signal that keeping is active.
    */
   private Map originalCenters;
   /**
    * Stack of the self-loops hidden from the core layouter; hideSelfLoops fills it and
    * restoreSelfLoops empties it, so the two calls must come in pairs.
    */
   private EdgeList hiddenSelfLoops;
   /**
    * The four corner codes 0 to 3 serve both as indexes into the per-corner edge counts and as
    * selectors of the quarter circle an arc covers.
    */
   private int cornerNorthEast;
   private int cornerNorthWest;
   private int cornerSouthWest;
   private int cornerSouthEast;
   /**
    * When true no self-loop is rerouted; every self-loop only moves with its node.
    */
   private boolean keepAllSelfloopLayouts;
   /**
    * Distance from the node border to the innermost orthogonal loop, and the smallest reach used
    * for rounded loops.
    */
   private static final double loopExtent = 15.0D;

   /**
    * Defaults give orthogonal loops 5 apart with smart corner choice on and two points per rounded
    * bend.
    */
   public SelfLoopLayouter() {
      this.layoutStyle = STYLE_ORTHOGONAL;
      this.smartSelfloopPlacement = true;
      this.lineDistance = 5.0D;
      this.cornerApproximationPointsCount = 2;
      this.cornerNorthEast = 0;
      this.cornerNorthWest = 1;
      this.cornerSouthWest = 2;
      this.cornerSouthEast = 3;
      this.hiddenSelfLoops = new EdgeList();
   }

   public SelfLoopLayouter(Layouter core) {
      this();
      this.setCoreLayouter(core);
   }

   public int getCornerApproximationPointsCount() {
      return this.cornerApproximationPointsCount;
   }

   public void setCornerApproximationPointsCount(int cornerApproximationPointsCount) {
      this.cornerApproximationPointsCount = cornerApproximationPointsCount;
   }

   public void setLineDistance(double lineDistance) {
      this.lineDistance = lineDistance;
   }

   public double getLineDistance() {
      return this.lineDistance;
   }

   public boolean isSmartSelfloopPlacementEnabled() {
      return this.smartSelfloopPlacement;
   }

   public void setSmartSelfloopPlacementEnabled(boolean smartSelfloopPlacement) {
      this.smartSelfloopPlacement = smartSelfloopPlacement;
   }

   public byte getLayoutStyle() {
      return this.layoutStyle;
   }

   public void setLayoutStyle(byte layoutStyle) {
      this.layoutStyle = layoutStyle;
   }

   /**
    * Centers are recorded first so kept loops can later be shifted by how far the core moved their
    * node; originalCenters is cleared at the end so later calls see no keeping state.
    */
   public void doLayout(LayoutGraph graph) {
      boolean halt = LayoutGraph.z;
      // Keeping is active when the data provider is registered or the keep-all flag is set.
      if (graph.getDataProvider(KEEP_SELF_LOOP_LAYOUT_DPKEY) != null || this.keepAllSelfloopLayouts) {
         this.originalCenters = new HashMap();
         NodeCursor nc = graph.nodes();

         while(nc.ok()) {
            this.originalCenters.put(nc.node(), graph.getCenter(nc.node()));
            nc.next();
            if (halt) {
               this.layoutSelfLoops(graph);
               this.originalCenters = null;
               return;
            }
         }
      }

      // Self-loops are hidden so the core layouter never sees them, then unhidden before routing
      // so layoutSelfLoops can set their paths.
      if (this.getCoreLayouter() != null) {
         this.hideSelfLoops(graph);
         this.doLayoutCore(graph);
         this.restoreSelfLoops(graph);
         this.layoutSelfLoops(graph);
         if (!halt) {
            this.originalCenters = null;
            return;
         }
      }

      // Without a core layouter the nodes stay where they are and only the self-loops are routed.
      this.layoutSelfLoops(graph);
      this.originalCenters = null;
   }

   /**
    * Returns the smallest axis-aligned rectangle holding every point of the list; the first point
    * seeds the bounds, so the list must not be empty.
    */
   private YRectangle boundingBox(YList list) {
      boolean halt = LayoutGraph.z;
      YPoint startPoint = (YPoint)list.first();
      double minX = startPoint.getX();
      double maxX = startPoint.getX();
      double minY = startPoint.getY();
      double maxY = startPoint.getY();
      YCursor c = list.cursor();

      while(c.ok()) {
         YPoint p = (YPoint)c.current();
         minX = Math.min(minX, p.getX());
         maxX = Math.max(maxX, p.getX());
         minY = Math.min(minY, p.getY());
         maxY = Math.max(maxY, p.getY());
         c.next();
         if (halt) {
            break;
         }
      }

      return new YRectangle(minX, minY, maxX - minX, maxY - minY);
   }

   /**
    * Asks the core with self-loops hidden, so the answer matches what doLayout will pass it; with
    * no core any graph is accepted.
    */
   public boolean canLayout(LayoutGraph graph) {
      if (this.getCoreLayouter() == null) {
         return true;
      } else {
         this.hideSelfLoops(graph);
         boolean b = this.canLayoutCore(graph);
         this.restoreSelfLoops(graph);
         return b;
      }
   }

   /**
    * Returns segments points on one quarter circle around center, taking angles in steps of 90
    * degrees divided by segments - 1 so both ends of the quarter are included; segments must be at
    * least 2 or the step divides by zero.
    */
   private YList cornerArc(int corner, YPoint center, double radius, boolean istart, int segments) {
      boolean halt = LayoutGraph.z;
      YList arc = new YList();
      // index of the first quarter-circle step of this corner
      int start;
      // With y growing downward, the quarter from 270 to 360 degrees runs from the top of the
      // circle to its right side, which is the north-east quarter; north-west, south-west and
      // south-east take 180 to 270, 90 to 180 and 0 to 90.
      if (corner == this.cornerNorthEast && !halt) {
         start = 3 * (segments - 1);
      } else if (corner == this.cornerNorthWest && !halt) {
         start = 2 * (segments - 1);
      } else if (corner == this.cornerSouthWest && !halt) {
         start = segments - 1;
      } else {
         start = 0;
      }

      // Example: segments 3 gives a 45-degree step, so the north-east quarter uses step indexes 6,
      // 7 and 8, that is 270, 315 and 360 degrees.
      double angle = Math.PI / (2 * (segments - 1));
      int i;
      // istart true emits the points with rising angle, false with falling angle; callers pick the
      // order that follows the loop's direction of travel.
      if (istart) {
         i = start;

         while(true) {
            if (i >= start + segments) {
               return arc;
            }

            double cos = Math.cos(i * angle);
            double sin = Math.sin(i * angle);
            double x = cos * radius + center.getX();
            double y = sin * radius + center.getY();
            if (halt) {
               return arc;
            }

            arc.add(new YPoint(x, y));
            ++i;
         }
      } else {
         i = start + segments - 1;

         while(i >= start) {
            double cos = Math.cos(i * angle);
            double sin = Math.sin(i * angle);
            double x = cos * radius + center.getX();
            double y = sin * radius + center.getY();
            if (halt) {
               break;
            }

            arc.add(new YPoint(x, y));
            --i;
         }
      }

      return arc;
   }

   /**
    * Picks a step count so each arc step is about arcSegmentLength long, never fewer than 3;
    * radius 10 gives ceil(10 * pi / 2 / 5) = ceil(3.14) = 4 points.
    */
   private YList cornerArcWithDefaultSteps(int corner, YPoint center, double radius, boolean istart) {
      return this.cornerArc(corner, center, radius, istart, Math.max(3, (int)Math.ceil(radius * Math.PI * 0.5D / arcSegmentLength)));
   }

   /**
    * Joins the arcs for the listed corners of the rectangle in the given order, each arc having
    * the given radius and touching the two sides that meet at its corner.
    */
   private YList cornerArcs(int[] corners, YRectangle rectangle, double radius, boolean istart) {
      boolean halt = LayoutGraph.z;
      YList arcs = new YList();
      int i = 0;

      while(true) {
         if (i >= corners.length) {
            return arcs;
         }

         if (corners[i] == this.cornerNorthEast) {
            // The circle center sits radius in from both sides at this corner, so the arc meets
            // both sides tangentially.
            YPoint center = new YPoint(rectangle.getX() + rectangle.getWidth() - radius, rectangle.getY() + radius);
            arcs.splice(this.cornerArcWithDefaultSteps(this.cornerNorthEast, center, radius, istart));
            if (halt) {
               break;
            }
         }

         if (corners[i] == this.cornerNorthWest) {
            YPoint center = new YPoint(rectangle.getX() + radius, rectangle.getY() + radius);
            arcs.splice(this.cornerArcWithDefaultSteps(this.cornerNorthWest, center, radius, istart));
            if (halt) {
               break;
            }
         }

         if (corners[i] == this.cornerSouthWest) {
            YPoint center = new YPoint(rectangle.getX() + radius, rectangle.getY() + rectangle.getHeight() - radius);
            arcs.splice(this.cornerArcWithDefaultSteps(this.cornerSouthWest, center, radius, istart));
            if (halt) {
               break;
            }
         }

         if (corners[i] == this.cornerSouthEast) {
            YPoint center = new YPoint(rectangle.getX() + rectangle.getWidth() - radius, rectangle.getY() + rectangle.getHeight() - radius);
            arcs.splice(this.cornerArcWithDefaultSteps(this.cornerSouthEast, center, radius, istart));
         }

         ++i;
         if (halt) {
            break;
         }
      }

      return arcs;
   }

   /**
    * Runs in two passes: the first moves kept loops with their nodes, the second reroutes every
    * self-loop that shouldLayOut accepts.
    */
   protected void layoutSelfLoops(LayoutGraph graph) {
      boolean halt = LayoutGraph.z;
      if (this.originalCenters != null || this.keepAllSelfloopLayouts) {
         // move the kept self-loop paths along with their moved nodes
         for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            YPoint center = graph.getCenter(nc.node());
            YPoint oldCenter = (YPoint)this.originalCenters.get(nc.node());
            // A node missing from the recorded centers, or one that did not move, leaves its loops
            // untouched; the shift is the center's displacement, applied to every bend.
            if (!center.equals(oldCenter) && oldCenter != null) {
               double dx = center.x - oldCenter.x;
               double dy = center.y - oldCenter.y;

               // Each self-loop is found once among its node's in-edges, so each kept loop is
               // shifted exactly once.
               for(EdgeCursor ec = nc.node().inEdges(); ec.ok(); ec.next()) {
                  if (ec.edge().isSelfLoop() && !this.shouldLayOut(graph, ec.edge())) {
                     YList oldPath = graph.getPointList(ec.edge());
                     if (oldPath.size() > 0) {
                        for(ListCell cell = oldPath.firstCell(); cell != null; cell = cell.succ()) {
                           YPoint p = (YPoint)cell.getInfo();
                           cell.setInfo(new YPoint(p.x + dx, p.y + dy));
                        }

                        graph.setPoints(ec.edge(), oldPath);
                     }
                  }
               }
            }
         }
      }

      // Only outgoing edges are scanned, so each self-loop is collected once for its node.
      NodeCursor nc = graph.nodes();

      while(nc.ok()) {
         Node node = nc.node();
         EdgeList selfEdges = new EdgeList();

         for(EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            if (edge.isSelfLoop() && this.shouldLayOut(graph, edge)) {
               selfEdges.add(edge);
            }
         }

         // Loops are nested: loop i starts i steps further along the border and reaches i steps
         // further out, so later loops enclose earlier ones.
         if (!selfEdges.isEmpty()) {
            int numberOfSelfLoops = selfEdges.size();
            Edge[] selfEdgesArray = selfEdges.toEdgeArray();
            NodeLayout nl = graph.getLayout(node);
            double x1 = nl.getX();
            double y1 = nl.getY();
            double x2 = nl.getX() + nl.getWidth();
            double y2 = nl.getY() + nl.getHeight();
            double halfWidth = nl.getWidth() * 0.5D;
            double halfHeight = nl.getHeight() * 0.5D;
            // Spacing along the border is lineDistance unless the half side is too short to fit
            // all loops plus one gap. Example: 30 by 20 node, 2 loops, lineDistance 5 gives
            // widthDelta min(15/3, 5) = 5, heightDelta min(10/3, 5) = 3.33 and delta 3.33.
            double widthDelta = Math.min(halfWidth / (numberOfSelfLoops + 1), this.lineDistance);
            double heightDelta = Math.min(halfHeight / (numberOfSelfLoops + 1), this.lineDistance);
            double delta = Math.min(heightDelta, widthDelta);
            // Centers the block of loop ends inside the half side next to the chosen corner; with
            // the numbers above, (15 - 3.33) / 2 = 5.83 along the width and (10 - 3.33) / 2 = 3.33
            // along the height.
            double startWidthDeltaOrth = (halfWidth - (numberOfSelfLoops - 1) * delta) / 2.0D;
            double startHeightDeltaOrth = (halfHeight - (numberOfSelfLoops - 1) * delta) / 2.0D;
            double startWidthDelta = startWidthDeltaOrth;
            double startHeightDelta = startHeightDeltaOrth;
            // Rounded loops space their ends with the separate width and height deltas, orthogonal
            // loops with their common minimum.
            if (this.layoutStyle == STYLE_ROUNDED) {
               startWidthDelta = (halfWidth - (numberOfSelfLoops - 1) * widthDelta) / 2.0D;
               startHeightDelta = (halfHeight - (numberOfSelfLoops - 1) * heightDelta) / 2.0D;
            }

            double deltaAngle = 6.0D;
            double startAngle = 12.0D;
            // How far the outer leg of a rounded loop lies beyond the border: 6 plus at least
            // loopExtent. With start offsets 3.33 and 5 above, both give 6 + max(15, 18 - offset)
            // = 21, and loop i adds i * lineDistance.
            double northern = deltaAngle + Math.max(loopExtent, deltaAngle + startAngle - startHeightDelta);
            double eastern = deltaAngle + Math.max(loopExtent, deltaAngle + startAngle - startWidthDelta);
            // The corner with the fewest edges of other kinds gets the loops; north-west is also
            // used whenever smart placement is off.
            int corner = this.dominantCorner(graph, node);
            if (!this.smartSelfloopPlacement || corner == this.cornerNorthWest) {
               for(int i = 0; i < selfEdgesArray.length; ++i) {
                  Edge selfEdge = selfEdgesArray[i];
                  if (this.layoutStyle == STYLE_ROUNDED) {
                     // The five points are the start on the top border, three bends going up,
                     // sideways and back, and the end on the left border; each of the three bends
                     // is replaced by an arc.
                     YPoint[] point = new YPoint[]{new YPoint(x1 + startWidthDelta + i * widthDelta, y1), null, null, null, null};
                     point[1] = new YPoint(point[0].getX(), y1 - northern - i * this.lineDistance);
                     point[4] = new YPoint(x1, y1 + startHeightDelta + i * heightDelta);
                     point[3] = new YPoint(x1 - eastern - i * this.lineDistance, point[4].getY());
                     point[2] = new YPoint(point[3].getX(), point[1].getY());
                     // Outer loops get larger bend radii; with deltas 5 and 3.33, loop 1 gets 6 +
                     // 0.25 * 8.33 = 8.08.
                     double innerArcRadius = deltaAngle + 0.25D * i * (widthDelta + heightDelta);
                     YList points = new YList();
                     points.add(point[0]);
                     // Each corner passed to arcFromPoint names which corner of the loop's outline
                     // the bend is, and the direction flag makes the arc run the way the path
                     // travels.
                     points.splice(this.arcFromPoint(point[1], innerArcRadius, this.cornerNorthEast, false, this.cornerApproximationPointsCount));
                     points.splice(this.arcFromPoint(point[2], innerArcRadius, this.cornerNorthWest, false, this.cornerApproximationPointsCount));
                     points.splice(this.arcFromPoint(point[3], innerArcRadius, this.cornerSouthWest, false, this.cornerApproximationPointsCount));
                     points.add(point[4]);
                     graph.setPath(selfEdge, points);
                  } else {
                     // Orthogonal loops keep sharp bends: up loopExtent + offset, across to the
                     // same distance beyond the side, down, and back in to the border.
                     double offset = i * delta;
                     YList points = new YList();
                     points.add(new YPoint(x1 + startWidthDeltaOrth + offset, y1));
                     points.add(new YPoint(x1 + startWidthDeltaOrth + offset, y1 - loopExtent - offset));
                     points.add(new YPoint(x1 - loopExtent - offset, y1 - loopExtent - offset));
                     points.add(new YPoint(x1 - loopExtent - offset, y1 + startHeightDeltaOrth + offset));
                     points.add(new YPoint(x1, y1 + startHeightDeltaOrth + offset));
                     graph.setPath(selfEdge, points);
                  }
               }
            } else if (corner == this.cornerSouthWest) {
               // Mirror image of the north-west case about the horizontal, with the loop below the
               // bottom border, so arcs use the mirrored corners and rising angles.
               for(int i = 0; i < selfEdgesArray.length; ++i) {
                  Edge selfEdge = selfEdgesArray[i];
                  if (this.layoutStyle == STYLE_ROUNDED) {
                     YPoint[] point = new YPoint[]{new YPoint(x1 + startWidthDelta + i * widthDelta, y2), null, null, null, null};
                     point[1] = new YPoint(point[0].getX(), y2 + northern + i * this.lineDistance);
                     point[4] = new YPoint(x1, y2 - startHeightDelta - i * heightDelta);
                     point[3] = new YPoint(x1 - eastern - i * this.lineDistance, point[4].getY());
                     point[2] = new YPoint(point[3].getX(), point[1].getY());
                     double innerArcRadius = deltaAngle + 0.25D * i * (widthDelta + heightDelta);
                     YList points = new YList();
                     points.add(point[0]);
                     points.splice(this.arcFromPoint(point[1], innerArcRadius, this.cornerSouthEast, true, this.cornerApproximationPointsCount));
                     points.splice(this.arcFromPoint(point[2], innerArcRadius, this.cornerSouthWest, true, this.cornerApproximationPointsCount));
                     points.splice(this.arcFromPoint(point[3], innerArcRadius, this.cornerNorthWest, true, this.cornerApproximationPointsCount));
                     points.add(point[4]);
                     graph.setPath(selfEdge, points);
                  } else {
                     double offset = i * delta;
                     YList points = new YList();
                     points.add(new YPoint(x1 + startWidthDeltaOrth + offset, y2));
                     points.add(new YPoint(x1 + startWidthDeltaOrth + offset, y2 + loopExtent + offset));
                     points.add(new YPoint(x1 - loopExtent - offset, y2 + loopExtent + offset));
                     points.add(new YPoint(x1 - loopExtent - offset, y2 - startHeightDeltaOrth - offset));
                     points.add(new YPoint(x1, y2 - startHeightDeltaOrth - offset));
                     graph.setPath(selfEdge, points);
                  }
               }
            } else if (corner == this.cornerNorthEast) {
               // Mirror image of the north-west case about the vertical, anchored at the right
               // border, with mirrored corners and rising angles.
               for(int i = 0; i < selfEdgesArray.length; ++i) {
                  Edge selfEdge = selfEdgesArray[i];
                  if (this.layoutStyle == STYLE_ROUNDED) {
                     YPoint[] point = new YPoint[]{new YPoint(x2 - startWidthDelta - i * widthDelta, y1), null, null, null, null};
                     point[1] = new YPoint(point[0].getX(), y1 - northern - i * this.lineDistance);
                     point[4] = new YPoint(x2, y1 + startHeightDelta + i * heightDelta);
                     point[3] = new YPoint(x2 + eastern + i * this.lineDistance, point[4].getY());
                     point[2] = new YPoint(point[3].getX(), point[1].getY());
                     double innerArcRadius = deltaAngle + 0.25D * i * (widthDelta + heightDelta);
                     YList points = new YList();
                     points.add(point[0]);
                     points.splice(this.arcFromPoint(point[1], innerArcRadius, this.cornerNorthWest, true, this.cornerApproximationPointsCount));
                     points.splice(this.arcFromPoint(point[2], innerArcRadius, this.cornerNorthEast, true, this.cornerApproximationPointsCount));
                     points.splice(this.arcFromPoint(point[3], innerArcRadius, this.cornerSouthEast, true, this.cornerApproximationPointsCount));
                     points.add(point[4]);
                     graph.setPath(selfEdge, points);
                  } else {
                     double offset = i * delta;
                     YList points = new YList();
                     points.add(new YPoint(x2 - startWidthDeltaOrth - offset, y1));
                     points.add(new YPoint(x2 - startWidthDeltaOrth - offset, y1 - loopExtent - offset));
                     points.add(new YPoint(x2 + loopExtent + offset, y1 - loopExtent - offset));
                     points.add(new YPoint(x2 + loopExtent + offset, y1 + startHeightDeltaOrth + offset));
                     points.add(new YPoint(x2, y1 + startHeightDeltaOrth + offset));
                     graph.setPath(selfEdge, points);
                  }
               }
            } else if (corner == this.cornerSouthEast) {
               // Mirrored in both directions, anchored at the bottom-right corner; the arc corners
               // flip both ways and angles fall again.
               for(int i = 0; i < selfEdgesArray.length; ++i) {
                  Edge selfEdge = selfEdgesArray[i];
                  if (this.layoutStyle == STYLE_ROUNDED) {
                     YPoint[] point = new YPoint[]{new YPoint(x2 - startWidthDelta - i * widthDelta, y2), null, null, null, null};
                     point[1] = new YPoint(point[0].getX(), y2 + northern + i * this.lineDistance);
                     point[4] = new YPoint(x2, y2 - startHeightDelta - i * heightDelta);
                     point[3] = new YPoint(x2 + eastern + i * this.lineDistance, point[4].getY());
                     point[2] = new YPoint(point[3].getX(), point[1].getY());
                     double innerArcRadius = deltaAngle + 0.25D * i * (widthDelta + heightDelta);
                     YList points = new YList();
                     points.add(point[0]);
                     points.splice(this.arcFromPoint(point[1], innerArcRadius, this.cornerSouthWest, false, this.cornerApproximationPointsCount));
                     points.splice(this.arcFromPoint(point[2], innerArcRadius, this.cornerSouthEast, false, this.cornerApproximationPointsCount));
                     points.splice(this.arcFromPoint(point[3], innerArcRadius, this.cornerNorthEast, false, this.cornerApproximationPointsCount));
                     points.add(point[4]);
                     graph.setPath(selfEdge, points);
                  } else {
                     double offset = i * delta;
                     YList points = new YList();
                     points.add(new YPoint(x2 - startWidthDeltaOrth - offset, y2));
                     points.add(new YPoint(x2 - startWidthDeltaOrth - offset, y2 + loopExtent + offset));
                     points.add(new YPoint(x2 + loopExtent + offset, y2 + loopExtent + offset));
                     points.add(new YPoint(x2 + loopExtent + offset, y2 - startHeightDeltaOrth - offset));
                     points.add(new YPoint(x2, y2 - startHeightDeltaOrth - offset));
                     graph.setPath(selfEdge, points);
                  }
               }
            }
         }

         nc.next();
         if (halt) {
            return;
         }
      }

   }

   /**
    * Replaces the sharp bend at corner with an arc of the given radius: the circle center is moved
    * radius away from the bend along both legs, so the arc ends touch both legs. Example: a
    * north-east bend at (0, 0) with radius 6 uses center (-6, 6), so the arc runs between (0, 6)
    * and (-6, 0).
    */
   private YList arcFromPoint(YPoint corner, double radius, int arcCorner, boolean istart, int segments) {
      YList arc = new YList();
      // Fewer than 2 segments cannot form an arc, so the bend point itself is kept.
      if (segments < 2) {
         arc.add(corner);
         if (!LayoutGraph.z) {
            return arc;
         }
      }

      if (arcCorner == this.cornerNorthEast) {
         return this.cornerArc(this.cornerNorthEast, corner.moveBy(-radius, radius), radius, istart, segments);
      } else if (arcCorner == this.cornerNorthWest) {
         return this.cornerArc(this.cornerNorthWest, corner.moveBy(radius, radius), radius, istart, segments);
      } else if (arcCorner == this.cornerSouthWest) {
         return this.cornerArc(this.cornerSouthWest, corner.moveBy(radius, -radius), radius, istart, segments);
      } else if (arcCorner == this.cornerSouthEast) {
         return this.cornerArc(this.cornerSouthEast, corner.moveBy(-radius, -radius), radius, istart, segments);
      } else {
         // For a value that names none of the four corners the list is empty.
         if (istart) {
            arc.reverse();
         }

         return arc;
      }
   }

   /**
    * Counts, for each corner quarter of the node, the edges that leave the node there, skipping
    * self-loops that will be rerouted, and returns the quarter with the lowest count.
    */
   private int dominantCorner(LayoutGraph graph, Node node) {
      boolean halt = LayoutGraph.z;
      YPoint nodeCenter = graph.getCenter(node);
      YRectangle nodeBox = graph.getRectangle(node);
      // number of edges that leave the node through each corner
      int[] edgesPerCorner = new int[4];
      EdgeCursor ec = node.edges();

      while(ec.ok()) {
         Edge edge = ec.edge();
         boolean selfLoop = edge.isSelfLoop();
         if (halt) {
            break;
         }

         // Ordinary edges and kept self-loops both count, since both occupy space around the node.
         if (!selfLoop || !this.shouldLayOut(graph, edge)) {
            YList list = graph.getPathList(edge);
            // The end at this node and its neighbour on the path give the leaving direction; for a
            // kept self-loop the source end is used.
            YPoint start = (YPoint)(edge.source() == node ? list.first() : list.last());
            YPoint peer = (YPoint)(edge.source() == node ? list.get(1) : list.get(list.size() - 2));
            // When the end point lies inside the node and its neighbour outside, the point where
            // that segment crosses the border is used; otherwise the end point itself.
            YPoint peerIntersection = borderIntersection(nodeBox, start, peer);
            YPoint p = peerIntersection != null ? peerIntersection : start;
            double px = p.getX() - nodeCenter.getX();
            double py = p.getY() - nodeCenter.getY();
            // Quarters are taken relative to the node center, with y growing downward so negative
            // py is north; points on either axis fall into the south-west count.
            if (px > 0.0D && py > 0.0D) {
               ++edgesPerCorner[this.cornerSouthEast];
            } else if (px > 0.0D && py < 0.0D) {
               ++edgesPerCorner[this.cornerNorthEast];
            } else if (px < 0.0D && py < 0.0D) {
               ++edgesPerCorner[this.cornerNorthWest];
            } else {
               ++edgesPerCorner[this.cornerSouthWest];
            }
         }

         ec.next();
         if (halt) {
            break;
         }
      }

      // Ties keep the earlier corner in the order north-east, north-west, south-west, south-east,
      // so a node with no other edges gets its loops at the north-east corner.
      int leastFilledCorner = this.cornerNorthEast;
      if (edgesPerCorner[this.cornerNorthWest] < edgesPerCorner[leastFilledCorner]) {
         leastFilledCorner = this.cornerNorthWest;
      }

      if (edgesPerCorner[this.cornerSouthWest] < edgesPerCorner[leastFilledCorner]) {
         leastFilledCorner = this.cornerSouthWest;
      }

      if (edgesPerCorner[this.cornerSouthEast] < edgesPerCorner[leastFilledCorner]) {
         leastFilledCorner = this.cornerSouthEast;
      }

      return leastFilledCorner;
   }

   /**
    * Returns where the segment from p1 toward p2 leaves the rectangle, or null unless p1 is inside
    * and p2 is outside.
    */
   private static YPoint borderIntersection(YRectangle rectangle, YPoint p1, YPoint p2) {
      if (rectangle.contains(p1) && !rectangle.contains(p2)) {
         Point2D.Double is = rectangleLineIntersection(rectangle.x, rectangle.y, rectangle.getWidth(), rectangle.getHeight(), p1.x, p1.y, p2.x, p2.y, null);
         return new YPoint(is.x, is.y);
      } else {
         return null;
      }
   }

   /**
    * Casts a ray from (x1, y1) toward (x2, y2) and returns where it leaves the rectangle, filling
    * the given point or a new one. Example: rectangle (0, 0, 10, 10) and ray from (5, 5) to (20,
    * 10) has slope 1/3, reaches y 6.67 at the right side x 10, so it exits at (10, 6.67).
    */
   private static Point2D.Double rectangleLineIntersection(double rx, double ry, double rw, double rh, double x1, double y1, double x2, double y2, Point2D.Double intersection) {
      if (intersection == null) {
         intersection = new Point2D.Double();
      }

      // A start point outside the rectangle is returned unchanged.
      if (x1 >= rx && y1 >= ry && x1 <= rx + rw && y1 <= ry + rh) {
         double dy = y2 - y1;
         double dx = x2 - x1;
         // Vertical and horizontal rays are handled first, since the slope below divides by dx and
         // later by m.
         if (dx == 0.0D) {
            if (dy < 0.0D) {
               intersection.x = x1;
               intersection.y = ry;
               return intersection;
            }

            intersection.x = x1;
            intersection.y = ry + rh;
            return intersection;
         }

         if (dy == 0.0D) {
            if (dx < 0.0D) {
               intersection.x = rx;
               intersection.y = y1;
               return intersection;
            }

            intersection.x = rx + rw;
            intersection.y = y1;
            return intersection;
         }

         // For rays going toward larger x the height at the right side decides the exit: above ry
         // it leaves through the top, between ry and ry + rh through the right side, otherwise
         // through the bottom.
         double m = dy / dx;
         double temp;
         if (dx > 0.0D) {
            temp = y1 + m * (rx + rw - x1);
            if (temp < ry) {
               intersection.x = x1 + (ry - y1) / m;
               intersection.y = ry;
               return intersection;
            }

            if (temp <= ry + rh) {
               intersection.x = rx + rw;
               intersection.y = temp;
               return intersection;
            }

            intersection.x = x1 + (ry + rh - y1) / m;
            intersection.y = ry + rh;
            return intersection;
         }

         // Rays toward smaller x are tested the same way against the left side.
         temp = y1 + m * (rx - x1);
         if (temp < ry) {
            intersection.x = x1 + (ry - y1) / m;
            intersection.y = ry;
            return intersection;
         }

         if (temp <= ry + rh) {
            intersection.x = rx;
            intersection.y = temp;
            return intersection;
         }

         intersection.x = x1 + (ry + rh - y1) / m;
         intersection.y = ry + rh;
         return intersection;
      }

      intersection.x = x1;
      intersection.y = y1;
      return intersection;
   }

   /**
    * Decides whether a self-loop is rerouted: never when keeping all, only loops not marked true
    * when keeping is active through the provider, and every loop otherwise.
    */
   private boolean shouldLayOut(LayoutGraph graph, Edge edge) {
      if (this.keepAllSelfloopLayouts) {
         return false;
      } else if (this.originalCenters != null) {
         DataProvider keepProvider = graph.getDataProvider(KEEP_SELF_LOOP_LAYOUT_DPKEY);
         return keepProvider == null || !keepProvider.getBool(edge);
      } else {
         return true;
      }
   }

   /**
    * Hidden loops are pushed so the stack owns them until restoreSelfLoops brings them back.
    */
   private void hideSelfLoops(LayoutGraph graph) {
      boolean halt = LayoutGraph.z;
      EdgeCursor ec = graph.edges();

      while(ec.ok()) {
         if (ec.edge().isSelfLoop()) {
            this.hiddenSelfLoops.push(ec.edge());
            graph.hide(ec.edge());
         }

         ec.next();
         if (halt) {
            break;
         }
      }

   }

   private void restoreSelfLoops(LayoutGraph graph) {
      boolean halt = LayoutGraph.z;

      // Pops until empty, so loops come back in reverse order of hiding and the stack is left
      // ready for the next hide.
      while(!this.hiddenSelfLoops.isEmpty()) {
         graph.unhide(this.hiddenSelfLoops.popEdge());
         if (halt) {
            break;
         }
      }

   }

   public boolean isKeepAllSelfloopLayoutsEnabled() {
      return this.keepAllSelfloopLayouts;
   }

   /**
    * Also makes doLayout record node centers, which layoutSelfLoops needs to shift the kept loops.
    */
   public void setKeepAllSelfloopLayoutsEnabled(boolean keepAll) {
      this.keepAllSelfloopLayouts = keepAll;
   }
}
