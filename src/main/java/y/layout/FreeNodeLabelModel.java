package y.layout;

import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Provides an implementation of a very basic free node label model. It takes the upper left
 * node corner as the zero point of a coordinate system. The model parameter for a node label
 * describes horizontal and vertical offset of the upper left label corner.
 */
public class FreeNodeLabelModel implements NodeLabelModel
{
  ModelParameter defaultParameter;
  //Creates a new FreeNodeLabelModel instance
  public FreeNodeLabelModel() {
	// The default offset puts the label's upper left corner 20 left of and 20 above the node's
	// upper left corner.
	defaultParameter = new ModelParameter(-20,-20);
  }

  public Object getDefaultParameter() {
    return defaultParameter;
  }
  
  public YPoint getLabelPlacement(YDimension labelSize, NodeLayout nl, Object param)
  {
      // A null parameter raises a NullPointerException here; callers must pass a
      // FreeNodeLabelModel.ModelParameter.
      ModelParameter mp = (ModelParameter)param;
      return new YPoint(nl.getX()+mp.offsetX,nl.getY()+mp.offsetY);
  }
  
  public YList getLabelCandidates(NodeLabelLayout ll, NodeLayout owner)
  {
    YList candidates = new YList();
    // The single candidate is the label's current box, with a parameter of its own, so a labeling
    // run leaves a free label where it is.
    candidates.add(new NodeLabelCandidate(ll.getBox().getLocation(),
                                          ll.getBox(),
                                          createModelParameter(ll.getBox(),owner),ll));
    return candidates;
  }

  /**
   * Sets the offsets of the default model parameter.
   * @param x the horizontal offset of the label's location
   * @param y the vertical offset of the label's location
   * @see NodeLabelModel
   */
  public void setLocation(double x, double y)
  {
      defaultParameter.setPoint(x,y);
  }

  public Object createModelParameter(YRectangle box, NodeLayout nl)
  {
      // Offsets are taken between upper left corners, the inverse of getLabelPlacement.
      return new ModelParameter(box.x-nl.getX(),box.y-nl.getY());
  }


  public static class ModelParameter
  {
    double offsetX;
    double offsetY;

    public ModelParameter()
    {
      this.offsetX = 0;
      this.offsetY = 0;
    }

    public ModelParameter(double x, double y)
    {
      this.offsetX = x;
      this.offsetY = y;
    }

    public YPoint getPoint()
    {
      return new YPoint(offsetX,offsetY);
    }

    public void setPoint(double x, double y)
    {
      offsetX = x;
      offsetY = y;
    }



  }
}
