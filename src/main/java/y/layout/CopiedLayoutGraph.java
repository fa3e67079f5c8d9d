package y.layout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.GraphInterface;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.util.DataProviderAdapter;
import y.util.GraphCopier;

/**
 * Maintains two graphs: an <i>original graph</i> and a
 * working <i>copied graph</i>.
 * <p>
 * The copied graph may be <i>synced</i> with the original graph, based on a
 * call to {@link CopiedLayoutGraph#syncStructure()}. The copied graph
 * supports its own node and edge layout data that can be
 * {@link CopiedLayoutGraph#commitLayoutToOriginalGraph committed} back to the
 * original graph.
 * </p>
 * @see #syncStructure()
 * @see #commitLayoutToOriginalGraph()
 */
public class CopiedLayoutGraph extends LayoutGraph {
  /**
   * Node and edge layouts live in maps owned by this graph, so layout changes made here stay out
   * of the original until commitLayoutToOriginalGraph runs.
   */
  private NodeMap nodeLayouts;
  private EdgeMap edgeLayouts;
  private NodeMap nodeLabelLayouts;
  private EdgeMap edgeLabelLayouts;

  /**
   * Maps a label layout to the copied node that owns it. Entries are only ever added here, so
   * labels of removed or re-created copies stay in the map.
   */
  private Map nodeLabelOwners = new HashMap();
  private Map edgeLabelOwners = new HashMap();

  private NodeMap originalNodes;
  private EdgeMap originalEdges;
  /**
   * Keyed by original node or edge object and holding the copy. Nodes and edges share one map, so
   * an original node and an original edge must never be equal objects.
   */
  private Map copiedElements;

  private GraphInterface originalGraph;
  private GraphLayout originalLayout;

  public CopiedLayoutGraph(final LayoutGraph graph) {
    // A LayoutGraph serves as both its own structure and its own layout.
    this(graph, graph);
  }

  public CopiedLayoutGraph(final GraphInterface originalGraph, final GraphLayout originalLayout) {

    //initialize original data
    this.originalGraph = originalGraph;
    this.originalLayout = originalLayout;

    //initialize mappings for this graph's copies
    nodeLayouts = createNodeMap();
    nodeLabelLayouts = createNodeMap();
    edgeLayouts = createEdgeMap();
    edgeLabelLayouts = createEdgeMap();

    //initialize the mappings between this graph's copies and
    //the original graph
    originalNodes = createNodeMap();
    originalEdges = createEdgeMap();
    copiedElements = new HashMap();

    //build graph structure
    copyNodes(originalGraph);
    copyEdges(originalGraph);

    //register dataprovider
    copyDataProviders(originalGraph);

    // The provider is fetched once here, so a node ID provider added to the original graph later
    // is never seen. Without an ID provider, the original node object itself serves as the ID.
    final DataProvider origNodeProvider = originalGraph.getDataProvider(Layouter.NODE_ID_DPKEY);
    addDataProvider(Layouter.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        if (dataHolder instanceof Node) {
          Node copy = (Node) dataHolder;
          Object original = originalNodes.get(copy);
          if (original != null) {
            if (origNodeProvider != null) {
              return origNodeProvider.get(original);
            }
            else {
              return original;
            }
          }
        }
        // This is also returned for nodes with no original, such as nodes created by createNode()
        // without an argument.
        return null;
      }
    });

    // The edge ID provider follows the same rule as the node one: the original's provider is
    // captured now, and the original edge object is the fallback ID.
    final DataProvider origEdgeProvider = originalGraph.getDataProvider(Layouter.EDGE_ID_DPKEY);
    addDataProvider(Layouter.EDGE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        if (dataHolder instanceof Edge) {
          Edge copy = (Edge) dataHolder;
          Object original = originalEdges.get(copy);
          if (original != null) {
            if (origEdgeProvider != null) {
              return origEdgeProvider.get(original);
            }
            else {
              return original;
            }
          }
        }
        return null;
      }
    });

  }

  /**
   * Copies all dataproviders from the original graph.
   */
  private void copyDataProviders(GraphInterface originalGraph) {
    Object[] keys = originalGraph.getDataProviderKeys();
    for (int i = 0; i < keys.length; i++) {
      DataProvider dp = originalGraph.getDataProvider(keys[i]);
      addDataProvider(keys[i], new KeyMappingDataProvider(dp));
    }
  }

  /**
   * Copies all edges of the <code>originalGraph</code>.
   */
  private void copyEdges(GraphInterface originalGraph) {
    for (Iterator eit = originalGraph.edgeObjects(); eit.hasNext();) {
      createEdge(eit.next());
    }
  }

  /**
   * Creates a copy of an edge of the original graph.
   * The original edge may be part of the graph this copied graph was created from.
   * @param originalEdge a user object representing an edge in the original graph.
   */
  public Edge createEdge(Object originalEdge) {
    // Both endpoints must already have copies. Otherwise createEdge receives null nodes.
    Node sourceCopy = (Node) copiedElements.get(originalGraph.getSource(originalEdge));
    Node targetCopy = (Node) copiedElements.get(originalGraph.getTarget(originalEdge));
    Edge copy = createEdge(sourceCopy, targetCopy);
    originalEdges.set(copy, originalEdge);
    copiedElements.put(originalEdge, copy);
    // The edge layout is copied into a new DefaultEdgeLayout, so layouts computed on this graph
    // leave the original's layout untouched.
    edgeLayouts.set(copy, new DefaultEdgeLayout(originalLayout.getEdgeLayout(originalEdge)));
    EdgeLabelLayout[] origEdgeLabels = originalLayout.getEdgeLabelLayout(originalEdge);
    EdgeLabelLayout[] edgeLabels = new EdgeLabelLayout[origEdgeLabels.length];
    for (int i = 0; i < edgeLabels.length; ++i) {
      // Edge labels are rebuilt as new EdgeLabelLayoutImpl objects so each copy can be owned by
      // the copied edge. Only the box, model parameter, model and preferred placement carry over.
      EdgeLabelLayoutImpl impl = new EdgeLabelLayoutImpl();
      impl.setBox(origEdgeLabels[i].getBox());
      impl.setModelParameter(origEdgeLabels[i].getModelParameter());
      impl.setEdgeLabelModel(origEdgeLabels[i].getLabelModel());
      impl.setPreferredPlacement(origEdgeLabels[i].getPreferredPlacement());
      edgeLabels[i] = impl;
      edgeLabelOwners.put(edgeLabels[i], copy);
    }
    edgeLabelLayouts.set(copy, edgeLabels);
    return copy;
  }

  protected GraphCopier.CopyFactory createGraphCopyFactory() {
    return new GraphCopier.CopyFactory() {
      public Node copyNode(Graph originalGraph, Node origNode) {
        // Both factory methods treat the graph being copied from as the originals, mapping its
        // elements onto this graph rather than onto the graph that createGraph returns.
        return CopiedLayoutGraph.this.createNode(origNode);
      }

      public Edge copyEdge(Graph originalGraph, Node copySource, Node copyTarget, Edge origEdge) {
        return CopiedLayoutGraph.this.createEdge(origEdge);
      }

      public Graph createGraph() {
        // A new empty copied graph wraps a new DefaultLayoutGraph.
        return new CopiedLayoutGraph(new DefaultLayoutGraph());
      }

      public void preCopyGraphData(Graph originalGraph, Graph copy) {
      }

      public void postCopyGraphData(Graph originalGraph, Graph copiedGraph, Map origNode2Copy, Map origEdge2Copy) {
      }
    };
  }

  /**
   * Copies all nodes of the original graph.
   */
  private void copyNodes(GraphInterface originalGraph) {
    for (Iterator nit = originalGraph.nodeObjects(); nit.hasNext();) {
      createNode(nit.next());
    }
  }

  /**
   * Creates a copy of a node of the original graph.
   * The original node may be part of the graph this copied graph was created from.
   */
  public Node createNode(Object originalNode) {
    Node copy = createNode();
    copiedElements.put(originalNode, copy);
    originalNodes.set(copy, originalNode);
    // The node layout is copied into a new DefaultNodeLayout, while the label layouts further down
    // are the original's own objects.
    nodeLayouts.set(copy, new DefaultNodeLayout(originalLayout.getNodeLayout(originalNode)));
    NodeLabelLayout[] origNodeLabels = originalLayout.getNodeLabelLayout(originalNode);
    NodeLabelLayout[] nodeLabels = new NodeLabelLayout[origNodeLabels.length];
    for (int i = 0; i < nodeLabels.length; ++i) {
      // Node labels are shared with the original rather than copied, unlike edge labels, so a
      // change to a node label here also changes the original label.
      nodeLabels[i] = origNodeLabels[i];
      nodeLabelOwners.put(nodeLabels[i], copy);
    }
    nodeLabelLayouts.set(copy, nodeLabels);
    return copy;
  }

  /**
   * Synchronizes this graph's copied structure using the original graph's structure.
   * After this methods returns this graph internally contains node and edge copies
   * that correspond the original graph's structure.
   */
  public void syncStructure() {
    //remove copies of deleted nodes, create copies of new nodes
    syncNodes();
    //remove copies of deleted edges, create copies of new edges
    syncEdges();
  }

  /**
   * Ensures that copies of edges have been created for all edges of the original
   * graph and that edge copies for edges that don't exist in the original graph
   * anymore get deleted.
   */
  private void syncEdges() {
    //determine original edges
    HashSet originalEdges = new HashSet(edgeCount());
    for (Iterator eit = originalGraph.edgeObjects(); eit.hasNext();) {
      originalEdges.add(eit.next());
    }
    //remove deleted edges
    for (EdgeCursor ecur = edges(); ecur.ok();) {
      Edge edgeCopy = ecur.edge();
      Object origEdge = getOriginalEdge(edgeCopy);
      if (!originalEdges.contains(origEdge)) {
        // The cursor is advanced after removal, which is what lets the loop continue past the
        // removed edge.
        removeEdge(edgeCopy);
      }
      ecur.next();
    }
    //copy new edges
    for (Iterator eit = originalEdges.iterator(); eit.hasNext();) {
      Object originalEdge = eit.next();
      Edge copy = getCopiedEdge(originalEdge);
      // A copy whose getGraph() is null was removed, for example along with a deleted node, so it
      // has to be created again.
      if (copy == null || copy.getGraph() == null) {
        createEdge(originalEdge);
      }
    }
  }

  /**
   * Ensures that copies of nodes have been created for all nodes of the original
   * graph and that node copies for nodes that don't exist in the original graph
   * anymore get deleted.
   */
  private void syncNodes() {
    //determine original nodes
    HashSet originalNodes = new HashSet(nodeCount());
    for (Iterator nit = originalGraph.nodeObjects(); nit.hasNext();) {
      originalNodes.add(nit.next());
    }
    //remove deleted nodes
    for (NodeCursor ncur = nodes(); ncur.ok();) {
      Node nodeCopy = ncur.node();
      Object origNode = getOriginalNode(nodeCopy);
      if (!originalNodes.contains(origNode)) {
        removeNode(nodeCopy);
      }
      ncur.next();
    }
    //copy new nodes
    for (Iterator nit = originalNodes.iterator(); nit.hasNext();) {
      Object originalNode = nit.next();
      Node copy = getCopiedNode(originalNode);
      // After removeNode, the copy stays in copiedElements but has no graph. The null check on
      // getGraph() sends it back through createNode.
      if (copy == null || copy.getGraph() == null) {
        createNode(originalNode);
      }
    }
  }

  /**
   * For a node without an entry, this creates a default layout on first access and stores it. As a
   * result, the null checks in commitLayoutToOriginalGraph are always true.
   */
  public NodeLayout getLayout(Node node) {
    NodeLayout layout = (NodeLayout) nodeLayouts.get(node);
    if (layout == null) {
      layout = new DefaultNodeLayout();
      nodeLayouts.set(node, layout);
    }
    return layout;
  }

  public EdgeLayout getLayout(Edge edge) {
    EdgeLayout layout = (EdgeLayout) edgeLayouts.get(edge);
    if (layout == null) {
      layout = new DefaultEdgeLayout();
      edgeLayouts.set(edge, layout);
    }
    return layout;
  }

  /**
   * Nodes without labels get an empty array, which is cached here.
   */
  public NodeLabelLayout[] getLabelLayout(Node forNode) {
    NodeLabelLayout[] labelLayouts = (NodeLabelLayout[]) nodeLabelLayouts.get(forNode);
    if (labelLayouts == null) {
      labelLayouts = new NodeLabelLayout[0];
      nodeLabelLayouts.set(forNode, labelLayouts);
    }
    return labelLayouts;
  }

  public EdgeLabelLayout[] getLabelLayout(Edge forEdge) {
    EdgeLabelLayout[] labelLayouts = (EdgeLabelLayout[]) edgeLabelLayouts.get(forEdge);
    if (labelLayouts == null) {
      labelLayouts = new EdgeLabelLayout[0];
      edgeLabelLayouts.set(forEdge, labelLayouts);
    }
    return labelLayouts;
  }


  public Node getFeature(NodeLabelLayout label) {
    return (Node) nodeLabelOwners.get(label);
  }

  public Edge getFeature(EdgeLabelLayout label) {
    return (Edge) edgeLabelOwners.get(label);
  }

  /**
   * Returns a {@link y.layout.GraphLayout} that translates the layout information for
   * the original graph.
   */
  public GraphLayout getLayoutForOriginalGraph() {
    return new GraphLayout() {
      // A lookup for an element with no copy passes null to getLayout.
      public NodeLayout getNodeLayout(Object dataHolder) {
        return CopiedLayoutGraph.this.getLayout((Node) copiedElements.get(dataHolder));
      }

      public EdgeLayout getEdgeLayout(Object dataHolder) {
        return CopiedLayoutGraph.this.getLayout((Edge) copiedElements.get(dataHolder));
      }

      public NodeLabelLayout[] getNodeLabelLayout(Object dataHolder) {
        return CopiedLayoutGraph.this.getLabelLayout((Node) copiedElements.get(dataHolder));
      }

      public EdgeLabelLayout[] getEdgeLabelLayout(Object dataHolder) {
        return CopiedLayoutGraph.this.getLabelLayout((Edge) copiedElements.get(dataHolder));
      }

      public Rectangle getBoundingBox() {
        return CopiedLayoutGraph.this.getBoundingBox();
      }

    };
  }

  /**
   * Updates the layout of the original graph to the layout of this graph.
   * @see #getLayoutForOriginalGraph()
   */
  public void commitLayoutToOriginalGraph() {
    Object originalObject;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      originalObject = originalNodes.get(node);
      NodeLayout layout = getLayout(node);
      // getLayout never returns null, so this branch always runs.
      if (layout != null) {
        NodeLayout origLayout = originalLayout.getNodeLayout(originalObject);
        origLayout.setSize(layout.getWidth(), layout.getHeight());
        origLayout.setLocation(layout.getX(), layout.getY());
      }
      NodeLabelLayout[] labelLayout = getLabelLayout(node);
      if (labelLayout != null) {
        NodeLabelLayout[] origLabelLayout = originalLayout.getNodeLabelLayout(originalObject);
        // The loop walks the original's label count and indexes the copy's array with it, which
        // assumes both arrays have the same length. For node labels they are the same objects, so
        // this copies each parameter onto itself.
        for (int i = 0; i < origLabelLayout.length; ++i) {
          origLabelLayout[i].setModelParameter(labelLayout[i].getModelParameter());
        }
      }
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      originalObject = originalEdges.get(edge);
      EdgeLayout layout = getLayout(edge);
      if (layout != null) {
        EdgeLayout origLayout = originalLayout.getEdgeLayout(originalObject);
        origLayout.setSourcePoint(layout.getSourcePoint());
        origLayout.setTargetPoint(layout.getTargetPoint());
        // If the bend count differs, the bends are rebuilt. If it matches, each bend is
        // overwritten in place, so the original's point list object stays the same.
        if (origLayout.pointCount() != layout.pointCount()) {
          origLayout.clearPoints();
          for (int i = 0; i < layout.pointCount(); ++i) {
            YPoint point = layout.getPoint(i);
            origLayout.addPoint(point.getX(), point.getY());
          }
        } else {
          for (int i = 0; i < layout.pointCount(); ++i) {
            YPoint point = layout.getPoint(i);
            origLayout.setPoint(i, point.getX(), point.getY());
          }
        }
      }
      EdgeLabelLayout[] labelLayout = getLabelLayout(edge);
      if (labelLayout != null) {
        EdgeLabelLayout[] origLabelLayout = originalLayout.getEdgeLabelLayout(originalObject);
        for (int i = 0; i < origLabelLayout.length; ++i) {
          origLabelLayout[i].setModelParameter(labelLayout[i].getModelParameter());
        }
      }
    }
  }

  /**
   * Returns the original data holder, i.e. a user object, for <code>copy</code>.
   * @param copy a {@link y.base.Node} of this {@link y.layout.LayoutGraph}.
   * @return the user object representation of the original node that
   * corresponds to the passed <code>copy</code>.
   * @see #getCopiedNode(Object)
   */
  public Object getOriginalNode(Node copy) {
    return originalNodes.get(copy);
  }

  /**
   * Returns the original data holder, i.e. a user object, for <code>copy</code>.
   * @param copy an {@link y.base.Edge} of this {@link y.layout.LayoutGraph}.
   * @return the user object representation of the original edge that
   * corresponds to the passed <code>copy</code>.
   * @see #getCopiedEdge(Object)
   */
  public Object getOriginalEdge(Edge copy) {
    return originalEdges.get(copy);
  }

  /**
   * Gets the copy of a node of the original graph.
   * @param originalNode an element of the structure of the original graph.
   * @return a Node of this {@link y.layout.LayoutGraph} that corresponds to the 
   * passed <code>originalNode</code>
   * @see #getOriginalNode(y.base.Node)
   */
  public Node getCopiedNode(Object originalNode) {
    return (Node) copiedElements.get(originalNode);
  }

  /**
   * Gets the copy of an edge of the original graph.
   * @param originalEdge an element of the original graph.
   * @return an Edge of this {@link y.layout.LayoutGraph} that corresponds to the 
   * passed <code>originalEdge</code>
   * @see #getOriginalEdge(y.base.Edge)
   */
  public Edge getCopiedEdge(Object originalEdge) {
    return (Edge) copiedElements.get(originalEdge);
  }

  public GraphInterface getOriginalGraph() {
    return originalGraph;
  }

  public GraphLayout getOriginalLayout() {
    return originalLayout;
  }

  /**
   * {@link y.base.DataProvider} implementation that maps
   * keys from copied data holders (nodes, edges) to keys of the original graph.
   */
  class KeyMappingDataProvider implements DataProvider {
    DataProvider delegate;

    KeyMappingDataProvider(DataProvider delegate) {
      this.delegate = delegate;
    }

    public Object get(Object dataHolder) {
      Object originalKey = originalKey(dataHolder);
      if (originalKey != null) {
        return delegate.get(originalKey);
      } else {
        return null;
      }
    }

    public int getInt(Object dataHolder) {
      Object originalKey = originalKey(dataHolder);
      if (originalKey != null) {
        return delegate.getInt(originalKey);
      } else {
        return 0;
      }
    }

    public double getDouble(Object dataHolder) {
      Object originalKey = originalKey(dataHolder);
      if (originalKey != null) {
        return delegate.getDouble(originalKey);
      } else {
        return 0d;
      }
    }

    public boolean getBool(Object dataHolder) {
      Object originalKey = originalKey(dataHolder);
      if (originalKey != null) {
        return delegate.getBool(originalKey);
      } else {
        return false;
      }
    }

    /**
     * Anything that is neither a Node nor an Edge, such as a graph-level key, is passed through as
     * it is. A node or edge with no original maps to null, and the getters then return null, 0, 0d
     * or false.
     */
    Object originalKey(Object copiedNodeOrEdge) {
      if (copiedNodeOrEdge instanceof Node) {
        return originalNodes.get(copiedNodeOrEdge);
      } else if (copiedNodeOrEdge instanceof Edge) {
        return originalEdges.get(copiedNodeOrEdge);
      }
      return copiedNodeOrEdge;
    }

  }
}
