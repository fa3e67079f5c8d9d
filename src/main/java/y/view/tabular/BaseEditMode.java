package y.view.tabular;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.geom.YInsets;
import y.view.Graph2D;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.MouseInputEditor;
import y.view.NodeRealizer;
import y.view.ViewMode;
import y.view.tabular.TableGroupNodeRealizer.Column;
import y.view.tabular.TableGroupNodeRealizer.Row;

/**
 * A base for table editors: a view mode that works as a mouse input editor on the table node
 * under the mouse. Added to a view, it looks up the table realizer under each press or move; a
 * press for which {@link #startsEditing(Mouse2DEvent)} holds starts editing, and every following
 * event goes to {@link #mouse2DEventHappened(Mouse2DEvent)} until {@link #stopEditing()}.
 */
public class BaseEditMode extends ViewMode implements MouseInputEditor {
  /** The realizer being edited, or null. */
  protected TableGroupNodeRealizer tableRealizer;

  /**
   * Set only by a press that startsEditing accepts, and cleared only by stopEditing. While it is
   * set, every event goes to mouse2DEventHappened and tableRealizer keeps the table found at that
   * press.
   */
  private boolean editing;

  /** Creates the mode. */
  public BaseEditMode() {
  }

  /** Returns the hit node, or the node of a hit node label. */
  protected Node getHitNode(HitInfo hitInfo) {
    // A hit node wins over a hit node label. The label is used only when no node itself was hit.
    if (hitInfo.getHitNode() != null) {
      return hitInfo.getHitNode();
    }
    return hitInfo.getHitNodeLabel() != null ? hitInfo.getHitNodeLabel().getNode() : null;
  }

  /**
   * Whether the point lies on the grab area of the row: its header (left inset). With extended
   * set, the whole row is the grab area of a row without header.
   */
  protected boolean isMoveAreaHit(Row row, double x, double y, boolean extended) {
    Rectangle2D b = row.calculateBounds();
    YInsets i = row.getInsets();
    double w = i == null ? 0 : i.left;
    // Without extended, a row with no header passes only for points on its left border, because
    // Rectangle2D.contains includes that edge.
    if (w <= 0 && extended) {
      w = b.getWidth();
    }
    return b.contains(x, y) && x <= b.getX() + w;
  }

  /**
   * Whether the point lies on the grab area of the column: its header (top inset). With extended
   * set, the whole column is the grab area of a column without header.
   */
  protected boolean isMoveAreaHit(Column column, double x, double y, boolean extended) {
    Rectangle2D b = column.calculateBounds();
    YInsets i = column.getInsets();
    double h = i == null ? 0 : i.top;
    if (h <= 0 && extended) {
      h = b.getHeight();
    }
    return b.contains(x, y) && y <= b.getY() + h;
  }

  /** Whether the event may start editing: a press. */
  protected boolean isStartEvent(Mouse2DEvent e) {
    return e.getId() == MouseEvent.MOUSE_PRESSED;
  }

  /** Whether a press or release is handled while editing. */
  protected boolean isHandledEvent(Mouse2DEvent e) {
    return e.getId() == MouseEvent.MOUSE_PRESSED || e.getId() == MouseEvent.MOUSE_RELEASED;
  }

  /** Whether editing may start at the point; false here. */
  public boolean isValidStartPosition(double x, double y) {
    return false;
  }

  /** Whether the event starts editing. */
  public boolean startsEditing(Mouse2DEvent e) {
    return isStartEvent(e) && isValidStartPosition(e.getX(), e.getY());
  }

  /** Handles an event while editing; nothing here. */
  public void mouse2DEventHappened(Mouse2DEvent e) {
  }

  /** Returns the cursor for the mouse position, or null for no preference. */
  public Cursor getCursor(Mouse2DEvent e) {
    return null;
  }

  /** Ends editing. */
  public void stopEditing() {
    editing = false;
  }

  private Mouse2DEvent convert(MouseEvent e, int id) {
    // Event coordinates are turned into world coordinates so they compare directly with the bounds
    // computed by rows, columns and realizers.
    return new Mouse2DEvent(this, id, translateX(e.getX()), translateY(e.getY()), e.getModifiersEx());
  }

  /** Takes the table realizer of the node at the point as the one to edit. */
  private void findTable(Mouse2DEvent e) {
    // Cleared first, so a press or move over empty space or over a node of another realizer type
    // leaves no table from an earlier event.
    tableRealizer = null;
    Graph2D g = getGraph2D();
    Node n = getHitNode(new HitInfo(view, e.getX(), e.getY(), true));
    if (n != null) {
      NodeRealizer r = g.getRealizer(n);
      if (r instanceof TableGroupNodeRealizer) {
        tableRealizer = (TableGroupNodeRealizer) r;
      }
    }
  }

  private void dispatch(MouseEvent e, int id) {
    Mouse2DEvent me = convert(e, id);
    // While editing, no lookup happens, so moves, drags and clicks also go to the editor until
    // stopEditing.
    if (editing) {
      mouse2DEventHappened(me);
    } else if (id == MouseEvent.MOUSE_PRESSED) {
      findTable(me);
      // findTable runs before startsEditing, so isValidStartPosition in a subclass can read
      // tableRealizer.
      if (startsEditing(me)) {
        editing = true;
        mouse2DEventHappened(me);
      }
    } else if (id == MouseEvent.MOUSE_MOVED) {
      findTable(me);
      Cursor c = getCursor(me);
      // A null cursor falls back to the default, so a cursor chosen over a header is reset once
      // the mouse leaves it.
      view.setViewCursor(c != null ? c : Cursor.getDefaultCursor());
    }
  }

  public void mousePressed(MouseEvent e) {
    dispatch(e, MouseEvent.MOUSE_PRESSED);
  }

  public void mouseDragged(MouseEvent e) {
    dispatch(e, MouseEvent.MOUSE_DRAGGED);
  }

  public void mouseReleased(MouseEvent e) {
    dispatch(e, MouseEvent.MOUSE_RELEASED);
  }

  public void mouseClicked(MouseEvent e) {
    dispatch(e, MouseEvent.MOUSE_CLICKED);
  }

  public void mouseMoved(MouseEvent e) {
    dispatch(e, MouseEvent.MOUSE_MOVED);
  }
}
