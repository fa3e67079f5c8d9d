package y.view;

import java.awt.Color;
import java.awt.geom.GeneralPath;

import y.base.DataMap;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.PortConstraint;

/**
 * Selection move mode allowing the interactive update of port constraints.
 *
 * This mode uses the Drawable concept. It provides some visual feedback indicating 
 * port assignment changes while the user drags a single first or last bend of an edge.
 *
 * The new port constraints are stored in the source/target port constraint maps
 * after the drag operation has been finished.
 *
 * @see Drawable
 */
public class PortAssignmentMoveSelectionMode extends MoveSelectionMode
{
  /**
   * The maximal distance between a dragged bend and a node side for which a side constraint is assigned.
   * @see #setMaxDistance(float)
   */
  private float maxDistance = 500f;
  /**
   * Maps edges to the port constraints at their source nodes.
   * @see #setSpc(y.base.DataMap)
   */
  protected DataMap spc;
  /**
   * Maps edges to the port constraints at their target nodes.
   * @see #setTpc(y.base.DataMap)
   */
  protected DataMap tpc;

  /**
   * The visual cue displayed while a bend is dragged.
   * @see #createHintDrawable(y.view.Bend)
   * @see #updateDrawable(y.view.Drawable, y.view.Bend)
   * @see #destroyDrawable(y.view.Drawable)  
   */
  protected Drawable hintDrawable;

  /**
   * A true value means the next selectionOnMove call is the first move of a drag.
   */
  private boolean initialMove = true;

  /**
   * This is the single dragged bend, or null when the current drag does not adjust ports.
   */
  private Bend movedBend;

  /**
   * These are the shared default candidates returned by getValidPortConstraints. The order does
   * not affect the result, because updateDrawable compares them with equals.
   */
  private static final PortConstraint[] sideConstraints = new PortConstraint[]
  {
    PortConstraint.create(PortConstraint.NORTH),
    PortConstraint.create(PortConstraint.EAST),
    PortConstraint.create(PortConstraint.SOUTH),
    PortConstraint.create(PortConstraint.WEST)
  };


  /**
   * The hint sizes are derived from this value: medium is 10 and large is 15.
   */
  private static final float smallHintSize = 5f;
  private static final float mediumHintSize = smallHintSize * 2f;
  private static final float largeHintSize = smallHintSize * 3f;
  /**
   * The arrow outline is a shaft about 3.3 units wide with a 10-unit-wide head. Its tip is at y =
   * -7.5 and its base at y = 7.5, centered on the origin.
   */
  private static final float[] validArrowCoords = new float[]
  {
    // arrow contour
    - smallHintSize / 3f ,  largeHintSize / 2f, 
    - smallHintSize / 3f ,  0, 

    - smallHintSize, 0, 
    0 , - largeHintSize / 2f, 
    smallHintSize, 0, 

    smallHintSize / 3f ,  0, 
    smallHintSize / 3f ,  largeHintSize / 2f 
  };

  /**
   * The steps are 2.5, 5 and 7.5. They outline a diagonal cross centered on the origin.
   */
  private static final float smallArrowStep = smallHintSize / 2f;
  private static final float mediumArrowStep = smallHintSize;
  private static final float largeArrowStep = smallHintSize * 3f / 2f;

  /**
   * The cross is traced as 12 points going around the origin, each arm ending 7.5 units out on a
   * diagonal.
   */
  private static final float[] invalidArrowCoords = new float[]
  {
    // cross contour
    0f,  smallArrowStep, 

    mediumArrowStep,  largeArrowStep, 
    largeArrowStep,  mediumArrowStep, 

    smallArrowStep,  0f, 

    largeArrowStep,  - mediumArrowStep, 
    mediumArrowStep,  - largeArrowStep, 

    0f,  - smallArrowStep, 

    - mediumArrowStep,  - largeArrowStep, 
    - largeArrowStep,  - mediumArrowStep, 

    - smallArrowStep,  0f, 

    - largeArrowStep,  mediumArrowStep, 
    - mediumArrowStep,  largeArrowStep 
  };

  /**
   * When false, arrows at both ends are oriented like source arrows and point away from the node.
   */
  private boolean directedArrows = true;

  /**
   * Creates a new PortAssignmentMoveSelectionMode with the supplied edge
   * port constraint maps.
   * @param spc the map that maps edges to the port constraints at their
   * source nodes
   * @param tpc the map that maps edges to the port constraints at their
   * target nodes
   */
  public PortAssignmentMoveSelectionMode(DataMap spc, DataMap tpc)
  {
    setSpc(spc);
    setTpc(tpc);
  }

  /**
   * Creates a new PortAssignmentMoveSelectionMode for the supplied
   * view container with the supplied edge port constraint maps.
   * @param hostingView the host for this mode
   * @param spc the map that maps edges to the port constraints at their
   * source nodes
   * @param tpc the map that maps edges to the port constraints at their
   * target nodes
   */
  public PortAssignmentMoveSelectionMode(ViewContainer hostingView, DataMap spc, DataMap tpc)
  {
    super(hostingView);
    setSpc(spc);
    setTpc(tpc);
  }

  /**
   * Applies the port constraint modifications to the modifed edges after the
   * movement is done.
   * 
   * @see #portConstraintsUpdated(y.base.Edge)
   */
  protected void selectionMovedAction(double cumDx, double cumDy, double dx, double dy)
  {
    // The superclass completes the move first, so the bend position read below is its final
    // position.
    super.selectionMovedAction(cumDx, cumDy, dx, dy);
    Edge updatePortConstraintsFor = null;
    try
    {
      // movedBend is only set when a single bend was dragged. For any other selection this leaves
      // the maps untouched.
      if (movedBend != null) {
        // A lone bend is both the first and the last bend, so both the source and the target
        // constraint may be updated here.
        if (spc != null && isSourceBend(movedBend)) {
          if(isPortReassignmentAllowed(movedBend.getEdge(), true))
          {
            PortConstraint constraint = getPortConstraint(movedBend, true);
            // An equal constraint is not written again and does not trigger
            // portConstraintsUpdated.
            if (constraint != null && !constraint.equals(spc.get(movedBend.getEdge()))) {
              spc.set(movedBend.getEdge(), constraint);
              updatePortConstraintsFor = movedBend.getEdge();
            }
          }
        }
        if (tpc != null && isTargetBend(movedBend)) {
          if(isPortReassignmentAllowed(movedBend.getEdge(), false))
          {
            PortConstraint constraint = getPortConstraint(movedBend, false);
            if (constraint != null && !constraint.equals(tpc.get(movedBend.getEdge()))) {
              tpc.set(movedBend.getEdge(), constraint);
              updatePortConstraintsFor = movedBend.getEdge();
            }
          }
        }

        // Clearing the bend and the hint here keeps state from one drag out of the next.
        movedBend = null;

        if (hintDrawable != null) {
          view.removeDrawable(hintDrawable);
          destroyDrawable(hintDrawable);
          hintDrawable = null;
        }

      }
    }
    finally
    {
      // This runs in finally so that the next drag starts fresh even if a map update or drawable
      // cleanup throws.
      initialMove = true;
    }
    // The callback runs after cleanup and outside the try block, and at most once per drag even
    // when both ends changed.
    if (updatePortConstraintsFor != null) {
      portConstraintsUpdated(updatePortConstraintsFor);
    }
  }

  /**
   * Called at the end of drag operation with an edge whose port-constraints
   * have been modified.<br>
   * This implementation does nothing.
   * @param edge the edge whose port constraints have been modified.
   */  
  protected void portConstraintsUpdated(Edge edge)
  {
  }
  
  /**
   * Called on each selection move with deltas.
   * 
   * @see #createHintDrawable(y.view.Bend)
   * @see #updateDrawable(y.view.Drawable, y.view.Bend)
   */
  protected void selectionOnMove(double dx, double dy, double cumDx, double cumDy)
  {
    // The drag target is decided once, on the first move of each drag. initialMove is only set
    // back to true when the move ends.
    if (this.initialMove) {
      this.initialMove = false;

      Graph2D graph = getGraph2D();
      NodeCursor selectedNodes = graph.selectedNodes();
      BendCursor selectedBends = graph.selectedBends();

      // Port hints are only shown when exactly one bend and no nodes are selected. Advancing the
      // cursor and finding a second bend cancels the mode.
      if (!selectedNodes.ok() && selectedBends.ok()) {
        this.movedBend = selectedBends.bend();
        selectedBends.next();
        if (selectedBends.ok()) {
          this.movedBend = null;
        }
      }
      else {
        this.movedBend = null;
      }
      if (this.movedBend != null) {
        this.hintDrawable = createHintDrawable(this.movedBend);
        if (this.hintDrawable != null) {
          this.view.addDrawable(this.hintDrawable);
        }
        else {
          // Without a hint drawable the bend is not tracked, so selectionMovedAction will not
          // change any constraint for this drag.
          this.movedBend = null;
        }
      }

      super.selectionOnMove(dx, dy, cumDx, cumDy);
      return;
    }

    if (this.movedBend != null) {
      Drawable old = this.hintDrawable;
      // updateDrawable may return a new instance or null. The view is only touched when the
      // instance changes, so a reused drawable is not added twice.
      this.hintDrawable = updateDrawable(this.hintDrawable, this.movedBend);
      if (this.hintDrawable != old) {
        if (old != null) {
          this.view.removeDrawable(old);
          destroyDrawable(old);
        }
        if (this.hintDrawable != null) {
          this.view.addDrawable(this.hintDrawable);
        }
      }
    }

    super.selectionOnMove(dx, dy, cumDx, cumDy);
  }

  /**
   * Returns whether the bend is a bend at the source port.
   */
  protected boolean isSourceBend(Bend bend) {
    // Only the first bend of the edge counts as a source bend.
    return getGraph2D().getRealizer(bend.getEdge()).getBend(0) == bend;
  }

  /**
   * Returns whether the bend is a bend at the target port.
   */
  protected boolean isTargetBend(Bend bend) {
    EdgeRealizer r = getGraph2D().getRealizer(bend.getEdge());
    // Only the last bend of the edge counts as a target bend. When the edge has exactly one bend,
    // this and isSourceBend both hold.
    return r.getBend(r.bendCount() - 1) == bend;
  }

  /**
   * Creates the initial visual cue displayed during the bend dragging operation.
   * The default implementation is equivalent to <code>{@link #updateDrawable(y.view.Drawable, y.view.Bend) updateDrawable}(null, bend)</code>.
   * 
   * To customize the bend-drag specific visualization extend this method.
   * @param bend the bend to be dragged
   * 
   * @see #updateDrawable(y.view.Drawable, y.view.Bend)
   */
  protected Drawable createHintDrawable(Bend bend) {
    return updateDrawable(null, bend);
  }

  /**
   * This method is called after the drawable has been removed from the view.
   * To provide a custom hook to release resources of drawables.
   * @param visualCue the drawable 
   */
  protected void destroyDrawable(Drawable visualCue) {
  }

  /**
   * Returns the new PortConstraint for the given bend at the source or target node.
   *
   * If the bend lies close to the node center or inside the node, an any-side
   * constraint is returned. Otherwise the side facing the bend (with respect to the
   * node's aspect ratio) is chosen if the bend is closer than the
   * {@link #getMaxDistance() maximal distance} to that side, else an any-side
   * constraint is returned.
   */
  protected PortConstraint getPortConstraint(Bend bend, boolean isSource) {
    Graph2D graph = getGraph2D();
    Node node = isSource ? bend.getEdge().source() : bend.getEdge().target();
    NodeRealizer nr = graph.getRealizer(node);

    // Both dimensions are clamped to at least 20 so a tiny or zero-sized node cannot produce a
    // zero or extreme ratio. For example, a 100 x 50 node gives a ratio of 2.
    double aspectRatio = Math.max(20.0, nr.getWidth()) / Math.max(20.0, nr.getHeight());

    // A bend within 20 units of the center or inside the node has no clear facing side, so any
    // side is allowed.
    if (YPoint.distance(nr.getCenterX(), nr.getCenterY(), bend.getX(), bend.getY()) < 20.0 || nr.contains(bend.getX(), bend.getY())) {
      return PortConstraint.create(PortConstraint.ANY_SIDE);
    }
    else {
      // The horizontal offset is divided by the aspect ratio so that wide nodes need a larger
      // sideways offset before East or West wins. For example, with ratio 2, dx = 60 and dy = 25
      // compare as 30 > 25, so East is chosen.
      if (Math.abs((bend.getX() - nr.getCenterX()) / aspectRatio) > Math.abs(bend.getY() - nr.getCenterY())) {
        if ((bend.getX() - nr.getCenterX()) / aspectRatio > 0.0) {
          // The distance is measured from the node border, not from the center. Beyond
          // maxDistance, ANY_SIDE is passed instead of a side.
          return PortConstraint.create((bend.getX() - nr.getCenterX()) - nr.getWidth() * 0.5 < this.maxDistance ? PortConstraint.EAST : PortConstraint.ANY_SIDE);
        }
        else {
          return PortConstraint.create((nr.getCenterX() - nr.getWidth() * 0.5) - bend.getX() < this.maxDistance ? PortConstraint.WEST : PortConstraint.ANY_SIDE);
        }
      }
      else {
        if (bend.getY() - nr.getCenterY() > 0.0) {
          return PortConstraint.create((bend.getY() - nr.getCenterY()) - nr.getHeight() * 0.5 < this.maxDistance ? PortConstraint.SOUTH : PortConstraint.ANY_SIDE);
        }
        else {
          return PortConstraint.create((nr.getCenterY() - nr.getHeight() * 0.5) - bend.getY() < this.maxDistance ? PortConstraint.NORTH : PortConstraint.ANY_SIDE);
        }
      }
    }
  }

  /**
   * This function is called to provide visual feedback to the user during the
   * bend dragging operation and is initially triggered by
   * {@link #createHintDrawable(y.view.Bend)}.
   * 
   * To customize the bend-drag specific visualization extend this method.
   * @param visualCue the drawable to be updated
   * @param bend the bend to be dragged
   * 
   * @see #createHintDrawable(y.view.Bend)
   */
  protected Drawable updateDrawable(Drawable visualCue, Bend bend) {
    // nextPPCs collects candidate sides drawn as valid, and activePPCs collects a chosen side that
    // is not in the valid list.
    PortConstraint[] nextPPCs = null;
    PortConstraint[] activePPCs = null;
    PortConstraint nextPPC;
    if (isSourceBend(bend)) {
      if(isPortReassignmentAllowed(bend.getEdge(), true))
      {
        nextPPCs = getValidPortConstraints(bend.getEdge(), true);
        nextPPC = getPortConstraint(bend, true);
        // When no specific side is chosen, every valid side stays in nextPPCs, so all candidates
        // are shown.
        if (nextPPC != null && !nextPPC.isAtAnySide()) {
          boolean isHandled = false;
          for (int i = 0; i < nextPPCs.length; i++) {
            if (nextPPCs[i].equals(nextPPC)) {
              isHandled = true;
              break;
            }
          }
          // A chosen side outside the valid list is shown alone as invalid, with a red cross.
          if (!isHandled) {
            activePPCs = new PortConstraint[] {nextPPC};
            nextPPCs = null;
          }
          else {
            // A valid chosen side replaces the candidate list, so only that arrow is shown.
            nextPPCs = new PortConstraint[] {nextPPC};
          }
        }
      }
    }
    
    PortConstraint[] activePPCt = null;
    PortConstraint[] nextPPCt = null;

    if (isTargetBend(bend)) {
      if(isPortReassignmentAllowed(bend.getEdge(), false))
      {
        nextPPCt = getValidPortConstraints(bend.getEdge(), false);
        nextPPC = getPortConstraint(bend, false);
        if (nextPPC != null && !nextPPC.isAtAnySide()) {
          boolean isHandled = false;
          for (int i = 0; i < nextPPCt.length; i++) {
            if (nextPPCt[i].equals(nextPPC)) {
              isHandled = true;
              break;
            }
          }
          if (!isHandled) {
            activePPCt = new PortConstraint[] {nextPPC};
            nextPPCt = null;
          }
          else {
            nextPPCt = new PortConstraint[] {nextPPC};
          }
        }
      }
    }

    // Null tells the caller to remove the hint and, at drag start, to stop tracking the bend.
    if (nextPPCs == null && nextPPCt == null && activePPCt == null && activePPCs == null) {
      return null;
    }
    else {
      CompositeDrawable ret = new CompositeDrawable();
      Edge edge = bend.getEdge();
      // Source-side drawables are added first. node is then switched to the target for the
      // remaining two groups.
      Node node = edge.source();

      if (nextPPCs != null) {
        for (int i = 0; i < nextPPCs.length; i++) {
          ret.addDrawable(createPortConstraintDrawable(nextPPCs[i], node, edge, true, true));
        }
      }
      if (activePPCs != null) {
        for (int i = 0; i < activePPCs.length; i++) {
          ret.addDrawable(createPortConstraintDrawable(activePPCs[i], node, edge, true, false));
        }
      }

      node = edge.target();

      if (nextPPCt != null) {
        for (int i = 0; i < nextPPCt.length; i++) {
          ret.addDrawable(createPortConstraintDrawable(nextPPCt[i], node, edge, false, true));
        }
      }
      if (activePPCt != null) {
        for (int i = 0; i < activePPCt.length; i++) {
          ret.addDrawable(createPortConstraintDrawable(activePPCt[i], node, edge, false, false));
        }
      }
      return ret;
    }
  }

  /**
   * Returns a list of port constraints that can be assigned to the specified
   * edge at the specified end.
   * <br>
   * The default implementation returns the four constraints that specify
   * that the edge is connected to a certain side of its source/target node, i.e.
   * {@link y.layout.PortConstraint#create(byte) PortConstraint.create}(PortConstraint.NORTH),
   * {@link y.layout.PortConstraint#create(byte) PortConstraint.create}(PortConstraint.EAST),
   * {@link y.layout.PortConstraint#create(byte) PortConstraint.create}(PortConstraint.SOUTH),
   * and
   * {@link y.layout.PortConstraint#create(byte) PortConstraint.create}(PortConstraint.WEST).
   * @param edge the edge to which the constraints should be assigned to
   * @param atSource whether the constraints should be assigned to the source port of the edge
   * or the target port
   * @return a list of port constraints that can be assigned to the specified
   * edge at the specified end
   */
  protected PortConstraint[] getValidPortConstraints(
    Edge edge,
    boolean atSource)
  {
    return sideConstraints;
  }
  
  /**
   * Creates a Drawable instance which indicates where a bend endpoint of an
   * edge will be connected to if it is assigned to the supplied port constraint.
   * Whether the port constraint is a valid assignment is indicated by the `isValid` flag.
   * @param pc the port constraint to which the edge should be constraint. If
   * <code>pc</code> is <code>null</code> or <code>pc.isAtAnySide()</code> is true, <code>null</code> is returned
   * @param node the node to which the edge is a adjacent
   * @param edge the edge whose end point will be routed to the port specified by
   * the port constraint
   * @param isSource whether the end point is the bend at the source of the edge or the target
   * @param isValid a flag indicating the validness of pc for edge-bend dragging at the actual location of the mouse cursor, altering the visual feedback.
   * @return the drawable indicating the port target location for the edge
   */
  protected Drawable createPortConstraintDrawable(PortConstraint pc, Node node,
    Edge edge,
    boolean isSource,
    boolean isValid
  ){
    if (pc == null || pc.isAtAnySide()) {
      return null;
    }

    NodeRealizer nr = getGraph2D().getRealizer(node);
    // The even-odd winding rule is used when filling the closed outline.
    GeneralPath visCue = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 14);

    float x0 = (float)nr.getCenterX();
    float y0 = (float)nr.getCenterY();

    // The hint center sits 12.5 units (10 + 2.5) outside the node border on the constrained side.
    float dist = mediumHintSize + smallHintSize / 2f;
    float m00, m01, m10, m11;
    // The template shapes point toward negative y. Each 2x2 matrix rotates them onto the chosen
    // side. The x-offsets of m10 and m11 are applied to the template y-coordinate.
    if (isSource || ! directedArrows) {
      if (pc.isAtNorth()) {
        m00 = 1.0f; m01 = 0.0f;
        m10 = 0.0f; m11 = 1.0f;
        // North: the identity matrix keeps the tip pointing up, away from the node.
        y0 -= (float) nr.getHeight() * 0.5f + dist;
      } else if (pc.isAtEast()) {
        m00 = 0.0f; m01 = 1.0f;
        m10 = -1.0f; m11 = 0.0f;
        x0 += (float) nr.getWidth() * 0.5f + dist;
      } else if (pc.isAtSouth()) {
        m00 = -1.0f; m01 = 0.0f;
        m10 = 0.0f; m11 = -1.0f;
        y0 += (float) nr.getHeight() * 0.5f + dist;
      } else {
        m00 = 0.0f; m01 = -1.0f;
        m10 = 1 ; m11 = 0.0f;
        x0 -= (float) nr.getWidth() * 0.5f + dist;
      }
    } else {
      if (pc.isAtSouth()) {
        m00 = 1.0f; m01 = 0.0f;
        m10 = 0.0f; m11 = 1.0f;
        y0 += (float) nr.getHeight() * 0.5f + dist;
      } else if (pc.isAtWest()) {
        m00 = 0.0f; m01 = 1.0f;
        m10 = -1.0f; m11 = 0.0f;
        x0 -= (float) nr.getWidth() * 0.5f + dist;
      } else if (pc.isAtNorth()) {
        m00 = -1.0f; m01 = 0.0f;
        m10 = 0.0f; m11 = -1.0f;
        y0 -= (float) nr.getHeight() * 0.5f + dist;
      } else {
        m00 = 0.0f; m01 = -1.0f;
        m10 = 1; m11 = 0.0f;
        x0 += (float) nr.getWidth() * 0.5f + dist;
      }
    }
    float[] arrowVertices = null;
    if (isValid) {
      arrowVertices = validArrowCoords;
    } else {
      arrowVertices = invalidArrowCoords;
    }
    // Vertices are stored as flat x,y pairs. The arrow template has 7 points and the cross
    // template has 12.
    visCue.moveTo(x0 + m00 * arrowVertices[0] + m10 * arrowVertices[1], y0 + m01 * arrowVertices[0] + m11 * arrowVertices[1]);
    for (int i = 2; i < arrowVertices.length; i+=2) {
      visCue.lineTo(x0 + m00 * arrowVertices[i] + m10 * arrowVertices[i+1], y0 + m01 * arrowVertices[i] + m11 * arrowVertices[i+1]);
    }
    visCue.closePath();
    Drawable ret = null;
    if (isValid) {
      ret = new ShapeDrawable(visCue, Color.green, Color.black);
    } else {
      CompositeDrawable drawable = new CompositeDrawable();
      // An invalid side is drawn as a red cross over the green arrow for the same side. The
      // recursive call passes isValid as true, so it cannot recurse again.
      drawable.addDrawable(createPortConstraintDrawable(pc, node, edge, isSource, true));
      drawable.addDrawable(new ShapeDrawable(visCue, Color.red, Color.black));
      ret = drawable;
    }
    return ret;
  }

  /**
   * Returns whether the port constraint of the specified edge at the specified
   * end can be reassigned.
   * The default implementation returns whether the map returned by {@link #getSpc()}
   * is not <code>null</code> if `atSource` is set and whether the map returned by {@link #getTpc()}
   * is not <code>null</code> otherwise.
   */
  protected boolean isPortReassignmentAllowed(Edge e, boolean atSource)
  {
    // By default, reassignment depends only on whether the corresponding map is set, so the edge
    // argument is ignored.
    return atSource
      ? this.spc != null
          : this.tpc != null;
  }

  /**
   * Returns the edge-to-sourcePortConstraint map. This can be {@code null}.
   * @return the edge-to-sourcePortConstraint map
   */
  public DataMap getSpc() {
    return spc;
  }

  /**
   * Specifies the edge-to-sourcePortConstraint map. Can be {@code null} in which case source
   * port constraints will not be modified interactively.
   * @param spc the new edge-to-sourcePortConstraint map
   */
  public void setSpc(DataMap spc) {
    this.spc = spc;
  }

  /**
   * Returns the edge-to-targetPortConstraint map. This can be {@code null}.
   * @return the edge-to-targetPortConstraint map
   */
  public DataMap getTpc() {
    return tpc;
  }

  /**
   * Specifies the edge-to-targetPortConstraint map. Can be {@code null} in which case target
   * port constraints will not be modified interactively.
   * @param tpc the new edge-to-targetPortConstraint map
   */
  public void setTpc(DataMap tpc) {
    this.tpc = tpc;
  }

  /**
   * Returns the maximal distance between a dragged bend and the facing side of a node
   * for which a side port constraint is assigned. Default is 500.
   * @return the maximal distance for assigning side port constraints
   */
  public float getMaxDistance() {
    return this.maxDistance;
  }

  /**
   * Specifies the maximal distance between a dragged bend and the facing side of a node
   * for which a side port constraint is assigned. If the bend is farther away,
   * an any-side port constraint is assigned.
   *
   * @param maxDistance controls the distance of port constraint assignment.
   * The larger this value, the easier it will be to assign a side port
   * constraint.
   */
  public void setMaxDistance(float maxDistance) {
    this.maxDistance = maxDistance;
  }

  /**
   * Returns whether directed drawing of port target points is enabled.
   */
  public boolean isDirectedArrows() {
    return this.directedArrows;
  }

  /**
   * Specifies whether to use directed drawing of port target points.
   */
  public void setDirectedArrows(boolean directedArrows) {
    this.directedArrows = directedArrows;
  }
}
