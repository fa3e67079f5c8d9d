package y.view;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;

import y.base.NodeCursor;
import y.base.NodeList;
import y.view.hierarchy.HierarchyManager;

/**
 * A factory for standard Swing actions on a view. The folder and group actions work on the
 * selected nodes of the view's graph.
 */
public class Graph2DViewActions {
  /** Key of the action that opens the selected folder nodes. */
  public static final String OPEN_FOLDERS = "OPEN_FOLDERS";
  /** Key of the action that closes the selected group nodes. */
  public static final String CLOSE_GROUPS = "CLOSE_GROUPS";
  /** Key of the action that deletes the selection. */
  public static final String DELETE_SELECTION = "DELETE_SELECTION";

  private final Graph2DView view;

  /** Creates actions for the view. */
  public Graph2DViewActions(Graph2DView view) {
    this.view = view;
  }

  /** Returns a map with the open-folders, close-groups and delete-selection actions. */
  public ActionMap createActionMap() {
    ActionMap map = new ActionMap();
    map.put(OPEN_FOLDERS, new AbstractAction("Open Folders") {
      public void actionPerformed(ActionEvent e) {
        changeFolding(true);
      }
    });
    map.put(CLOSE_GROUPS, new AbstractAction("Close Groups") {
      public void actionPerformed(ActionEvent e) {
        changeFolding(false);
      }
    });
    map.put(DELETE_SELECTION, new AbstractAction("Delete Selection") {
      public void actionPerformed(ActionEvent e) {
        // Deletes and then repaints.
        view.getGraph2D().removeSelection();
        view.getGraph2D().updateViews();
      }
    });
    return map;
  }

  private void changeFolding(boolean open) {
    Graph2D g = view.getGraph2D();
    // Without a hierarchy manager, both folding actions do nothing.
    HierarchyManager hm = HierarchyManager.getInstance(g);
    if (hm == null) {
      return;
    }
    // The selection is copied first, so changes to the graph inside the loop do not affect which
    // nodes are visited.
    NodeList nodes = new NodeList();
    for (NodeCursor nc = g.selectedNodes(); nc.ok(); nc.next()) {
      nodes.add(nc.node());
    }
    // One pre/post pair covers all nodes; the post event fires even if an open or close throws.
    g.firePreEvent();
    try {
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        // Open acts only on folder nodes and close only on group nodes; other selected nodes are
        // skipped.
        if (open && hm.isFolderNode(nc.node())) {
          hm.openFolder(nc.node());
        } else if (!open && hm.isGroupNode(nc.node())) {
          hm.closeGroup(nc.node());
        }
      }
    } finally {
      g.firePostEvent();
    }
    g.updateViews();
  }
}
