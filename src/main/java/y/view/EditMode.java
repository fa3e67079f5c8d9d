package y.view;

import java.awt.event.MouseEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import y.base.Node;

/**
 * The default editing mode. A click on empty space creates a node there, a click on a node
 * selects it. A press on a node is first offered to the mouse input editor of its realizer. A drag
 * that starts on a hot spot of a selected node hands over to the hot-spot child mode, a drag that
 * starts on a selected node or bend to the move-selection child mode, a drag that starts on an
 * unselected node to the create-edge child mode.
 */
public class EditMode extends ViewMode implements ChangeListener {
  private ViewMode createEdgeMode;
  private ViewMode moveSelectionMode;
  private ViewMode hotSpotMode;
  private boolean allowEdgeCreation = true;
  /**
   * The editor that currently receives all mouse events; null when none is active.
   */
  private MouseInputEditor editor;
  /**
   * Set when the last press went to an editor, so the drag and click that follow it are ignored.
   */
  private boolean pressHandled;

  /** Creates an edit mode with create-edge, move-selection and hot-spot child modes. */
  public EditMode() {
    createEdgeMode = new CreateEdgeMode();
    moveSelectionMode = new MoveSelectionMode();
    hotSpotMode = new HotSpotMode();
  }

  /** Returns the child mode that creates edges. */
  public ViewMode getCreateEdgeMode() {
    return createEdgeMode;
  }

  /** Returns the child mode that moves the selection. */
  public ViewMode getMoveSelectionMode() {
    return moveSelectionMode;
  }

  /** Sets the child mode that moves the selection; null turns moving off. */
  public void setMoveSelectionMode(ViewMode moveSelectionMode) {
    this.moveSelectionMode = moveSelectionMode;
  }

  /** Returns the child mode that resizes the selected nodes by their hot spots. */
  public ViewMode getHotSpotMode() {
    return hotSpotMode;
  }

  /** Whether a drag from a node creates an edge. */
  public boolean doAllowEdgeCreation() {
    return allowEdgeCreation;
  }

  /** Called when the active editor stops editing. */
  public void stateChanged(ChangeEvent e) {
    // Only the current editor is acted on. Clearing it sends later events down the usual route.
    if (e.getSource() == editor) {
      ((AbstractMouseInputEditor) editor).removeChangeListener(this);
      editor = null;
    }
  }

  // While an editor is active, every event goes to it. A press that ends the editing is then
  // handled as usual.

  public void mousePressed(MouseEvent e) {
    // Events are forwarded only while no child mode runs.
    if (getChild() == null && editor != null && forward(e, MouseEvent.MOUSE_PRESSED)) {
      return;
    }
    super.mousePressed(e);
  }

  public void mouseDragged(MouseEvent e) {
    if (getChild() == null && editor != null && forward(e, MouseEvent.MOUSE_DRAGGED)) {
      return;
    }
    super.mouseDragged(e);
  }

  public void mouseReleased(MouseEvent e) {
    if (getChild() == null && editor != null && forward(e, MouseEvent.MOUSE_RELEASED)) {
      return;
    }
    super.mouseReleased(e);
  }

  public void mouseClicked(MouseEvent e) {
    if (getChild() == null && editor != null && forward(e, MouseEvent.MOUSE_CLICKED)) {
      return;
    }
    super.mouseClicked(e);
  }

  public void mouseMoved(MouseEvent e) {
    if (getChild() == null && editor != null && forward(e, MouseEvent.MOUSE_MOVED)) {
      return;
    }
    super.mouseMoved(e);
  }

  /** Hands the event to the editor; returns false if the editor ended on a press. */
  private boolean forward(MouseEvent e, int id) {
    // Screen coordinates are turned into world coordinates, as mousePressed(double, double)
    // receives them.
    editor.mouse2DEventHappened(new Mouse2DEvent(this, id, translateX(e.getX()),
        translateY(e.getY()), e.getModifiersEx()));
    // When the press ended the editing, stateChanged has already cleared the editor, and false
    // lets the press be handled as usual.
    return !(id == MouseEvent.MOUSE_PRESSED && editor == null);
  }

  protected void mousePressed(double x, double y) {
    // Cleared on each press so that an earlier press taken by an editor does not suppress this
    // drag or click.
    pressHandled = false;
    HitInfo hi = getHitInfo(x, y);
    Node node = hi.getHitNode();
    if (node != null) {
      NodeRealizer nr = getGraph2D().getRealizer(node);
      if (nr instanceof GenericNodeRealizer) {
        GenericNodeRealizer.GenericMouseInputEditorProvider p =
            ((GenericNodeRealizer) nr).getMouseInputEditorProvider();
        MouseInputEditor ed = p == null ? null : p.findMouseInputEditor(nr, view, x, y, hi);
        // 0 modifiers when no press event is recorded.
        int mods = lastPressEvent == null ? 0 : lastPressEvent.getModifiersEx();
        Mouse2DEvent me = new Mouse2DEvent(this, MouseEvent.MOUSE_PRESSED, x, y, mods);
        // The editor is kept only if it accepts the press, and then it also receives that press.
        if (ed != null && ed.startsEditing(me)) {
          editor = ed;
          // Only an AbstractMouseInputEditor can report the end of editing back through
          // stateChanged.
          if (ed instanceof AbstractMouseInputEditor) {
            ((AbstractMouseInputEditor) ed).addChangeListener(this);
          }
          pressHandled = true;
          ed.mouse2DEventHappened(me);
        }
      }
    }
  }

  protected void mouseDragged(double x, double y) {
    // The child mode is chosen from where the press happened, not from the current drag point.
    if (pressHandled || lastPressEvent == null) {
      return;
    }
    double px = translateX(lastPressEvent.getX());
    double py = translateY(lastPressEvent.getY());
    HitInfo hi = getHitInfo(px, py);
    Graph2D g = getGraph2D();
    Node node = hi.getHitNode();
    Bend bend = hi.getHitBend();
    // Hot spots come first, then a selected node or bend, then edge creation from an unselected
    // node.
    if (hi.getHitHotSpotNode() != null && hotSpotMode != null) {
      setChild(hotSpotMode, lastPressEvent, lastDragEvent);
    } else if ((node != null && g.isSelected(node)) || (bend != null && bend.isSelected())) {
      if (moveSelectionMode != null) {
        setChild(moveSelectionMode, lastPressEvent, lastDragEvent);
      }
    } else if (node != null && doAllowEdgeCreation() && createEdgeMode != null) {
      setChild(createEdgeMode, lastPressEvent, lastDragEvent);
    }
  }

  protected void mouseClicked(double x, double y) {
    if (pressHandled) {
      return;
    }
    Graph2D g = getGraph2D();
    HitInfo hi = getHitInfo(x, y);
    // Precedence is node, bend, edge, then empty space. Any other hit leaves the selection
    // unchanged.
    if (hi.getHitNode() != null) {
      g.unselectAll();
      g.setSelected(hi.getHitNode(), true);
    } else if (hi.getHitBend() != null) {
      g.unselectAll();
      hi.getHitBend().setSelected(true);
    } else if (hi.getHitEdge() != null) {
      g.unselectAll();
      g.setSelected(hi.getHitEdge(), true);
    } else if (!hi.hasHits()) {
      g.unselectAll();
      g.createNode(x, y);
    }
    g.updateViews();
  }
}
