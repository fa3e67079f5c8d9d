package y.layout.hierarchic.incremental;

import java.util.Comparator;

/**
 * Descriptor for a swim lane of the hierarchic layout.
 * Lanes are ordered by their client objects, either by their natural order
 * or by a specified comparator.
 * <p>
 * After the layout has been calculated this descriptor instance can
 * also be queried for layout information: the left coordinate of the lane,
 * the lane's width and the index of the lane.
 * </p>
 * @see #getComputedLaneIndex()
 * @see #getComputedLanePosition()
 * @see #getComputedLaneWidth() 
 * @see #getLaneTightness() 
 */
public class SwimLaneDescriptor implements Comparable {
  /**
   * Identifies the lane and fixes its order among other lanes; it is never null because both
   * constructors reject a null key.
   */
  private Object clientObject;
  /**
   * When null, the client object has to be Comparable, and compareTo casts it to Comparable.
   */
  private Comparator comparator;
  private double minimumLaneWidth;
  /**
   * Kept within [0, 1] by setLaneTightness; it stays 0 until that method is called.
   */
  private double laneTightness;
  /**
   * The left inset of the lane.
   * The right inset is the corresponding value for the right side of the lane.
   */
  private double leftLaneInset;
  private double rightLaneInset;
  private double computedLaneWidth;
  /**
   * Stays -1 until the core layouter has assigned this lane an index, so a negative value means
   * the lane received no index.
   */
  private int computedLaneIndex = -1;
  private double computedLanePosition;
  /**
   * Defaults to true, so a new lane keeps a fixed index unless setIndexFixed(false) is called.
   */
  private boolean indexFixed = true;

  /**
   * Creates a new descriptor instance with a client object according to the
   * specified key.
   *
   * @param key the key which will be returned by {@link #getClientObject()}
   * later on.
   * @throws NullPointerException if key is <code>null</code>
   */
  public SwimLaneDescriptor(Comparable key) {
    // Rejects a null key at once, so compareTo never has to deal with a null client object.
    if (key == null) throw new NullPointerException();
    clientObject = key;
    // With no comparator set, ordering relies on the natural order of key, which is guaranteed
    // here because key is declared as Comparable.
    comparator = null;
  }

  /**
   * Creates a new descriptor instance with the specified object as the key as
   * returned by {@link #getClientObject()}. If key does not implement Comparable
   * a comparator has to be specified.
   *
   * @param key the key which will be returned by {@link #getClientObject()}
   * later on.
   * @param comparator a comparator that compares instances of key.
   * @throws NullPointerException if key is <code>null</code> or if key is not
   * Comparable and comparator is <code>null</code>
   */
  public SwimLaneDescriptor(Object key, Comparator comparator) {
    if (key == null) throw new NullPointerException();
    // Without a comparator, compareTo casts the key to Comparable. This check makes that cast fail
    // here, at construction, rather than later during sorting.
    if (!(key instanceof Comparable) && comparator == null) throw new NullPointerException();
    this.clientObject = key;
    // The comparator may be null here, but only when key is Comparable, so lanes can still be
    // ordered by natural order.
    this.comparator = comparator;
  }

  /**
   * Indicates whether or not this lane will be assigned to a fixed index.
   * <p>
   * The default is <code>true</code>.
   * </p>
   * @see #setIndexFixed
   */
  public boolean isIndexFixed() {
    return indexFixed;
  }

  /**
   * Specifies whether or not this lane will be assigned to a fixed index.
   * @see #isIndexFixed()
   * @param indexFixed whether or not the lane will have a fixed index
   */
  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  /**
   * Sets the client object instance which may later be used to identify this
   * swim lane instance.
   * @param key the key which will be returned by {@link #getClientObject()}
   * later on. Needs to implement Comparable if no comparator is set.
   * @throws IllegalArgumentException if no comparator is set and key is not
   * Comparable
   */
  public void setClientObject(Object key) {
    // Keeps the same rule as the constructors: if no comparator is set, compareTo has to be able
    // to cast the client object to Comparable.
    if(getComparator() == null && !(key instanceof Comparable)) {
      throw new IllegalArgumentException("Object must be Comparable if no comparator is set!");
    }
    // A null key is accepted only when a comparator is set, because null is not an instance of
    // Comparable. The comparator then receives null.
    clientObject = key;
  }

  /**
   * Gets the client object instance which is used to identify the swim lane.
   */
  public Object getClientObject() {
    return clientObject;
  }

  /**
   * Defines how tight nodes may be packed within this lane.
   * <p>
   * Default is 0.
   * </p>
   * @param tightness value between 0 and 1.
   * @throws IllegalArgumentException if tightness is less than 0 or greater than 1
   * @see #getLaneTightness()
   */
  public void setLaneTightness(double tightness) {
    // Both ends are inclusive, so 0 and 1 are both accepted. NaN fails both comparisons and is
    // stored without an exception.
    if(tightness < 0 || tightness > 1)
      throw new IllegalArgumentException();
    laneTightness = tightness;
  }

  /**
   * Gets the property that defines how tight nodes may be packed within this
   * lane.
   * @see #setLaneTightness(double)
   */
  public double getLaneTightness() {
    return laneTightness;
  }

  /**
   * Sets the comparator instance to be used for comparing the clientObjects
   * of this swim lane with those of other instances.
   * @throws NullPointerException if comparator is <code>null</code>
   * @see #getComparator()
   * @see #getClientObject()
   */
  public void setComparator(Comparator comparator) {
    // A comparator cannot be removed again, so compareTo never loses its means of ordering a
    // client object that is not Comparable.
    if (comparator == null) throw new NullPointerException();
    this.comparator = comparator;
  }

  /**
   * Gets the comparator instance to be used for comparing the clientObjects of
   * this swim lane with those of other instances.
   * @return the comparator instance or <code>null</code> if
   * the natural order of the client objects should be applied.
   * @see #setComparator(Comparator)
   * @see #getClientObject()
   */
  public Comparator getComparator() {
    return comparator;
  }

  /**
   * Gets the minimum width of the lane.
   * Default is 0.0.
   * @return the minimal width of the lane
   */
  public double getMinimumLaneWidth() {
    return minimumLaneWidth;
  }

  /**
   * Sets the minimum width of the lane.
   * @param minWidth the new minimum width of the lane
   * @throws IllegalArgumentException if minWidth is negative
   * @see #getMinimumLaneWidth()
   * @see #getComputedLaneWidth()
   */
  public void setMinimumLaneWidth(double minWidth) {
    // Zero is allowed. NaN is not less than 0, so it passes this check.
    if(minWidth < 0) throw new IllegalArgumentException();
    minimumLaneWidth = minWidth;
  }

  /**
   * Gets the inset of the left boundary of the lane relative to its content.
   * <p>
   * The default is 0.0.
   * </p>
   * @return the specified left inset of the lane
   * @see #setLeftLaneInset(double)
   */
  public double getLeftLaneInset() {
    return leftLaneInset;
  }

  /**
   * Gets the inset of the right boundary of the lane relative to its content.
   * <p>
   * The default is 0.0.
   * </p>
   * @return the specified right inset of the lane
   * @see #setRightLaneInset(double)
   */
  public double getRightLaneInset() {
    return rightLaneInset;
  }

  /**
   * Sets the inset of the left boundary of the lane relative its content.
   * @param leftLaneInset the new inset
   * @throws IllegalArgumentException if the inset is negative
   * @see #setRightLaneInset(double)
   * @see #getLeftLaneInset()
   */
  public void setLeftLaneInset(double leftLaneInset) {
    // Zero is allowed. NaN is not less than 0.0, so it passes this check.
    if(leftLaneInset < 0.0) throw new IllegalArgumentException();
    this.leftLaneInset = leftLaneInset;
  }

  /**
   * Sets the inset of the right boundary of the lane relative its content.
   * @param rightLaneInset the new inset
   * @throws IllegalArgumentException if the inset is negative
   * @see #setLeftLaneInset(double)
   * @see #getRightLaneInset()
   */
  public void setRightLaneInset(double rightLaneInset) {
    // Zero is allowed. NaN is not less than 0.0, so it passes this check.
    if(rightLaneInset < 0.0) throw new IllegalArgumentException();
    this.rightLaneInset = rightLaneInset;
  }

  /**
   * Internal tool to set the lane's left boundary.
   */
  void setComputedLanePosition(double pos) {
    computedLanePosition = pos;
  }
  
  /**
   * Gets the computed left boundary of the lane.
   * This value is only usable after the layout has been calculated.
   * @see #getComputedLaneWidth()
   * @see #getComputedLaneIndex()
   */
  public double getComputedLanePosition() {
    return computedLanePosition;
  }

  /**
   * Internal tool to set the lane's computed width.
   */
  void setComputedLaneWidth(double width) {
    computedLaneWidth = width;
  }

  /**
   * Gets the computed width of the lane.
   * This value is only usable after the layout has been calculated.
   * @see #getComputedLanePosition()
   * @see #getComputedLaneIndex()
   */
  public double getComputedLaneWidth() {
    return computedLaneWidth;
  }

  /**
   * Internal tool to set the lane's index.
   */
  void setComputedLaneIndex(int index) {
    computedLaneIndex = index;
  }

  /**
   * Gets the computed index of the lane.
   * This value is only usable after the layout has been calculated; it is
   * -1 before.
   * @see #getComputedLanePosition()
   * @see #getComputedLaneWidth()
   */
  public int getComputedLaneIndex() {
    return computedLaneIndex;
  }

  /**
   * Compares the client objects of this lane and the given one using the
   * comparator, or their natural order if no comparator is set.
   */
  public int compareTo(Object o) {
    // Throws ClassCastException when o is not a SwimLaneDescriptor. The order is decided by this
    // descriptor's comparator, not by other's, so two lanes with different comparators can compare
    // inconsistently.
    SwimLaneDescriptor other = (SwimLaneDescriptor) o;
    Comparator comparator = getComparator();
    // Natural order is used only when this descriptor has no comparator, and the cast is always
    // safe because every setter and constructor enforces Comparable for that case.
    return comparator == null ?
           ((Comparable)getClientObject()).compareTo(other.getClientObject())
           : comparator.compare(getClientObject(), other.getClientObject());
  }
}
