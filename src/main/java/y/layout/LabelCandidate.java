/*
 * Holds one possible placement of a label: a rectangle built from a location and size, the model
 * parameter that would produce it, and the label layout it belongs to. Placement code can attach
 * node and edge overlap penalties, which getOverlapPenalty adds up, while propagate writes the
 * parameter back to the owner and records that it did so.
 */
package y.layout;

import y.geom.PlaneObject;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Wraps the label layout and model parameters for a label candidate.
 */
public class LabelCandidate implements PlaneObject
{
  private Object modelParameter;
  private LabelLayout owner;
  private YRectangle box;
  /**
   * Only propagate sets this; it stays false until that call.
   */
  private boolean propagated = false;
  private double nodeOverlapPenalty = 0;
  private double edgeOverlapPenalty = 0;
  private boolean internal = false;

  public LabelCandidate(final YPoint location, final YDimension dimension, final Object modelParameter,
	final LabelLayout owner) {
	// Candidates made through this constructor are never internal.
	this(location, dimension, modelParameter, owner, false);
  }

  public LabelCandidate(final YPoint location, final YDimension dimension, final Object modelParameter,
	final LabelLayout owner, boolean internal)
  {
    // This one rectangle serves as location, size and bounding box, so getSize and getBoundingBox
    // hand out this same field.
    box = new YRectangle(location,dimension);
    this.modelParameter = modelParameter;
    this.owner = owner;
    this.internal = internal;
  }

  public Object getModelParameter() {
    return this.modelParameter;
  }

  public YPoint getLocation()
  {
    return box.getLocation();
  }

  public YDimension getSize()
  {
    return box;
  }

  public double getX()
  {
    return getLocation().getX();
  }

  public double getY()
  {
    return getLocation().getY();
  }
  
  public double getWidth()
  {
    return getSize().getWidth();
  }

  public double getHeight()
  {
    return getSize().getHeight();
  }

  public YRectangle getBoundingBox()
  {
    return box;
  }

  /**
   * Returns the <code>LabelLayout</code> object 
   * that owns this candidate.
   */
  public LabelLayout getOwner()
  {
      return owner;
  }

  /**
   * Returns whether this candidate is an internal candidate.
   * @return true if this is an internal candidate
   */
  public boolean isInternal()
  {
      return internal;
  }

  public void propagate()
  {
    // Calls the owner directly, so a candidate built with a null owner throws here.
    owner.setModelParameter(modelParameter);
    propagated = true;
  }

  public void setNodeOverlapPenalty(double penalty) {
	 this.nodeOverlapPenalty = penalty;
  }

  public void setEdgeOverlapPenalty(double penalty) {
	this.edgeOverlapPenalty = penalty;
  }

  public double getNodeOverlapPenalty() {
	return this.nodeOverlapPenalty;
  }

  public double getEdgeOverlapPenalty() {
    return this.edgeOverlapPenalty;
  }

  /**
   * Both penalties start at zero, so a node penalty of 2.0 and an edge penalty of 0.5 give 2.5.
   */
  public double getOverlapPenalty() {
    return this.nodeOverlapPenalty + this.edgeOverlapPenalty;
  }

  /**
   * Returns the same object as getModelParameter.
   */
  public Object getParameter()
  {
    return this.modelParameter;
  }

  public boolean isPropagated()
  {
    return propagated;
  }

  public String toString()
  {
    return "Label: " +  owner.toString() + " Location: " + getLocation().toString();
  }
}
