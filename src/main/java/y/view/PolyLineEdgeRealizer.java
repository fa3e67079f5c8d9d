package y.view;

/**
 * Draws the edge as straight segments through its bends.
 */
public class PolyLineEdgeRealizer extends EdgeRealizer {

  /** Creates a straight edge. */
  public PolyLineEdgeRealizer() {
  }

  /** Creates a realizer with the state of the given one. */
  public PolyLineEdgeRealizer(EdgeRealizer r) {
    super(r);
  }

  public EdgeRealizer createCopy() {
    // The copy keeps this class, so a copied edge is also drawn as a polyline.
    return new PolyLineEdgeRealizer(this);
  }
}
