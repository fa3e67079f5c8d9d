package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Layout stage that translates the label layouts of a graph into {@link LabelLayoutData}
 * objects before the {@link #getCoreLayouter() core layouter} runs and writes the resulting
 * placements back into the model parameters of the labels afterwards.
 * <p>
 * The translated data is registered under {@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY}
 * and {@link LabelLayoutKeys#NODE_LABEL_LAYOUT_KEY}, unless the graph already provides
 * data for these keys. Label locations are stored relative to the center of the owning
 * node or, for edge labels, relative to the center of the source node.
 * </p>
 */
public class LabelLayoutTranslator implements LayoutStage {

    /** the generic layout algorithm to be wrapped by label layout postprocessing */
    private Layouter coreLayouter;

    /** a label layout data provider; it is only checked, never assigned */
    private DataProvider labelProvider;

    /** an edge map used to translate edge labels */
    private EdgeMap edgeLabelData;

    /** not used */
    private DataProvider labelDataProvider;

    /** a map that is used to translate node labels if requested */
    private NodeMap nodeLabelData;

    // flags
    private boolean translateNodeLabelsEnabled = false;
    /**
     * By default, edge labels are translated and written back, and node labels are not.
     */
    private boolean translateEdgeLabelsEnabled = true;

    private boolean writeBackNodeLabelsEnabled = false;
    private boolean writeBackEdgeLabelsEnabled = true;


    public LabelLayoutTranslator() {
    }

    /**
     * Sets the generic layout algorithm to be wrapped by label layout postprocessing.
     * @param coreLayouter the "wrapped" layouter
     */
    public void setCoreLayouter(Layouter coreLayouter)
    {
        this.coreLayouter = coreLayouter;
    }

    /**
     * Gets the generic layout algorithm that is wrapped by label layout postprocessing.
     * @return the generic layout algorithm
     */
    public Layouter getCoreLayouter()
    {
        return coreLayouter;
    }

    /**
     * Returns <code>true</code> if a label layout data provider is present, else <code>false</code>.
     */
    private boolean hasLabelProvider(){
        return labelProvider != null;
    }

    public boolean canLayout(LayoutGraph graph) {
        // Without a core layouter, this stage cannot lay out anything.
        return coreLayouter != null? coreLayouter.canLayout(graph) : false;

    }

    public void doLayout( final LayoutGraph graph ) {
        // Without a core layouter, nothing is translated or written back.
        if(coreLayouter == null){
            return;
        }
        if( isTranslateEdgeLabelsEnabled() || isTranslateNodeLabelsEnabled() ) {
            storeLabelData(graph);
        }
        coreLayouter.doLayout(graph);

        // Write-back runs even when translation is off. It then uses any LabelLayoutData that the
        // graph already provides under the label keys.
        writeBackLabels(graph);
        // Only maps created by storeLabelData are removed. Providers supplied by the caller stay
        // registered.
        removeLabelData(graph);
    }

    private void storeLabelData(final LayoutGraph graph){
        // If the graph already provides edge label data, it is left untouched and edgeLabelData is
        // not set. removeLabelData then leaves that provider in place.
        if(graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) == null  && this.isTranslateEdgeLabelsEnabled()){
            edgeLabelData = graph.createEdgeMap();
            // make the data available under the edge label layout key
            graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeLabelData);
            for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
                final Edge e = ec.edge();
                final NodeLayout source = graph.getNodeLayout(e.source());
                final NodeLayout target = graph.getNodeLayout(e.target());
                final EdgeLayout el = graph.getEdgeLayout(e);
                final EdgeLabelLayout[] layouts = graph.getEdgeLabelLayout(e);
                final LabelLayoutData[] data = new LabelLayoutData[layouts.length];
                for(int i = 0; i < layouts.length; i++){
                    final YRectangle bounds = layouts[i].getBox();
                    // The preferred placement is copied so that later stages can read it from the
                    // data. Node label data below carries no preferred placement.
                    data[i] = new LabelLayoutData(
                            bounds.getWidth(),
                            bounds.getHeight(),
                            layouts[i].getPreferredPlacement());
                    final YPoint placement = layouts[i].getLabelModel().getLabelPlacement(
                            bounds,
                            el,
                            source,
                            target,
                            layouts[i].getModelParameter());
                    // The location is stored relative to the source node's center. For example, a
                    // source at (10,20) of size 40x30 has its center at (30,35), so a placement of
                    // (50,40) is stored as (20,5).
                    data[i].setLocation(
                            placement.x - (source.getX() + source.getWidth() * 0.5),
                            placement.y - (source.getY() + source.getHeight() * 0.5)
                    );
                }
                edgeLabelData.set(e, data);
            }
        }
        if(graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) == null && this.isTranslateNodeLabelsEnabled()){
            nodeLabelData = graph.createNodeMap();
            graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, nodeLabelData);
            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
                final Node v = nc.node();
                final NodeLayout nodeLayout = graph.getNodeLayout(v);
                final NodeLabelLayout[] layouts = graph.getNodeLabelLayout(v);
                final LabelLayoutData[] data = new LabelLayoutData[layouts.length];
                for(int i = 0; i < layouts.length; i++){
                    final YRectangle bounds = layouts[i].getBox();
                    data[i] = new LabelLayoutData(
                            bounds.getWidth(),
                            bounds.getHeight());
                    final YPoint placement = layouts[i].getLabelModel().getLabelPlacement(
                            bounds,
                            nodeLayout,
                            layouts[i].getModelParameter());
                    // Node label locations are relative to the center of their own node.
                    data[i].setLocation(
                            placement.x - (nodeLayout.getX() + nodeLayout.getWidth() * 0.5),
                            placement.y - (nodeLayout.getY() + nodeLayout.getHeight() * 0.5)
                    );
                }
                nodeLabelData.set(v, data);
            }
        }
    }

    private void removeLabelData(final LayoutGraph graph){
        // The field is non-null only if this run created the map, so foreign providers are never
        // removed here.
        if(edgeLabelData != null){
            graph.removeDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
            graph.disposeEdgeMap(edgeLabelData);
            edgeLabelData = null;
        }
        if(nodeLabelData != null){
            graph.removeDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
            graph.disposeNodeMap(nodeLabelData);
            nodeLabelData = null;
        }
    }

    private void writeBackLabels(final LayoutGraph graph){
        final DataProvider edgeProvider = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
        final DataProvider nodeProvider = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
        // There is nothing to write back if neither key has a provider.
        if(edgeProvider == null && nodeProvider == null){
            return;
        }
        if(!writeBackEdgeLabelsEnabled && !writeBackNodeLabelsEnabled){
            return;
        }
        // iterate over the complete graph
        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
            final Node v = nc.node();
            LabelLayoutData[] data = null;
            // node labels first
            if( nodeProvider != null && writeBackNodeLabelsEnabled ){
                data = (LabelLayoutData[]) nodeProvider.get(v);
                final NodeLabelLayout[] layout = graph.getNodeLabelLayout(v);
                // If the number of data entries differs from the number of labels, that node's
                // labels are skipped and left unchanged.
                if( data != null && layout != null && data.length == layout.length ){
                    for(int i = 0; i < layout.length; i++){
                        writeBackNodeLabel(graph, v, layout[i], data[i]);
                    }
                }
            }
            // then the labels of all outgoing edges of v
            if( edgeProvider != null && writeBackEdgeLabelsEnabled ){
                // Walking the outgoing edges of every node visits each edge exactly once.
                for(Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()){
                    data = (LabelLayoutData[]) edgeProvider.get(e);
                    final EdgeLabelLayout[] layouts = graph.getEdgeLabelLayout(e);
                    // A missing array or a length mismatch leaves that edge's labels unchanged.
                    if( data == null || layouts == null || data.length != layouts.length ) {
                        continue;
                    }
                    for(int i = 0; i < layouts.length; i++){
                        writeBackEdgeLabel(graph, e, layouts[i], data[i]);
                    }
                }
            }
        }
    }

    /**
     * Sets the <em>model parameter</em> of the specified edge label layout to the one
     * its label model creates for the bounds stored in the given data object.
     * @param graph contains the edge
     * @param edge owns the label
     * @param layout the label layout to update
     * @param data the data to translate
     */
    private void writeBackEdgeLabel(final LayoutGraph graph, final Edge edge, final EdgeLabelLayout layout, final LabelLayoutData data){
        // The data location is relative to the source node's center; the model takes the
        // absolute box.
        final YRectangle box = new YRectangle(data.getX() + graph.getCenterX(edge.source()),
                data.getY() + graph.getCenterY(edge.source()), data.getWidth(), data.getHeight());
        final Object param = layout.getLabelModel().createModelParameter(box,
                graph.getEdgeLayout(edge),
                graph.getNodeLayout(edge.source()),
                graph.getNodeLayout(edge.target()));
        // Only the model parameter changes. The label model and preferred placement stay as they
        // were.
        layout.setModelParameter(param);
    }

    /**
     * Sets the <em>model parameter</em> of the specified node label layout to the one
     * its label model creates for the bounds stored in the given data object.
     * @param graph contains the node
     * @param node owns the label
     * @param layout the label layout to update
     * @param data the data to translate
     */
    private void writeBackNodeLabel(final LayoutGraph graph, final Node node, final NodeLabelLayout layout, final LabelLayoutData data){
        // The data location is relative to the node's center; the model takes the absolute box.
        final YRectangle box = new YRectangle(data.getX() + graph.getCenterX(node),
                data.getY() + graph.getCenterY(node), data.getWidth(), data.getHeight());
        final Object param = layout.getLabelModel().createModelParameter(box,
                graph.getNodeLayout(node));
        layout.setModelParameter(param);
    }

    /**
     * Returns whether the placements of edge labels found in the {@link LabelLayoutData}
     * after the core layout are written back to the model parameters of the edge labels.
     * Defaults to <code>true</code>.
     * @return <code>true</code> if edge labels are written back, else <code>false</code>.
     */
    public boolean isWriteBackEdgeLabelsEnabled() {
        return writeBackEdgeLabelsEnabled;
    }

    /**
     * Specifies whether the placements of edge labels found in the {@link LabelLayoutData}
     * after the core layout are written back to the model parameters of the edge labels.
     * @param writeBackEdgeLabels <code>true</code> to write back edge labels, else <code>false</code>
     * @see #setTranslateEdgeLabelsEnabled(boolean)
     */
    public void setWriteBackEdgeLabelsEnabled( final boolean writeBackEdgeLabels ) {
        this.writeBackEdgeLabelsEnabled = writeBackEdgeLabels;
    }

    /**
     * Returns whether the placements of node labels found in the {@link LabelLayoutData}
     * after the core layout are written back to the model parameters of the node labels.
     * Defaults to <code>false</code>.
     * @return <code>true</code> if node labels are written back, else <code>false</code>.
     */
    public boolean isWriteBackNodeLabelsEnabled() {
        return writeBackNodeLabelsEnabled;
    }

    /**
     * Specifies whether the placements of node labels found in the {@link LabelLayoutData}
     * after the core layout are written back to the model parameters of the node labels.
     * @param writeBackNodeLabels <code>true</code> to write back node labels, else <code>false</code>
     * @see #setTranslateNodeLabelsEnabled(boolean)
     */
    public void setWriteBackNodeLabelsEnabled( final boolean writeBackNodeLabels ) {
        this.writeBackNodeLabelsEnabled = writeBackNodeLabels;
    }

    /**
     * Returns whether the node labels are translated into {@link LabelLayoutData}
     * before the core layout. Defaults to <code>false</code>.
     * @return <code>true</code> if node labels are translated, else <code>false</code>.
     */
    public boolean isTranslateNodeLabelsEnabled() {
        return translateNodeLabelsEnabled;
    }

    /**
     * Specifies whether the node labels are translated into {@link LabelLayoutData}
     * before the core layout. No translation takes place if the graph already provides
     * data for {@link LabelLayoutKeys#NODE_LABEL_LAYOUT_KEY}.
     * @param translateNodeLabels <code>true</code> to translate node labels, else <code>false</code>.
     */
    public void setTranslateNodeLabelsEnabled( final boolean translateNodeLabels ) {
        this.translateNodeLabelsEnabled = translateNodeLabels;
    }

    /**
     * Specifies whether the edge labels are translated into {@link LabelLayoutData}
     * before the core layout. No translation takes place if the graph already provides
     * data for {@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY}.
     * @param translateEdgeLabels <code>true</code> to translate edge labels, else <code>false</code>.
     */
    public void setTranslateEdgeLabelsEnabled( final boolean translateEdgeLabels ) {
        this.translateEdgeLabelsEnabled = translateEdgeLabels;
    }

    /**
     * Returns whether the edge labels are translated into {@link LabelLayoutData}
     * before the core layout. Defaults to <code>true</code>.
     * @return <code>true</code> if edge labels are translated, else <code>false</code>.
     */
    public boolean isTranslateEdgeLabelsEnabled() {
        return translateEdgeLabelsEnabled;
    }
}
