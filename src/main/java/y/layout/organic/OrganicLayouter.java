package y.layout.organic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.algo.AlgorithmAbortedException;
import y.algo.Bfs;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.SelfLoopLayouter;
import y.layout.grouping.GroupBoundsCalculator;
import y.layout.grouping.GroupNodeHider;
import y.layout.grouping.Grouping;
import y.layout.grouping.MinimumSizeGroupBoundsCalculator;
import y.layout.grouping.RecursiveGroupLayouter;
import y.util.Maps;
import y.util.Timer;
import y.util.YRandom;

/**
 * Force-directed layouter. Edges act like springs that pull their end nodes
 * towards a preferred distance while the nodes repel each other. Each node
 * carries a temperature that bounds its movement per step; the calculation
 * stops when the nodes have cooled down, after a maximum number of steps or
 * when the maximum duration has elapsed.
 * <p>
 * Group nodes are handled according to the group node policy.
 * </p>
 */

public class OrganicLayouter extends CanonicMultiStageLayouter
{
  //~ Static fields/initializers -----------------------------------------------

  /**
   * A constant to be used to register a data provider that is to serve as the
   * node parameter <code>sphereOfActionNodes</code> in calls to
   * <code>setSphereOfAction(byte)</code> method.
   *
   * @see OrganicLayouter#setSphereOfAction
   */
  public static final Object SPHERE_OF_ACTION_NODES = "SPHERE_OF_ACTION_NODES";

  /**
   * A data provider key constant that may be used to associate a yFiles
   * <code>DataProvider</code> instance with <code>true</code> or
   * <code>false</code> values. The <code>OrganicLayouter</code> consults this
   * provider, if available, for each node in the input graph. The value
   * returned by a look up for a node defines whether or not this <em>group
   * node</em> is to be considered <em>fixed</em>. A fixed group node is
   * treated as a rigid body.
   */
  public static final Object FIXED_GROUP_NODES_DPKEY =
      "y.layout.organic.OrganicLayouter.FIXED_GROUP_NODES_DPKEY";

  /** Specifies that nodes should be placed randomly. */
  public static final byte RANDOM = 0;

  /** Specifies that nodes should be placed at the origin. */
  public static final byte ZERO = 1;

  /**
   * Specifies that nodes should be placed at their original
   * location.
   */
  public static final byte AS_IS = 2;

  /**
   * A policy which specifies that node groups should be treated like normal
   * graph nodes.
   */
  public static final byte LAYOUT_GROUPS_POLICY = 0;

  /**
   * A policy which specifies that node groups should be considered as being
   * fixed rigid bodies.
   */
  public static final byte FIXED_GROUPS_POLICY = 1;

  /**
   * A policy which specifies that node groups should be ignored.
   */
  public static final byte IGNORE_GROUPS_POLICY = 2;

  private byte initialPlacement = ZERO;

  /**
   * Specifies that the layout runs on every node.
   *
   * @see OrganicLayouter#setSphereOfAction
   */
  public static final byte ALL = 0;

  /**
   * Specifies that the layout runs mainly on the marked nodes; nodes
   * close to them are moved as well.
   * These nodes are specified by the node parameter
   * <code>sphereOfActionNodes</code>.
   *
   * @see OrganicLayouter#setSphereOfAction
   */
  public static final byte MAINLY_SELECTION = 1;

  /**
   * Specifies that the layout runs only on the marked nodes.
   * These nodes are specified by the node parameter
   * <code>sphereOfActionNodes</code>.
   *
   * @see OrganicLayouter#setSphereOfAction
   */
  public static final byte ONLY_SELECTION = 2;

  /**
   * This constant can be used with {@link
   * y.layout.LayoutGraph#addDataProvider(Object, y.base.DataProvider)} to
   * specify a preferred length individually for several edges.
   */
  public static final Object PREFERRED_EDGE_LENGTH_DATA =
      "OrganicLayouter.EDGE_LENGTH_DATA";

  private byte sphereOfAction = ALL;
  static final int sphereLevelLimit = 5;

  private double initialTemperature = 0.65;
  private static final double MAX_TEMPERATURE_FACTOR = 20.0;
  private static final double MIN_TEMPERATURE_FACTOR = 0.1;
  private double finalTemperature = Math.max(MIN_TEMPERATURE_FACTOR, 1.0);

  private static final double CONVERGENCE_THRESHOLD = 0.1e-3;

  private double squaredPreferredLength;  // d^2

  private double preferredEdgeLength = 80.0;

  private double totalTemperature;
  private double totalSquaredTemperature;
  private ForceAccumulator totalForce;
  private double maximumDisplacement;

  private double iterationFactor = 3.0;
  private boolean obeyNodeSize = true;

  private int stamp;
  private LayoutGraph graph;

  private OrganicNodeState[] nodeStates;
  private int nodeCount;
  private OrganicNodeState[] movableStates;
  private YRandom random;
  private boolean useEdgeLengths = true;
  private long maximumDuration = 30000;
  private double gravityFactor = 0.0d;
  private double gravity;
  private Timer timer;
  private double attractionConstant;
  private double repulsionConstant;

  private double[] edgeAttraction;

  private double[] edgeRepulsion;

  private boolean activateTreeBeautifier = false;
  private boolean activateDeterministicMode = false;

  private byte attraction = 1;

  private byte repulsion = 1;

  // the number of iterations that are performed between two timer checks.
  private int iterationBudget = 1000;

  private Grouping grouping;
  private List groupEdges;
  private List hiddenEdges;
  private Map fixedGroupPositions;

  // kind of each edge, one of the EdgeKinds constants
  private byte[] edgeKinds;

  private static final byte NODE_KIND_FREE = 0;
  private static final byte NODE_KIND_SPHERE = 1;
  private static final byte NODE_KIND_GROUP_MEMBER = 2;
  private static final byte NODE_KIND_GROUP = 3;

  private static final byte GROUP_POLICY_LAYOUT = 0;
  private static final byte GROUP_POLICY_FIXED = 1;

  private static final byte GROUP_POLICY_IGNORE = 3;

  private double groupForceFactor;
  private double groupCompactnessFactor;
  private int innerExponent = 1;
  private int groupRepulsionMode = 1;
  private int groupAttractionExponent = 1;
  private GroupBoundsCalculator groupBoundsCalculator = new MinimumSizeGroupBoundsCalculator();
  private double groupNodeCompactness = 0.2;
  private int[] groupRootIndices;
  private byte groupNodePolicy;

  //~ Constructors -------------------------------------------------------------

  /**
   * Instantiates a new Organic layouter.
   */
  public OrganicLayouter()
  {
    //prepend this mini-stage to configure group handling
    prependStage(new GroupNodePolicyStage());
    setGroupNodeHidingEnabled(false);
    ((SelfLoopLayouter)getSelfLoopLayouter()).setLayoutStyle(SelfLoopLayouter.STYLE_ROUNDED);
  }

  //~ Methods ------------------------------------------------------------------

  /**
   * Returns how the repulsion of nodes is simulated.
   * @return the constant 0, 1, or 2.
   */
  public int getRepulsion()
  {
    return repulsion;
  }

  /**
   * Sets how repulsion of all nodes simulated.
   * As a subproblem of this algorithm the repulsive forces between the nodes must
   * be calculated. Assuming that the repulstion of a pair of nodes is affected by a
   * function in the form of
   * <code>pow(reduced distance, exponent)</code>
   * this function allows to choose an appropriate exponent.
   * @param exponent 0, 1, or 2.
   * @throws IllegalArgumentException when an unsupported value is provided.
   */
  public void setRepulsion( int exponent )
  {
    if( exponent > 2 || exponent < 0 )
    {
      throw new IllegalArgumentException( "Repulsion must lie within [0,2]" );
    }
    this.repulsion = (byte)exponent;
  }

  /**
   * Returns how edges affect the attraction of the connected nodes.
   * @return the constant 0, 1, or 2.
   */
  public int getAttraction()
  {
    return attraction;
  }

  /**
   * Sets how all edges affect the attraction of the connected nodes.
   * As a subproblem of this algorithm the attractve forces between the neighbour nodes must
   * be calculated. Assuming that the attraction of a pair of neighbour nodes is affected by a
   * function in the form of
   * <code>pow(reduced distance, exponent)</code>
   * this function allows to choose an appropriate exponent.
   * @param exponent 0, 1, or 2.
   * @throws IllegalArgumentException when an unsupported value is provided.
   */
  public void setAttraction( int exponent )
  {
    if( exponent > 2 || exponent < 0 )
    {
      throw new IllegalArgumentException( "Attraction must lie within [0,2]" );
    }
    this.attraction = (byte)exponent;
  }

  /**
   * Returns the strategy object that calculates the bounds of a group node's content.
   *
   * @return an implementation of {@link GroupBoundsCalculator} interface
   */
  public GroupBoundsCalculator getGroupBoundsCalculator()
  {
    return groupBoundsCalculator;
  }

  /**
   * Sets the strategy object used to determine the bounds of a group node's children
   * after the layout has been performed on them.
   *
   * @param groupBoundsCalculator an implementation of {@link GroupBoundsCalculator} interface
   */
  public void setGroupBoundsCalculator(GroupBoundsCalculator groupBoundsCalculator)
  {
    this.groupBoundsCalculator = groupBoundsCalculator;
  }

  /**
   * Returns how compact the layout of a group should be.
   * Values are within [0,1].
   * @return how compact a group layout should be.
   */
  public double getGroupNodeCompactness()
  {
    return groupNodeCompactness;
  }

  /**
   * Sets how compact the layout of a group should be.
   * The default is 0.2
   *
   * @param groupNodeCompactness how compact a group layout should be.
   *                         Values must be within [0,1].
   * @throws IllegalArgumentException when an incompatible value is passed.
   */
  public void setGroupNodeCompactness(double groupNodeCompactness)
  {
    if (groupNodeCompactness >= 0 && groupNodeCompactness <= 1)
    {
      this.groupNodeCompactness = groupNodeCompactness;
    }
    else
    {
      throw new IllegalArgumentException("GroupNodeCompatcness must lie within [0,1]");
    }
  }

  /**
   * Returns the strategy of laying out group nodes.
   *
   * @return One of {@link #LAYOUT_GROUPS_POLICY}, {@link #FIXED_GROUPS_POLICY}
   * or {@link #IGNORE_GROUPS_POLICY}.
   */
  public byte getGroupNodePolicy()
  {
    return groupNodePolicy;
  }

  /**
   * Specifies the strategy of laying out group nodes.
   *
   * @param policy one of {@link #LAYOUT_GROUPS_POLICY}, {@link #FIXED_GROUPS_POLICY}
   * or {@link #IGNORE_GROUPS_POLICY}.
   */
  public void setGroupNodePolicy(byte policy)
  {
    if (policy == FIXED_GROUPS_POLICY ||
        policy == LAYOUT_GROUPS_POLICY ||
        policy == IGNORE_GROUPS_POLICY)
    {
      this.groupNodePolicy = policy;
    }
    else
    {
      throw new IllegalArgumentException(Byte.toString(policy));
    }
  }

  /**
   * Sets the initial temperature of the nodes, relative to the preferred
   * edge length. Higher values allow larger movements at the start of the
   * calculation.
   *
   * @param initialTemperature value if this parameter
   *
   * @see OrganicLayouter#setFinalTemperature
   */
  public void setInitialTemperature(double initialTemperature)
  {
    this.initialTemperature = initialTemperature;
  }

  /**
   * The value of the parameter temperature initialTemperature.
   */
  public double getInitialTemperature()
  {
    return initialTemperature;
  }

  /**
   * Sets the final temperature the algorithm finishes computing.
   *
   * Core algorithm stops computing, when this temperature is reached.
   *
   * @param finalTemperature the temperature at which the calculation stops.
   */
  public void setFinalTemperature(double finalTemperature)
  {
    this.finalTemperature = finalTemperature;
  }

  /**
   * Returns the final temperature the algorithm finishes computing.
   */
  public double getFinalTemperature()
  {
    return this.finalTemperature;
  }

  /**
   * Switches a deterministic simulation mode on or off. If the deterministic
   * mode is enabled, several identical (successive) layouts of the same input
   * graph will produce identical output. For this to be true, the graph must
   * provide nodes and edges with the same index numbers.
   * @param activate <code>true</code> if the deterministic simulation mode
   *                 should be switched on. The default mode is set to
   *                 <code>false</code>.
   */
  public void setActivateDeterministicMode(boolean activate)
  {
    this.activateDeterministicMode = activate;
  }

  /**
   * Returns <code>true</code> if a deterministic simulation mode should be
   * used.
   * If the deterministic mode is enabled, several identical (successive)
   * layouts of the same input graph will produce identical output. For this to
   * be true, the graph must provide nodes and edges with the same index numbers.
   */
  public boolean getActivateDeterministicMode()
  {
    return activateDeterministicMode;
  }

  /**
   * Specifies whether the incorporated tree beautifier is used.
   * It is only applied to graphs without groups.
   *
   * @param activateTreeBeautifier a <code>boolean</code> value.
   */
  public void setActivateTreeBeautifier(boolean activateTreeBeautifier)
  {
    this.activateTreeBeautifier = activateTreeBeautifier;
  }

  /**
   * @return whether the incorporated beautifier of trees is used.
   */
  public boolean getActivateTreeBeautifier()
  {
    return this.activateTreeBeautifier;
  }

  /**
   * Sets a gravity factor. The algorithm tries to move the graph's (movable)
   * nodes toward the graph's barycenter. The gravity value determines how
   * fast this occurs. High gravity constants move more strongly toward the
   * center.
   * @param gravityFactor a <code>double</code>
   *        gravity value.
   *
   * @see OrganicLayouter#getGravityFactor
   */
  public void setGravityFactor(double gravityFactor)
  {
    this.gravityFactor = gravityFactor;
  }

  /**
   * @return the gravity factor of this layouter.
   *
   * @see OrganicLayouter#setGravityFactor
   */
  public double getGravityFactor()
  {
    return gravityFactor;
  }

  /**
   * Sets whether all or none or a choice of nodes should be laid out.
   * Any value other than {@link #ALL} also sets the initial placement to
   * {@link #AS_IS}.
   * @param sphereOfAction one of
   * {@link #ALL}, {@link #MAINLY_SELECTION}, or {@link #ONLY_SELECTION}<br>
   * In the case of MAINLY_SELECTION and ONLY_SELECTION the nodes which has
   * to be moved must be respectively marked in a data provider registered
   * under the key
   * {@link #SPHERE_OF_ACTION_NODES}.
   */
  public void setSphereOfAction(byte sphereOfAction)
  {
    this.sphereOfAction = sphereOfAction;

    if (this.sphereOfAction != ALL)
    {
      setInitialPlacement(AS_IS);
    }
  }

  /**
   * Returns the value of the parameter sphereOfAction.
   * @see OrganicLayouter#setSphereOfAction
   */
  public byte getSphereOfAction()
  {
    return sphereOfAction;
  }

  /**
   * Sets the initial placement of the nodes.
   * @param initPlacement one of
   * {@link #AS_IS}, {@link #RANDOM}, {@link #ZERO} (default)
   */
  public void setInitialPlacement(byte initPlacement)
  {
    this.initialPlacement = initPlacement;
  }

  /**
   * Returns the value of the parameter initialPlacement.
   * @see OrganicLayouter#setInitialPlacement
   */
  public byte getInitialPlacement()
  {
    return initialPlacement;
  }

  /**
   * The maximum period of time in milliseconds to be spent for the layout
   * calculation. If omitted, the maximum duration is set to approximately 30
   * seconds.
   * @param maximumDuration maximum calculation time in milliseconds.
   */
  public void setMaximumDuration(long maximumDuration)
  {
    this.maximumDuration = maximumDuration;
  }

  /**
   * The maximum period of time in milliseconds to be spent for the layout
   * calculation.
   * @return the maximum calculation time in milliseconds.
   *
   * @see #setMaximumDuration
   */
  public long getMaximumDuration()
  {
    return this.maximumDuration;
  }

  /**
   * Sets the factor that is multiplied with the squared number of movable
   * nodes to get the maximum number of steps in the iteration.
   */
  public void setIterationFactor(double iterationFactor)
  {
    this.iterationFactor = iterationFactor;
  }

  /**
   * Returns the factor that is multiplied with the squared number of movable
   * nodes to get the maximum number of steps in the iteration.
   */
  public double getIterationFactor()
  {
    return this.iterationFactor;
  }

  /**
   * Sets the desired <em>uniform</em> length for all edges. Different preferred
   * length for some edges may be given using a data provider argument in the
   * input graph that is registered under
   * the key {@link #PREFERRED_EDGE_LENGTH_DATA}. The default is 80.
   * @param edgeLength the desired edge length.
   *
   * @see OrganicLayouter#getPreferredEdgeLength
   */
  public void setPreferredEdgeLength(int edgeLength)
  {
    this.preferredEdgeLength = edgeLength;
  }

  /**
   * The desired edge length for all edges.
   *
   * @see OrganicLayouter#setPreferredEdgeLength
   */
  public int getPreferredEdgeLength()
  {
    return (int) preferredEdgeLength;
  }

  /**
   * Decides whether or not the actual node shapes are taken into the
   * calculation.
   */
  public void setObeyNodeSize(boolean obeyNodeSizes)
  {
    this.obeyNodeSize = obeyNodeSizes;
  }

  /**
   * This method returns, if the algorithm takes the node shapes into calculation.
   */
  public boolean getObeyNodeSize()
  {
    return this.obeyNodeSize;
  }

  public boolean canLayoutCore(LayoutGraph graph)
  {
    return true;
  }

  /**
   * Performs the layout algorithm on the input graph.
   * @param graph an <code>y.layout.LayoutGraph</code>.
   */
  public void doLayoutCore(LayoutGraph graph )
  {
    if (graph == null)
    {
      return;
    }

    // implements the layout algorithm
    this.graph = graph;

    boolean success = true;
    boolean grouped = Grouping.isGrouped( graph );

    // The tree beautifier is used only when the graph has no groups; when active, hideTrees() runs
    // before initialization and restoreTrees() runs after the coordinates are written back.
    TreeBeautifier beautifier = null;
      if ( grouped )
      {
        success = initGroups( graph );
        if ( success == false )
        {
          return;
        }
      }
      else
      {
        beautifier = new TreeBeautifier( graph );
        if ( getActivateTreeBeautifier() )
        {
          beautifier.hideTrees();
        }
        success = initLayout( graph, null );
        if ( success == false )
        {
          return;
        }
      }

    try
    {
      try
      {
        ForceAccumulator force = new ForceAccumulator();
        long iterationLimit = Math.max(
            (long) (
                this.iterationFactor * squareInt( movableStates.length ) +
                    20 * movableStates.length ), 10000 );
        double quitTemp = finalTemperature * finalTemperature * movableStates.length;
        int budget = iterationBudget;

        // The loop stops once the summed temperature of the movable nodes falls to
        // finalTemperature squared times their count, or once iterationLimit steps have run. For
        // example, with 100 movable nodes the limit is max(3*10000 + 2000, 10000) = 32000 steps.
        for( long n = 0; (totalTemperature > quitTemp) && (n < iterationLimit);
             ++n )
        {
          // Only the low 31 bits of n are passed on, so the index stays non-negative even after n
          // grows past the int range.
          OrganicNodeState state =
              selectNode( (int) (n & 0x7FFFFFFF) );
          // The elapsed time and abort requests are checked only once every iterationBudget steps.
          // When the time is exceeded, n is set to the limit, so the current step still finishes
          // and the loop then ends.
          if( budget-- == 0 )
          {
            if( timer.getElapsedTime() > maximumDuration )
            {
              // finish this step and stop afterwards
              n = iterationLimit;
            }
            AlgorithmAbortedException.check();
            budget = iterationBudget;
          }
          // Under MAINLY_SELECTION, the nodes that were not selected get no jitter, centering or
          // height force. Those nodes move only along their edges and away from other nodes.
          if( sphereOfAction != MAINLY_SELECTION || state.selected )
          {
            applyRandomJitter( state, force );
            applyCentering( state, force );
            applyHeightCentering( state, force );
          }
          else
          {
            force.forceX = 0.0d;
            force.forceY = 0.0d;
            force.forceZ = 0.0d;
          }

          // useEdgeLengths is decided in initLayout. Per-edge lengths are used only when a
          // preferred-length provider is present or the sphere of action is MAINLY_SELECTION.
          // Otherwise the kind-based variants are used, and these read the global constants
          // instead of the per-edge arrays.
          if( useEdgeLengths )
          {
            applyEdgeForces( state, force );
            applyNodeForces( state, force );
          }
          else
          {
            applyEdgeForcesByKind( attraction, state, force );
            applyGroupForces( repulsion, state, force );
          }

          double moveLength =
              Math.sqrt(
                  force.forceX * force.forceX + force.forceY * force.forceY +
                      force.forceZ * force.forceZ );
          // The temperature must be updated before moveNode overwrites lastForce and
          // lastDisplacement, because updateTemperature compares the new force with the previous
          // one.
          updateTemperature( state, force, moveLength );
          moveNode( state, force, moveLength );
          // Sphere radii change only when grouped graphs are laid out, so the group geometry is
          // refreshed after every move.
          if( grouped )
          {
            computeSphereRadius( state );
            adjustNodeRadius( state );
          }
        }
      }
      catch( AlgorithmAbortedException e )
      {
        // keep the positions computed so far
      }
      finally
      {
        // The coordinates are written back even when the run is aborted, so the positions reached
        // so far are kept.
        writeBackCoordinates();
      }
    }
    finally
    {
      // The group state is restored in an outer finally, so the auxiliary edges are removed and
      // hidden edges come back even if writing back fails.
      if( grouped )
      {
        restoreGroupState();
      }
      else if (getActivateTreeBeautifier())
      {
        beautifier.restoreTrees();
      }
    }
  }


  /////////////////////////////////////////////////
  // Grouping support                            //
  /////////////////////////////////////////////////

  private boolean initGroups( LayoutGraph graph )
  {
    this.graph = graph;
    if( graph == null )
    {
      return false;
    }
    grouping = new Grouping( graph );
    groupEdges = new ArrayList( 500 );
    DataProvider fixedGroupNodesDP = graph.getDataProvider(
        FIXED_GROUP_NODES_DPKEY );
    int[] sphere = null;
    if( sphereOfAction == MAINLY_SELECTION )
    {
      // Here the BFS layers give each node's distance from the selected nodes. initLayout uses
      // them to decide which nearby nodes may move.
      sphere = new int[ graph.N() ];
      NodeMap sphereLevel = Maps.createIndexNodeMap( sphere );
      Bfs.getLayers(
          graph,
          graph.getDataProvider( SPHERE_OF_ACTION_NODES ),
          sphereLevel );
    }
    groupRootIndices = new int[ graph.N() ];
    Node root = grouping.getRoot();
    if( fixedGroupNodesDP != null )
    {
      fixedGroupPositions = new HashMap();
    }
    for( NodeCursor nc = graph.nodes(); nc.ok(); )
    {
      Node v = nc.node();
      groupRootIndices[ v.index()] = -1;
      Node n = grouping.getParent( v );
      if( n != root )
      {
        // A node inside any fixed group gets no auxiliary edges. Instead it is recorded under the
        // topmost fixed group that encloses it.
        boolean trapped = false;
        if( fixedGroupNodesDP != null )
        {
          // check whether node is enclosed in a fixed group
          while( n != root )
          {
            if( fixedGroupNodesDP.getBool( n ) )
            {
              trapped = true;
              break;
            }
            n = grouping.getParent( n );
          }
        }
        if( !trapped )
        {
          // connect node with each enclosing group
          n = grouping.getParent( v );
          while( n != root )
          {
            // Each of these edges is created in the layout graph itself, so every one must be
            // removed again in restoreGroupState or in the failure path below.
            groupEdges.add( graph.createEdge( v, n ) );
            n = grouping.getParent( n );
          }
        }
        else
        {
          // store the topmost fixed group enclosing the node
          Node grouproot = n;
          n = grouping.getParent( n );
          while( n != root )
          {
            if( fixedGroupNodesDP.getBool( n ) )
            {
              grouproot = n;
            }
            n = grouping.getParent( n );
          }
          // groupRootIndices holds -1 for nodes that are not inside a fixed group; for the others
          // it holds the index of the outermost fixed group around them.
          groupRootIndices[ v.index()] = grouproot.index();
        }
      }
      nc.next();
    }
    if( fixedGroupNodesDP != null )
    {
      hiddenEdges = new ArrayList( 32 );
      EdgeCursor ec = graph.edges();
      while( ec.ok() )
      {
        Edge cand = ec.edge();
        ec.next();
        // An edge is hidden only when both of its ends belong to the same fixed group root. Such
        // an edge moves rigidly with the group, and its bends are shifted afterwards.
        int groupId = groupRootIndices[ cand.source().index()];
        if( groupId >= 0 )
        {
          int groupId2 = groupRootIndices[ cand.target().index()];
          if( groupId2 == groupId )
          {
            graph.hide( cand );
            hiddenEdges.add( cand );
          }
        }
      }
    }
    // This array is sized after the auxiliary edges are created and after hiding, so the indices
    // of the new edges fit. Every slot starts as REGULAR_EDGE (0).
    edgeKinds = new byte[ graph.E()];
    for( int i = 0; i < groupEdges.size(); ++i )
    {
      Edge e = (Edge) groupEdges.get( i );
      // An auxiliary edge whose target is the immediate parent gets the pulling group force. Edges
      // to groups further up get no force.
      if( grouping.getParent( e.source()) == e.target() )
      {
        edgeKinds[ e.index()] = EdgeKinds.MEMBER_OF_GROUP;
      }
      else
      {
        edgeKinds[ e.index()] = EdgeKinds.BOTH_MEMBERS_OF_GROUP;
      }
    }
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge edge = ec.edge();
      int k = edge.index();
      // Only edges not marked above are classified here. Input edges that are not normal edges of
      // the grouping become implicit bundle edges.
      if( edgeKinds[ k] == EdgeKinds.REGULAR_EDGE )
      {
        if( grouping.isNormalEdge( edge ) )
        {
          edgeKinds[ k] = EdgeKinds.REGULAR_EDGE;
        }
        else
        {
          edgeKinds[ k] = EdgeKinds.IMPLICIT_BUNDLE_EDGE;
        }
      }
    }
    // The group compactness factor selects the force shapes. For example, cf=0.2 gives
    // groupCompactnessFactor 0.011 + 0.008*10 = 0.091 before it is scaled by the edge length. cf=0
    // switches to mode 0 with innerExponent 2.
    double cf = getGroupNodeCompactness();
    if( cf == 0 )
    {
      groupRepulsionMode = 0;
      innerExponent = 2;
      groupAttractionExponent = 0;
      groupCompactnessFactor = 0.001;
    }
    else if( cf < 0.1 )
    {
      groupRepulsionMode = 1;
      innerExponent = 0;
      groupAttractionExponent = 0;
      groupCompactnessFactor = 0.001 + 0.01 * cf;
    }
    else
    {
      groupRepulsionMode = 1;
      innerExponent = 0;
      groupAttractionExponent = 0;
      groupCompactnessFactor = 0.011 + (cf * cf * cf) * 10;
    }
    // With innerExponent 0 and the default length of 80, groupForceFactor is 80^-1 = 0.0125.
    groupForceFactor = Math.pow(
        preferredEdgeLength,
        -(this.innerExponent + 1) );
    groupCompactnessFactor *= Math.pow(
        preferredEdgeLength,
        -(this.groupAttractionExponent + 1) );
    boolean result = initLayout( graph, sphere );
    if( result == false )
    {
      // On failure, the grouping is undone here, because the outer finally in doLayoutCore is
      // never reached.
      if( grouping != null )
      {
        grouping.dispose();
        grouping = null;
      }
      if( hiddenEdges != null )
      {
        for( int i = 0; i < hiddenEdges.size(); ++i )
        {
          graph.unhide( (Edge) hiddenEdges.get( i ) );
        }
        hiddenEdges.clear();
      }
      // remove the auxiliary group edges again
      for( int i = 0; i < groupEdges.size(); ++i )
      {
        Edge e = (Edge) groupEdges.get( i );
        if( graph.contains( e ) )
        {
          graph.removeEdge( e );
        }
      }
      groupEdges = null;
      groupRootIndices = null;
      edgeKinds = null;
      return false;
    }
    // This runs after initLayout because it needs nodeStates. Members of a fixed group store their
    // offset from the group center, not an absolute position.
    for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
    {
      Node v = nc.node();
      OrganicNodeState state = nodeStates[ v.index()];
      if( grouping.isGroupNode( v ) )
      {
        if( fixedGroupNodesDP != null
            && fixedGroupNodesDP.getBool( v ) == true )
        {
          fixedGroupPositions.put( v, graph.getLocation( v ) );
          state.kind = NODE_KIND_GROUP;
          state.children = grouping.getDescendants( v );
          for( ListCell lc = state.children.firstCell();
               lc != null;
               lc = lc.succ() )
          {
            Node vv = (Node) lc.getInfo();
            OrganicNodeState nn =
                nodeStates[ vv.index()];
            nn.parent = state;
            nn.x = graph.getCenterX( vv ) - graph.getCenterX( v );
            nn.y = graph.getCenterY( vv ) - graph.getCenterY( v );
            nn.z = 0.0d;
          }
        }
        else
        {
          NodeList children = grouping.getChildren( v );
          if( children == null || children.size() == 0 )
          {
            state.kind = NODE_KIND_FREE;
          }
          else
          {
            state.kind = NODE_KIND_SPHERE;
            state.children = children;
          }
        }
      }
      else
      {
        state.kind = NODE_KIND_FREE;
      }
      // A member of a fixed group already has its parent set in the loop above, so only the
      // remaining nested nodes get their direct parent here.
      if( state.parent == null
          && grouping.getParent( v ) != grouping.getRoot() )
      {
        state.parent =
            nodeStates[ grouping.getParent( v ).index()];
      }
    }
    // computeGroupRadii:
    computeGroupRadius( grouping, grouping.getRoot() );
    return true;
  }

  /**
   * Recursively estimates the radius of a group from the radii of its children. Fixed groups and
   * empty groups keep their node radius. For example, one child with r=10 and length 80 gives
   * sqrt(300/2)=12.2, then (12.2+72)^2 = 7090, then sqrt(7090)*0.5 = 42.1, and finally 42.1 + 80 =
   * 122.1.
   */
  private double computeGroupRadius(
      Grouping grouping,
      Node v )
  {
    final NodeList bros = grouping.getChildren( v );
    double radius = 0.0d;
    double rsum = 0.0d;
    for( ListCell lc = bros.firstCell(); lc != null; lc = lc.succ() )
    {
      Node bro = (Node) lc.getInfo();
      double r;
      OrganicNodeState state = nodeStates[ bro.index()];
      if( grouping.isGroupNode( bro )
          && !grouping.getChildren( bro ).isEmpty()
          && state.kind != NODE_KIND_GROUP )
      {
        r = computeGroupRadius( grouping, bro );
        state.groupSize = r;
        state.radius = r;
      }
      else
      {
        r = nodeStates[ bro.index()].radius;
      }
      rsum += r * r * 3;
    }
    rsum = Math.sqrt( rsum / (bros.size() + 1) );
    rsum = square( rsum + preferredEdgeLength * 0.9 );
    radius = Math.sqrt( rsum * bros.size() ) * 0.5;
    radius += preferredEdgeLength;
    return radius;
  }

  private void restoreGroupState()
  {
    if( groupEdges != null )
    {
      for( int i = 0; i < groupEdges.size(); ++i )
      {
        Edge e = (Edge) groupEdges.get( i );
        if( graph.contains( e ) )
        {
          graph.removeEdge( e );
        }
      }
    }
    if( hiddenEdges != null )
    {
      for( int i = 0; i < hiddenEdges.size(); ++i )
      {
        Edge e = (Edge) hiddenEdges.get( i );
        graph.unhide( e );
        EdgeLayout el = graph.getEdgeLayout( e );
        if( el.pointCount() > 0 )
        {
          // Bends of a hidden edge are shifted by the distance its fixed group moved. The hidden
          // edge's source is always inside a fixed group, so parent is set here.
          Node gr = nodeStates[ e.source().index()].parent.node;
          YPoint grouppos = graph.getLocation( gr );
          YPoint lastpos = (YPoint) fixedGroupPositions.get( gr );
          double dx = grouppos.x - lastpos.x;
          double dy = grouppos.y - lastpos.y;
          for( int j = 0; j < el.pointCount(); ++j )
          {
            YPoint p = el.getPoint( j );
            el.setPoint( j, p.x + dx, p.y + dy );
          }
        }
      }
    }

    // The group bounds are recalculated after all the auxiliary edges are gone.
    new RecursiveGroupLayouter( null, new SmartOrganicLayouter._c( groupBoundsCalculator ) ).doLayout( graph );

    groupEdges = null;
    groupRootIndices = null;
    edgeKinds = null;
    if( grouping != null )
    {
      grouping.dispose();
      grouping = null;
    }
    hiddenEdges = null;
  }

  /////////////////////////////////////////////////
  // Initialization                              //
  /////////////////////////////////////////////////

  private boolean initLayout(
      LayoutGraph graph,
      int[] sphereLevels )
  {
    // An empty graph returns false, so the layout does nothing.
    if( graph == null || graph.N() < 1 )
    {
      return false;
    }
    this.graph = graph;
    this.stamp = 1;
    this.timer = new Timer();
    this.nodeCount  = graph.nodeCount();
    squaredPreferredLength = square( preferredEdgeLength );
    this.nodeStates = new OrganicNodeState[ this.nodeCount ];
    // The check interval shrinks as the graph grows. For example, 1000 nodes gives 1 + 100 = 101
    // steps between timer checks.
    iterationBudget = 1 + 100000 / this.nodeCount;
    gravity = gravityFactor / (preferredEdgeLength * 6.0);
    // attractionConstant uses the attraction exponent and serves the edge pull, while
    // repulsionConstant uses the repulsion exponent and serves node repulsion. With defaults, these
    // are 80^-2 and 80^2.
    attractionConstant =
        Math.pow( preferredEdgeLength, -(this.attraction + 1) );
    repulsionConstant =
        Math.pow( preferredEdgeLength, this.repulsion + 1 );
    totalTemperature = 0.0;
    totalSquaredTemperature = 0.0;
    totalForce = new ForceAccumulator();
    // Temperature is capped at 20 times the edge length, and never below 10. The default cap is
    // 1600.
    maximumDisplacement = Math.max( MAX_TEMPERATURE_FACTOR * preferredEdgeLength, 10.0 );
    if( getActivateDeterministicMode() )
    {
      random = new YRandom( 666 );
    }
    else
    {
      random = new YRandom();
    }
    double temperature0;
    // When placement is AS_IS, the start temperature is reduced to three quarters so existing
    // positions are disturbed less. With defaults, this is 0.65*80*0.75 = 39, compared with 52
    // otherwise.
    if (initialPlacement == AS_IS)
    {
      temperature0 = Math.max( MIN_TEMPERATURE_FACTOR,
          Math.min(initialTemperature * preferredEdgeLength * 0.75,
              maximumDisplacement) );
    }
    else
    {
      temperature0 = Math.max( MIN_TEMPERATURE_FACTOR,
          Math.min(initialTemperature * preferredEdgeLength,
              maximumDisplacement) );
    }
    DataProvider sphereOfActionNodes = graph.getDataProvider( SPHERE_OF_ACTION_NODES );
    if( sphereLevels == null && sphereOfAction == MAINLY_SELECTION )
    {
      sphereLevels = new int[ this.nodeCount ];
      NodeMap ncm = Maps.createIndexNodeMap( sphereLevels );
      Bfs.getLayers(
          graph,
          sphereOfActionNodes,
          ncm );
    }

    //check the number of movable nodes
    int countMovable = this.nodeCount;
    switch (getSphereOfAction()) {
      case MAINLY_SELECTION:
        int sphereOfActionNodeCount = 0;

        // A node counts as movable here if it is selected, or if it lies fewer than
        // sphereLevelLimit BFS layers away. Nodes inside fixed groups never count.
        boolean [] isFromSphere = new boolean[graph.N()];
        countMovable = 0;
        for (NodeCursor nc=graph.nodes(); nc.ok(); nc.next()) {
          Node node = nc.node();
          if (groupRootIndices == null || groupRootIndices[node.index()] < 0) {
            if (sphereOfActionNodes.getBool(node)) {
              sphereOfActionNodeCount ++;
              isFromSphere[node.index()] = true;
            }
            if (sphereOfActionNodes.getBool(node) ||
                  sphereLevels[node.index()] < sphereLevelLimit && sphereLevels[node.index()] >= 0) {
              countMovable++;
              isFromSphere[node.index()] = true;
            }
          }
        }

        //cancel if no node is selected
        if (sphereOfActionNodeCount < 1)
          return false;

        //remove all edge paths out of a sphere
        for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          if (isFromSphere[edge.source().index()] ||
              isFromSphere[edge.target().index()]){
            // Edge paths touching a moving node are cleared, because their old bends would no
            // longer fit.
            LayoutTool.resetPath(graph,edge);
          }
        }

        break;

      case ONLY_SELECTION:
        countMovable = 0;
        //remove all edge paths out of a sphere
        for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          if (sphereOfActionNodes.getBool(edge.source()) ||
              sphereOfActionNodes.getBool(edge.target())){
            LayoutTool.resetPath(graph,edge);
          }
        }

        //correct the number of movable nodes
        for (NodeCursor nc=graph.nodes(); nc.ok(); nc.next()) {
          Node node = nc.node();
          if (sphereOfActionNodes.getBool(node)&&
              (groupRootIndices == null || groupRootIndices[node.index()] < 0)) {
            countMovable++;
          }
        }
        break;

      case ALL:
        LayoutTool.resetPaths(graph);
        if (groupRootIndices != null) {
          for (int i = 0; i < groupRootIndices.length; i++) {
            if (groupRootIndices[i]>=0) {
              countMovable--;
            }
          }
        }
        break;
    }
    // countMovable is decremented as the states are filled in. Any value above zero afterwards
    // means the two counting passes disagree, and this raises the RuntimeException below.
    movableStates = new OrganicNodeState[countMovable];

    for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
    {
      Node node = nc.node();
      OrganicNodeState state;
      switch( getSphereOfAction() )
      {
        case MAINLY_SELECTION:

          if( sphereOfActionNodes.getBool( node) )
          {
            state =
                new OrganicNodeState(
                node, temperature0,
                true, preferredEdgeLength, this.nodeCount, random, graph,
                initialPlacement );

            if (groupRootIndices == null || groupRootIndices[node.index()] < 0)
            {
              movableStates[--countMovable] = state;
            }
            else
            {
              state.temperature = 0.0d;
            }
          }
          else
          {
            // Unselected nodes start cooler the farther away they are. For example, level 1 gets
            // temperature0/3.
            state =
                new OrganicNodeState(
                node, temperature0 / (sphereLevels[ node.index()] + 2),
                false, preferredEdgeLength, this.nodeCount, random,
                graph,
                initialPlacement );
            state.level =
                sphereLevels[ node.index()];

            if ((groupRootIndices != null) && (groupRootIndices[node.index()] >= 0)){
              state.temperature = 0.0d;
            }
            else if( ( sphereLevels[ node.index()] <
                       sphereLevelLimit &&
                       sphereLevels[ node.index()] >= 0 ) )
            {
              movableStates[--countMovable] = state;
            }
            else
            {
              state.temperature = 0.;
            }
          }

          break;

        case ONLY_SELECTION:

          if( sphereOfActionNodes.getBool( node) )
          {
            state =
                new OrganicNodeState(
                node, temperature0,
                true, preferredEdgeLength, this.nodeCount, random, graph,
                initialPlacement );

            if (groupRootIndices == null || groupRootIndices[node.index()] < 0)
            {
              movableStates[--countMovable] = state;
            }
            else
            {
              state.temperature = 0.0d;
            }
          }
          else
          {
            state =
                new OrganicNodeState(
                node, 0,
                false, preferredEdgeLength, this.nodeCount, random,
                graph,
                initialPlacement );
          }

          break;

        default:

          state =
              new OrganicNodeState(
              node, temperature0,
              true, preferredEdgeLength, this.nodeCount, random, graph,
              initialPlacement );

          if ((groupRootIndices == null) || (groupRootIndices[node.index()] < 0)) {
            movableStates[--countMovable] = state;
          }
          else {
            state.temperature = 0.;
            // A member of a fixed group stays in the plane of the group, because its coordinates
            // are stored relative to the group.
            state.z = 0.;
          }
          break;
      }
      nodeStates[ node.index()] = state;
    }
    // totalForce starts as the sum of the movable positions and is updated with every
    // displacement, so dividing it by the count gives the barycenter.
    for( int i = 0; i < movableStates.length; ++i )
    {
      OrganicNodeState state = movableStates[ i];
      totalTemperature += state.temperature;
      totalSquaredTemperature += square( state.temperature );
      totalForce.forceX += (state.x);
      totalForce.forceY += (state.y);
      totalForce.forceZ += (state.z);
    }

    if( countMovable > 0 )
    {
      throw new RuntimeException(
          "Unexpected number of nodes allocated!" );
    }

    // Per-edge constants are needed when a length provider exists or with MAINLY_SELECTION,
    // because preferredLength then differs per edge.
    if (
        graph.getDataProvider(PREFERRED_EDGE_LENGTH_DATA) != null ||
        sphereOfAction == MAINLY_SELECTION
    )
    {
      useEdgeLengths = true;
      edgeAttraction = new double[graph.E()];
      edgeRepulsion = new double[graph.E()];
      for( EdgeCursor ec=graph.edges(); ec.ok(); ec.next() )
      {
        Edge edge = ec.edge();
        double pel = preferredLength(edge);
        edgeAttraction[edge.index()] = Math.pow( pel, -(this.attraction + 1));
        edgeRepulsion[edge.index()] = Math.pow( pel, this.repulsion + 1);
      }
    }
    else
    {
      useEdgeLengths = false;
    }

    if( getSphereOfAction() != ALL )
    {
      averageSphereNodes();
    }

    // return false if there are no movable nodes
    return ( movableStates.length > 0 );
  }

  /**
   * Moves each selected node that touches other selected nodes to the average position of its
   * already handled or selected neighbors. This is done breadth-first from the selected neighbors
   * of selected nodes. The sums are int, so fractional coordinates are cut off.
   */
  private void averageSphereNodes()
  {
    YList queue = new YList();
    int sx;
    int sy;
    NodeMap colors = graph.createNodeMap();
    Object red = new Object();
    Object black = new Object();
    DataProvider sphereOfActionNodes =
        graph.getDataProvider( SPHERE_OF_ACTION_NODES );
    for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
    {
      Node node = nc.node();
      if( sphereOfActionNodes.getBool( node) )
      {
        for( NodeCursor nc2 = node.neighbors(); nc2.ok(); nc2.next() )
        {
          Node neighbor = nc2.node();
          if( sphereOfActionNodes.getBool( neighbor) &&
              colors.get( neighbor) == null )
          {
            colors.set( neighbor, red );
            queue.addLast( neighbor );
          }
        }
      }
    }
    while( !queue.isEmpty() )
    {
      Node node = (Node) queue.pop();
      sx = 0;
      sy = 0;
      int count = 0;
      for( NodeCursor nc = node.neighbors(); nc.ok(); nc.next() )
      {
        Node neighbor = nc.node();
        if( colors.get( neighbor) == null )
        {
          if( sphereOfActionNodes.getBool( neighbor) )
          {
            colors.set( neighbor, red );
            queue.addLast( neighbor );
          }
        }
        if( sphereOfActionNodes.getBool( neighbor) ||
            colors.get( neighbor) == black )
        {
          sx += nodeStates[ neighbor.index()].x;
          sy += nodeStates[ neighbor.index()].y;
          count++;
        }
      }
      if( count > 0 )
      {
        // keep totalForce the sum of the movable positions
        if( groupRootIndices == null || groupRootIndices[ node.index()] < 0 )
        {
          totalForce.forceX += sx / count - nodeStates[ node.index()].x;
          totalForce.forceY += sy / count - nodeStates[ node.index()].y;
        }
        nodeStates[ node.index()].x =
            sx / count;
        nodeStates[ node.index()].y =
            sy / count;
      }
      // Black marks a node as done. Later neighbors then count its new averaged position.
      colors.set( node, black );
    }
    graph.disposeNodeMap( colors );
  }

  /////////////////////////////////////////////////
  // Main algorithm                              //
  /////////////////////////////////////////////////

  private OrganicNodeState selectNode( int branch )
  {
    // Picks a random node from the first sel+1 entries and swaps it to position sel. With each
    // pass of count steps, every movable node is chosen once in a random order.
    int count = movableStates.length;
    int sel = count - branch % count - 1;
    int swap = random.nextInt( sel + 1 );
    OrganicNodeState state = movableStates[ swap];
    movableStates[ swap] = movableStates[ sel];
    movableStates[ sel] = state;
    return state;
  }

  private void applyEdgeForces(
      OrganicNodeState state,
      ForceAccumulator force )
  {
    Edge edge;
    final Node node = state.node;
    final int k = node.index();
    double forceX = 0.0d;
    double forceY = 0.0d;
    double forceZ = 0.0d;

    // The stamp marks the node itself and every edge neighbor, so applyRepulsion skips these pairs
    // and does not count them twice.
    ++stamp;
    state.stamp = stamp;

    double fc = 0.0d;
    // fc grows as the cube of how far the sphere has expanded beyond the group size, so loose
    // groups are pulled together harder.
    if( state.children != null && state.groupSize > 0 )
    {
      fc = Math.pow( state.sphereRadius / state.groupSize, 3 ) * groupCompactnessFactor;
    }

    boolean all = edgeKinds == null;
    // compute attracting forces
    if( state.kind == NODE_KIND_GROUP )
    {
      // A fixed group also feels the edges that cross its border. The end inside the group is
      // measured at the group position plus its stored offset.
      ListCell lc = grouping.getEdgesGoingIn( node).firstCell();
      while( lc != null )
      {
        Edge e = (Edge) lc.getInfo();

        OrganicNodeState outerEnd =
            nodeStates[ e.source().index()];
        OrganicNodeState state2 =
            nodeStates[ e.target().index()];

        state2.stamp = stamp;

        double dx;
        double dy;
        double dz;
        if( outerEnd.parent != null &&
            outerEnd.parent.kind == NODE_KIND_GROUP )
        {
          dx = outerEnd.parent.x + outerEnd.x - (state.x + state2.x);
          dy = outerEnd.parent.y + outerEnd.y - (state.y + state2.y);
          dz = outerEnd.parent.z + outerEnd.z - (state.z + state2.z);
        }
        else
        {
          dx = outerEnd.x - (state.x + state2.x);
          dy = outerEnd.y - (state.y + state2.y);
          dz = outerEnd.z - (state.z + state2.z);
        }
        double dd = dx * dx + dy * dy + dz * dz;
        double ff;
        if( obeyNodeSize )
        {
          double d = Math.sqrt( dd );
          double dist =
              d - (outerEnd.radius + state2.radius);
          // Under obeyNodeSize, the pull between ends that overlap is skipped.
          if( dist <= 0 )
          {
            lc = lc.succ();
            continue;
          }
          ff = groupForceFactor * Math.pow( dist, innerExponent + 1 ) / d;
        }
        else
        {
          ff = groupForceFactor * Math.pow( dd, innerExponent * 0.5d );
        }
        forceX += dx * ff;
        forceY += dy * ff;
        forceZ += dz * ff;

        lc = lc.succ();
      }
      lc = grouping.getEdgesGoingOut( node).firstCell();
      while( lc != null )
      {
        Edge e = (Edge) lc.getInfo();

        OrganicNodeState outerEnd =
            nodeStates[ e.target().index()];
        OrganicNodeState state2 =
            nodeStates[ e.source().index()];

        state2.stamp = stamp;

        double dx;
        double dy;
        double dz;
        if( outerEnd.parent != null &&
            outerEnd.parent.kind == NODE_KIND_GROUP )
        {
          dx = outerEnd.parent.x + outerEnd.x - (state.x + state2.x);
          dy = outerEnd.parent.y + outerEnd.y - (state.y + state2.y);
          dz = outerEnd.parent.z + outerEnd.z - (state.z + state2.z);
        }
        else
        {
          dx = outerEnd.x - (state.x + state2.x);
          dy = outerEnd.y - (state.y + state2.y);
          dz = outerEnd.z - (state.z + state2.z);
        }
        double dd = dx * dx + dy * dy + dz * dz;
        double ff;
        if( obeyNodeSize )
        {
          double d = Math.sqrt( dd );
          double dist =
              d - (outerEnd.radius + state2.radius);
          if( dist <= 0 )
          {
            lc = lc.succ();
            continue;
          }
          ff = groupForceFactor * Math.pow( dist, innerExponent + 1 ) / d;
        }
        else
        {
          ff = groupForceFactor * Math.pow( dd, innerExponent * 0.5d );
        }
        forceX += dx * ff;
        forceY += dy * ff;
        forceZ += dz * ff;

        lc = lc.succ();
      }
    }
    for( edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge() )
    {
      OrganicNodeState state2 =
          nodeStates[ edge.source().index()];
      state2.stamp = stamp;

      double dx;
      double dy;
      double dz;
      if( state2.parent != null &&
          state2.parent.kind == NODE_KIND_GROUP )
      {
        dx = state2.parent.x + state2.x - state.x;
        dy = state2.parent.y + state2.y - state.y;
        dz = state2.parent.z + state2.z - state.z;
      }
      else
      {
        dx = state2.x - state.x;
        dy = state2.y - state.y;
        dz = state2.z - state.z;
      }
      double dd = dx * dx + dy * dy + dz * dz;
      double ff = 1.0d;
      double d = Math.sqrt( dd );
      // Coincident nodes give no direction, so the edge is skipped. This also avoids dividing by
      // zero.
      if( d == 0.0 )
      {
        continue;
      }
      double dist;
      if( obeyNodeSize )
      {
        // The gap is clamped to 1e-6 so that overlapping nodes still produce a very large but
        // finite repulsion, with no division by zero.
        dist =
            Math.max(
            0.000001, d - (state.radius + state2.radius) );
      }
      else
      {
        dist = d;
      }
      if( all || edgeKinds[ edge.index()] == EdgeKinds.REGULAR_EDGE )
      {
        switch( attraction )
        {
          case 0:

            // The edge term pulls with distance^(a+1)/length^(a+1) and pushes with
            // length^(r+1)/distance^r. The two balance exactly when dist equals the preferred
            // length of the edge.
            ff = dist * edgeAttraction[ edge.index()];
            break;

          case 1:

            ff = dist * dist * edgeAttraction[ edge.index()];
            break;

          case 2:

            ff = dist * dist * dist * edgeAttraction[ edge.index()];
            break;

          default:

            ff = Math.pow( dist, attraction + 1 ) * edgeAttraction[ edge.index()];
        }
        switch( repulsion )
        {
          case 0:

            ff -= edgeRepulsion[edge.index()] / dist;
            break;

          case 1:

            ff -= edgeRepulsion[edge.index()] / (dist * dist);
            break;

          case 2:

            ff -= edgeRepulsion[edge.index()] / (dist * dist * dist);
            break;

          default:

            ff -= edgeRepulsion[edge.index()] / Math.pow( dist, repulsion + 1 );
        }
      }
      else
      {
        switch( edgeKinds[ edge.index()] )
        {
          case EdgeKinds.BOTH_MEMBERS_OF_GROUP:

            // no force along edges to enclosing groups further up
            continue;

          case EdgeKinds.MEMBER_OF_GROUP:

            ff = fc * Math.pow( d, groupAttractionExponent + 1 );
            break;

          case EdgeKinds.REGULAR_EDGE:
          default:

            ff = 0;
            break;

          case EdgeKinds.IMPLICIT_BUNDLE_EDGE:

            // For an implicit bundle edge, a group pull is combined with the edge's own repulsion
            // term.
            ff = groupForceFactor * Math.pow( d, innerExponent + 1 );
            switch( repulsion )
            {
              case 0:

                ff -= edgeRepulsion[edge.index()] / dist;
                break;

              case 1:

                ff -= edgeRepulsion[edge.index()] / (dist * dist);
                break;

              case 2:

                ff -= edgeRepulsion[edge.index()] / (dist * dist * dist);
                break;

              default:

                ff -= edgeRepulsion[edge.index()] / Math.pow( dist, repulsion + 1 );
            }
            break;
        }
      }

      forceX += dx * (ff / d);
      forceY += dy * (ff / d);
      forceZ += dz * (ff / d);
    }

    for( edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge() )
    {
      OrganicNodeState state2 =
          nodeStates[ edge.target().index()];
      state2.stamp = stamp;
      double dx;
      double dy;
      double dz;
      if( state2.parent != null &&
          state2.parent.kind == NODE_KIND_GROUP )
      {
        dx = state2.parent.x + state2.x - state.x;
        dy = state2.parent.y + state2.y - state.y;
        dz = state2.parent.z + state2.z - state.z;
      }
      else
      {
        dx = state2.x - state.x;
        dy = state2.y - state.y;
        dz = state2.z - state.z;
      }
      double dd = dx * dx + dy * dy + dz * dz;
      double ff = 1.0d;
      double d = Math.sqrt( dd );
      if( d == 0.0 )
      {
        continue;
      }
      double dist;
      if( obeyNodeSize )
      {
        dist =
            Math.max(
            0.000001, d - (state.radius + state2.radius) );
      }
      else
      {
        dist = d;
      }
      if( all || edgeKinds[ edge.index()] == EdgeKinds.REGULAR_EDGE )
      {
        switch( attraction )
        {
          case 0:

            ff = dist * edgeAttraction[ edge.index()];
            break;

          case 1:

            ff = dist * dist * edgeAttraction[ edge.index()];
            break;

          case 2:

            ff = dist * dist * dist * edgeAttraction[ edge.index()];
            break;

          default:

            ff = Math.pow( dist, attraction + 1 ) * edgeAttraction[ edge.index()];
        }
        switch( repulsion )
        {
          case 0:

            ff -= edgeRepulsion[edge.index()] / dist;
            break;

          case 1:

            ff -= edgeRepulsion[edge.index()] / (dist * dist);
            break;

          case 2:

            ff -= edgeRepulsion[edge.index()] / (dist * dist * dist);
            break;

          default:

            ff -= edgeRepulsion[edge.index()] / Math.pow( dist, repulsion + 1 );
        }
      }
      else
      {
        switch( edgeKinds[ edge.index()] )
        {
          case EdgeKinds.BOTH_MEMBERS_OF_GROUP:

            // no force along edges to enclosing groups further up
            continue;

          case EdgeKinds.MEMBER_OF_GROUP:

            // This uses the target's sphere and group size: an out edge of the MEMBER_OF_GROUP
            // kind always points to the immediate group.
            ff = Math.pow( state2.sphereRadius / state2.groupSize, 3 ) * groupCompactnessFactor
                * Math.pow( d, groupAttractionExponent + 1 );
            break;

          case EdgeKinds.REGULAR_EDGE:
          default:

            ff = 0;
            break;

          case EdgeKinds.IMPLICIT_BUNDLE_EDGE:

            ff = groupForceFactor * Math.pow( d, innerExponent + 1 );
            switch( repulsion )
            {
              case 0:

                ff -= edgeRepulsion[edge.index()] / dist;
                break;

              case 1:

                ff -= edgeRepulsion[edge.index()] / (dist * dist);
                break;

              case 2:

                ff -= edgeRepulsion[edge.index()] / (dist * dist * dist);
                break;

              default:

                ff -= edgeRepulsion[edge.index()] / Math.pow( dist, repulsion + 1 );
            }
            break;
        }
      }

      forceX += dx * (ff / d);
      forceY += dy * (ff / d);
      forceZ += dz * (ff / d);
    }

    force.forceX += forceX;
    force.forceY += forceY;
    force.forceZ += forceZ;
  }

  private void applyNodeForces(
      OrganicNodeState state,
      ForceAccumulator force )
  {
    // A fixed group repels other nodes through each of its members. Each member is moved to its
    // absolute position for the call and then restored.
    if( state != null && state.kind == NODE_KIND_GROUP )
    {
      // the members of a fixed group are stored relative to the group
      for( ListCell lc = state.children.firstCell();
          lc != null;
          lc = lc.succ() )
      {
        OrganicNodeState nn =
            nodeStates[ ((Node) lc.getInfo()).index()];
        double x = nn.x;
        double y = nn.y;
        double z = nn.z;
        nn.x += state.x;
        nn.y += state.y;
        nn.z += state.z;
        nn.stamp = state.stamp;
        applyRepulsion( nn, force );
        nn.x = x;
        nn.y = y;
        nn.z = z;
      }
    }
    applyRepulsion( state, force );
  }

  /**
   * Pushes the node away from every node not stamped in this step. A member of a fixed group is
   * skipped when that group is this node or this node's parent.
   */
  private void applyRepulsion(
      OrganicNodeState state,
      ForceAccumulator force )
  {
    double forceX = 0.0d;
    double forceY = 0.0d;
    double forceZ = 0.0d;
    int i;

    for( i = nodeCount - 1; i >= 0; --i )
    {
      OrganicNodeState state2 = nodeStates[ i];
      if( state2.stamp == state.stamp )
      {
        continue;
      }
      final OrganicNodeState g = state2.parent;
      double dx;
      double dy;
      double dz;
      if( g != null && g.kind == NODE_KIND_GROUP )
      {
        if( g == state || g == state.parent )
        {
          continue;
        }
        dx = state.x - (g.x + state2.x);
        dy = state.y - (g.y + state2.y);
        dz = state.z - (g.z + state2.z);
      }
      else
      {
        dx = state.x - state2.x;
        dy = state.y - state2.y;
        dz = state.z - state2.z;
      }

      double dd = dx * dx + dy * dy + dz * dz;
      if( dd != 0.0 )
      {
        double ff = 1.0d;
        double d = Math.sqrt( dd );
        double dist;
        if( obeyNodeSize )
        {
          dist =
              Math.max(
              0.000001, d - (state.radius + state2.radius) );
        }
        else
        {
          dist = d;
        }
        switch( repulsion )
        {
          case 0:

            // The extra division by d makes dx*ff a unit direction times the force. The force
            // falls off as the gap^-(r+1).
            ff = repulsionConstant / (dist * d);
            break;

          case 1:

            ff = repulsionConstant / (dist * dist * d);
            break;

          case 2:

            ff = repulsionConstant / (dist * dist * dist * d);
            break;

          default:

            ff = repulsionConstant / (Math.pow( dist, repulsion + 1 ) * d);
        }

        forceX += dx * ff;
        forceY += dy * ff;
        forceZ += dz * ff;
      }
    }
    force.forceX += forceX;
    force.forceY += forceY;
    force.forceZ += forceZ;
  }

  private void applyEdgeForcesByKind(
      int exponent,
      OrganicNodeState state, ForceAccumulator force )
  {
    Edge edge;
    double forceX = 0.0d;
    double forceY = 0.0d;
    double forceZ = 0.0d;
    ++stamp;
    state.stamp = stamp;
    final int k = state.node.index();

    double fc = 0.0d;
    if( state.kind == NODE_KIND_SPHERE )
    {
      fc = Math.pow( state.sphereRadius / state.groupSize, 3.0d ) * groupCompactnessFactor;
    }

    boolean all = edgeKinds == null;
    // compute attracting forces
    if( state.kind == NODE_KIND_GROUP )
    {
      ListCell lc = grouping.getEdgesGoingIn( state.node).firstCell();
      while( lc != null )
      {
        edge = (Edge) lc.getInfo();

        OrganicNodeState outerEnd =
            nodeStates[ edge.source().index()];
        OrganicNodeState state2 =
            nodeStates[ edge.target().index()];
        state2.stamp = stamp;
        double dx;
        double dy;
        double dz;
        if( outerEnd.parent != null &&
            outerEnd.parent.kind == NODE_KIND_GROUP )
        {
          dx = outerEnd.parent.x + outerEnd.x - (state.x + state2.x);
          dy = outerEnd.parent.y + outerEnd.y - (state.y + state2.y);
          dz = outerEnd.parent.z + outerEnd.z - (state.z + state2.z);
        }
        else
        {
          dx = outerEnd.x - (state.x + state2.x);
          dy = outerEnd.y - (state.y + state2.y);
          dz = outerEnd.z - (state.z + state2.z);
        }
        double dd = dx * dx + dy * dy + dz * dz;
        double ff;
        if( obeyNodeSize )
        {
          double d = Math.sqrt( dd );
          double dist =
              d - (outerEnd.radius + state2.radius);
          if( dist <= 0 )
          {
            lc = lc.succ();
            continue;
          }
          ff = groupForceFactor * Math.pow( dist, innerExponent + 1 ) / d;
        }
        else
        {
          ff = groupForceFactor * Math.pow( dd, innerExponent * 0.5d );
        }
        forceX += dx * ff;
        forceY += dy * ff;
        forceZ += dz * ff;

        lc = lc.succ();
      }
      lc = grouping.getEdgesGoingOut( state.node).firstCell();
      while( lc != null )
      {
        Edge e = (Edge) lc.getInfo();

        OrganicNodeState outerEnd =
            nodeStates[ e.target().index()];
        OrganicNodeState state2 =
            nodeStates[ e.source().index()];

        state2.stamp = stamp;
        double dx;
        double dy;
        double dz;
        if( outerEnd.parent != null &&
            outerEnd.parent.kind == NODE_KIND_GROUP )
        {
          dx = outerEnd.parent.x + outerEnd.x - (state.x + state2.x);
          dy = outerEnd.parent.y + outerEnd.y - (state.y + state2.y);
          dz = outerEnd.parent.z + outerEnd.z - (state.z + state2.z);
        }
        else
        {
          dx = outerEnd.x - (state.x + state2.x);
          dy = outerEnd.y - (state.y + state2.y);
          dz = outerEnd.z - (state.z + state2.z);
        }
        double dd = dx * dx + dy * dy + dz * dz;
        double ff;
        if( obeyNodeSize )
        {
          double d = Math.sqrt( dd );
          double dist =
              d - (outerEnd.radius + state2.radius);
          if( dist <= 0 )
          {
            lc = lc.succ();
            continue;
          }
          ff = groupForceFactor * Math.pow( dist, innerExponent + 1 ) / d;
        }
        else
        {
          ff = groupForceFactor * Math.pow( dd, innerExponent * 0.5d );
        }
        forceX += dx * ff;
        forceY += dy * ff;
        forceZ += dz * ff;

        lc = lc.succ();
      }
    }
    for( edge = state.node.firstInEdge();
        edge != null;
        edge = edge.nextInEdge() )
    {
      int m = edge.index();
      OrganicNodeState state2 =
          nodeStates[ edge.source().index()];
      double dx;
      double dy;
      double dz;
      if( state2.parent != null &&
          state2.parent.kind == NODE_KIND_GROUP )
      {
        dx = state2.parent.x + state2.x - state.x;
        dy = state2.parent.y + state2.y - state.y;
        dz = state2.parent.z + state2.z - state.z;
      }
      else
      {
        dx = state2.x - state.x;
        dy = state2.y - state.y;
        dz = state2.z - state.z;
      }
      double dd = dx * dx + dy * dy + dz * dz;
      double ff = 1;
      // In the kind-based variant, ff already includes 1/d or is a plain factor, so it is
      // multiplied by dx directly.
      if( !all && edgeKinds[ m] != EdgeKinds.REGULAR_EDGE )
      {
        switch( edgeKinds[ m] )
        {
          case EdgeKinds.BOTH_MEMBERS_OF_GROUP:

            state2.stamp = stamp;
            continue;

          case EdgeKinds.MEMBER_OF_GROUP:

            state2.stamp = stamp;
            // Only edges from a node to its immediate group pull; edges to groups further up are
            // stamped and skipped.
            ff = fc * Math.pow( dd, groupAttractionExponent * 0.5d );
            break;

          case EdgeKinds.REGULAR_EDGE:
          default:

            continue;

          case EdgeKinds.IMPLICIT_BUNDLE_EDGE:

            if( obeyNodeSize )
            {
              double d = Math.sqrt( dd );
              double dist =
                  d - (state2.radius + state.radius);
              if( !( dist > 0 ) )
              {
                continue;
              }
              ff = groupForceFactor * Math.pow( dist, innerExponent + 1 ) / d;
            }
            else
            {
              ff = groupForceFactor * Math.pow( dd, innerExponent * 0.5d );
            }
            break;
        }
      }
      else
      {
        if( obeyNodeSize )
        {
          double d = Math.sqrt( dd );
          double dist =
              d - (state2.radius + state.radius);
          if( dist <= 0.0 )
          {
            continue;
          }
          switch( exponent )
          {
            case 0:

              ff = dist * attractionConstant / d;
              break;

            case 1:

              ff = dist * dist * attractionConstant / d;
              break;

            case 2:

              ff =
                  dist * dist * dist * attractionConstant / d;
              break;

            default:

              ff =
                  Math.pow( dist, exponent + 1 ) * attractionConstant / d;
          }
        }
        else
        {
          switch( exponent )
          {
            case 0:

              ff = attractionConstant;
              break;

            case 1:

              ff = attractionConstant * Math.sqrt( dd );
              break;

            case 2:

              ff = attractionConstant * dd;
              break;

            default:

              ff =
                  attractionConstant * Math.pow( dd, exponent * 0.5d );
          }
        }
      }

      forceX += dx * ff;
      forceY += dy * ff;
      forceZ += dz * ff;
    }

    for( edge = state.node.firstOutEdge();
        edge != null;
        edge = edge.nextOutEdge() )
    {
      int m = edge.index();
      OrganicNodeState state2 =
          nodeStates[ edge.target().index()];
      double dx;
      double dy;
      double dz;
      if( state2.parent != null &&
          state2.parent.kind == NODE_KIND_GROUP )
      {
        dx = state2.parent.x + state2.x - state.x;
        dy = state2.parent.y + state2.y - state.y;
        dz = state2.parent.z + state2.z - state.z;
      }
      else
      {
        dx = state2.x - state.x;
        dy = state2.y - state.y;
        dz = state2.z - state.z;
      }
      double dd = dx * dx + dy * dy + dz * dz;
      double ff = 1;
      if( !all && edgeKinds[ m] != EdgeKinds.REGULAR_EDGE )
      {
        switch( edgeKinds[ m] )
        {
          case EdgeKinds.BOTH_MEMBERS_OF_GROUP:

            state2.stamp = stamp;
            continue;

          case EdgeKinds.MEMBER_OF_GROUP:

            state2.stamp = stamp;
            ff = Math.pow( state2.sphereRadius / state2.groupSize, 3.0d ) * groupCompactnessFactor
                * Math.pow( dd, groupAttractionExponent * 0.5d );
            break;

          case EdgeKinds.IMPLICIT_BUNDLE_EDGE:

            if( obeyNodeSize )
            {
              double d = Math.sqrt( dd );
              double dist =
                  d - (state2.radius + state.radius);
              if( !( dist > 0 ) )
              {
                continue;
              }
              ff = groupForceFactor * Math.pow( dist, innerExponent + 1 ) / d;
            }
            else
            {
              ff = groupForceFactor * Math.pow( dd, innerExponent * 0.5d );
            }
            break;

          case EdgeKinds.REGULAR_EDGE:
          default:

            continue;
        }
      }
      else
      {
        if( obeyNodeSize )
        {
          double d = Math.sqrt( dd );
          double dist =
              d - (state2.radius + state.radius);
          if( dist <= 0.0 )
          {
            continue;
          }
          switch( exponent )
          {
            case 0:

              ff = dist * attractionConstant / d;
              break;

            case 1:

              ff = dist * dist * attractionConstant / d;
              break;

            case 2:

              ff =
                  dist * dist * dist * attractionConstant / d;
              break;

            default:

              ff =
                  Math.pow( dist, exponent + 1 ) * attractionConstant / d;
          }
        }
        else
        {
          switch( exponent )
          {
            case 0:

              ff = attractionConstant;
              break;

            case 1:

              ff = attractionConstant * Math.sqrt( dd );
              break;

            case 2:

              ff = attractionConstant * dd;
              break;

            default:

              ff =
                  attractionConstant * Math.pow( dd, exponent * 0.5d );
          }
        }
      }

      forceX += dx * ff;
      forceY += dy * ff;
      forceZ += dz * ff;
    }

    force.forceX += forceX;
    force.forceY += forceY;
    force.forceZ += forceZ;
  }

  private void applyGroupForces(
      int exponent,
      OrganicNodeState state,
      ForceAccumulator force )
  {
    if( state != null && state.kind == NODE_KIND_GROUP )
    {
      // the members of a fixed group are stored relative to the group
      for( ListCell lc = state.children.firstCell();
          lc != null;
          lc = lc.succ() )
      {
        OrganicNodeState nn =
            nodeStates[ ((Node) lc.getInfo()).index()];
        double x = nn.x;
        double y = nn.y;
        double z = nn.z;
        nn.x += state.x;
        nn.y += state.y;
        nn.z += state.z;
        nn.stamp = state.stamp;
        applyNodeRepulsion( exponent, nn, force );
        nn.x = x;
        nn.y = y;
        nn.z = z;
      }
    }
    applyNodeRepulsion( exponent, state, force );
  }

  private void applyNodeRepulsion(
      int exponent,
      OrganicNodeState state,
      ForceAccumulator force )
  {
    double forceX = 0.0d;
    double forceY = 0.0d;
    double forceZ = 0.0d;
    int i;

    boolean all = edgeKinds == null;
    for( i = nodeCount - 1; i >= 0; --i )
    {
      OrganicNodeState state2 = nodeStates[ i];
      // When there are no groups, edge neighbors are not excluded, so every node repels every
      // other.
      if( !all && state2.stamp == state.stamp )
      {
        continue;
      }
      final OrganicNodeState g = state2.parent;
      double dx;
      double dy;
      double dz;
      if( g != null && g.kind == NODE_KIND_GROUP )
      {
        if( g == state || g == state.parent )
        {
          continue;
        }
        dx = state.x - (g.x + state2.x);
        dy = state.y - (g.y + state2.y);
        dz = state.z - (g.z + state2.z);
      }
      else
      {
        dx = state.x - state2.x;
        dy = state.y - state2.y;
        dz = state.z - state2.z;
      }
      double dd = dx * dx + dy * dy + dz * dz;
      if( dd != 0.0d )
      {
        double ff = 1;
        double d;
        if( obeyNodeSize )
        {
          d = Math.sqrt( dd );
          double dist =
              d - (state.radius + state2.radius);
          if( dist <= 0 )
          {
            // overlapping nodes push each other away strongly
            ff = repulsionConstant / (0.00000001 * d);
          }
          else
          {
            switch( exponent )
            {
              case 0:

                ff = repulsionConstant / (dist * d);
                break;

              case 1:

                ff = repulsionConstant / (dist * dist * d);
                break;

              case 2:

                ff = repulsionConstant / (dist * dist * dist * d);
                break;

              default:

                ff = repulsionConstant
                    / (Math.pow( dist, exponent + 1 ) * d);
            }
          }
        }
        else
        {
          switch( exponent )
          {
            case 0:

              ff = repulsionConstant / dd;
              break;

            case 1:

              ff = repulsionConstant / (dd * Math.sqrt( dd ));
              break;

            case 2:

              ff = repulsionConstant / (dd * dd);
              break;

            default:

              ff = repulsionConstant / Math.pow( dd, (exponent + 2) * 0.5d );
          }
        }

        forceX += dx * ff;
        forceY += dy * ff;
        forceZ += dz * ff;
      }
    }
    force.forceX += forceX;
    force.forceY += forceY;
    force.forceZ += forceZ;
  }

  private void applyHeightCentering(
      OrganicNodeState state,
      ForceAccumulator force )
  {
    // pull the node towards the average height of the movable nodes //
    double dz = (totalForce.forceZ / movableStates.length) - state.z;
    // The height force is scaled by the count divided by the sum of squared temperatures, so the
    // third dimension shrinks as the nodes cool down.
    double ff = dz * movableStates.length / totalSquaredTemperature;
    force.forceZ += ff;
  }

  private void applyCentering(
      OrganicNodeState state,
      ForceAccumulator force )
  {
    // compute potential force to the center of gravity //
    if( gravity != 0.0 )
    {
      double dx = (totalForce.forceX / movableStates.length) - state.x;
      double dy = (totalForce.forceY / movableStates.length) - state.y;
      double dz = (totalForce.forceZ / movableStates.length) - state.z;
      double ff = gravity;
      force.forceX += dx * ff;
      force.forceY += dy * ff;
      force.forceZ += dz * ff;
    }
  }

  private void applyRandomJitter( OrganicNodeState state, ForceAccumulator force )
  {
    double jitter = CONVERGENCE_THRESHOLD * (state.temperature + 2);
    if( jitter > 0 )
    {
      // The jitter overwrites the force rather than adding to it. The other forces are then added
      // on top of it.
      force.forceX = random.nextDouble( -jitter, jitter );
      force.forceY = random.nextDouble( -jitter, jitter );
      force.forceZ = random.nextDouble( -jitter, jitter );
    }
  }

  private void adjustNodeRadius( OrganicNodeState state )
  {
    // A groupSize of zero means the node is not a sized group, so its radius is left alone.
    if( state.groupSize == 0 )
    {
      return;
    }
    double rx =
        Math.min( state.sphereRadius, state.groupSize );
    if( rx > 0 )
    {
      // The radius moves toward rx only when it is more than 10 units away. It grows by a tenth of
      // the gap and shrinks by a quarter of it, so shrinking is faster.
      if( state.radius < rx - 10 )
      {
        state.radius = (9 * state.radius + rx ) / 10;
      }
      else if( state.radius > rx + 10 )
      {
        state.radius = (3 * state.radius + rx ) / 4;
      }
    }
  }

  private void computeSphereRadius( OrganicNodeState state )
  {
    OrganicNodeState g = state.parent;
    if( g != null && g.kind == NODE_KIND_SPHERE )
    {
      YList children = g.children;
      // The sphere radius is at least the edge length plus 1, even when the group's children lie
      // close together.
      double sphereRadius = preferredEdgeLength + 1.0d;
      for( ListCell lc = children.firstCell(); lc != null; lc = lc.succ() )
      {
        OrganicNodeState nn =
            nodeStates[ ((Node) lc.getInfo()).index()];
        double dx = g.x - nn.x;
        double dy = g.y - nn.y;
        double dz = g.z - nn.z;
        double r = Math.sqrt( dx * dx + dy * dy + dz * dz ) + nn.radius;
        if( r > sphereRadius )
        {
          sphereRadius = r;
        }
      }
      g.sphereRadius = sphereRadius;
    }
  }

  /////////////////////////////////////////////////
  // Temperature management                      //
  /////////////////////////////////////////////////

  void updateTemperature(
      OrganicNodeState state,
      ForceAccumulator newForce,
      double moveLength )
  {
    // Without movement now or in the previous step there is no angle to compare, so the
    // temperature stays the same.
    if( (moveLength == 0.0) || (state.lastDisplacement == 0.0) )
    {
      return;
    }
    // This is the cosine of the angle between this force and the previous one. It is positive when
    // the node keeps going the same way and negative when it oscillates.
    double acceleration =
        (newForce.forceX * state.lastForceX + newForce.forceY *
         state.lastForceY + newForce.forceZ * state.lastForceZ) /
        (moveLength * state.lastDisplacement);

    // The totals are updated incrementally, so the old value must be subtracted before the
    // temperature changes.
    totalSquaredTemperature -= state.temperature * state.temperature;
    totalTemperature -= state.temperature;
    if( state.lastSign * acceleration > 0 )
    {
      // change the temperature faster if successive forces point into
      // similar directions.
      state.temperature += acceleration * 0.45;
    }
    else
    {
      state.temperature += acceleration * 0.15;
    }
    if( state.temperature > maximumDisplacement )
    {
      state.temperature = maximumDisplacement;
    }
    else if( state.temperature < MIN_TEMPERATURE_FACTOR )
    {
      state.temperature = MIN_TEMPERATURE_FACTOR;
    }

    // cool down nodes outside the selection, the faster the farther away they are
    if( this.sphereOfAction == MAINLY_SELECTION && !state.selected )
    {
      // Outside the selection, each update cools the node by 6.6% per BFS level plus one. For
      // example, level 2 multiplies by 0.802.
      state.temperature *= (1.0 - 0.066 * (state.level + 1));
    }
    totalTemperature += state.temperature;
    totalSquaredTemperature += state.temperature * state.temperature;
    state.lastSign = acceleration;
  }

  void moveNode(
      OrganicNodeState state,
      ForceAccumulator newForce,
      double moveLength )
  {
    double scale;
    if( moveLength > 0 )
    {
      // The step length always equals the node's temperature, in the direction of the force.
      scale = state.temperature / moveLength;
    }
    else
    {
      return;
    }
    double displacement;
    displacement = newForce.forceX * scale;
    state.x += displacement;
    // Adding each displacement keeps totalForce equal to the sum of the movable positions.
    totalForce.forceX += displacement;
    displacement = newForce.forceY * scale;
    state.y += displacement;
    totalForce.forceY += displacement;
    displacement = newForce.forceZ * scale;
    state.z += displacement;
    totalForce.forceZ += displacement;
    state.lastDisplacement = moveLength;
    state.lastForceX = newForce.forceX;
    state.lastForceY = newForce.forceY;
    state.lastForceZ = newForce.forceZ;
  }

  public void dispose()
  {
    this.graph = null;
    this.nodeStates = null;
    this.movableStates = null;
    this.edgeRepulsion = null;
    this.edgeAttraction = null;
  }

  private void writeBackCoordinates()
  {
    if( grouping != null )
    {
      for( ListCell lc =
           grouping.getDescendants( grouping.getRoot()).
           firstCell(); lc != null; lc = lc.succ() )
      {
        OrganicNodeState state =
            nodeStates[ ((Node) lc.getInfo()).index()];
        OrganicNodeState sg = state.parent;
        // Members of a fixed group are turned back into absolute coordinates. This must happen
        // before setCenter, which writes only x and y.
        if( sg != null && sg.kind == NODE_KIND_GROUP )
        {
          state.x += sg.x;
          state.y += sg.y;
          state.z += sg.z;
        }
      }
    }
    for( int i = nodeStates.length - 1; i >= 0; --i )
    {
      OrganicNodeState state = nodeStates[ i];
      graph.setCenter( state.node, state.x, state.y );
    }
  }

  private static int squareInt( int v )
  {
    // The int result overflows for more than 46340 nodes.
    return v * v;
  }

  private static double square( double v )
  {
    return v * v;
  }

  static class OrganicNodeState
  {
    public final Node node;
    public double lastForceX;
    public double lastForceY;
    public double lastForceZ;
    public double lastDisplacement;
    public int stamp;
    public double temperature;
    public double x;
    public double y;
    public double z;
    public double radius;
    public double lastSign;
    public final boolean selected;
    public int level;
    public byte kind;
    public OrganicNodeState parent;
    public double sphereRadius;
    public double groupSize;
    public YList children;

    OrganicNodeState(
        Node node,
        double temperature,
        boolean selected,
        double edgeLength,
        int nodeCount,
        YRandom random,
        LayoutGraph graph,
        byte initialPlacement )
    {
      this.node = node;
      this.lastDisplacement = CONVERGENCE_THRESHOLD;
      this.selected = selected;
      this.temperature = temperature;
      this.lastSign = 1.0d;
      // Half the mean of width and height. For example, a 30 by 20 node gets a radius of 12.5.
      this.radius = (graph.getWidth( node) + graph.getHeight( node)) / 4;
      this.sphereRadius = edgeLength;
      switch (initialPlacement) {
        case RANDOM:
          double range = 0.45d * edgeLength * Math.sqrt( nodeCount );
          this.x = random.nextDouble( -range, range );
          this.y = random.nextDouble( -range, range );
          this.z = random.nextDouble( -range, range );
          break;

        case ZERO:
          this.x = 0.;
          this.y = 0.;
          this.z = 0.;
          break;

        default:
          this.x = graph.getCenter( node ).getX();
          this.y = graph.getCenter( node ).getY();
          if( selected )
          {
            // Selected nodes get a random height so they can pass each other in the third
            // dimension.
            this.z = random.nextDouble( -edgeLength * 0.3, edgeLength * 0.3 );
          }
          else
          {
            this.z = 0.;
          }
          break;
      }
    }
  }

  private double preferredLength(Edge edge) {
    final double SPHERE_DISTANCE_FACTOR = 0.95;

    double distance = preferredEdgeLength;

    // Check for edge-specific preferred distance.
    DataProvider edgeLengths = graph.getDataProvider(PREFERRED_EDGE_LENGTH_DATA);
    // Only positive per-edge lengths override the global value.
    if (edgeLengths != null && edgeLengths.getInt(edge) > 0) {
      distance = edgeLengths.getInt(edge);
    }

    if (sphereOfAction == MAINLY_SELECTION) {
      DataProvider sphereNodes = graph.getDataProvider(SPHERE_OF_ACTION_NODES);
      // Edges between two unselected nodes keep 95% of their current length plus 1, so the layout
      // away from the selection stays roughly as it was.
      if (!sphereNodes.getBool(edge.source()) && !sphereNodes.getBool(edge.target())) {
        double dx = graph.getCenterX(edge.source()) - graph.getCenterX(edge.target());
        double dy = graph.getCenterY(edge.source()) - graph.getCenterY(edge.target());
        distance = Math.sqrt(dx * dx + dy * dy)*SPHERE_DISTANCE_FACTOR + 1;
        if (obeyNodeSize){
          distance = Math.max(1, distance - (
                        nodeStates[edge.source().index()].radius +
                        nodeStates[edge.target().index()].radius));
        }
      }
    }

    return distance;
  }

  static final class ForceAccumulator
  {
    public double forceX;
    public double forceY;
    public double forceZ;

    ForceAccumulator()
    {
    }
  }

  /**
   * Kinds of edges used by the force calculation of grouped graphs.
   */
  private static final class EdgeKinds
  {
    /** A normal edge of the input graph. */
    static final byte REGULAR_EDGE = 0;
    /** An auxiliary edge from a node to its immediate group. */
    static final byte MEMBER_OF_GROUP = 1;
    /** An auxiliary edge from a node to an enclosing group further up. */
    static final byte BOTH_MEMBERS_OF_GROUP = 2;
    /** An edge of the input graph that is not a normal edge of the grouping. */
    static final byte IMPLICIT_BUNDLE_EDGE = 3;
  }

  /**
   * Stage which applies the group node policy before the core layouter is run.
   * With {@link #FIXED_GROUPS_POLICY} the top-level groups are marked in a
   * {@link #FIXED_GROUP_NODES_DPKEY} data provider unless one is registered already,
   * with {@link #IGNORE_GROUPS_POLICY} the group nodes are hidden by a {@link GroupNodeHider}.
   */
  private final class GroupNodePolicyStage extends AbstractLayoutStage {

    /**
     * Checks whether the core layouter can handle the given graph.
     */
    public boolean canLayout(LayoutGraph graph) {
      // A null graph or a missing core is accepted here as layoutable.
      return graph == null || getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
    }

    /**
     * Runs the core layouter according to the group node policy.
     */
    public void doLayout(LayoutGraph graph) {
      if (getCoreLayouter() != null) {
        if (Grouping.isGrouped(graph)) {
          switch (OrganicLayouter.this.getGroupNodePolicy()) {
            case FIXED_GROUPS_POLICY: {
              NodeMap fixed = null;
              // A provider supplied by the caller is kept. Only a map created here is removed and
              // disposed after the run.
              if (graph.getDataProvider(FIXED_GROUP_NODES_DPKEY) == null) {
                //compute top-level groups
                fixed = graph.createNodeMap();
                graph.addDataProvider(FIXED_GROUP_NODES_DPKEY, fixed);
                Grouping grouping = new Grouping(graph);
                for (ListCell lc = grouping.getChildren(grouping.getRoot()).firstCell(); lc != null; lc = lc.succ()) {
                  Node node = (Node)lc.getInfo();
                  // Only the direct children of the root are marked, so every top-level group is
                  // fixed.
                  fixed.setBool(node, grouping.isGroupNode(node));
                }
                grouping.dispose();
              }

              // run the core
              getCoreLayouter().doLayout(graph);
              if (fixed == null) {
                return;
              }

              graph.removeDataProvider(FIXED_GROUP_NODES_DPKEY);
              graph.disposeNodeMap(fixed);
              break;
            }
            case IGNORE_GROUPS_POLICY: {
              //hide group descendants, run the core and then restore everything.
              GroupNodeHider gnh = new GroupNodeHider(getCoreLayouter());
              gnh.setGroupBoundsCalculator(new SmartOrganicLayouter._c(OrganicLayouter.this.getGroupBoundsCalculator()));
              gnh.doLayout(graph);
              break;
            }
            default: {
              // just run the core
              getCoreLayouter().doLayout(graph);
              break;
            }
          }

        } else {
          getCoreLayouter().doLayout(graph);
        }
      }
    }
  }
}
