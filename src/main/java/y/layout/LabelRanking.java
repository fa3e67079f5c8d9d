/*
 * Scores label candidates by how close an edge label's position along the edge lies to the ratio
 * its placement byte prefers; node labels always score 1.0.
 */
package y.layout;

public class LabelRanking implements ProfitModel {
    
    public double getProfit(LabelCandidate lc) {
        LabelLayout owner = lc.getOwner();
        if(owner instanceof NodeLabelLayout) {
            return 1.0;
        }
        
        EdgeLabelLayout ell = (EdgeLabelLayout) owner;
        
        double preferred = 0.5;
        
        // Low three bits 1 give 0.0, 2 give 1.0, and any other value keeps 0.5.
        switch(ell.getPreferredPlacement() & 7) {
            case 4:   preferred = 0.5; break;
            case 1:   preferred = 0.0; break;
            case 2:   preferred = 1.0; break;
        }
        
        EdgeLabelModel elm = ell.getLabelModel();
        
        double actual = 0;
        if( elm instanceof SliderEdgeLabelModel) {
            actual = ((SliderEdgeLabelModel.ModelParameter) lc.getParameter()).getAbsRatio();    
        }
       
        // The listed parameter values map to 0.05, 0.5 or 0.95; any other value leaves 0.
        if( elm instanceof DiscreteEdgeLabelModel) {
            int p = ((Integer)lc.getParameter()).intValue();
            switch(p){
                case 1: 
                case 8:
                case 64:
                    actual = 0.05;
                    break;
                case 2: 
                case 16:
                case 128:
                    actual = 0.5;
                    break;
                case 4: 
                case 32:
                case 256:
                    actual = 0.95;
                    break;
            }
        }
        
        // The profit ranges from -1 to 1: preferred 0.0 with actual 0.95 gives -0.9, and equal
        // values give 1.
        return 1.0 - Math.abs(  2 * (preferred - actual) );
    }
    
}
