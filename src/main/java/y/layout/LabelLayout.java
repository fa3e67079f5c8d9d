package y.layout;

import y.geom.YRectangle;

/**
 * The common view of a node or edge label.
 */
public interface LabelLayout {
  /** Returns the bounds of the label. */
  YRectangle getBox();

  /** Returns the parameter of the label model that places this label. */
  Object getModelParameter();

  /** Sets the parameter of the label model that places this label. */
  void setModelParameter(Object parameter);
}
