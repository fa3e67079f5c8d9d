/*
 * Refines edge label positions after an optional core layout, for each edge label whose placement
 * byte has bit 1 or 2 set. It converts that label's LabelLayoutData location from relative to the
 * source node's center into absolute coordinates. It then gives the matching label of a copied
 * graph a slider-based model, whose candidates respect the placement byte and include the current
 * box. A labeling algorithm picks among them, using a profit model that scores each candidate's
 * ratio along the edge. The chosen positions are read back through the same model and stored,
 * relative to the source center again, in the same LabelLayoutData objects the graph's provider
 * returns.
 */
package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.labeling.AbstractLabelingAlgorithm;
import y.layout.labeling.GreedyMISLabeling;

public class LabelLayoutDataRefinement extends AbstractLayoutStage {
    /**
     * Does the label selection in placeEdgeLabels; every run that has candidates replaces its
     * profit model, so a profit model set by the caller is not kept.
     */
    private AbstractLabelingAlgorithm labelingAlgorithm;
    
    /**
     * Edge label model for one label of the copied graph: positions come from the slider model,
     * the candidates are limited by the placement byte, and the label's current box is always
     * added as one more candidate.
     */
    private static class PlacementLabelModel implements EdgeLabelModel {
        Edge owner;
        /**
         * Shared with the graph's data provider; during labeling it holds absolute coordinates,
         * which this model reads as the label's current box.
         */
        LabelLayoutData layoutData;
        SliderEdgeLabelModel sliderModel;
        
        PlacementLabelModel(LabelLayoutData ld, Edge e) {
            owner = e;
            layoutData = ld;
            
            // If bit 0x10 or 0x20 is set, the slider is built as a SIDE_SLIDER. Otherwise it is
            // built as a CENTER_SLIDER.
            if(isUnrestrictedPlacement()) {
                sliderModel = new SliderEdgeLabelModel(SliderEdgeLabelModel.SIDE_SLIDER);    
            } else {
                sliderModel = new SliderEdgeLabelModel(SliderEdgeLabelModel.CENTER_SLIDER);
            }
        }
        
        /**
         * For example, a placement of 0x11 gives true and 0x01 gives false.
         */
        boolean isUnrestrictedPlacement() {
            byte placement = layoutData.getPreferredPlacement();
            return ( (placement & 0x10) != 0 ) ||
                ( (placement & 0x20) != 0 );
        }
        
        public Object createModelParameter( YRectangle labelBox, 
            EdgeLayout edgeLayout, NodeLayout sourceLayout, NodeLayout targetLayout) {
                // This model is only created in placeEdgeLabels, which never asks it to turn a box
                // back into a parameter.
                throw new UnsupportedOperationException();
        } 
            
        public Object getDefaultParameter() {
            // The owner is an edge of the copied graph, so this is the copy, not the graph passed
            // to doLayout.
            LayoutGraph graph = (LayoutGraph)owner.getGraph();
            
            EdgeLayout edgeLayout = graph.getLayout(owner);
            NodeLayout sourceLayout = graph.getLayout(owner.source());
            NodeLayout targetLayout = graph.getLayout(owner.target());
            
            return sliderModel.createModelParameter( 
                new YRectangle(layoutData.getX(), layoutData.getY(), 
                    layoutData.getWidth(), layoutData.getHeight()), 
                edgeLayout, sourceLayout, targetLayout);    
        }
        
        public YList getLabelCandidates(EdgeLabelLayout label,
            EdgeLayout edgeLayout,
            NodeLayout sourceLayout,
            NodeLayout targetLayout)
        {
            // The parameter of the current box; its absolute ratio is the reference the candidate
            // filter compares against.
            SliderEdgeLabelModel.ModelParameter param = (SliderEdgeLabelModel.ModelParameter)
                sliderModel.createModelParameter(
                    new YRectangle(layoutData.getX(), layoutData.getY(), 
                        layoutData.getWidth(), layoutData.getHeight()),
                    edgeLayout, sourceLayout, targetLayout);
            
            
            // The low three bits select the side along the edge. Bits 0x10 and 0x20 allow the label
            // positions LEFT_RATIO and RIGHT_RATIO.
            int leftright = layoutData.getPreferredPlacement() & 7;
            // Keeps bits 0x08, 0x10 and 0x20, but only 0x10 and 0x20 are tested below.
            int eitherOnly = layoutData.getPreferredPlacement() & 0x38;
            YList candidates = sliderModel.getLabelCandidates(label, edgeLayout, sourceLayout, targetLayout);
            {
                ListCell cell = candidates.firstCell();
                
                // drop the slider candidates that contradict the preferred placement
                for(; cell != null; cell = cell.succ()) {
                    EdgeLabelCandidate ec =
                        (EdgeLabelCandidate) cell.getInfo();
                
                    SliderEdgeLabelModel.ModelParameter ecparam =
                        (SliderEdgeLabelModel.ModelParameter) ec.getParameter();
                
                    // With value 1, only candidates with a strictly smaller absolute ratio than
                    // the current box survive; a box at ratio 0.4 keeps 0.3 but drops 0.4 and 0.6.
                    // Values such as 3 or 4 skip both ratio tests.
                    if(leftright == 1) {
                        if(ecparam.getAbsRatio() >= param.getAbsRatio()) {
                            candidates.removeCell(cell);
                            continue;    
                        }
                    }
                    
                    // With value 2 it is the reverse: a box at ratio 0.4 keeps 0.6 and drops 0.4
                    // and 0.3.
                    if(leftright == 2) {
                        if(ecparam.getAbsRatio() <= param.getAbsRatio()) {
                            candidates.removeCell(cell);
                            continue;    
                        }
                    }
                    
                    // Candidates at LEFT_RATIO are kept only if bit 0x10 is set. Candidates at
                    // RIGHT_RATIO are kept only if bit 0x20 is set.
                    if( (eitherOnly & 0x10 )  == 0 &&
                            ecparam.getLabelPosition() == SliderEdgeLabelModel.LEFT_RATIO) {
                        candidates.removeCell(cell);
                        continue;    
                    }
                    
                    if( (eitherOnly & 0x20 )  == 0 &&
                            ecparam.getLabelPosition() == SliderEdgeLabelModel.RIGHT_RATIO) {
                        candidates.removeCell(cell);
                        continue;    
                    }
                }
            }
            
            // Offering the current box with the reference parameter lets the algorithm leave the
            // label where it is; the flag is true exactly when neither 0x10 nor 0x20 is set.
            EdgeLabelCandidate ec = new EdgeLabelCandidate(
                new YPoint(layoutData.getX(), layoutData.getY()),
                new YDimension(layoutData.getWidth(), layoutData.getHeight()),
                param, label, !isUnrestrictedPlacement());  
       
            candidates.add(ec);
            
            return candidates;        
        }
        
        public YPoint getLabelPlacement(
            YDimension box,
            EdgeLayout edgeLayout,
            NodeLayout sourceLayout,
            NodeLayout targetLayout,
            Object parameter)
        {
            // Delegating means a chosen parameter, including the one for the current box, becomes
            // coordinates the same way as the slider candidates.
            return sliderModel.getLabelPlacement(box, edgeLayout, sourceLayout, targetLayout, parameter);
        }
    }
    
    class PlacementProfitModel implements ProfitModel {
        
        public double getProfit(LabelCandidate candidate)
        {
            
            // Labels not owned by an edge get the full profit.
            if(! (candidate.getOwner() instanceof EdgeLabelLayout))
                return 1.0;
           
            EdgeLabelLayout layout = (EdgeLabelLayout)candidate.getOwner();
           
            byte preferred = layout.getPreferredPlacement();
            Object parameter = candidate.getParameter();
            
            if(parameter instanceof SliderEdgeLabelModel.ModelParameter) {
                
                SliderEdgeLabelModel.ModelParameter sp = 
                    (SliderEdgeLabelModel.ModelParameter) parameter;
                
                // Bit 1 takes precedence when both bits are set; the profit is 1 minus the ratio,
                // so ratio 0.25 gives 0.75.
                if( (preferred & 1) != 0) {
                    return 1.0 - sp.getAbsRatio();
                } else if( (preferred & 2) != 0) {
                    // Here the ratio itself is the profit, so 0.25 gives 0.25.
                    return sp.getAbsRatio();
                } else {
                    // Favours both ends over the middle: ratio 0.5 gives 0.5, ratio 0.1 gives 0.9.
                    return Math.abs(0.5 - sp.getAbsRatio()) + 0.5;
                }
            }
            
            // Parameters of other types get a fixed profit of 0.9.
            return 0.9;
        }
            
    }
    
    public LabelLayoutDataRefinement() {
        // Default algorithm, which avoids candidates overlapping edges or nodes.
        labelingAlgorithm = new GreedyMISLabeling();
        labelingAlgorithm.setRemoveEdgeOverlaps(true);
        labelingAlgorithm.setRemoveNodeOverlaps(true);
    }
    
    public void setInternalLabelingAlgorithm(AbstractLabelingAlgorithm internalLabelingAlgorithm) {
        this.labelingAlgorithm = internalLabelingAlgorithm;
    }
    
    public AbstractLabelingAlgorithm getInternalLabelingAlgorithm() {
        return this.labelingAlgorithm;
    }
    
    
    public boolean canLayout(LayoutGraph graph) {
        // Nothing is checked here; a missing label data provider is reported only when
        // placeEdgeLabels runs.
        return true;
    }
   
    public void doLayout(LayoutGraph graph) {
        // The core runs first so that the refinement works on its final node and edge positions.
        Layouter core = getCoreLayouter();
        if(core != null) core.doLayout(graph);
        placeEdgeLabels(graph);
    }
    
    private void placeEdgeLabels(LayoutGraph graph) {
        // Labeling is done on the copy, and the chosen parameters are read from the copy's labels
        // afterwards.
        CopiedLayoutGraph copy = new CopiedLayoutGraph(graph);
        
        YList candidates = new YList();
        DataProvider ldp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
        
        if(ldp == null) {
            // Thrown even when the graph has no labeled edges.
            throw new IllegalStateException("No LabelLayoutData registered with graph!");      
        }
        
        for(EdgeCursor ec = copy.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Edge originalEdge = (Edge) copy.getOriginalEdge(e); 
            
            EdgeLabelLayout layouts[] = copy.getLabelLayout(e);
            // The data array is indexed in parallel with the copy's label array, so it must be at
            // least as long.
            LabelLayoutData data[] = (LabelLayoutData[]) ldp.get(originalEdge); 
            for(int i = 0; i < layouts.length; i++) {
                LabelLayoutData layoutData = data[i];
                byte preferred = layoutData.getPreferredPlacement();
                // only labels with placement bit 1 or 2 set are refined
                if( (preferred & 1) == 0 && (preferred & 2) == 0) {
                    continue;
                }
                // The data location is relative to the source node's center (as LabelLayoutTranslator
                // stores it); the models below work on absolute boxes until the result is stored.
                layoutData.setLocation(layoutData.getX() + graph.getCenterX(originalEdge.source()),
                    layoutData.getY() + graph.getCenterY(originalEdge.source()));
                // With a source center at (100, 50), a stored location of (20, -10) becomes (120,
                // 40).
                EdgeLabelLayoutImpl elli = ((EdgeLabelLayoutImpl)layouts[i]);
                elli.setEdgeLabelModel(new PlacementLabelModel(layoutData, e));
                // PlacementProfitModel reads this byte from the label that owns each candidate.
                elli.setPreferredPlacement(layoutData.getPreferredPlacement());
                candidates.add(elli);
            }
        }
        
        if(candidates.isEmpty()) {
            // Nothing qualifies, so no data changes and the labeling algorithm is not touched.
            return;
        }
        
        labelingAlgorithm.setProfitModel(new PlacementProfitModel());
        // An empty node label list means only the collected edge labels are placed.
        labelingAlgorithm.label(copy, new YList(), candidates);
       
        for(EdgeCursor ec = copy.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Edge originalEdge = (Edge) copy.getOriginalEdge(e); 
            
            // The chosen parameters were written into the copy's labels, so they are read from the
            // copy (e is an edge of the copy).
            EdgeLabelLayout layouts[] = copy.getLabelLayout(e);
            LabelLayoutData data[] = (LabelLayoutData[]) ldp.get(originalEdge);
            
            for(int i = 0; i < layouts.length; i++) {
                LabelLayoutData layoutData = data[i];
                
                byte preferred = layoutData.getPreferredPlacement();
                
                // Same filter as the first loop, so only labels converted to absolute coordinates
                // are read back; the others keep their relative data untouched.
                if( (preferred & 1) == 0 && (preferred & 2) == 0) {
                    continue;
                }
                
                EdgeLabelLayout layout = layouts[i];
                // The label's model is the PlacementLabelModel set earlier, so the chosen
                // parameter is resolved by its slider model.
                YPoint pos = layout.getLabelModel().getLabelPlacement(
                    new YDimension(layoutData.getWidth(), layoutData.getHeight()),
                    copy.getEdgeLayout(e),        
                    copy.getNodeLayout(e.source()),        
                    copy.getNodeLayout(e.target()),        
                    layout.getModelParameter()
                );
                
                // This stores the placed location in the same LabelLayoutData object the provider
                // returns, relative to the source node's center again.
                layoutData.setLocation(pos.x - graph.getCenterX(originalEdge.source()),
                    pos.y - graph.getCenterY(originalEdge.source()));
            }
        }
    }
}
