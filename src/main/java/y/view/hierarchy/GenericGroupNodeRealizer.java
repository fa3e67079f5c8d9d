package y.view.hierarchy;

import y.geom.YInsets;
import y.view.GenericNodeRealizer;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * A generic realizer for group and folder nodes. Closing it switches to the closed size and
 * remembers the open size for reopening. It comes with one label at the top.
 */
public class GenericGroupNodeRealizer extends GenericNodeRealizer implements GroupFeature, AutoBoundsFeature {
  private boolean groupClosed;
  /**
   * Closed size defaults to 50 x 50; the open size is only known after the first close.
   */
  private double closedWidth = 50;
  private double closedHeight = 50;
  private double openWidth;
  private double openHeight;
  private YInsets minimalInsets = new YInsets(0, 0, 0, 0);
  private YInsets borderInsets = new YInsets(15, 15, 15, 15);
  private boolean autoResize = true;

  /** Creates an open group realizer with one label at the top. */
  public GenericGroupNodeRealizer() {
    NodeLabel l = createNodeLabel();
    l.setPosition((byte) 102);
    addLabel(l);
  }

  /** Creates a realizer with the state of the given one. */
  public GenericGroupNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer g = (GenericGroupNodeRealizer) r;
      groupClosed = g.groupClosed;
      closedWidth = g.closedWidth;
      closedHeight = g.closedHeight;
      openWidth = g.openWidth;
      openHeight = g.openHeight;
      // The copy refers to the same insets objects as r.
      minimalInsets = g.minimalInsets;
      borderInsets = g.borderInsets;
      autoResize = g.autoResize;
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new GenericGroupNodeRealizer(r);
  }

  public boolean isGroupClosed() {
    return groupClosed;
  }

  /** Closes or opens the group: closing takes the closed size, opening restores the open size. */
  public void setGroupClosed(boolean closed) {
    // Repeating the current state returns early, so the saved open size is never overwritten with
    // the closed size.
    if (closed == groupClosed) {
      return;
    }
    groupClosed = closed;
    if (closed) {
      // The open size is saved before the closed size replaces it, so reopening can restore it.
      openWidth = getWidth();
      openHeight = getHeight();
      setSize(closedWidth, closedHeight);
    } else if (openWidth > 0 && openHeight > 0) {
      setSize(openWidth, openHeight);
    }
  }

  /** Sets the width used while closed. */
  public void setClosedWidth(double w) {
    closedWidth = w;
  }

  /** Returns the width used while closed. */
  public double getClosedWidth() {
    return closedWidth;
  }

  /** Sets the height used while closed. */
  public void setClosedHeight(double h) {
    closedHeight = h;
  }

  /** Returns the height used while closed. */
  public double getClosedHeight() {
    return closedHeight;
  }

  /** Returns the smallest insets the group keeps around its content. */
  public YInsets getMinimalInsets() {
    return minimalInsets;
  }

  /** Sets the smallest insets the group keeps around its content. */
  public void setMinimalInsets(YInsets insets) {
    minimalInsets = insets;
  }

  /**
   * No minimum is enforced here.
   */
  public void setBorderInsets(YInsets insets) {
    borderInsets = insets;
  }

  /** Returns the space between the border and the content. */
  public YInsets getBorderInsets() {
    return borderInsets;
  }

  /** Makes the bounds follow the children, or not. */
  public void setAutoResize(boolean autoResize) {
    this.autoResize = autoResize;
  }

  /** Whether the bounds follow the children. */
  public boolean isAutoResize() {
    return autoResize;
  }

  /**
   * Auto bounds and auto resize share one field, so either setter changes both.
   */
  public boolean isAutoBoundsEnabled() {
    return autoResize;
  }

  public void setAutoBoundsEnabled(boolean enabled) {
    autoResize = enabled;
  }

  public AutoBoundsFeature getAutoBoundsFeature() {
    return this;
  }
}
