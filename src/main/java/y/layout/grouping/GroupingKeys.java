package y.layout.grouping;

/**
 * Data provider keys that describe the group hierarchy of a graph.
 */
public class GroupingKeys {
  /** Node to boolean: the node is a group node. */
  public static final Object GROUP_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_DPKEY";
  /** Node to its id object. */
  public static final Object NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";
  /** Node to the id of its parent group; an id that matches no node for top-level nodes. */
  public static final Object PARENT_NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";
  /** Group node to its insets (java.awt.Insets or y.geom.YInsets). */
  public static final Object GROUP_NODE_INSETS_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_NODE_INSETS_DPKEY";
  /** Group node to its minimum size (y.geom.YDimension). */
  public static final Object MINIMUM_NODE_SIZE_DPKEY = "y.layout.grouping.GroupingKeys.MINIMUM_NODE_SIZE_DPKEY";

  /**
   * The class holds only the key constants; the private constructor keeps it from being
   * instantiated.
   */
  private GroupingKeys() {
  }
}
