/*
 * Paints group nodes by first letting a wrapped painter draw the node body, then drawing a state
 * label whose icon shows whether the group is closed or open. For closed folder nodes it can also
 * draw a scaled preview of the folder's inner graph inside the node. The same state label acts as
 * a click target: findMouseInputEditor returns an editor that opens a folder or closes a group
 * through the view's actions. initialize restyles a realizer's label only while it still equals a
 * template label, and contains extends the node's hit test to that label. One state label instance
 * is shared by every node this painter draws and is rebound to each group realizer before use.
 */
package y.view.hierarchy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;

import y.base.Graph;
import y.base.Node;
import y.geom.YInsets;
import y.view.AbstractMouseInputEditor;
import y.view.DefaultGraph2DRenderer;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.Graph2DViewActions;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.MouseInputEditor;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.ShapeNodePainter;
import y.view.YRenderingHints;

public class GroupNodePainter
  implements
    GenericNodeRealizer.Painter,
    GenericNodeRealizer.GenericMouseInputEditorProvider,
    GenericNodeRealizer.Initializer, GenericNodeRealizer.ContainsTest {
  /**
   * Default label of a freshly built GenericGroupNodeRealizer, created once per class;
   * matchesTemplate compares against it to tell untouched labels from customized ones.
   */
  private static final NodeLabel templateLabel = new GenericGroupNodeRealizer().getLabel();
  
  
  /**
   * Off by default; when true, paint draws the inner graph of closed groups on top of the body.
   */
  private boolean innerGraphDisplayEnabled;
  /**
   * Created lazily in getStateLabel and shared across all nodes, which is why paint and
   * paintSloppy lock on this painter while using it.
   */
  private NodeLabel stateLabel;
  private boolean groupDepthFillColorEnabled = true;
  private Icon closedGroupIcon = GroupNodeRealizer.defaultClosedGroupIcon;
  private Icon openGroupIcon  = GroupNodeRealizer.defaultOpenGroupIcon;
  /**
   * Draws the node body; contains also defers to it when it implements ContainsTest.
   */
  private final GenericNodeRealizer.Painter basePainter;
  
  public GroupNodePainter() {
    // The body is drawn by a ShapeNodePainter unless another painter is supplied.
    this(new ShapeNodePainter());
  }
  
  public GroupNodePainter(GenericNodeRealizer.Painter basePainter) {
    this.basePainter = basePainter;
  }


  /**
   * Order matters: body first, then the inner graph preview over it, then the state label last so
   * it stays visible above the preview.
   */
  public void paint(NodeRealizer nodeRealizer, Graphics2D gfx)
  {
    basePainter.paint(nodeRealizer, gfx);
    if(nodeRealizer instanceof GenericGroupNodeRealizer) {      
      GenericGroupNodeRealizer realizer = (GenericGroupNodeRealizer)nodeRealizer;
      if (realizer.isGroupClosed() && innerGraphDisplayEnabled) {
        //the inner graph is painted on top of the node.
        paintInnerGraph(nodeRealizer, gfx);
      }
    }
    // getStateLabel rebinds the shared label to this realizer, so without the lock two concurrent
    // paints could draw one node's label at another node's position or with the wrong icon.
    synchronized(this){
      getStateLabel(nodeRealizer).paint(gfx);
    }
  }
  
  
  /**
   * Sloppy painting skips the inner graph preview but still draws the state label.
   */
  public void paintSloppy(NodeRealizer nodeRealizer, Graphics2D g)
  {
    basePainter.paintSloppy(nodeRealizer, g);
    
    synchronized(this){
      getStateLabel(nodeRealizer).paint(g);
    }
  }
  
  /**
   * Takes the area inside the minimal insets, removes the space of an internal label, then scales
   * the inner graph's bounding box uniformly to fit that area around its center. Returns without
   * painting when the graph has no hierarchy manager or the node is not a folder.
   */
  protected void paintInnerGraph(NodeRealizer nodeRealizer, Graphics2D gfx) {
    if (nodeRealizer instanceof GenericGroupNodeRealizer) {       
      GenericGroupNodeRealizer realizer = (GenericGroupNodeRealizer)nodeRealizer;
      Node node = realizer.getNode();
      
      final HierarchyManager manager = getHierarchyManager(node.getGraph());
      if (manager == null) {
        return;
      }
      
      if(!manager.isFolderNode(node)) {
        return;
      }
      final Graph2D inner = (Graph2D) manager.getInnerGraph(node);
      YInsets insets = realizer.getMinimalInsets();
      
      // Example: a 100 by 80 node with insets of 5 on every side leaves 90 by 70, centered at
      // x+50, y+40.
      double availableHeight = realizer.getHeight() - insets.top - insets.bottom;
      double availableWidth = realizer.getWidth() - insets.left - insets.right;
      
      double centerX = realizer.getX() + insets.left + 0.5 * availableWidth;
      double centerY = realizer.getY() + insets.top + 0.5 * availableHeight;
  
      if (realizer.labelCount() > 0) {
        NodeLabel label = realizer.getLabel();
        if (label.isVisible()) {
          // Only the internal label model takes space from the free area; other models leave it as is.
          switch (label.getModel()) {
            case NodeLabel.INTERNAL: {
              switch (label.getPosition()) {
                // label along the top edge
                case 102:
                case 117:
                case 118:
                  // Example: a label 20 high shrinks a 70 high area to 50 and moves the center
                  // down by 10, so the preview sits just below the label.
                  availableHeight -= label.getHeight();
                  centerY += label.getHeight()/2.0;
                  break;
                // label along the bottom edge
                case 101:
                case 119:
                case 120:
                  availableHeight -= label.getHeight();
                  centerY -= label.getHeight()/2.0;
                  break;
                // label along the left edge
                case 115:
                  availableWidth -= label.getWidth();
                  centerX += label.getWidth()/2.0;
                  break;
                // label along the right edge
                case 116:
                  availableWidth -= label.getWidth();
                  centerX -= label.getWidth()/2.0;
                  break;
              }
              break;
            }
          }
        }
      }
      
      // If either free dimension is 5 or less the preview is skipped entirely.
      if (!(availableWidth <= 5 || availableHeight <= 5)) {
        // Saved so the transform can be restored afterwards; otherwise the state label and all
        // later painting would inherit the preview's scale and offset.
        AffineTransform oldT = gfx.getTransform();
        
        gfx.translate(centerX, centerY);
        
        Rectangle b = inner.getBoundingBox();
        
        // Using the smaller ratio keeps the aspect ratio. Example: a 90 by 50 area and a 300 by
        // 100 bounding box give min(0.3, 0.5) = 0.3.
        double scaleFactor = Math.min(availableWidth/b.getWidth(), availableHeight/b.getHeight());
        
        gfx.scale(scaleFactor, scaleFactor);
        // Transforms apply in reverse order: the bounding box center is moved to the origin,
        // scaled, then placed at the computed center.
        gfx.translate(-b.getCenterX(), -b.getCenterY());
        // Effective on-screen zoom of the preview, combining the preview scale with the x scale
        // already on the graphics.
        double zoom = scaleFactor*oldT.getScaleX();

        final Double threshold = (Double)gfx.getRenderingHint(YRenderingHints.PAINT_DETAIL_THRESHOLD_KEY);
        final DefaultGraph2DRenderer renderer = new DefaultGraph2DRenderer();

        // With no threshold hint, or zoom above it, full detail is painted; above a quarter of it,
        // sloppy painting; below that, nothing. Example with threshold 0.5: zoom 0.6 paints fully,
        // 0.2 paints sloppily (0.8 > 0.5), 0.1 paints nothing (0.4).
        if (threshold == null || zoom > threshold.doubleValue()){
          renderer.paint(gfx, inner);
        } else if (4*zoom > threshold.doubleValue()){
          renderer.paintSloppy(gfx, inner);
        }
        
        gfx.setTransform(oldT);
      }
    }
  }
    
  public Icon getClosedGroupIcon() {
    return closedGroupIcon;
  }
  
  public void setClosedGroupIcon(Icon closedGroupIcon) {
    this.closedGroupIcon = closedGroupIcon;
  }
  
  public Icon getOpenGroupIcon() {
    return openGroupIcon;
  }
  
  public void setOpenGroupIcon(Icon openGroupIcon) {
    this.openGroupIcon = openGroupIcon;
  }
    
  public void setGroupDepthFillColorEnabled(boolean enabled) {
    this.groupDepthFillColorEnabled = enabled;
  }
  
  public boolean isGroupDepthFillColorEnabled() { 
    return groupDepthFillColorEnabled; 
  }
  
  /**
   * For a group realizer, the shared label is detached, given the closed or open icon to match the
   * group state, and bound to that realizer so its position follows the node. For any other
   * realizer it is returned still bound to whichever realizer used it last.
   */
  protected NodeLabel getStateLabel(NodeRealizer nodeRealizer) {
    if (stateLabel == null) {
      stateLabel = new NodeLabel();
      stateLabel.setPosition((byte) 117);
      stateLabel.setDistance(1);
    }
    
    if(nodeRealizer instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer realizer = (GenericGroupNodeRealizer) nodeRealizer;
      stateLabel.bindRealizer(null);
      if (realizer.isGroupClosed()) {
        // Identity checks avoid calling setIcon on every paint when the icon already matches.
        if (stateLabel.getIcon() != closedGroupIcon){
          stateLabel.setIcon(closedGroupIcon);
        }
      } else if (stateLabel.getIcon() != openGroupIcon){
        stateLabel.setIcon(openGroupIcon);
      }
      stateLabel.bindRealizer(nodeRealizer);
    }
    return stateLabel;
  }
  
  /**
   * Overridable lookup used by paintInnerGraph; the click editor below calls
   * HierarchyManager.getInstance directly instead.
   */
  protected HierarchyManager getHierarchyManager(Graph graph) {
    return HierarchyManager.getInstance(graph);
  }

  public boolean isInnerGraphDisplayEnabled() {
    return innerGraphDisplayEnabled;
  }

  public void setInnerGraphDisplayEnabled(boolean innerGraphDisplayEnabled) {
    this.innerGraphDisplayEnabled = innerGraphDisplayEnabled;
  }
  
  /**
   * Returns an editor only when the point hits this node's state label (getStateLabel rebinds it
   * to context first) and the realizer is a group realizer; otherwise null.
   */
  public MouseInputEditor findMouseInputEditor(final NodeRealizer context,
      final Graph2DView view, double px, double py, HitInfo hits) {
    if (getStateLabel(context).contains(px, py)) {
      if (context instanceof GenericGroupNodeRealizer) {
        return new AbstractMouseInputEditor()  {
          protected void openFolder(Node folderNode, HierarchyManager manager) {
            // Selection is reduced to just this node before the action fires, so the action sees
            // this node alone as selected.
            Action action = findAction(Graph2DViewActions.OPEN_FOLDERS, view);
            if (action != null) {
              if (folderNode != null) {
                final Graph2D graph2D = view.getGraph2D();
                graph2D.unselectAll();
                graph2D.setSelected(folderNode, true);
              }
              action.actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, ""));
            }
          }
    
          protected void closeGroup(Node groupNode, HierarchyManager manager) {
            Action action = findAction(Graph2DViewActions.CLOSE_GROUPS, view);
            if (action != null) {
              if (groupNode != null) {
                final Graph2D graph2D = view.getGraph2D();
                graph2D.unselectAll();
                graph2D.setSelected(groupNode, true);
              }
              action.actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, ""));
            }
          }
          
          // Prefers the canvas component's action map so customized actions take effect; otherwise
          // it falls back to a freshly created Graph2DViewActions map, returning null only if that
          // map lacks the id too.
          private Action findAction(Object id, Graph2DView view) {
            ActionMap map = view.getCanvasComponent().getActionMap();
            if (map != null) {
              Action a = map.get(id);
              if (a != null) {
                return a;
              }
            }
            return new Graph2DViewActions(view).createActionMap().get(id);
          }
          
          // Editing starts only when the event lands on the state label.
          public boolean startsEditing(Mouse2DEvent e)
          {
            if (getStateLabel(context).contains(e.getX(), e.getY())) {
              return true;
            }
            return false;
          }

    
          // A click on the label toggles the node: folders are opened, any other node is closed as
          // a group. Other events on the label are ignored, and any event outside it ends editing.
          public void mouse2DEventHappened(Mouse2DEvent e)
          {
            if (getStateLabel(context).contains(e.getX(), e.getY())) {
              if (e.getId() == MouseEvent.MOUSE_CLICKED) {
                HierarchyManager manager = HierarchyManager.getInstance(view.getGraph2D());
                if (manager != null) {
                  Node node = context.getNode();
                  if (manager.isFolderNode(node)) {
                    openFolder(node, manager);
                  } else {                
                    closeGroup(node, manager);
                  }
                }
              }
            } else {
              this.stopEditing();
            }
          }
        };
      }
    }
    return null;
  }
  
  /**
   * Restyles the label only when it still matches the template, so labels customized before this
   * painter was applied keep their settings.
   */
  public void initialize(NodeRealizer nodeRealizer) {
    if(nodeRealizer instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer realizer = (GenericGroupNodeRealizer) nodeRealizer;
      NodeLabel label = realizer.getLabel();
      if ((label != null) && matchesTemplate(label)) {
        label.setPosition((byte) 102);
        label.setFontSize(16);
        label.setBackgroundColor(Color.darkGray);
        label.setTextColor(Color.white);
        label.setAlignment(NodeLabel.ALIGN_RIGHT);
        label.setAutoSizePolicy((byte) 1);
        label.setDistance(0);        
      }
    }
  }
  
  /**
   * Uses non-short-circuit & so every getter runs; all 30 properties must agree. Label model,
   * model parameter and user data are compared by class only, the rest by value.
   */
  private boolean matchesTemplate(NodeLabel label) {
    return (templateLabel.getAlignment() == label.getAlignment()) &
           (templateLabel.getAutoSizePolicy() == label.getAutoSizePolicy()) &
           (sameValue(templateLabel.getBackgroundColor(), label.getBackgroundColor(), false)) &
           (sameValue(templateLabel.getBox(), label.getBox(), false)) &
           (sameValue(templateLabel.getConfiguration(), label.getConfiguration(), false)) &
           (templateLabel.getContentHeight() == label.getContentHeight()) &
           (templateLabel.getContentWidth() == label.getContentWidth()) &
           (templateLabel.getDistance() == label.getDistance()) &
           (sameValue(templateLabel.getFont(), label.getFont(), false)) &
           (templateLabel.getHeight() == label.getHeight()) &
           (templateLabel.getHorizontalTextPosition() == label.getHorizontalTextPosition()) &
           (sameValue(templateLabel.getIcon(), label.getIcon(), false)) &
           (sameValue(templateLabel.getIconLocation(), label.getIconLocation(), false)) &
           (templateLabel.getIconTextGap() == label.getIconTextGap()) &
           (sameValue(templateLabel.getInsets(), label.getInsets(), false)) &
           (sameValue(templateLabel.getLabelModel(), label.getLabelModel(), true)) &
           (sameValue(templateLabel.getLineColor(), label.getLineColor(), false)) &
           (sameValue(templateLabel.getLocation(), label.getLocation(), false)) &
           (templateLabel.getModel() == label.getModel()) &
           (sameValue(templateLabel.getModelParameter(), label.getModelParameter(), true)) &
           (templateLabel.getOffsetX() == label.getOffsetX()) &
           (templateLabel.getOffsetY() == label.getOffsetY()) &
           (templateLabel.getPosition() == label.getPosition()) &
           (templateLabel.getRotationAngle() == label.getRotationAngle()) &
           (sameValue(templateLabel.getText(), label.getText(), false)) &
           (sameValue(templateLabel.getTextColor(), label.getTextColor(), false)) &
           (sameValue(templateLabel.getTextLocation(), label.getTextLocation(), false)) &
           (sameValue(templateLabel.getUserData(), label.getUserData(), true)) &
           (templateLabel.getVerticalTextPosition() == label.getVerticalTextPosition()) &
           (templateLabel.getWidth() == label.getWidth());
  }
  
  /**
   * With testClass set, runtime classes are compared instead of values, so two distinct instances
   * of one class match. Two nulls are equal; null against non-null is not.
   */
  private static boolean sameValue(Object v1, Object v2, boolean testClass) {
    if (testClass) {
      if (v1 != null) {
        v1 = v1.getClass();
      }
      if (v2 != null) {
        v2 = v2.getClass();
      }
    }
    return ((v1 == v2) || ((v1 != null) && v1.equals(v2)));
  }
  
  /**
   * Uses the base painter's test if it has one, otherwise the node's bounds with edges included;
   * in either case a hit on the first label also counts as inside.
   */
  public boolean contains(NodeRealizer context, double cx, double cy) {
    if (basePainter instanceof GenericNodeRealizer.ContainsTest) {
      if (((GenericNodeRealizer.ContainsTest)basePainter).contains(context, cx, cy)) {
        return true;
      }
    } else if ((cx >= context.getX()) &&
               (cx <= context.getX() + context.getWidth()) &&
               (cy >= context.getY()) &&
               (cy <= context.getY() + context.getHeight())) {
      return true;
    }
    return ((context.labelCount() > 0 && context.getLabel().contains(cx, cy)));
  }
}
