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
import y.view.hierarchy.HierarchyManager;

/**
 * Creates the nodes and edges of a Graph2D with a HierarchyManager: group and folder nodes as the
 * creation properties say, and nodes nested in a group or folder node inside it.
 */
public class HierarchyManagerBasedGraphElementFactory extends Graph2DElementFactory {
  public Node createNode(GraphMLParseContext ctx) throws GraphMLParseException {
    Node parent = null;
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
      target = hm.isFolderNode(parent) ? hm.getInnerGraph(parent) : parent.getGraph();
    }
    CreationProperties cp = (CreationProperties) ctx.lookup(CreationProperties.class);
    Node n;
    if (cp != null && Boolean.TRUE.equals(cp.get("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE"))) {
      n = hm.createFolderNode(target);
    } else if (cp != null && Boolean.TRUE.equals(cp.get("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE"))) {
      n = hm.createGroupNode(target);
    } else {
      n = target.createNode();
    }
    if (parent != null && !hm.isFolderNode(parent)) {
      hm.setParentNode(n, parent);
    }
    return n;
  }

  public Edge createEdge(GraphMLParseContext ctx, Node source, Port sourcePort, Node target, Port targetPort)
      throws GraphMLParseException {
    if (source.getGraph() != target.getGraph()) {
      throw new GraphMLParseException("Edge ends lie in different graphs");
    }
    return ((Graph2D) source.getGraph()).createEdge(source, target);
  }
}
