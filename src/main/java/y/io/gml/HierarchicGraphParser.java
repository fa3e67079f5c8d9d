package y.io.gml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.view.Graph2D;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;

/**
 * Parses a (possibly nested) graph section of a hierarchic graph: nodes with group and folder
 * nodes, edges and inter-edges. It keeps the parsers of the folder nodes' inner graphs so that
 * inter-edge paths can be resolved.
 */
public class HierarchicGraphParser extends GraphParser {
  /** Folder node id (Integer) to the parser of its inner graph. */
  protected Map folderNodeId2Parser = new HashMap();
  /** Group node id to the NodeList of its children. */
  protected Map gid2ChildMap = new HashMap();

  /**
   * Creates a parser for the graph; the parsers of nested graphs come from the factory.
   */
  public HierarchicGraphParser(Graph2D graph, ParserFactory factory) {
    // Children are registered per section key; a graph section with no key registered here is
    // skipped.
    super(graph);
    addChild("node", new HierarchyNodeParser(graph, id2Node, this, factory));
    addChild("edge", new EdgeParser(graph, id2Node, id2Edge));
    addChild("interedge", new InterEdgeParser(graph, id2Node, this));
  }

  /**
   * Puts the nodes with a <code>gid</code> under their group nodes, then finishes the graph.
   */
  public void end() {
    // Runs after every section of this graph is read, so a group whose node appears after its
    // children still resolves.
    HierarchyManager hm = HierarchyManager.getInstance(graph);
    if (hm != null) {
      for (Iterator it = gid2ChildMap.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        Node group = (Node) id2Node.get(entry.getKey());
        // A gid naming no known node leaves those nodes where they are.
        if (group != null) {
          // the group keeps the bounds the file gives it: no auto-bounds growth while reading
          AutoBoundsFeature abf = graph.getRealizer(group).getAutoBoundsFeature();
          boolean auto = abf != null && abf.isAutoBoundsEnabled();
          if (auto) {
            // Turned off only if it was on, and turned back on afterwards, so adding children does
            // not change the bounds read from the file.
            abf.setAutoBoundsEnabled(false);
          }
          for (NodeCursor nc = ((NodeList) entry.getValue()).nodes(); nc.ok(); nc.next()) {
            // A node listed in its own group is not made its own parent.
            if (nc.node() != group) {
              hm.setParentNode(nc.node(), group);
            }
          }
          if (auto) {
            abf.setAutoBoundsEnabled(true);
          }
        }
      }
    }
    // Runs last, after the hierarchy is set.
    super.end();
  }
}
