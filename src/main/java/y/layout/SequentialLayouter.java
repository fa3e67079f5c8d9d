package y.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A layouter that combines any number of other layouters. Those
 * layouters are applied sequentially in the same order in which they have
 * been added to this layouter.
 */
public class SequentialLayouter implements Layouter {
  List layouters;

  /**
   * Creates a new instance of SequentialLayouter
   */
  public SequentialLayouter() {
    layouters = new ArrayList();
  }

  /** Collects the canLayout results of all added layouters.
   * @return <code>true</code> if all layouters can layout the given graph.
   */
  public boolean canLayout( LayoutGraph graph ) {
    // Returns true for an empty chain. Stops at the first layouter that refuses, so later
    // layouters are not asked.
    for( Iterator it = layouters.iterator( ); it.hasNext( ); ) {
      if( !( (Layouter) it.next( ) ).canLayout( graph ) ) {
        return false;
      }
    }
    return true;
  }

  /** Lays out the given graph sequentially with all contained layouters.
   */
  public void doLayout( LayoutGraph graph ) {
    if( layouters.size() > 0 ) {
      // Each layouter works on the result left by the one before it, so the order of appending is
      // the order of effect.
      for( Iterator it = layouters.iterator( ); it.hasNext( ); ) {
        Layouter layouter = (Layouter) it.next( );
        layouter.doLayout( graph );
      }
    }
  }

  /**
   * Adds a layouter to a list of layouters that will be sequentially
   * applied to a graph.
   */
  public void appendLayouter( Layouter l ) {
    this.layouters.add( l );
  }

  /**
   * Adds a list of layouters to a list of layouters that will be
   * sequentially applied to a graph.
   * @param l	a list that contains Layouter objects.
   * @throws IllegalArgumentException if the given list contains
   * 			objects that are not of type Layouters.
   */
  public void appendLayouters( List l ){
    validateLayouters( l );
    // Validation runs before addAll, so a list holding a non-Layouter leaves the chain unchanged.
    layouters.addAll( l );
  }

  /**
   * Gets a list that contains all layouters that have been added with
   * @link{appendLayouter} or @link{appendLayouters}.
   * @return	the list of layouters itself, not a copy.
   */
  public List getLayouters( ) {
    // Changes made to the returned list change the chain that doLayout and canLayout run.
    return layouters;
  }

  /**
   * Set a list of layouters of add with @link{appendLayouters}.
   * @param l	a list that contains Layouter objects.
   * @throws IllegalArgumentException if the given list contains
   * 			objects that are not of type Layouters.
   */
  public void setLayouters( List l ) {
    validateLayouters( l );
    // The given list is kept, not copied, so later changes by the caller reach this layouter, and
    // clearLayouterChain clears the caller's list.
    this.layouters = l;
  }

  /**
   * Clears all layouters that have been added with {@link appendLayouter}.
   */
  public void clearLayouterChain( ) {
    this.layouters.clear( );
  }

  /**
   * Checks a list if it only contains Layouter objects.
   * @param l	the list to test.
   * @throws IllegalArgumentException if the given list contains
   * 			objects that are not of type Layouters.
   */
  private static void validateLayouters( List l ){
    for( Iterator it = l.iterator( ); it.hasNext( ); ){
      // A null element fails instanceof and is rejected as well.
      if( !( it.next( ) instanceof Layouter ) )
        throw new IllegalArgumentException( "Given list does" +
            " not contain Layouter objects only." );
    }
  }
}
