package y.view.hierarchy;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import y.geom.YInsets;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;

/**
 * The classic realizer for group and folder nodes: a rectangle with an open or closed state icon
 * in its upper-left corner. Its bounds can follow its children.
 */
public class GroupNodeRealizer extends ShapeNodeRealizer implements GroupFeature, AutoBoundsFeature {
  /** The icon of a closed group: a box with a plus. */
  public static Icon defaultClosedGroupIcon = new StateIcon(true);
  /** The icon of an open group: a box with a minus. */
  public static Icon defaultOpenGroupIcon = new StateIcon(false);

  private boolean groupClosed;
  private YInsets borderInsets = new YInsets(15, 15, 15, 15);
  private boolean considerNodeLabelSize;
  private boolean autoBoundsEnabled = true;

  /** Creates an open group realizer. */
  public GroupNodeRealizer() {
    setFillColor(new Color(240, 240, 240));
    setSize(80, 60);
  }

  /** Creates a realizer with the state of the given one. */
  public GroupNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof GroupNodeRealizer) {
      GroupNodeRealizer g = (GroupNodeRealizer) r;
      groupClosed = g.groupClosed;
      // The copy refers to the same insets object as r.
      borderInsets = g.borderInsets;
      considerNodeLabelSize = g.considerNodeLabelSize;
      autoBoundsEnabled = g.autoBoundsEnabled;
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new GroupNodeRealizer(r);
  }

  public boolean isGroupClosed() {
    return groupClosed;
  }

  /** Shows a closed (folder) or open group. */
  public void setGroupClosed(boolean closed) {
    // Only the icon follows this state; unlike GenericGroupNodeRealizer, the size stays as it is.
    groupClosed = closed;
  }

  public void setBorderInsets(YInsets insets) {
    borderInsets = insets;
  }

  /** Returns the space between the border and the content. */
  public YInsets getBorderInsets() {
    return borderInsets;
  }

  /** Makes the auto bounds enclose the node labels too. */
  public void setConsiderNodeLabelSize(boolean consider) {
    considerNodeLabelSize = consider;
  }

  /** Whether the auto bounds enclose the node labels too. */
  public boolean isConsiderNodeLabelSize() {
    return considerNodeLabelSize;
  }

  public boolean isAutoBoundsEnabled() {
    return autoBoundsEnabled;
  }

  public void setAutoBoundsEnabled(boolean enabled) {
    autoBoundsEnabled = enabled;
  }

  public AutoBoundsFeature getAutoBoundsFeature() {
    return this;
  }

  protected void paintNode(Graphics2D g) {
    super.paintNode(g);
    // Both icons are static and shared, so assigning a new one changes every group realizer.
    Icon icon = groupClosed ? defaultClosedGroupIcon : defaultOpenGroupIcon;
    // The icon sits 2 pixels inside the upper-left corner; the node position is truncated to int.
    icon.paintIcon(null, g, (int) getX() + 2, (int) getY() + 2);
  }

  /** A small box with a plus or a minus. */
  private static final class StateIcon implements Icon {
    private final boolean plus;

    StateIcon(boolean plus) {
      this.plus = plus;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      // Assumes a Graphics2D; the old color is restored at the end so the caller's paint state is
      // kept.
      Graphics2D g2 = (Graphics2D) g;
      Color old = g2.getColor();
      g2.setColor(Color.white);
      g2.fill(new Rectangle2D.Double(x, y, 10, 10));
      g2.setColor(Color.black);
      g2.draw(new Rectangle2D.Double(x, y, 10, 10));
      // The minus bar runs across the middle row, 2 pixels in from each side; the plus adds the
      // vertical bar.
      g2.drawLine(x + 2, y + 5, x + 8, y + 5);
      if (plus) {
        g2.drawLine(x + 5, y + 2, x + 5, y + 8);
      }
      g2.setColor(old);
    }

    public int getIconWidth() {
      // With a 1-pixel stroke, the 10 x 10 outline covers 11 pixels in each direction.
      return 11;
    }

    public int getIconHeight() {
      return 11;
    }
  }
}
