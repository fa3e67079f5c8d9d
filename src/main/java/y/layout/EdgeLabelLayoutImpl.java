package y.layout;

import y.geom.YRectangle;

/**
 * A stand-alone edge label layout.
 */
public class EdgeLabelLayoutImpl implements EdgeLabelLayout {
  /**
   * The box starts as an empty rectangle at the origin. The model and parameter start null.
   */
  private YRectangle box = new YRectangle(0, 0, 0, 0);
  private Object modelParameter;
  private EdgeLabelModel model;
  /**
   * Placement 0 sets neither a position bit nor any side flag.
   */
  private byte preferredPlacement;

  /** Creates an empty label at (0,0). */
  public EdgeLabelLayoutImpl() {
  }

  /** Sets the bounds of the label. */
  public void setBox(YRectangle box) {
    this.box = box;
  }

  public YRectangle getBox() {
    return box;
  }

  public void setModelParameter(Object parameter) {
    this.modelParameter = parameter;
  }

  public Object getModelParameter() {
    return modelParameter;
  }

  /** Sets the label model that places this label. */
  public void setEdgeLabelModel(EdgeLabelModel model) {
    this.model = model;
  }

  public EdgeLabelModel getLabelModel() {
    return model;
  }

  /** Sets the preferred placement flags. */
  public void setPreferredPlacement(byte placement) {
    this.preferredPlacement = placement;
  }

  public byte getPreferredPlacement() {
    return preferredPlacement;
  }
}
