/*
 * Builds a graph whose nodes stand for the horizontal and vertical segments and whose edges are
 * horizontal-vertical pairs that share a face and are not yet ordered; initialization then narrows
 * that set by dropping pairs already ordered by paths and by applying the only possible separating
 * constraint for a pair. The constructor links each segment to the segments of the other list at
 * its two ends, and setGraph must be called before initialize, since the matrix step walks the
 * representation's faces. The segment lists are shared with the caller, and computeCost measures a
 * layout from segment coordinates.
 */
package y.layout.orthogonal.dependency;

import java.util.Iterator;
import java.util.Vector;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.orthogonal.representation.Direction;
import y.layout.orthogonal.representation.OrthogonalRepresentation;
import y.layout.planar.Face;
import y.layout.planar.FaceCursor;
import y.util.D;

/**
 * Maintains the dependencies between a set of vertical and horizontal Segment
 *  objects.
 */
public class DependencyGraph{
 
 /** The orthogonal representation */
 protected OrthogonalRepresentation graph;
 
 protected SegmentList horizontal;
 protected SegmentList vertical;
 /**
  * Stays null until initialize runs; nodeMap maps each of its nodes back to the Segment it stands
  * for.
  */
 protected Graph dependencyGraph;
 protected NodeMap nodeMap;
 
 public DependencyGraph(SegmentList h , SegmentList v){
  this.horizontal = h;
  this.vertical = v;
  // End segments are set here, before getMinSegment and getMaxSegment are read by the separation
  // queries.
  linkNodes();
 }

 /** Set the orthogonal representation */
 public void setGraph(OrthogonalRepresentation graph){
  this.graph = graph;
 }

 public YList getDependencies(){
  YList ret = new YList();
  EdgeCursor ec = dependencyGraph.edges();
  while(ec.ok()){
   Edge edge = ec.edge();
   // Every edge runs from a horizontal segment's node to a vertical one's, so element 0 is always
   // horizontal and element 1 vertical.
   Segment[] s = new Segment[]{getElement(edge.source()), getElement(edge.target())};
   ret.add(s);
   ec.next();
  }
  return ret;
 }

 /**
  * Initializes the dependency graph.
  */
 public void initialize(){
  // A new graph is made on each call, so segments get fresh nodes and any earlier dependencies are
  // lost.
  dependencyGraph = new Graph();
  nodeMap = dependencyGraph.createNodeMap();
  createNodes(horizontal);
  createNodes(vertical);
  
  //all pair longest path
  D.bug(this,3,"-->> All Pair longest path");
  horizontal.computeLongestPaths();
  vertical.computeLongestPaths();
  
  D.bug(this,3,"-->> Init Dependency Graph");
  initDependencyMatrix();
  D.bug(this,5,describeDependencies());
 }
 
 /**
  * Maps nodes of the dependency graph to Segment objects.
  * @param node the node to map.
  * @return the Segment object associated with the given node.
  */
 protected Segment getElement(Node node){
  return (Segment)nodeMap.get(node);
 }
 
 protected boolean hasConstraint(Segment s1, Segment s2){
  // True when the pair is already ordered in either sense in either dimension, measured against
  // the other segment's min or max end segment.
  return horizontal.hasPath(s1,s2.getMaxSegment())
   || horizontal.hasPath(s2.getMinSegment(),s1)
   || vertical.hasPath(s2,s1.getMaxSegment())
   || vertical.hasPath(s1.getMinSegment(),s2);
 }
 
 /** Computes possible constraints to separate the two Segment objects.
  * @param s1 the first Segment
  * @param s2 the second Segment
  * @return a set of constraints between two Segments
  */
 public Vector getSeparations(Segment s1, Segment s2){
  // Holds up to four candidates, one per side; a candidate is left out when a path in the reverse
  // direction already exists in that list.
  Vector separations = new Vector(4);
  if(!horizontal.hasPath(s2.getMaxSegment(),s1))
   separations.addElement(new Constraint(s1,s2.getMaxSegment(),horizontal));

  if(!horizontal.hasPath(s1,s2.getMinSegment()))
   separations.addElement(new Constraint(s2.getMinSegment(),s1,horizontal));

  if(!vertical.hasPath(s1.getMaxSegment(),s2))
   separations.addElement(new Constraint(s2,s1.getMaxSegment(),vertical));

  if(!vertical.hasPath(s2,s1.getMinSegment()))
   separations.addElement(new Constraint(s1.getMinSegment(),s2,vertical));

  return separations;
 }
 
 /** Analyses the given pair of Segment objects and introduces an additional
  *  constraint to separate them if there is exactly one possibility.
  * @return true if a constraint was introduced.
  */
 protected boolean separate(Segment n0, Segment n1){
  Vector separations = getSeparations(n0,n1);
  // With several candidates the choice stays open and the pair is kept for a later pass; with none
  // an error is printed and nothing is applied.
  switch(separations.size()){
   case 0:
    System.err.println("ERROR: No Possibilities to separate Segments: " + n0 + " " + n1);
    return false;
   case 1:
    ((Constraint)separations.firstElement()).apply();
    return true;
   default:
    return false;
  }
 }

 
 /* ---------------- private stuff ----------------------*/


 private void initDependencyMatrix(){
  //analyse the faces of the plane graph in horizontal and vertical dimension
  DependencyMatrix dependencyMatrix =
      new DependencyMatrix(horizontal.size(),vertical.size());
  D.bug(this,3,"Init Dependency Matrix");
  YList verticalOnFace = new YList();
  YList horizontalOnFace = new YList();

  {
   // Init Matrix M(l)
   boolean visitedv[] = new boolean[vertical.size()];
   boolean visitedh[] = new boolean[horizontal.size()];
   for(FaceCursor fc = graph.faces(); fc.ok(); fc.next()){
    Face f = fc.face();
    verticalOnFace.clear();
    horizontalOnFace.clear();
    // Flags are cleared per face so that each segment is listed at most once for the face being
    // scanned.
    for(int i=0; i<visitedv.length; i++){
     visitedv[i] = false;
    }
    for(int i=0; i<visitedh.length; i++){
     visitedh[i] = false;
    }
    for(y.base.EdgeCursor ec = f.edges(); ec.ok(); ec.next()){
     Node n = ec.edge().source();
     Segment vn = vertical.getSegment(n);
     if(!visitedv[vn.getIndex()]){
      verticalOnFace.add(vn);
      visitedv[vn.getIndex()] = true;
     }
     Segment hn = horizontal.getSegment(n);
     if(!visitedh[hn.getIndex()]){
      horizontalOnFace.add(hn);
      visitedh[hn.getIndex()] = true;
     }
    }
    for(Iterator hc = horizontalOnFace.iterator(); hc.hasNext(); ){
     Segment hs = (Segment)hc.next();
     for(Iterator vc = verticalOnFace.iterator(); vc.hasNext(); ){
      Segment vs =(Segment)vc.next();
      // Every horizontal segment on the face is paired with every vertical segment on it as a pair
      // that may need separating.
      dependencyMatrix.set(hs.getIndex(),vs.getIndex(),1);
     }
    }
   }
  }

  //init Matrix M(l) Add the completely separated regions
  {
   for(NodeCursor nc = graph.getGraph().nodes(); nc.ok(); nc.next()){
    Node n = nc.node();
    int i0 = horizontal.getSegment(n).getIndex();
    int i1 = vertical.getSegment(n).getIndex();
    // A node lies on both its horizontal and its vertical segment, so that pair meets and is taken
    // out of the matrix.
    dependencyMatrix.set(i0,i1,0);
   }
  }

  //init empty dependency graph
  EdgeCursor rc = dependencyGraph.edges();
  // Any existing edges are removed from the last one backwards before the graph is rebuilt from
  // the matrix.
  for(rc.toLast(); rc.ok(); rc.prev()){
   dependencyGraph.removeEdge(rc.edge());
  }

  {
   //init Dependency Graph
   for(Iterator dc = horizontal.segments(); dc.hasNext(); ){
    Segment hs = (Segment)dc.next();
    for(Iterator vc = vertical.segments(); vc.hasNext(); ){
     Segment vs = (Segment)vc.next();
     if(dependencyMatrix.get(hs.getIndex(),vs.getIndex()) == 1){
      // An edge always points from the horizontal segment's node to the vertical segment's node.
      dependencyGraph.createEdge(hs.getNode(),vs.getNode());
     }
    }
   }

   //check for simple Inclusions
   {
    boolean changes = true;
    for(EdgeCursor ec = dependencyGraph.edges(); ec.ok();){
     Edge edge = ec.edge();
     Segment s1 = getElement(edge.source());
     Segment s2 = getElement(edge.target());
     // Pairs already ordered by an existing path need no decision and are dropped.
     if(hasConstraint(s1,s2)){
      dependencyGraph.removeEdge(edge);
     }
     ec.next();
    }
    D.bug(this,3,"Check for simple Extensions");

    // Passes repeat until none applies a constraint, because a new constraint can remove
    // candidates of other pairs; a pair with two options in one pass may have one left in the next
    // and is then separated.
    while(changes){
     changes = false;
     for(EdgeCursor ec = dependencyGraph.edges(); ec.ok(); ){
      Edge edge = ec.edge();
      Segment s1 = getElement(edge.source());
      Segment s2 = getElement(edge.target());
      if(separate(s1,s2)){
       changes = true;
       dependencyGraph.removeEdge(edge);
      }
      ec.next();
     }
    }
   }
  }
 }


 private void createNodes(SegmentList list){
  for(Iterator it = list.segments(); it.hasNext(); ){
   Segment s = (Segment)it.next();
   Node n = dependencyGraph.createNode();
   // The link is kept both ways: the segment knows its node and nodeMap knows the segment.
   s.setNode(n);
   nodeMap.set(n, s);
  }
 }

 public String describeDependencies(){
  StringBuffer ret = new StringBuffer();
  ret.append("Dependencies: ");
  for(YCursor yc = getDependencies().cursor(); yc.ok(); yc.next()){
   Segment[] o = (Segment[])yc.current();
   ret.append(o[0] + " -> " + o[1] + "\n");
  }
  return ret.toString();
 }
 
 private void linkNodes(){
  linkEndpoints(horizontal,vertical);
  linkEndpoints(vertical,horizontal);
 }

 private void linkEndpoints(SegmentList s1, SegmentList s2){
  for(Iterator it = s1.segments(); it.hasNext(); ){
   Segment s = (Segment)it.next();
   // Reads the first and the last node of the segment's node list, so each segment needs at least
   // one node.
   YCursor yc = s.getNodes().cursor();
   Node n0 = (Node)yc.current();
   yc.toLast();
   Node n1 = (Node)yc.current();
   // The segments of the other list that hold those two nodes become this segment's end segments.
   s.setEndSegments(s2.getSegment(n0), s2.getSegment(n1));
  }
 }
 
 public static int computeCost(OrthogonalRepresentation graph, SegmentList horizontal, SegmentList vertical){
  int  ret = 0;
  for(EdgeCursor ec = graph.getGraph().edges(); ec.ok(); ec.next()){
   Edge edge = ec.edge();
   // An edge pointing right adds its target x minus its source x; a segment at 2 to one at 7 adds
   // 5.
   if(graph.getDirection(edge).matches(Direction.RIGHT)){
    Segment h0 = horizontal.getSegment(edge.source());
    Segment h1 = horizontal.getSegment(edge.target());
    ret += h1.getCoordinate() - h0.getCoordinate();
   }
   // An edge pointing down adds the y difference of its ends in the same way, so the sum grows
   // with the lengths of these edges.
   if(graph.getDirection(edge).matches(Direction.DOWN)){
    Segment v0 = vertical.getSegment(edge.source());
    Segment v1 = vertical.getSegment(edge.target());
    ret += v1.getCoordinate() - v0.getCoordinate();
   }
  }
  return ret;
 }
}
