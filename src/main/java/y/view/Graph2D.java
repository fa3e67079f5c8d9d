/*
 * Keeps a graph whose nodes and edges each carry a realizer holding geometry, labels, selection
 * state and layer, and serves layout queries, bounding boxes, moves and selection by reading or
 * writing those realizers through getRealizer. New elements get a realizer from the matching
 * default via createCopy, and a GraphEvent is fired on creation only when listeners exist. Bulk
 * selection changes are wrapped in firePreEvent and firePostEvent, and removeSelection calls the
 * backup handler on an element before deleting any of its labels or bends. Both constructors run
 * initRealizers, which creates the lists of views, drawables and listeners the rest of the class
 * reads.
 */
package y.view;

import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLayout;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

/**
 * A graph data structure with associated geometric information for
 * displaying the graph on a two dimensional canvas.
 */
public class Graph2D extends LayoutGraph {

  /**
   * Each call returns a new HierarchicGraph2DCopyFactory, so no factory state is shared between
   * calls.
   */
  protected GraphCopier.CopyFactory createGraphCopyFactory() {
    return new Graph2DCopyFactory.HierarchicGraph2DCopyFactory();
  }

  /**
   * Creates an empty instance of the <code>Graph2D</code> class
   * with the fixed default realizers.
   */
  public Graph2D() {
    super();
    // Elements created without an explicit realizer get a copy of these defaults, so replacing a
    // default later affects only elements created afterwards.
    initRealizers(new ShapeNodeRealizer(), new PolyLineEdgeRealizer());
  }

  /**
   * Creates a copy of the specified instance with its default realizers, i.e.,
   * <code>copy(g.nodes())</code>.
   *
   * @param g The instance to be copied.
   */
  public Graph2D(Graph2D g) {
    this(g, g.nodes());
  }

  /**
   * Copies an induced subgraph of the specified instance
   * to the new instance.
   *
   * @param g The instance to be copied.
   * @param nc A cursor determining the elements to be copied.
   */
  public Graph2D(Graph2D g, YCursor nc) {
    super(g, nc);
    // The defaults come from createCopy on g's defaults rather than from the same objects.
    initRealizers(g.defaultNodeRealizer.createCopy(), g.defaultEdgeRealizer.createCopy());
  }

  /**
   * Every method touching views, drawables or listeners assumes these lists exist, so any new
   * constructor must reach this method.
   */
  private void initRealizers(NodeRealizer nr, EdgeRealizer er) {
    defaultNodeRealizer = nr;
    defaultEdgeRealizer = er;
    views = new YList();
    drawables = new YList();
    graph2DSelectionListeners = new ArrayList();
    graph2DListeners = new ArrayList();
  }

  /**
   * Creates a copy of the instance using {@link Graph2D#Graph2D(y.view.Graph2D)}.
   */
  public Graph createCopy() {
    return new Graph2D(this);
  }

  public Graph createGraph() {
    return new Graph2D();
  }

  /**
   * The realizer is flagged dirty only after the base class has rewired the edge, so any state it
   * derives from its ends is rebuilt against the new ones; an edge with no realizer is skipped.
   */
  public void changeEdge(Edge edge, Node s, Edge sPort, int sPortRel, Node t, Edge tPort, int tPortRel) {
    super.changeEdge(edge, s, sPort, sPortRel, t, tPort, tPortRel);
    EdgeRealizer er = getRealizer(edge);
    if (er != null) {
      er.setDirty();
    }
  }

  public void changeEdge(Edge edge, Node s, Node t) {
    super.changeEdge(edge, s, t);
    EdgeRealizer er = getRealizer(edge);
    if (er != null) {
      er.setDirty();
    }
  }

  /**
   * Sets the instance of the <code>HierarchyManager</code> associated
   * with this class.
   */
  public void setHierarchyManager(HierarchyManager manager) {
    hierarchyManager = manager;
  }

  /**
   * Returns the instance of the <code>HierarchyManager</code> associated
   * with this class.
   */
  public HierarchyManager getHierarchyManager() {
    return hierarchyManager;
  }

  /**
   * Every createEdge overload ends in the seven-argument form; these short forms pass null ports
   * and 0 relations.
   */
  public Edge createEdge(Node source, Node target) {
    return createEdge(source, target, defaultEdgeRealizer.createCopy());
  }

  public Edge createEdge(Node source, Node target, EdgeRealizer er) {
    return createEdge(source, null, target, null, 0, 0, er);
  }

  public Edge createEdge(Node source, Edge sourcePort, Node target, Edge targetPort, int sourcePortRel, int targetPortRel) {
    return createEdge(source, sourcePort, target, targetPort, sourcePortRel, targetPortRel, defaultEdgeRealizer.createCopy());
  }

  /**
   * The event is built only when listeners exist; type code 1 is used here for edges and code 0 in
   * createNode for nodes.
   */
  public Edge createEdge(Node source, Edge sourcePort, Node target, Edge targetPort, int sourcePortRel, int targetPortRel, EdgeRealizer er) {
    Edge edge = new Graph2DEdge(this, source, sourcePort, target, targetPort, sourcePortRel, targetPortRel, er);
    if (hasListeners()) {
      fireGraphEvent(new GraphEvent(this, (byte) 1, edge));
    }
    return edge;
  }

  public Node createNode() {
    return createNode(defaultNodeRealizer.createCopy());
  }

  public Node createNode(double x, double y) {
    NodeRealizer nr = defaultNodeRealizer.createCopy();
    nr.setCenter(x, y);
    return createNode(nr);
  }

  public Node createNode(double x, double y, String label) {
    NodeRealizer nr = defaultNodeRealizer.createCopy();
    nr.setCenter(x, y);
    nr.setLabelText(label);
    return createNode(nr);
  }

  /**
   * Size is set before the center so the node ends centered on (x, y) at its final size, e.g.
   * w=40, h=20 at (100, 50) spans 80..120 horizontally and 40..60 vertically.
   */
  public Node createNode(double x, double y, double w, double h, String label) {
    NodeRealizer nr = defaultNodeRealizer.createCopy();
    nr.setSize(w, h);
    nr.setCenter(x, y);
    nr.setLabelText(label);
    return createNode(nr);
  }

  /**
   * All createNode overloads end here, so this is the single place node creation events are fired.
   */
  public Node createNode(NodeRealizer nr) {
    Node node = new Graph2DNode(this, nr);
    if (hasListeners()) {
      fireGraphEvent(new GraphEvent(this, (byte) 0, node));
    }
    return node;
  }

  public Rectangle getBoundingBox() {
    // java.awt.Rectangle treats a negative width or height as empty; with no nodes or edges this
    // (0, 0, -1, -1) box is returned unchanged.
    Rectangle bb = new Rectangle(0, 0, -1, -1);
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      getRealizer(nc.node()).calcUnionRect(bb);
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      getRealizer(ec.edge()).calcUnionRect(bb);
    }
    return bb;
  }

  public Rectangle getBoundingBox(byte layer) {
    // Node realizers filter by layer inside the two-argument calcUnionRect, while edges are
    // filtered here by comparing getLayer.
    Rectangle r = new Rectangle(0, 0, -1, -1);
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      getRealizer(nc.node()).calcUnionRect(r, layer);
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeRealizer er = getRealizer(ec.edge());
      if (er.getLayer() == layer) {
	er.calcUnionRect(r);
      }
    }
    return r;
  }

  public void setLayerAll(byte layer) {
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      getRealizer(nc.node()).setLayer(layer);
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      getRealizer(ec.edge()).setLayer(layer);
    }
  }

  /**
   * Shifts the whole drawing so the bounding box's top-left lands on (x, y): a box at (30, 40)
   * with x=100, y=100 gives dx=70, dy=60. Nodes and bends are moved. The returned box is the old
   * one relocated to (int) x, (int) y, so 10.7 becomes 10, and it is not recomputed after the
   * move.
   */
  public Rectangle setLocation(double x, double y) {
    Rectangle bb = getBoundingBox();
    double dx = x - bb.getX();
    double dy = y - bb.getY();

    moveNodes(nodes(), dx, dy);
    moveBends(bends(), dx, dy);
    bb.setLocation((int) x, (int) y);
    return bb;
  }

  public BendCursor bends() {
    return new Graph2DBendCursor(this);
  }

  public void setDefaultNodeRealizer(NodeRealizer nr) {
    defaultNodeRealizer = nr;
  }

  public void setDefaultEdgeRealizer(EdgeRealizer er) {
    defaultEdgeRealizer = er;
  }

  public NodeRealizer getDefaultNodeRealizer() {
    return defaultNodeRealizer;
  }

  public EdgeRealizer getDefaultEdgeRealizer() {
    return defaultEdgeRealizer;
  }

  /**
   * The cast requires a node made by this class's createNode; a node of another kind throws
   * ClassCastException.
   */
  public NodeRealizer getRealizer(Node node) {
    return ((Graph2DNode) node).realizer;
  }

  public EdgeRealizer getRealizer(Edge edge) {
    return ((Graph2DEdge) edge).realizer;
  }

  /**
   * The new realizer is bound to the node before it is stored, and the "realizer" event carries
   * the old and new values; it is fired even with no listeners registered, in which case the loop
   * does nothing.
   */
  public void setRealizer(Node node, NodeRealizer nr) {
    NodeRealizer old = ((Graph2DNode) node).realizer;
    nr.bindNode(node);
    ((Graph2DNode) node).realizer = nr;
    fireGraph2DEvent(node, "realizer", old, nr);
  }

  public void setRealizer(Edge edge, EdgeRealizer er) {
    EdgeRealizer old = ((Graph2DEdge) edge).realizer;
    er.bindEdge(edge);
    ((Graph2DEdge) edge).realizer = er;
    fireGraph2DEvent(edge, "realizer", old, er);
  }

  /**
   * The realizer itself serves as the layout, so a layout algorithm writing to it changes the
   * drawn geometry directly.
   */
  public NodeLayout getLayout(Node node) {
    return getRealizer(node);
  }

  public EdgeLayout getLayout(Edge edge) {
    return getRealizer(edge);
  }

  /**
   * A new array is built on each call holding the realizer's own label objects; a realizer with no
   * labels yields a zero-length array.
   */
  public NodeLabelLayout[] getLabelLayout(Node node) {
    NodeRealizer r = getRealizer(node);
    NodeLabelLayout[] ll = new NodeLabelLayout[r.labelCount()];
    for (int i = 0; i < ll.length; i++) {
      ll[i] = r.getLabel(i);
    }
    return ll;
  }

  public EdgeLabelLayout[] getLabelLayout(Edge edge) {
    EdgeRealizer r = getRealizer(edge);
    EdgeLabelLayout[] ll = new EdgeLabelLayout[r.labelCount()];
    for (int i = 0; i < ll.length; i++) {
      ll[i] = r.getLabel(i);
    }
    return ll;
  }

  /**
   * The cast requires a label that belongs to one of this graph's node realizers.
   */
  public Node getFeature(NodeLabelLayout nll) {
    return ((NodeLabel) nll).getNode();
  }

  public Edge getFeature(EdgeLabelLayout ell) {
    return ((EdgeLabel) ell).getEdge();
  }

  // Selection methods

  public boolean isSelectionEmpty() {
    // selected nodes
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      // The check returns false at the first selected item, looking at nodes and their labels
      // first, then edges with their bends and labels, then the graph-wide bend cursor; true comes
      // only after every check fails.
      NodeRealizer r = getRealizer(nc.node());
      if (r.isSelected()) {
	return false;
      }
      if (r.labelCount() > 0) {
	for (int i = 0; i < r.labelCount(); i++) {
	  if (r.getLabel(i).isSelected()) {
	    return false;
	  }
	}
      }
    }

    // selected edges and their bends
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeRealizer r = getRealizer(ec.edge());
      if (r.isSelected()) {
	return false;
      }
      if (r.bendCount() > 0) {
	for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
	  if (bc.bend().isSelected()) {
	    return false;
	  }
	}
      }
      if (r.labelCount() > 0) {
	for (int i = 0; i < r.labelCount(); i++) {
	  if (r.getLabel(i).isSelected()) {
	    return false;
	  }
	}
      }
    }

    // selected bends
    for (BendCursor bc = bends(); bc.ok(); bc.next()) {
      if (bc.bend().isSelected()) {
	return false;
      }
    }
    return true;
  }

  public boolean isSelectionSingleton() {
    // Only selected nodes and bends are counted: one selected node plus one selected edge still
    // gives true, while two selected nodes give false.
    return selectedNodes().size() + selectedBends().size() == 1;
  }

  public NodeCursor selectedNodes() {
    // The cursor walks a new list filled at call time in graph order, so later selection changes
    // do not alter what it returns.
    NodeList nl = new NodeList();
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      if (getRealizer(nc.node()).isSelected()) {
	nl.addLast(nc.node());
      }
    }
    return nl.nodes();
  }

  public EdgeCursor selectedEdges() {
    EdgeList el = new EdgeList();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      if (getRealizer(ec.edge()).isSelected()) {
	el.addLast(ec.edge());
      }
    }
    return el.edges();
  }

  public YCursor selectedLabels() {
    // Edge labels come before node labels, and the returned cursor mixes EdgeLabel and NodeLabel
    // objects.
    YList ll = new YList();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeRealizer r = getRealizer(ec.edge());
      if (r.labelCount() > 0) {
	for (int i = 0; i < r.labelCount(); i++) {
	  EdgeLabel label = r.getLabel(i);
	  if (label.isSelected()) {
	    ll.add(label);
	  }
	}
      }
    }
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      NodeRealizer r = getRealizer(nc.node());
      if (r.labelCount() > 0) {
	for (int i = 0; i < r.labelCount(); i++) {
	  NodeLabel label = r.getLabel(i);
	  if (label.isSelected()) {
	    ll.add(label);
	  }
	}
      }
    }
    return ll.cursor();
  }

  public BendCursor selectedBends() {
    BendList bl = new BendList();
    for (BendCursor bc = bends(); bc.ok(); bc.next()) {
      if (bc.bend().isSelected()) {
        bl.addLast(bc.bend());
      }
    }
    return bl.bends();
  }

  public void unselectAll() {
    // The pre and post events wrap the whole pass so listeners see one batch; bends are reached
    // through each edge's own realizer rather than the graph-wide bend cursor.
    firePreEvent();

    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      NodeRealizer r = getRealizer(nc.node());
      r.setSelected(false);
      if (r.labelCount() > 0) {
	for (int i = 0; i < r.labelCount(); i++) {
	  r.getLabel(i).setSelected(false);
	}
      }
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeRealizer r = getRealizer(ec.edge());
      r.setSelected(false);
      if (r.labelCount() > 0) {
	for (int i = 0; i < r.labelCount(); i++) {
	  r.getLabel(i).setSelected(false);
	}
      }
      for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
	bc.bend().setSelected(false);
      }
    }

    firePostEvent();
  }

  public void unselectNodes() {
    firePreEvent();
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      NodeRealizer r = getRealizer(nc.node());
      r.setSelected(false);
    }
    firePostEvent();
  }

  public void unselectEdges() {
    firePreEvent();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeRealizer r = getRealizer(ec.edge());
      r.setSelected(false);
    }
    firePostEvent();
  }

  public void unselectBends() {
    firePreEvent();
    for (BendCursor bc = bends(); bc.ok(); bc.next()) {
      Bend b = bc.bend();
      b.setSelected(false);
    }
    firePostEvent();
  }

  public void unselectLabels() {
    firePreEvent();
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      NodeRealizer r = getRealizer(nc.node());
      if (r.labelCount() > 0) {
	for (int i = 0; i < r.labelCount(); i++) {
	  r.getLabel(i).setSelected(false);
	}
      }
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgeRealizer r = getRealizer(ec.edge());
      if (r.labelCount() > 0) {
	for (int i = 0; i < r.labelCount(); i++) {
	  r.getLabel(i).setSelected(false);
	}
      }
    }
    firePostEvent();
  }

  public void moveNodes(NodeCursor nc, double dx, double dy) {
    // toFirst rewinds the cursor, so a cursor already advanced by the caller still moves every
    // node it holds.
    for (nc.toFirst(); nc.ok(); nc.next()) {
      NodeRealizer r = getRealizer(nc.node());
      r.moveBy(dx, dy);
    }
  }

  public void moveBends(BendCursor bc, double dx, double dy) {
    for (bc.toFirst(); bc.ok(); bc.next()) {
      Bend b = bc.bend();
      b.moveBy(dx, dy);
    }
  }

  public void removeSelection() {
    // Pre and post events are fired only when listeners exist, and the finally block fires the
    // post event even if a removal throws.
    if (hasListeners()) {
      firePreEvent();
    }
    try {
      // remove selected bends and labels from edges, then the selected edges
      for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
	// Edges are handled before nodes, so bends and labels on edges are processed before any
	// selected node is removed.
	boolean selectedBend = false;
	EdgeRealizer r = getRealizer(ec.edge());
	for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
	  if (bc.bend().isSelected()) {
	    selectedBend = true;
	    break;
	  }
	}

	boolean selectedLabel = false;
	if (r.labelCount() > 0) {
	  for (int i = 0; i < r.labelCount(); i++) {
	    if (r.getLabel(i).isSelected()) {
	      selectedLabel = true;
	      break;
	    }
	  }
	}

	if (selectedBend || selectedLabel) {
          // The backup runs once per changed edge and before any bend or label is removed, so the
          // handler sees the realizer as it was before removal.
          backupRealizers(new EdgeList(ec.edge()).edges());
	  r = getRealizer(ec.edge());
	  for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
	    if (bc.bend().isSelected()) {
	      r.removeBend(bc.bend());
	    }
	  }
	  // the index only advances past labels that are kept
	  int i = 0;
	  // With labels [A selected, B, C selected], A is removed at index 0, B is kept and the index
	  // moves to 1, then C is removed and the loop stops at count 1.
	  while (i < r.labelCount()) {
	    EdgeLabel elabel = r.getLabel(i);
	    if (elabel.isSelected()) {
	      r.removeLabel(elabel);
	    } else {
	      i++;
	    }
	  }
	}
	// A selected edge still has its selected bends and labels removed first, and then the edge
	// itself is removed.
	if (r.isSelected()) {
	  removeEdge(ec.edge());
	}
      }

      // remove selected labels from nodes, then the selected nodes
      for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
	Node node = nc.node();
	NodeRealizer r = getRealizer(node);
	boolean selectedLabel = false;
	if (r.labelCount() > 0) {
	  for (int i = 0; i < r.labelCount(); i++) {
	    if (r.getLabel(i).isSelected()) {
	      selectedLabel = true;
	      break;
	    }
	  }
	}
        if (selectedLabel) {
          // As for edges, the realizer is read again in case the backup handler replaced it.
          backupRealizers(new NodeList(node).nodes());
          r = getRealizer(node);
          // the index only advances past labels that are kept
          int i = 0;
          while (i < r.labelCount()) {
            NodeLabel nlabel = r.getLabel(i);
            if (nlabel.isSelected()) {
              r.removeLabel(nlabel);
            } else {
              i++;
            }
          }
        }
	if (r.isSelected()) {
          removeNode(node);
	}
      }
    } finally {
      if (hasListeners()) {
        firePostEvent();
      }
    }
  }

  public void selectBoxContent(Rectangle box) {
    selectBoxContent(box.getX(), box.getY(), box.getWidth(), box.getHeight());
  }

  /**
   * Matching elements are only added to the selection, nothing is unselected, and no pre or post
   * events are fired; nodes go through Selections.selectNodeAndSelfLoopBends, while bends are
   * tested on their own.
   */
  public void selectBoxContent(double x, double y, double w, double h) {
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (getRealizer(node).isInBox(x, y, w, h)) {
        Selections.selectNodeAndSelfLoopBends(this, node);
      }
    }
    for (BendCursor bc = bends(); bc.ok(); bc.next()) {
      Bend bend = bc.bend();
      if (bend.isInBox(x, y, w, h)) {
	bend.setSelected(true);
      }
    }
  }

  public HitInfo getHitInfo(double x, double y, boolean exact) {
    // The hit types are passed in this order: BEND, EDGE_LABEL, NODE_LABEL, HOTSPOT, NODE, EDGE.
    return new HitInfo(this, x, y, exact, HitInfo.BEND, HitInfo.EDGE_LABEL, HitInfo.NODE_LABEL, HitInfo.HOTSPOT, HitInfo.NODE, HitInfo.EDGE);
  }

  public HitInfo getHitInfo(double x, double y) {
    // The two-argument form passes exact as true.
    return getHitInfo(x, y, true);
  }

  public void setLabelText(Node node, String title) {
    getRealizer(node).setLabelText(title);
  }

  public String getLabelText(Node node) {
    return getRealizer(node).getLabelText();
  }

  public void setLabelText(Edge edge, String title) {
    getRealizer(edge).setLabelText(title);
  }

  public String getLabelText(Edge edge) {
    return getRealizer(edge).getLabelText();
  }

  public void setSelected(Edge edge, boolean value) {
    getRealizer(edge).setSelected(value);
  }

  public void setSelected(YLabel label, boolean value) {
    label.setSelected(value);
  }

  public void setSelected(EdgeCursor ec, boolean value) {
    // An empty cursor returns before any event fires, and the cursor is read from its current
    // position without toFirst, so items the caller already passed are left unchanged.
    if (!ec.ok()) {
      return;
    }
    firePreEvent();
    for (; ec.ok(); ec.next()) {
      getRealizer(ec.edge()).setSelected(value);
    }
    firePostEvent();
  }

  public void setSelected(Node node, boolean value) {
    getRealizer(node).setSelected(value);
  }

  public void setSelected(NodeCursor nc, boolean value) {
    if (!nc.ok()) {
      return;
    }
    firePreEvent();
    for (; nc.ok(); nc.next()) {
      getRealizer(nc.node()).setSelected(value);
    }
    firePostEvent();
  }

  public void setBendsSelected(BendCursor bc, boolean value) {
    if (!bc.ok()) {
      return;
    }
    firePreEvent();
    for (; bc.ok(); bc.next()) {
      Bend bend = bc.bend();
      bend.setSelected(value);
    }
    firePostEvent();
  }

  public void setBendsSelected(Edge edge, boolean value) {
    EdgeRealizer r = getRealizer(edge);
    // Goes through the cursor overload, so an edge without bends fires no events and one with
    // bends fires its own pre and post pair.
    setBendsSelected(r.bends(), value);
  }

  public void setBendsSelected(EdgeCursor ec, boolean value) {
    if (!ec.ok()) {
      return;
    }
    // Each edge with bends adds an inner pre and post pair from setBendsSelected, nested inside
    // this outer pair.
    firePreEvent();
    for (; ec.ok(); ec.next()) {
      setBendsSelected(ec.edge(), value);
    }
    firePostEvent();
  }

  public void selectAllNodesAndBends(boolean value) {
    // Only nodes and the bends of every edge are changed; edges and labels keep their selection
    // state.
    firePreEvent();
    setSelected(nodes(), value);
    setBendsSelected(edges(), value);
    firePostEvent();
  }

  public boolean isSelected(Edge edge) {
    return getRealizer(edge).isSelected();
  }

  public boolean isSelected(YLabel label) {
    return label.isSelected();
  }

  public boolean isSelected(Node node) {
    return getRealizer(node).isSelected();
  }

  public double getCenterX(Node node) {
    return getRealizer(node).getCenterX();
  }

  public double getCenterY(Node node) {
    return getRealizer(node).getCenterY();
  }

  public double getX(Node node) {
    return getRealizer(node).getX();
  }

  public double getY(Node node) {
    return getRealizer(node).getY();
  }

  public double getWidth(Node node) {
    return getRealizer(node).getWidth();
  }

  public double getHeight(Node node) {
    return getRealizer(node).getHeight();
  }

  public void setCenter(Node node, double x, double y) {
    getRealizer(node).setCenter(x, y);
  }

  public void setSize(Node node, double width, double height) {
    getRealizer(node).setSize(width, height);
  }

  public void setLocation(Node node, double x, double y) {
    getRealizer(node).setLocation(x, y);
  }

  /**
   * Sets a uniform resource locator (URL) represented by this
   * instance of graph.
   *
   * @param url the new graph URL
   */
  public void setURL(URL url) {
    // The event is fired with the old and new values even when they are the same.
    URL oldUrl = getURL();
    this.url = url;
    fireGraph2DEvent(this, "URL", oldUrl, url);
  }

  /**
   * Returns a uniform resource locator (URL) represented by this
   * instance of graph.
   *
   * @return
   *   The URL to associate with this graph
   */
  public URL getURL() {
    return url;
  }

  /*
   * Drawables and views
   */

  public void addDrawable(Drawable drawable) {
    drawables.addLast(drawable);
  }

  public YCursor drawables() {
    return drawables.cursor();
  }

  public void removeDrawable(Drawable drawable) {
    drawables.remove(drawable);
  }

  public YCursor getViews() {
    return views.cursor();
  }

  public View getCurrentView() {
    // An explicit current view wins; otherwise the first registered view is used, and null is
    // returned when none is registered.
    if (currentView != null) {
      return currentView;
    } else {
      if (views.size() > 0) {
        return (View) (views.first());
      } else {
        return null;
      }
    }
  }

  public void setCurrentView(View v) {
    currentView = v;
  }

  public void registerView(View view) {
    views.addLast(view);
  }

  public void removeView(View view) {
    // The comparison goes through getCurrentView, so removing the first view while no current view
    // is set also clears the current view, which has no effect.
    if (getCurrentView() == view) {
      setCurrentView(null);
    }
    views.remove(view);
  }

  public void updateViews() {
    for (YCursor c = views.cursor(); c.ok(); c.next()) {
      ((View) (c.current())).updateView();
    }
  }

  public void updateViews(double x, double y, double width, double height) {
    for (YCursor c = views.cursor(); c.ok(); c.next()) {
      ((View) (c.current())).updateView(x, y, width, height);
    }
  }

  public void fitGraph2DView() {
    // Nothing happens unless the current view is a Graph2DView, including when there is no view.
    if (getCurrentView() instanceof Graph2DView) {
      ((Graph2DView) getCurrentView()).fitContent();
    }
  }

  // //////////////////////////
  // realizer backup support
  // //////////////////////////

  public static interface BackupRealizersHandler {
    /**
     * The handler receives the graph itself with the elements whose realizers are to be backed up.
     */
    void backupRealizers(Graph2D graph, NodeCursor nc);
    void backupRealizers(Graph2D graph, EdgeCursor ec);
  }

  public void setBackupRealizersHandler(BackupRealizersHandler h) {
    backupRealizersHandler = h;
  }

  public BackupRealizersHandler getBackupRealizersHandler() {
    return backupRealizersHandler;
  }

  public void backupRealizers() {
    // Nodes are backed up before edges inside one pre and post pair; with no handler set, only the
    // events fire.
    firePreEvent();
    backupRealizers(nodes());
    backupRealizers(edges());
    firePostEvent();
  }

  public void backupRealizers(EdgeCursor ec) {
    // With no handler set, the call does nothing.
    if (backupRealizersHandler != null) {
      backupRealizersHandler.backupRealizers(this, ec);
    }
  }

  public void backupRealizers(NodeCursor nc) {
    if (backupRealizersHandler != null) {
      backupRealizersHandler.backupRealizers(this, nc);
    }
  }

  // ///////////////////////////////////
  // graph2d selection listener support
  // ///////////////////////////////////

  public void addGraph2DSelectionListener(Graph2DSelectionListener listener) {
    (graph2DSelectionListeners).add(listener);
  }

  public void removeGraph2DSelectionListener(Graph2DSelectionListener listener) {
    (graph2DSelectionListeners).remove(listener);
  }

  public Iterator getGraph2DSelectionListeners() {
    return (graph2DSelectionListeners).iterator();
  }

  public void fireGraph2DSelectionEvent(Object item) {
    // One event object is shared by all listeners in registration order; the size is read again on
    // each pass, so a listener added during dispatch also receives this event.
    Graph2DSelectionEvent ev = new Graph2DSelectionEvent(this, item);
    for (int i = 0; i < graph2DSelectionListeners.size(); i++) {
      ((Graph2DSelectionListener)graph2DSelectionListeners.get(i)).onGraph2DSelectionEvent(ev);
    }
  }

  // /////////////////////////////
  // graph2d listener support
  // /////////////////////////////

  public void addGraph2DListener(Graph2DListener listener) {
    graph2DListeners.add(listener);
  }

  public void removeGraph2DListener(Graph2DListener listener) {
    graph2DListeners.remove(listener);
  }

  public Iterator getGraph2DListeners() {
    return graph2DListeners.iterator();
  }

  public void fireGraph2DEvent(Object subject, String propertyName, Object oldValue, Object newValue) {
    // Used by setRealizer and setURL; as with selection events, one event is shared across
    // listeners, which are called by index in registration order.
    Graph2DEvent ev = new Graph2DEvent(this, subject, propertyName, oldValue, newValue);
    for (int i = 0; i < graph2DListeners.size(); i++) {
      ((Graph2DListener)graph2DListeners.get(i)).onGraph2DEvent(ev);
    }
  }

  /**
   * Set and read only through setURL and getURL.
   */
  private URL url;

  /**
   * New elements get copies of these via createCopy, while the setters store the given object
   * itself.
   */
  private NodeRealizer defaultNodeRealizer;
  private EdgeRealizer defaultEdgeRealizer;

  /**
   * Stored and returned unchanged; nothing shown here reads it otherwise.
   */
  private HierarchyManager hierarchyManager;

  /**
   * Kept in registration order; the first entry is the fallback current view.
   */
  private YList views;
  private YList drawables;
  /**
   * Null means getCurrentView falls back to the first registered view.
   */
  private View currentView;
  /**
   * Null means backupRealizers does nothing, including inside removeSelection.
   */
  private BackupRealizersHandler backupRealizersHandler;

  /**
   * Listeners of graph2d selection events.
   */
  private ArrayList graph2DSelectionListeners;

  /**
   * Listeners of graph2d events.
   */
  private ArrayList graph2DListeners;

}
