package y.io.graphml.graph2d;

import java.util.Iterator;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.Port;
import y.io.graphml.input.CreationProperties;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.view.Graph2D;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;

/**
 * Creates the nodes and edges of a Graph2D with a HierarchyManager: group and folder nodes as the
 * creation properties say, and nodes nested in a group or folder node inside it. An edge whose ends
 * lie in different graphs becomes an inter-edge between the folder nodes that hold them.
 */
public class HierarchyManagerBasedGraphElementFactory extends Graph2DElementFactory {
  public Node createNode(GraphMLParseContext ctx) throws GraphMLParseException {
    Node parent = null;
    // The first Node the object stack yields is the enclosing node. With none, the new node goes
    // into the root graph.
    for (Iterator it = ctx.getObjectStack().iterator(); it.hasNext();) {
      Object o = it.next();
      if (o instanceof Node) {
        parent = (Node) o;
        break;
      }
    }
    Graph root = ctx.getGraph();
    HierarchyManager hm = HierarchyManager.getInstance(root);
    Graph target = root;
    if (parent != null) {
      // A folder holds its children in its inner graph. A group holds them beside itself in its
      // own graph.
      target = hm.isFolderNode(parent) ? hm.getInnerGraph(parent) : parent.getGraph();
    }
    CreationProperties cp = (CreationProperties) ctx.lookup(CreationProperties.class);
    Node n;
    // If both flags are set, the folder flag wins.
    if (cp != null && Boolean.TRUE.equals(cp.get("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE"))) {
      n = hm.createFolderNode(target);
    } else if (cp != null && Boolean.TRUE.equals(cp.get("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE"))) {
      n = hm.createGroupNode(target);
    } else {
      n = target.createNode();
    }
    if (parent != null && !hm.isFolderNode(parent)) {
      // the group's stored bounds are read already and the child has no geometry yet: the group
      // must not grow around the child's default place
      AutoBoundsFeature abf = ((Graph2D) parent.getGraph()).getRealizer(parent).getAutoBoundsFeature();
      boolean auto = abf != null && abf.isAutoBoundsEnabled();
      // Auto bounds are switched back on only when they were on before.
      if (auto) {
        abf.setAutoBoundsEnabled(false);
      }
      hm.setParentNode(n, parent);
      if (auto) {
        abf.setAutoBoundsEnabled(true);
      }
    }
    return n;
  }

  public Edge createEdge(GraphMLParseContext ctx, Node source, Port sourcePort, Node target, Port targetPort)
      throws GraphMLParseException {
    HierarchyManager hm = HierarchyManager.getInstance(ctx.getGraph());
    // Each end climbs to its graph's anchor node until it lies in the common graph. For example, a
    // node nested two folders deep climbs twice.
    Graph common = hm.getNearestCommonAncestor(source.getGraph(), target.getGraph());
    Node s = source;
    Node t = target;
    while (s != null && s.getGraph() != common) {
      s = hm.getAnchorNode(s.getGraph());
    }
    while (t != null && t.getGraph() != common) {
      t = hm.getAnchorNode(t.getGraph());
    }
    // A null anchor means the climb left the hierarchy without reaching the common graph.
    if (s == null || t == null) {
      throw new GraphMLParseException("Edge ends lie in unrelated graphs");
    }
    Edge e = ((Graph2D) common).createEdge(s, t);
    // Only an edge with a raised end becomes an inter-edge, which records the real source and
    // target.
    if (s != source || t != target) {
      hm.convertToInterEdge(e, source, target);
    }
    return e;
  }
}
