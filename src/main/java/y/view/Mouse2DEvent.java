package y.view;

import java.util.EventObject;

/**
 * A mouse event in world coordinates.
 */
public class Mouse2DEvent extends EventObject {
  private final int id;
  private final double x;
  private final double y;
  private final int modifiers;

  /** Creates an event of the given java.awt.event.MouseEvent id at world point (x, y). */
  public Mouse2DEvent(Object source, int id, double x, double y, int modifiers) {
    super(source);
    // id is a java.awt.event.MouseEvent id; x and y are world coordinates, not view pixels.
    this.id = id;
    this.x = x;
    this.y = y;
    this.modifiers = modifiers;
  }

  /** Returns the world x. */
  public double getX() {
    return x;
  }

  /** Returns the world y. */
  public double getY() {
    return y;
  }

  /** Returns the MouseEvent id. */
  public int getId() {
    return id;
  }

  /** Returns the extended modifiers. */
  public int getModifiers() {
    return modifiers;
  }
}
