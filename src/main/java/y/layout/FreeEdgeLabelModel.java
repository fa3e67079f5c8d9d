package y.layout;

import y.base.YList;
import y.geom.Geom;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

public class FreeEdgeLabelModel implements EdgeLabelModel {

	public Object getDefaultParameter() {
	  return new ModelParameter(20, 20);
	}
	
	public Object createModelParameter(
	  YRectangle box,
	  EdgeLayout edgeLayout,
	  NodeLayout sourceNode,
	  NodeLayout targetNode
	){
	  //The free edge label model takes model parameters which describe the
	  //polar coordinates of a free label.
	  //Each model parameter holds 2 values: a radius and an angle.
	  //These values are used for describing the label position around the edge's
	  //reference point.
	  //The source point of the edge is taken relative to the
	  //center of the source node and the target point of the edge relative to the center of
	  //the target node. The source point serves as the origin of the polar coordinates
	  //describing the free edge label position.
	  //The ray going to the first bend, or to the target point if there is none, defines the angle zero.
	  YPoint p0 = edgeLayout.getSourcePoint();
	  // The edge's source point is stored relative to the source node's center, so it is shifted
	  // into absolute coordinates.
	  YPoint source = new YPoint(p0.getX() + sourceNode.getX() + sourceNode.getWidth() / 2,
								 p0.getY() + sourceNode.getY() + sourceNode.getHeight() / 2);
	  YPoint target;
	  if (edgeLayout.pointCount() == 0) {
		p0 = edgeLayout.getTargetPoint();
		target = new YPoint(p0.getX() + targetNode.getX() + targetNode.getWidth() / 2,
							p0.getY() + targetNode.getY() + targetNode.getHeight() / 2);
	  } else {
		// Bend points are absolute, so the first bend is used as is.
		target = edgeLayout.getPoint(0);
	  }
	  double angle = angleBetween(source, target);
	  YPoint location = new YPoint(
		  box.getX() + box.getWidth() * 0.5,
		  box.getY() + box.getHeight() * 0.5
		  );
	  double labelAngle;
	  labelAngle = angleBetween(source, location);
	  // The label's angle is stored relative to the first segment's direction, so the label turns
	  // with the edge when the segment rotates.
	  labelAngle -= angle;
	  double rx = location.getX() - source.getX();
	  double ry = location.getY() - source.getY();
	  // A label centered exactly on the source point yields radius 0 and angle 0.
	  double length = (rx == 0.0 && ry == 0.0) ? 0.0 : Math.sqrt(rx * rx + ry * ry);
	  return createParameter(length, labelAngle);
	}

	private Object createParameter(double radius, double angle) {
	  return new ModelParameter(radius, angle);
	}
	
	private double angleBetween(YPoint p1, YPoint p2) {
	  double rx = p2.getX() - p1.getX();
	  double ry = p2.getY() - p1.getY();
	  return (rx == 0.0 && ry == 0.0) ? 0.0: Math.atan2(ry, rx);
	}
	
	public YPoint getLabelPlacement(
	  YDimension labelSize,
	  EdgeLayout edgeLayout,
	  NodeLayout sourceNode,
	  NodeLayout targetNode,
	  Object param
	){
	  //see description in createModelParameter
	  YPoint p0 = edgeLayout.getSourcePoint();
	  YPoint source = new YPoint(p0.getX() + sourceNode.getX() + sourceNode.getWidth() / 2,
								 p0.getY() + sourceNode.getY() + sourceNode.getHeight() / 2);
	  YPoint target;
	  if (edgeLayout.pointCount() == 0) {
		p0 = edgeLayout.getTargetPoint();
		target = new YPoint(p0.getX() + targetNode.getX() + targetNode.getWidth() / 2,
							p0.getY() + targetNode.getY() + targetNode.getHeight() / 2);
	  } else {
		target = edgeLayout.getPoint(0);
	  }
	  double angle = angleBetween(source, target);
	  ModelParameter mp;
	  if (param != null) {
		mp = (ModelParameter)param;
	  } else {
		// A null parameter falls back to radius 20 and angle 20 radians, not degrees.
		mp = (ModelParameter)getDefaultParameter();
	  }
	  angle += mp.theta;
	  double nx = Math.cos(angle);
	  double ny = Math.sin(angle);
	  // The polar point gives the label center; half the label size is subtracted to return its
	  // upper left corner.
	  return new YPoint(source.getX() + nx * mp.radius - labelSize.getWidth() / 2,
						source.getY() + ny * mp.radius - labelSize.getHeight() / 2);
	}

	public YList getLabelCandidates(
	  EdgeLabelLayout ll,
	  EdgeLayout edgeLayout,
	  NodeLayout sourceNodeLayout,
	  NodeLayout targetNodeLayout
	){
	  //The FreeEdgeLabelModel provides just the current label bounding box as a label candidate
	  YRectangle box = ll.getBox();
	  YList candidates = new YList();
	  // Only the current box is offered, with the current parameter, so the labeler cannot move a
	  // free label.
	  candidates.add(new EdgeLabelCandidate(box.getLocation(), box,
											ll.getModelParameter(), ll));
	  return candidates;
	}

	public static class ModelParameter {
	  double radius;
	  double theta;
	
	  public ModelParameter() {
		this.radius = 50.0;
		this.theta = 0;
	  }
	
	  public ModelParameter(double radius, double theta) {
		this.radius = radius;
		this.theta = theta;
	  }
	
	  /**
	   * The point packs radius as x and angle in radians as y; setPoint expects the same order.
	   */
	  public YPoint getPoint() {
		return new YPoint(radius, theta);
	  }
	
	  public void setPoint(double x, double y) {
		radius = x;
		theta = y;
	  }
	
	  public String toString() {
		return this.getClass() + " radius=" + radius + "  theta(deg)=" +
			Geom.toDegrees(theta);
	  }
	}
}
