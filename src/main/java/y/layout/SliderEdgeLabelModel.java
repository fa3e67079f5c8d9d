package y.layout;

import y.base.YList;
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;

/**
 * Places edge Labels at the inside or at either side of the edges and slides its
 * position alongst the bends of the edge.
 * The allowed placements are defined by a mode: <br>
 * <b>CENTER_SLIDER</b>: the label is placed at the center of the edge segments and sliders along
 * the edge's segments<br>
 * <b>SIDE_SLIDER</b>: the label is placed at the left or at the right side of the edge segments and
 * sliders along the edge's segments.
 */
public class SliderEdgeLabelModel implements EdgeLabelModel{
  public static final byte CENTER_SLIDER = 0;
  public static final byte SIDE_SLIDER = 1;
  
   /** Constant to denote a placement at the center of the edge segment.*/
  public static final byte CENTER_RATIO = 0;        //placement parameters
   /** Constant to denote a placement at the side of the source.*/
  public static final byte TAIL_RATIO = 1;
   /** Constant to denote a placement at the side of the target.*/
  public static final byte HEAD_RATIO = 2;
   /** Constant to denote a placement at the left side.*/
  public static final byte LEFT_RATIO = 3;
   /** Constant to denote a placement at the right side.*/
  public static final byte RIGHT_RATIO = 4;
  
  /** the distance between edge segments and labels if placed at the left/right side */       
  private double offsetDistance = 1.0;
  /** the minimum distance between edge segments and labels if placed at the left/right side */
  private double minimumDistance = 1.0;
  /** the sampling density for the candidate placements */
  private double density = 1.0;
  /** the minimum distance to the node bounds */
  private double nodeBorderDistance = 0.125 * 73.0;
  
  private byte mode;

  /**
   * Creates a new instance of SliderEdgeLabelModel with the given mode.
   */
  public SliderEdgeLabelModel(final byte modeType ) {
    this.mode = modeType;
  }

  /**
   * Sets the distances between the edge segments and the 
   * label when placed at the left or right side.
   */
  public void setDistances(double offsetDist, double minDist) {
    this.offsetDistance = offsetDist;
    this.minimumDistance = minDist;
  }

  /**
   * Sets the density. The default is 1.0. For values below 1.0, less
   * sliders will be created, for values above 1.0, more sliders will
   * be created.
   */
  public void setDensity(double density){
    this.density = density;
  }
  
  /**
   * Sets the minimum distance to the source and target nodes.
   */
  public void setNodeBorderDistance(double nodeBorderDistance)
  {
    this.nodeBorderDistance = nodeBorderDistance;
  }

  /**
   * simulate {@link EdgeLabelModel#getDefaultParameter} by a static field
   * @return Object
   */
  public Object getDefaultParameter( ) {
    if( mode == SIDE_SLIDER ) {
      return sideDefaultParameter;
    } else {
      return centerDefaultParameter;
    }
  }

  /**
   * Returns the upper left point of an axis aligned bounding rectangle of the
   * label box to place.
   * The segment of the edge is selected by the segment number of the parameter.
   * @param box   the dimension of the label
   * @param el    the edge layout
   * @param sourceNodeLayout the source layout of the edge
   * @param targetNodeLayout the target layout of the edge
   * @param param the parameter to use
   * @return the upper left point
   */
  public YPoint getLabelPlacement( YDimension box, EdgeLayout el,
          NodeLayout sourceNodeLayout, NodeLayout targetNodeLayout, Object param ){
    //default parameter
    ModelParameter mParam;
    if(param != null) {
      mParam = (ModelParameter)param;
    } else {
      mParam = (ModelParameter)getDefaultParameter( );
    }
          
    final int segIndex = mParam.getSegmentNumber();
    final byte pos = mParam.getLabelPosition();
    final double ratio = mParam.getRatio();
    final YVector off = mParam.getOffsetVector();

    // The path is clipped at the node bounds plus nodeBorderDistance, so segment indices count
    // segments of the clipped path, not of the raw edge.
    YPointPath path = LayoutTool.getEdgeClippedOnBB(el,sourceNodeLayout,targetNodeLayout,nodeBorderDistance);
    LineSegment segment = path.getLineSegment(segIndex);
    if ( segment == null ) {
      // With no segment at that index the label falls back to the source node's upper left corner.
      return new YPoint(sourceNodeLayout.getX(), sourceNodeLayout.getY());
    } else {
      YPoint p1 = segment.getFirstEndPoint();
      YPoint p2 = segment.getSecondEndPoint();
      if(segment.length() == 0) {
        //degenerated segment
        //offset between ports
        double dx = sourceNodeLayout.getX() + sourceNodeLayout.getWidth() * 0.5 + el.getSourcePoint().x -
            ( targetNodeLayout.getX() + targetNodeLayout.getWidth() * 0.5 + el.getTargetPoint().x );
        double dy = sourceNodeLayout.getY() + sourceNodeLayout.getHeight() * 0.5 + el.getSourcePoint().y -
            ( targetNodeLayout.getY() + targetNodeLayout.getHeight() * 0.5 + el.getTargetPoint().y );
        if( dx == 0 && dy == 0 ) {
          // When the ports coincide too, a tiny step along +x is used, so getPlacementPoint gets a
          // segment with a direction.
          p2 = new YPoint(p1.x + 0.000001,p1.y);
        } else {
          // dx/dy point from the target port toward the source port, so the step goes against
          // them, from source toward target as along any other segment.
          double len = Math.sqrt(dx*dx+dy*dy);
          p2 = new YPoint(p1.x - 0.000001 * dx / len,
                          p1.y - 0.000001 * dy / len);
        }
      }
      final YPoint uleft = getPlacementPoint(ratio, p1, p2, box, pos);
      final YPoint placement = YVector.add( uleft , off );    
      // getPlacementPoint works relative to p1, so p1 is added back last to get absolute
      // coordinates.
      return YPoint.add( placement , p1 );
    }
  }

  /**
   * For the given box of the label, this method finds some possible
   * placements for this label, which each generates a label candidate.
   * @param labelLayout   the label layout of the label whose candidates
   *                      are returned. The candidates are assigned to the
   *                      model on the label layout
   * @param el    the layout of the edge the candidates are for
   * @param sourceNodeLayout the source layout of the edge
   * @param targetNodeLayout the target layout of the edge
   * @return a list of candidates which each contain a possible placement, its
   * score and the parameter
   */
  public YList getLabelCandidates( EdgeLabelLayout labelLayout,
          EdgeLayout el, NodeLayout sourceNodeLayout, NodeLayout targetNodeLayout ){
    //first get all placements
    //then generate all candidates for those placements
    byte[] placementArray = getLabelPositions(this.mode);
    YDimension box = labelLayout.getBox();
    final double boxWidth = box.getWidth();
    final double boxHeight = box.getHeight();
    final YList allCandidates = new YList();

    final YPointPath path = LayoutTool.
            getEdgeClippedOnBB(el,sourceNodeLayout,targetNodeLayout,nodeBorderDistance);
    final YPointCursor cursor = path.points();
    if( !cursor.ok() ){
      //empty path
      final YPoint center = new YPoint(sourceNodeLayout.getX(),sourceNodeLayout.getY());
      // The candidate built for an empty path is not added to the list, so the caller gets an
      // empty list and createModelParameter falls back to the default parameter.
      new EdgeLabelCandidate(center,box,labelLayout, null);
      return allCandidates;
    } else {
      // A path of n points has n - 1 segments, one entry each for the segment's share of the
      // length and its start distance.
      final double[] ratios = new double[ path.length() - 1 ];
      final double[] absStarts = new double[ path.length() - 1 ];
      final double totalLength = measurePath( path, ratios, absStarts );
      YPoint p1 = cursor.point();
      cursor.next();
      int segIndex = 0;

      for (; cursor.ok(); cursor.next(), segIndex++) {
        // p2 is the segment start and p1 the segment end, so the slope points from source toward
        // target.
        YPoint p2 = p1;
        p1 = cursor.point();
        double slopeX = p1.getX() - p2.getX();
        double slopeY = p1.getY() - p2.getY();
        final double[] ratioArray =
                getSampleRatios(slopeX, slopeY, boxWidth, boxHeight);

        for (int i = 0; i < placementArray.length; i++) {
          boolean internal = placementArray[i] == CENTER_RATIO;
          YVector off = getOffsetVec(slopeX, slopeY, boxWidth, boxHeight, placementArray[i]);
          YVector vecTotal = YVector.getNormal(off);
          // The first ring of candidates lies offsetDistance further in the direction of off. For
          // CENTER_RATIO off is zero, so the ring stays on the edge.
          vecTotal.scale(offsetDistance);
          int innerIndex = 0;

          do {
            innerIndex++;

            //Get candidate distances in the direction of off
            for (int k = 0; k < ratioArray.length; k++) {
              final double ratio = ratioArray[k];
              final YPoint uleft =
                      getPlacementPoint(ratio, p2, p1, box, placementArray[i]);
              final YPoint candidate = YPoint.add( YVector.add( uleft , vecTotal ), p2 );
              // Position on the whole path in 0..1. For example, with total length 100, a segment
              // starting at 40 with a share of 0.2 and ratio 0.5, it is 0.4 + 0.1 = 0.5.
              final double absRatio = absStarts[segIndex] / totalLength + ratio * ratios[segIndex];
              final ModelParameter mp = new ModelParameter(
                      segIndex, ratio, vecTotal, placementArray[i], absRatio );
              allCandidates.add(new EdgeLabelCandidate(
                      candidate, box, mp, labelLayout, internal));
            }

            vecTotal.add( off );
          } while (YVector.add( vecTotal , off ).length() < minimumDistance && mode != CENTER_SLIDER && innerIndex < 5 );
        }
      }
    }
    return allCandidates;
  }
  
  /**
   * Returns an edge position describing the best placement by the given
   * label box on the given edge among all label candidates returned by
   * {@link #getLabelCandidates}.
   * @param box   the dimension of the label
   * @param el    the edge layout
   * @param sourceNodeLayout the source layout of the edge
   * @param targetNodeLayout the target layout of the edge
   */
  public Object createModelParameter( YRectangle box, EdgeLayout el,
          NodeLayout sourceNodeLayout, NodeLayout targetNodeLayout ){
    EdgeLabelLayoutImpl tempLayout = new EdgeLabelLayoutImpl();
    tempLayout.setBox(box);
    // A throwaway label layout carries the box, because candidates need one to refer to.
    final YList candidates = getLabelCandidates(tempLayout, el, sourceNodeLayout, targetNodeLayout );
    if( candidates.isEmpty() ){
      return getDefaultParameter();
    } else {
      // The candidate closest to the box's location is meant to win. When none is chosen, the
      // default parameter is returned.
      LabelCandidate sel = LabelCandidateChooser.choose(candidates,box.getLocation());
      return ( sel != null ) ? sel.getModelParameter() :getDefaultParameter();
    }
  }

  /**
   * Returns the offset that moves a label box of the given size away from
   * a segment with the given slope to the side denoted by pos. For
   * {@link #CENTER_RATIO} the zero vector is returned.
   */
  public YVector getOffsetVec( double slopeX, double slopeY,
          double boxWidth, double boxHeight, byte pos ){
    YVector off = null;
    if( pos == CENTER_RATIO ){
      off = new YVector(0,0);
    } else {
      double absSlopeX = Math.abs(slopeX);
      double absSlopeY = Math.abs(slopeY);
      // For a vertical segment the slope is infinite or NaN. Only NaN, from 0/0, is replaced.
      double globalSlope = slopeY / slopeX; //treat slopeX = 0
      if(Double.isNaN(globalSlope)) globalSlope = 1.0;
      boxWidth = Math.max(0.01,boxWidth); //treat wide boxes
      boxHeight = Math.max(0.01,boxHeight); //treat thin boxes
      double heightWidthRatio = boxHeight / boxWidth;
      double boxHalfWidth = boxWidth * 0.5;
      double boxHalfHeight = boxHeight * 0.5;
      // The segment is flatter than the box diagonal, so the box is moved vertically. Otherwise it
      // is moved horizontally.
      if (absSlopeY < (absSlopeX * heightWidthRatio)) {
        //one corner at the inside and one outside the rectangle
        //the critical corner is the upper or lower
        //depends on sign(slopeX)*pos and sign(slope)
        double yDistance = boxHalfHeight +
                Math.abs( boxHalfWidth * globalSlope );
        if( isUpperSide(pos,slopeX,slopeY) ){
          off = new YVector(0,-yDistance);
        } else {
          off = new YVector(0,yDistance);
        }
      } else {
        //the critical corner is the bigger one
        double xDistance = boxHalfWidth +
                Math.abs( boxHalfHeight / globalSlope );
        if( isLeftSide(pos,slopeX,slopeY) ){
          off = new YVector(-xDistance,0);
        } else {
          off = new YVector(xDistance,0);
        }
      }
    }
    return off;
  }

  /**
   * Get all allowed label positions for the specified mode.
   */
  private static byte[] getLabelPositions(byte mode)
  {
    if( mode == CENTER_SLIDER ) {
      // CENTER_SLIDER places only on the segment and SIDE_SLIDER only on the two sides. Any other
      // mode fails here, when candidates are requested.
      return new byte[]{CENTER_RATIO};
    }else if( mode == SIDE_SLIDER ){
      return new byte[]{LEFT_RATIO,RIGHT_RATIO};
    } else
      throw new IllegalArgumentException(
          "Unknown model mode "+mode);
  }
  
  /**
   * Calculates some sample ratios between 0 and 1 for this length, so that
   * the labels placed at these ratios won't overlap.
   */
  private double[] getSampleRatios( double slopeX, double slopeY, double boxWidth, double boxHeight ){
    double absSlopeX = Math.abs(slopeX);
    double absSlopeY = Math.abs(slopeY);
    boxWidth = Math.max(0.01,boxWidth); //treat wide boxes
    int lastIndex;
    // The count of samples is how many box widths, or box heights for steep segments, fit along
    // the segment. At least 2 are used, the two ends.
    if( absSlopeY < absSlopeX * boxHeight / boxWidth ) {
      double xLast = absSlopeX / boxWidth;
      lastIndex = Math.max(2,(int)Math.floor(xLast));
    } else {
      double yLast = absSlopeY / boxHeight;
      lastIndex = Math.max(2,(int)Math.floor(yLast));
    }
    //correction to allow density also less than 1 and test more candidates
    lastIndex = Math.min( (int)(lastIndex + (density - 1.0) * (lastIndex-1)), 20);
    //better the sample ratios between 0 and 1
    final double diff = 1.0 / ( lastIndex - 1 );
    final double[] ratios = new double[lastIndex];
    for( int i = lastIndex - 2; i > 0; i-- ){
      ratios[i] = diff * i;
    }
    ratios[lastIndex - 1] = 1.0;
    // Ratios are evenly spaced from 0 to 1. For example, 4 samples give 0, 1/3, 2/3, 1.
    return ratios;//the first element stays 0
  }

  /**
   * Get the point which represents the top left corner of the label
   * box for a particular parameter.
   */
  private YPoint getPlacementPoint( double ratio, YPoint p1, YPoint p2,
          YDimension box, byte pos){
    double slopeX = p2.getX()-p1.getX();
    double slopeY = p2.getY()-p1.getY();
    double absSlopeX = Math.abs(slopeX);
    double absSlopeY = Math.abs(slopeY);
    // The floored |dx| is used only in the flat-or-steep test. The slope itself still divides by
    // slopeX.
    double flooredAbsSlopeX = absSlopeX;//circumvent divide by null
    if( flooredAbsSlopeX < 0.0000001 ) {
        flooredAbsSlopeX = 0.0000001;
    }
    double globalSlope = slopeY / slopeX; //treat slopeX = 0
    if(Double.isNaN(globalSlope)) globalSlope = 1.0;
    final double boxWidth = Math.max(0.01,box.getWidth()); //treat wide boxes
    final double boxHeight = Math.max(0.01,box.getHeight()); //treat thin boxes
    final double heightWidthRatio = boxHeight / boxWidth;
    final double boxHalfWidth = boxWidth * 0.5;
    final double boxHalfHeight = boxHeight * 0.5;
    double d1x;
    double d2x;
    double d1y;
    double d2y;

    if (absSlopeY < (flooredAbsSlopeX * heightWidthRatio)) {
      //the critical corner is the bigger one
      //depends on sign(slopeX) and sign(slopeY)
       boolean plus = slopeX > 0;
      //for a line > rectangle diagonal the x-coordinate is the same
      double xDistance = boxHalfWidth + 1.0;
      if( plus ) {
        d1x = xDistance;
      } else {
        d1x = -xDistance;
      }

      d2x = slopeX - d1x;
      d1y = globalSlope * d1x;
      d2y = slopeY - d1y;
      //Adjust
      if( pos != CENTER_RATIO ){
        //now based on the adjustment depending on the side we
        //must add (line up) or subtract (down) a (positive) value
        //from the y-coordinate
        //Problem is that this value depends on the angle
        double yDistance = boxHalfHeight +
                Math.abs( boxHalfWidth * globalSlope );
        boolean upper = isUpperSide(pos,slopeX,slopeY);
        if( upper ){
          d1y -= yDistance;
          d2y -= yDistance;
        } else {
          d1y += yDistance;
          d2y += yDistance;
        }
      }
    } else {
      // The inverse slope is 0 for a vertical segment, so the sideways shift is just the box half
      // width.
      double slope = 1.0 / globalSlope;//for the return jump
      //the critical corner is the upper or lower
      //depends on sign(slopeX)*pos and sign(slope)
      //for a line > rectangle diagonal the y-coordinate is the same
      double yDistance = boxHalfHeight + 1.0;
      if( slopeY > 0 ) {
        d1y = yDistance;
      } else {
        d1y = -yDistance;
      }
      d2y = slopeY - d1y;
      d1x = d1y / globalSlope;
      d2x = slopeX - d1x;
      //Adjust
      if( pos != CENTER_RATIO ){
        //now based on the adjustment depending on the side we
        //must add (line up) or subtract (down) a (positive) value
        //from the x-coordinate
        //Problem is that this value depends on the angle
        double xDistance = boxHalfWidth +
                Math.abs( boxHalfHeight * slope );
        boolean left = isLeftSide(pos,slopeX,slopeY);
        if( left ){
          d1x -= xDistance;
          d2x -= xDistance;
        } else {
          d1x += xDistance;
          d2x += xDistance;
        }
      }
    }

    //the span from d1 to d2 must point along the segment, else the middle is used
    double spanX = d2x - d1x;
    double spanY = d2y - d1y;
    // If the segment is too short for the box, the span points backward and the label is centered
    // instead of slid.
    if( !(spanX * slopeX < 0) && !(spanY * slopeY < 0) ) {
      return new YPoint(d1x + spanX * ratio - boxHalfWidth,
              d1y + spanY * ratio - boxHalfHeight);
    }
    return new YPoint((d1x + d2x) * 0.5 - boxHalfWidth,
            (d1y + d2y) * 0.5 - boxHalfHeight);

  }

  /**
   * Returns true if the parameter position defines the upper side,
   * the absolute value of slopeX should be the dominant value.
   */
  private static boolean isUpperSide( byte pos, double slopeX, double slopeY ){
    // HEAD counts as upper and left, and TAIL as lower and right. LEFT and RIGHT depend on the
    // segment direction.
    if( pos == HEAD_RATIO ) {
      return true;
    }
    if( pos == TAIL_RATIO ) {
      return false;
    }
    if( slopeX > 0 && pos == LEFT_RATIO ) {
      return true;
    }
    if( slopeX < 0 && pos == RIGHT_RATIO ) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if the parameter position defines the left side,
   * the absolute value of slopeY should be the dominant value.
   */
  private static boolean isLeftSide( byte pos, double slopeX, double slopeY ){
    if( pos == HEAD_RATIO ){
      return true;
    }
    if( pos == TAIL_RATIO ){
      return false;
    }
    if( slopeY > 0 && pos == RIGHT_RATIO ){
      return true;
    }
    if( slopeY < 0 && pos == LEFT_RATIO ){
      return true;
    }
    return false;
  }

  /**
   * Measure the length of a path and collects the ratios of the segment
   * lengths on the total path.
   */
  private double measurePath( final YPointPath path, final double[] ratios, final double[] absStart ){
    YPoint p1 = null;
    YPoint p2;
    double dx, dy;
    double totalLength = 0;
    YPointCursor cursor = path.points();
    if( !cursor.ok() ) {
      return 0;
    }
    p1 = cursor.point();
    cursor.next();
    while (cursor.ok()) {
      p2 = p1;
      p1 = cursor.point();
      dx = p2.getX()-p1.getX();
      dy = p2.getY()-p1.getY();
      totalLength += Math.sqrt(dx*dx + dy*dy);
      cursor.next();
    }
    double currentLength = 0;
    int i = 0;
    cursor = path.points();
    p1 = cursor.point();
    cursor.next();
    while (cursor.ok()) {
      p2 = p1;
      p1 = cursor.point();
      dx = p2.getX()-p1.getX();
      dy = p2.getY()-p1.getY();
      final double segmentLength = Math.sqrt(dx*dx + dy*dy);
      absStart[i] = currentLength;
      // With a total length of 0 this divides by zero and gives NaN ratios.
      ratios[i] = segmentLength / totalLength;
      currentLength += segmentLength;
      i++;
      cursor.next();
    }
    return totalLength;
  }

  /**
   * the implementation of the edge model parameter
   */
  public static class ModelParameter {

    private int segmentNumber;
    private double ratio;
    private double absRatio;
    private YVector offsetVector;
    private byte labelPosition;

    /**
     * the constructor
     * @param segmentNumber the number of the segment
     * @param ratio the ratio
     * @param offsetVec the offset vector from base placement
     * @param labelPosition the position of label ({@link #CENTER_RATIO}, {@link #LEFT_RATIO},
     * {@link #HEAD_RATIO}, {@link #TAIL_RATIO}, {@link #RIGHT_RATIO})
     * @param absRatio the ratio on the whole path
     */
    public ModelParameter(final int segmentNumber, final double ratio, final YVector offsetVec,
                          final byte labelPosition, final double absRatio) {
      this.segmentNumber = segmentNumber;
      this.ratio = ratio;
      // The offset is copied because callers keep changing the vector they pass in, as
      // getLabelCandidates does with vecTotal.
      this.offsetVector = new YVector(offsetVec);
      this.labelPosition = labelPosition;
      this.absRatio = absRatio;
    }

    public int getSegmentNumber() {
      return this.segmentNumber;
    }

    public double getRatio() {
      return this.ratio;
    }

    public YVector getOffsetVector() {
      return offsetVector;
    }

    public byte getLabelPosition() {
      return labelPosition;
    }

    public double getAbsRatio() {
      return this.absRatio;
    }

  }

  /**
   * Shared defaults. They must not be changed, since every label that uses the default gets the
   * same instances.
   */
  private static final ModelParameter sideDefaultParameter = new ModelParameter(0, 0, new YVector(0, 0), HEAD_RATIO, 0);
  private static final ModelParameter centerDefaultParameter = new ModelParameter(0, 0, new YVector(0, 0), CENTER_RATIO, 0);

}
