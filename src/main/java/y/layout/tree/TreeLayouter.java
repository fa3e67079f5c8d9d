/*
 * Lays out graphs that form a tree once any group nodes are hidden, choosing between two engines.
 * needsPreStages checks the settings and the graph. Any non-default matrix, integrated labeling,
 * group node, vertical alignment or orthogonal bus alignment selects the integrated path. That
 * path registers a shared node placer, child comparator and port assigner per node and runs a
 * GenericTreeLayouter subclass. Otherwise the basic settings go to ConfiguredTreeLayouter,
 * followed by bend removal. The labeling setters rebuild the label layouter stage at once, and
 * most loops end early once the static AbstractRotatableNodePlacer.stopped flag is set.
 */
package y.layout.tree;

import java.util.Comparator;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.RemoveColinearBendsStage;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.GraphHider;

/**
 * Public tree layouter whose getters and setters only store values. The values are read when
 * doLayoutCore runs.
 */
public class TreeLayouter extends CanonicMultiStageLayouter {
    /**
     * Port style that places all ports in the center of the node.
     */
    public static final int NODE_CENTER_PORTS = 0;
    /**
     * Port style that places all ports in the center of the north/south
     * border.
     */
    public static final int BORDER_CENTER_PORTS = 1;
    /**
     * Port style that distributes the outgoing ports evenly on the border.
     */
    public static final int BORDER_DISTRIBUTED_PORTS = 2;

    /**
     * Layout style with plain, non-orthogonal edge routing.
     */
    public static final int PLAIN_STYLE = 0;

    /**
     * Layout style with orthogonal edge routing.
     */
    public static final int ORTHOGONAL_STYLE = 1;

    /**
     * needsPreStages compares bus and vertical alignment with these defaults using exact equality,
     * so any other value, even 0.30001, selects the integrated path.
     */
    static final double DEFAULT_BUS_ALIGNMENT = 0.3;
    static final double DEFAULT_VERTICAL_ALIGNMENT = 0.5;

    /**
     * Child order passed to both layout paths; the constructor sets an XCoordComparator.
     */
    private Comparator comparator;
    /**
     * Expected to be one of the *_PORTS constants; the default 0 is NODE_CENTER_PORTS.
     */
    private int portStyle;
    /**
     * PLAIN_STYLE or ORTHOGONAL_STYLE; it is handed to the sub-layouter or to the node placer as
     * its routing style.
     */
    private int layoutStyle;

    private boolean groupingSupported;
    private double minimalNodeDistance;
    private double minimalLayerDistance;

    private boolean integratedNodeLabelingEnabled;
    private boolean integratedEdgeLabelingEnabled;

    private double busAlignment = DEFAULT_BUS_ALIGNMENT;
    private double verticalAlignment = DEFAULT_VERTICAL_ALIGNMENT;

    /**
     * needsPreStages compares this with Matrix.DEFAULT by reference, so only that exact instance
     * counts as the default.
     */
    private AbstractRotatableNodePlacer.Matrix modificationMatrix = AbstractRotatableNodePlacer.Matrix.DEFAULT;

    public TreeLayouter(){
        comparator = new XCoordComparator();
        groupingSupported = true;
        minimalNodeDistance = 20;
        minimalLayerDistance = 40;
        // Group node hiding is kept as the inverse of grouping support; setGroupingSupported keeps
        // the two in step.
        setGroupNodeHidingEnabled(!groupingSupported);
    }

    /**
     * Group nodes are hidden first, so that the tree test applies only to the remaining nodes.
     */
    public boolean canLayoutCore(final LayoutGraph graph) {
        final boolean isTree;
        GraphHider hider = null;
        if (groupingSupported && Grouping.isGrouped(graph)) {
            hider = new GraphHider(graph);
            final Grouping grouping = new Grouping(graph);
            NodeCursor nc = graph.nodes();
            while (nc.ok()) {
                Node n = nc.node();
                if (grouping.isGroupNode(n)) {
                    hider.hide(n);
                }
                nc.next();
                // When stopped, later group nodes stay visible and take part in the tree test.
                if (AbstractRotatableNodePlacer.stopped) break;
            }
        }
        isTree = Trees.isTree(graph);
        // Everything hidden is restored before returning, so the check leaves the graph as it
        // found it.
        if (hider != null) hider.unhideAll();
        return isTree;
    }

    /**
     * @return Returns whether group nodes are supported.
     */
    public boolean isGroupingSupported() {
        return groupingSupported;
    }

    /**
     * @param supportGroupNodes Whether group nodes are supported.
     */
    public void setGroupingSupported(final boolean supportGroupNodes) {
        this.groupingSupported = supportGroupNodes;
        // Same pairing as in the constructor: grouping support and group node hiding must not both
        // be on.
        setGroupNodeHidingEnabled(!groupingSupported);
    }

    public void doLayoutCore(final LayoutGraph graph)  {
        // Each layout runs the tree check first, so a non-tree input fails before any data
        // providers are added.
        if (!canLayoutCore(graph)) {
            throw new WrongGraphStructure("Graph is not a tree");
        }
        boolean integrated = needsPreStages(graph);
        if (integrated) {
            doIntegratedLayout(graph);
            // When the integrated layout ran and the stopped flag is still clear, the method
            // returns here without applying RemoveColinearBendsStage.
            if (!AbstractRotatableNodePlacer.stopped) return;
        }
        doConfiguredLayout(graph);
        (new RemoveColinearBendsStage()).doLayout(graph);
    }

    /**
     * && binds tighter than ||, so bus alignment matters only with ORTHOGONAL_STYLE. Bus alignment
     * 0.5 with PLAIN_STYLE, and all else default, returns false. The same 0.5 with
     * ORTHOGONAL_STYLE returns true.
     */
    private boolean needsPreStages(LayoutGraph graph) {
        return modificationMatrix != AbstractRotatableNodePlacer.Matrix.DEFAULT
                || integratedNodeLabelingEnabled
                || integratedEdgeLabelingEnabled
                || hasGroupNodeFlag(graph)
                || verticalAlignment!=DEFAULT_VERTICAL_ALIGNMENT
                || layoutStyle==ORTHOGONAL_STYLE && busAlignment!=DEFAULT_BUS_ALIGNMENT;
    }

    /**
     * Scans for the first node flagged under GROUP_DPKEY, and only when grouping is supported and
     * the graph is grouped.
     */
    private boolean hasGroupNodeFlag(final LayoutGraph graph) {
        if (groupingSupported && Grouping.isGrouped(graph)) {
            final DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
            NodeCursor nc = graph.nodes();
            while (nc.ok()) {
                boolean isGroup = groups.getBool(nc.node());
                // Once stopped, the current node's flag is returned without looking further.
                if (AbstractRotatableNodePlacer.stopped) return isGroup;
                if (isGroup) return true;
                nc.next();
                if (AbstractRotatableNodePlacer.stopped) break;
            }
        }
        return false;
    }

    /**
     * Only comparator, style, spacing and port style are forwarded. Matrix, alignments and
     * labeling flags are not passed to this sub-layouter.
     */
    private void doConfiguredLayout(LayoutGraph graph) {
        ConfiguredTreeLayouter subLayouter = new ConfiguredTreeLayouter();
        subLayouter.setComparator(getComparator());
        subLayouter.setLayoutStyle(getLayoutStyle());
        subLayouter.setMinimalLayerDistance(getMinimalLayerDistance());
        subLayouter.setMinimalNodeDistance(getMinimalNodeDistance());
        subLayouter.setPortStyle(getPortStyle());
        subLayouter.doLayoutCore(graph);
    }

    private void doIntegratedLayout(LayoutGraph graph) {
        // The three maps are registered under GenericTreeLayouter keys and are disposed and
        // removed at the end of this method.
        NodeMap nodePlacerMap = graph.createNodeMap();
        graph.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, nodePlacerMap);
        NodeMap comparatorMap = graph.createNodeMap();
        graph.addDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_DPKEY, comparatorMap);
        NodeMap portMap = graph.createNodeMap();
        graph.addDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY, portMap);


        // configure layout
        LayeredNodePlacer placer = new LayeredNodePlacer(modificationMatrix, modificationMatrix);
        // Layer distance, node distance and both alignments carry over to the placer unchanged.
        placer.setLayerSpacing(minimalLayerDistance);
        placer.setSpacing(minimalNodeDistance);
        placer.setRoutingStyle(layoutStyle);
        placer.setBusAlignment(busAlignment);
        placer.setVerticalAlignment(verticalAlignment);
        // Polyline labeling is turned on when either node or edge labeling is integrated.
        placer.setPolylineLabelingEnabled(integratedEdgeLabelingEnabled || integratedNodeLabelingEnabled);

        // Stays null for NODE_CENTER_PORTS or any unrecognized value, and that null is stored for
        // every node.
        AbstractPortAssignment portAssigner = null;
        switch (portStyle) {
            case BORDER_CENTER_PORTS:
                portAssigner = new BorderCenterPortAssignment(); break;
            case BORDER_DISTRIBUTED_PORTS:
                portAssigner = new DistributedPortAssignment(); break;
        }

        // Every node receives the same placer, comparator and port assigner instances.
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            final Node n = nc.node();
            nodePlacerMap.set(n, placer);
            comparatorMap.set(n, comparator);
            portMap.set(n, portAssigner);
            nc.next();
            // A stop leaves later nodes without entries in the three maps.
            if (AbstractRotatableNodePlacer.stopped) break;
        }

        // The inner layouter keeps a reference to this instance and reads
        // integratedEdgeLabelingEnabled from it during the layout.
        IntegratedLabelingTreeLayouter l = new IntegratedLabelingTreeLayouter(this);
        l.setIntegratedEdgeLabeling(integratedEdgeLabelingEnabled);
        l.setIntegratedNodeLabeling(integratedNodeLabelingEnabled);
        l.setGroupingSupported(groupingSupported);
        l.doLayoutCore(graph);


        // Cleanup keeps the three keys from remaining visible to later stages on the graph.
        graph.disposeNodeMap(nodePlacerMap);
        graph.disposeNodeMap(comparatorMap);
        graph.disposeNodeMap(portMap);
        graph.removeDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY);
        graph.removeDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_DPKEY);
        graph.removeDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY);
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    public Comparator getComparator() {
        return comparator;
    }

    /**
     * Not validated; in doIntegratedLayout any value except BORDER_CENTER_PORTS or
     * BORDER_DISTRIBUTED_PORTS gives no port assigner.
     */
    public void setPortStyle(int portStyle) {
        this.portStyle = portStyle;
    }

    public int getPortStyle() {
        return portStyle;
    }

    public void setLayoutStyle(int layoutStyle) {
        this.layoutStyle = layoutStyle;
    }

    public int getLayoutStyle() {
        return layoutStyle;
    }

    public void setMinimalNodeDistance(double minimalNodeDistance) {
        this.minimalNodeDistance = minimalNodeDistance;
    }

    public double getMinimalNodeDistance() {
        return minimalNodeDistance;
    }

    public void setMinimalLayerDistance(double minimalLayerDistance) {
        this.minimalLayerDistance = minimalLayerDistance;
    }

    public double getMinimalLayerDistance() {
        return minimalLayerDistance;
    }

    public boolean isIntegratedNodeLabelingEnabled() {
        return integratedNodeLabelingEnabled;
    }

    public void setIntegratedNodeLabelingEnabled(boolean integratedNodeLabelingEnabled) {
        this.integratedNodeLabelingEnabled = integratedNodeLabelingEnabled;
        // The label layouter is reconfigured at once, so the stage always matches both flags.
        configureLabelLayouter();
    }

    public boolean isIntegratedEdgeLabelingEnabled() {
        return integratedEdgeLabelingEnabled;
    }

    public void setIntegratedEdgeLabelingEnabled(boolean integratedEdgeLabelingEnabled) {
        this.integratedEdgeLabelingEnabled = integratedEdgeLabelingEnabled;
        configureLabelLayouter();
    }

    /**
     * Installs a fresh LabelLayoutTranslator whenever either flag is on. Edge translation and
     * write-back follow the edge flag, and node translation follows the node flag. With both flags
     * off, the label layouter is only disabled.
     */
    private void configureLabelLayouter() {
        if (integratedEdgeLabelingEnabled || integratedNodeLabelingEnabled) {
            setLabelLayouter(new LabelLayoutTranslator());
            LayoutStage ll = getLabelLayouter();
            if (ll instanceof LabelLayoutTranslator) {
                ((LabelLayoutTranslator) ll).setTranslateEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
                ((LabelLayoutTranslator) ll).setWriteBackEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
                ((LabelLayoutTranslator) ll).setTranslateNodeLabelsEnabled(integratedNodeLabelingEnabled);
                setLabelLayouterEnabled(true);
            } else {
                // Thrown if getLabelLayouter does not return a LabelLayoutTranslator right after
                // one was set.
                throw new IllegalStateException("No LabelLayoutTranslator registered");
            }
        }
        else {
            setLabelLayouterEnabled(false);
        }
    }

    public double getBusAlignment() {
        return busAlignment;
    }

    public void setBusAlignment(double busAlignment) {
        // Only selects the integrated path when the layout style is ORTHOGONAL_STYLE.
        this.busAlignment = busAlignment;
    }

    public double getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(double verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    /**
     * Specifies the geometric modification matrix that determines how the
     * final layout appears.
     *
     * @see y.layout.tree.AbstractRotatableNodePlacer
     */
    public void setModificationMatrix(AbstractRotatableNodePlacer.Matrix modificationMatrix) {
        this.modificationMatrix = modificationMatrix;
    }

    /**
     * Returns the geometric modification matrix that determines how the
     * final layout appears.
     *
     * @see y.layout.tree.AbstractRotatableNodePlacer
     */
    public AbstractRotatableNodePlacer.Matrix getModificationMatrix() {
        return modificationMatrix;
    }

    /**
     * GenericTreeLayouter that adds edge-label space to node shapes and reads the outer layouter's
     * edge labeling flag.
     */
    private static class IntegratedLabelingTreeLayouter extends GenericTreeLayouter {
        /**
         * Fixed at 2; passed to LabelShapeAdjuster as the margin.
         */
        private double labelMargin;
        private final TreeLayouter outer;

        private IntegratedLabelingTreeLayouter(TreeLayouter outer) {
            this.outer = outer;
            labelMargin = 2;
        }

        protected SubtreeShape getNodeShape(Node root) {
            SubtreeShape shape = super.getNodeShape(root);
            if (outer.integratedEdgeLabelingEnabled) {
                LabelShapeAdjuster adjuster = new LabelShapeAdjuster(root, graph);
                // Adjusts the shape in place with direction byte 0 and the label margin, and the
                // adjusted shape is returned.
                adjuster.adjust(shape, (byte) 0, labelMargin);
            }
            return shape;
        }

        protected SubtreeShape layoutRoot(Node root) {
            // Integrated edge labeling is switched off in the superclass for the root layout and
            // switched back on afterwards. If the super call throws, it stays off.
            if (outer.integratedEdgeLabelingEnabled) {
                super.setIntegratedEdgeLabeling(false);
                SubtreeShape result = super.layoutRoot(root);
                super.setIntegratedEdgeLabeling(true);
                return result;
            } else {
                return super.layoutRoot(root);
            }
        }
    }

    /**
     * Port assignment shared by both port styles, which differ only in where source and target
     * points go.
     */
    private static abstract class AbstractPortAssignment implements PortAssignment {
        public void assignPorts(final LayoutGraph graph, final Node root) {
            // Requires NODE_PLACER_DPKEY to be registered, as doIntegratedLayout does; the port
            // sizes depend on the root's placer.
            NodePlacer placer = (NodePlacer) graph.getDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY).get(root);
            AbstractRotatableNodePlacer.Matrix m = AbstractRotatableNodePlacer.Matrix.DEFAULT;
            if (placer instanceof AbstractRotatableNodePlacer) {
                m = ((AbstractRotatableNodePlacer) placer).getModificationMatrix();
            }
            // Placers other than AbstractRotatableNodePlacer fall back to the default matrix
            // orientation.
            NodePortSize size = new NodePortSize(m.getOrientation(), graph.getNodeLayout(root));

            // Target ports are set before source ports for each node.
            placeTargetPorts(root, graph, size);
            placeSourcePorts(root, graph, size);
        }

        protected abstract void placeSourcePorts(Node n, LayoutGraph graph, NodePortSize size);

        protected abstract void placeTargetPorts(Node n, LayoutGraph graph, NodePortSize size);
    }

    private static class BorderCenterPortAssignment extends AbstractPortAssignment {
        protected void placeSourcePorts(Node n, LayoutGraph graph, NodePortSize size) {
            EdgeCursor ec = n.outEdges();
            while (ec.ok()) {
                // Every outgoing edge starts at the same point, centered horizontally at half the
                // height below the node center.
                graph.setSourcePointRel(ec.edge(), new YPoint(0, (size.getHeight())/2d));
                ec.next();
                if (AbstractRotatableNodePlacer.stopped) break;
            }
        }

        protected void placeTargetPorts(Node n, LayoutGraph graph, NodePortSize size) {
            // Only the first incoming edge gets a port. A node without incoming edges gets none,
            // hence the null check.
            Edge e = n.firstInEdge();
            if (e != null) {
                graph.setTargetPointRel(e, new YPoint(0,-(size.getHeight())/2d));
            }
        }
    }

    private static class DistributedPortAssignment extends AbstractPortAssignment {
        protected void placeTargetPorts(Node n, LayoutGraph graph, NodePortSize size) {
            Edge e = n.firstInEdge();
            if (e != null) {
                graph.setTargetPointRel(e, new YPoint(0,-(size.getHeight())/2d));
            }
        }

        protected void placeSourcePorts(Node n, LayoutGraph graph, NodePortSize size) {
            final int oud = n.outDegree();
            int i = 0;
            // Splits the width into outDegree+1 gaps. With width 60 and two out-edges the gap is
            // 20, and the x offsets are -30+20=-10 and -30+40=10. With no out-edges the loop does
            // nothing.
            double distance = size.getWidth()/(oud+1);
            EdgeCursor ec = n.outEdges();
            while (ec.ok()) {
                graph.setSourcePointRel(ec.edge(), new YPoint(-size.getWidth()/2d+(i+1)*distance, size.getHeight()/2d));
                ++i;
                ec.next();
                if (AbstractRotatableNodePlacer.stopped) break;
            }
        }
    }
}
