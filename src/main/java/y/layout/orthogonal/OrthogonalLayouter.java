package y.layout.orthogonal;

import y.algo.Trees;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.LabelLayoutKeys;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.RemoveColinearBendsStage;
import y.layout.orthogonal.c.b;
import y.layout.orthogonal.c.c;
import y.layout.orthogonal.c.e;
import y.layout.orthogonal.c.m;
import y.layout.orthogonal.dependency.i;
import y.layout.orthogonal.e.f;
import y.layout.orthogonal.e.j;
import y.layout.orthogonal.e.r;
import y.layout.orthogonal.f.d;
import y.layout.orthogonal.f.g;
import y.layout.planar.CombinatorialEmbedder;
import y.layout.planar.DrawingEmbedder;
import y.layout.tree.ARTreeLayouter;
import y.layout.tree.TreeComponentLayouter;
import y.util.DataProviders;

/**
 * This is a layout algorithm that arranges nodes and edges orthogonally.
 * <p>
 * This class supports the following features:<br>
 * <ul><li>orthogonal drawing
 *     <li>position edge labels ({@link #setIntegratedEdgeLabelingEnabled(boolean)}.
 *     </ul>
 * The <code>{@link #setNodeModel(int) nodeModel}</code> property selects the node model that is
 * used to represent the nodes.<br>
 * <p>
 * This class supports the following edge properties:<br>
 * {@link y.layout.LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY}
 * @see #setConsiderNodeLabelsEnabled(boolean)
 * @see #setIntegratedEdgeLabelingEnabled(boolean)
 * @see #setNodeModel(int)
 */
public class OrthogonalLayouter extends CanonicMultiStageLayouter {

	/** Style `normal' */
  public final static byte NORMAL_STYLE = 0;

	/** Style `uniform' */
  public final static byte UNIFORM_STYLE = 1;

	/** Style `box' */
  public final static byte BOX_STYLE = 2;

	/** Style `mixed' */
  public final static byte MIXED_STYLE = 3;

	/**
	 * Style `normal tree' <br>
	 * Tree components are arranged by a tree layouter.
	 */
  public final static byte NORMAL_TREE_STYLE = 4;

	/** Style `fixed mixed' */
  public final static byte FIXED_MIXED_STYLE = 5;

	/** Style `fixed box' */
  public final static byte FIXED_BOX_STYLE = 6;

  private int layoutStyle = NORMAL_STYLE;
  private int grid = 25;
  private boolean useLengthReduction = true;
  private boolean useCrossingPostprocessing = true;
  private boolean useRandomization = true;
  private boolean useSketchDrawing = false;
  private boolean useFaceMaximization = false;

  public final static int NODEMODEL_UNCHANGED = 0;
  public final static int NODEMODEL_UNIFORM = 1;

  private int nodeModel = NODEMODEL_UNCHANGED;


  private boolean debugCompaction;
  private boolean perceivedBendsOptimizationEnabled;

  // if true then edge labels are considered during layout
  private boolean integratedEdgeLabelingEnabled = false;
  // if true then node labels are considered during layout
  private boolean considerNodeLabelsEnabled = false;
  // stage that translates the labels for the core layouter
  private LayoutStage labelLayouter = new LabelLayoutTranslator();


  public static int debugMode = 0;

  /**
   * The <code>nodeModel</code> property specifies how the nodes in produced
   * graph drawings are represented.
   * <p>
   * {@link #NODEMODEL_UNCHANGED} selects {@link #NORMAL_STYLE},
   * {@link #NODEMODEL_UNIFORM} selects {@link #UNIFORM_STYLE}.
   */
  public void setNodeModel(int model) {
  	// Accepts 0 to 6 even though only two node model constants exist; values other than 0 and 1
  	// are stored without changing the layout style.
  	if (model < 0 || model > 6)
      throw new IllegalArgumentException("Illegal value for node model: "+model);
		if (model == NODEMODEL_UNCHANGED) {
      setLayoutStyle(NORMAL_STYLE);
			// With debugMode at 0 the unchanged model stores the value and returns; otherwise it
			// falls through to the general path, which stores the same value.
			if (debugMode == 0) {
        nodeModel = model;
        return;
      }
    }
    if (model == NODEMODEL_UNIFORM) {
      setLayoutStyle(UNIFORM_STYLE);
    }
    nodeModel = model;
  }

  /**
   * Specifies whether node labels should be considered during the layout.
   */
  public void setConsiderNodeLabelsEnabled(boolean b) {
    considerNodeLabelsEnabled = b;
    setIntegratedEdgeLabelingEnabled(integratedEdgeLabelingEnabled);
  }

  /**
   * Returns whether node labels are considered during the layout.
   */
  public boolean isConsiderNodeLabelsEnabled() {
    LayoutStage s = getLabelLayouter();
    if (s instanceof LabelLayoutTranslator) {
      return ((LabelLayoutTranslator)s).isTranslateNodeLabelsEnabled();
    } else if (considerNodeLabelsEnabled) {
      throw new IllegalStateException("No LabelLayoutTranslator registered");
    } else {
      return false;
    }
  }

  /**
   * Specifies whether edge labels should be considered during the layout.
   */
  public void setIntegratedEdgeLabelingEnabled(boolean b) {
    integratedEdgeLabelingEnabled = b;
    if (integratedEdgeLabelingEnabled || considerNodeLabelsEnabled) {
      // Installs the stage held in labelLayouter; the instanceof check below lets the flags be
      // applied only to a LabelLayoutTranslator.
      setLabelLayouter(labelLayouter);
      LayoutStage s = getLabelLayouter();
      if (s instanceof LabelLayoutTranslator) {
        ((LabelLayoutTranslator)s).setTranslateEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
        ((LabelLayoutTranslator)s).setWriteBackEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
        ((LabelLayoutTranslator)s).setTranslateNodeLabelsEnabled(considerNodeLabelsEnabled);
      }
      setLabelLayouterEnabled(true);
      if (debugMode == 0)
        return;
    }
    setLabelLayouterEnabled(false);
  }

  /**
   * Returns if the layouter considers edge labels.
   */
  public boolean isIntegratedEdgeLabelingEnabled() {
    LayoutStage s = getLabelLayouter();
    if (s instanceof LabelLayoutTranslator) {
      return (((LabelLayoutTranslator)s).isTranslateEdgeLabelsEnabled() &&
              ((LabelLayoutTranslator)s).isWriteBackEdgeLabelsEnabled());
    } else if (integratedEdgeLabelingEnabled) {
      throw new IllegalStateException("No LabelLayoutTranslator registered");
    } else {
      return false;
    }
  }

  /**
   * Returns the used model for the dimension of the nodes.
   */
  public int getNodeModel() {
		return nodeModel;
  }

  /**
   * Creates a new <code>OrthogonalLayouter</code>.
   * The parallel edge and self-loop layouters are disabled.
   */
  public OrthogonalLayouter() {
    super();
    setParallelEdgeLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);
  }

  /**
	 * Choose <code>true</code> to randomize the algorithm.
	 */
	public void setUseRandomization(boolean b) {
		useRandomization = b;
	}

  /**
	 * Returns <code>true</code> if the algorithm randomizes itself to produce
	 * different layouts in different runs.
	 * @see #setUseRandomization(boolean)
	 */
	public boolean getUseRandomization() {
		return useRandomization;
	}

  /**
	 * Choose <code>true</code> to maximize the number of faces.
	 */
	public void setUseFaceMaximization(boolean b) {
		useFaceMaximization = b;
	}

  /**
	 * Returns <code>true</code> if the algorithm maximizes the number of faces.
	 * @see #setUseFaceMaximization(boolean)
	 */
	public boolean getUseFaceMaximization() {
		return useFaceMaximization;
	}

	/**
	 * Choose <code>true</code> to reroute edges to reduce crossings.
	 */
	public void setUseCrossingPostprocessing(boolean b) {
    useCrossingPostprocessing = b;
  }


  /**
	 * Returns <code>true</code> if the algorithm will reroute edges to reduce crossings.
	 * @see #setUseCrossingPostprocessing(boolean)
	 */
	public boolean getUseCrossingPostprocessing() {
    return useCrossingPostprocessing;
  }

  /**
   * Specifies whether a simple heuristic should be used to reduce perceived bends.
   */
  public boolean isPerceivedBendsOptimizationEnabled() {
    return perceivedBendsOptimizationEnabled;
  }

  /**
   * Specifies whether a simple heuristic should be used to reduce perceived bends.
   */
  public void setPerceivedBendsOptimizationEnabled(boolean b) {
    perceivedBendsOptimizationEnabled = b;
  }

  /** Sets the actual grid size for the orthogonal layout.
   * The value must be at least 1.
  */
  public void setGrid(int grid){
    if (grid < 1)
      throw new IllegalArgumentException("Illegal value for grid size: "+grid);
    this.grid = grid;
  }
	/** Returns the actual grid size for the orthogonal layout.
	 */
	public int getGrid(){
		return grid;
	}

  /**
   * Sets the style of the orthogonal layout.
   * <p>
   * Default value is {@link #NORMAL_STYLE NORMAL_STYLE}
   * @see #setNodeModel(int)
   */
  public void setLayoutStyle(int layoutStyle) {
		if (layoutStyle < 0 || layoutStyle > 6)
      throw new IllegalArgumentException("Illegal value for layout style: "+layoutStyle);
    this.layoutStyle = layoutStyle;
  }

  /**
   * Returns the actual applied style of the orthogonal layout.
   */
  public int getLayoutStyle() {
  	return layoutStyle;
  }

  /**
   * This method does not influence the layout.
   */
	public void setUseSpacePostprocessing(boolean b) {
	}
  /**
   * This method always returns false.
   */
  public boolean getUseSpacePostprocessing(){
    return false;
  }

	/**
	 * Choose <code>true</code> to use the length reduction.
	 */
	public void setUseLengthReduction(boolean b){
    useLengthReduction = b;
  }

	/**
	 * Returns true, if the length reduction is activated.
	 * @see #setUseLengthReduction(boolean)
	 */
	public boolean getUseLengthReduction(){
		return useLengthReduction;
	}

  /**
   * Returns <code>true</code> if the orthogonal layout will try to preserve the
   * actual combinatorial embedding of the input graph.
   * <br>
   * Default value is <code>false</code>.
   */
	public boolean getUseSketchDrawing(){
    return useSketchDrawing;
  }

  /**
   * Choose <code>true</code> if the orthogonal layout should try to preserve the
   * actual combinatorial embedding of the input graph.
   * <br>
   * Default value is <code>false</code>.
   */
	public void setUseSketchDrawing(boolean b){
    useSketchDrawing = b;
  }

  /**
   * Enables the debug mode of the compaction.
   */
  public void setDebugCompaction(boolean b){
    debugCompaction = b;
  }

  /**
   * Checks whether the layout algorithm can be applied on the given graph.
   * @return <code>true</code> iff algorithm can be applied,
   *  <code>false</code> otherwise.
   */
  public boolean canLayoutCore(LayoutGraph g) {
    return true;
  }

  /**
   * Performs the orthogonal layout algorithm on the given graph.
   * @param g the graph to be laid out
   */
  public void doLayoutCore(LayoutGraph g) {
    // Read once so every debug branch in this run sees the same value.
    int dm = debugMode;

    b lcc = new b();
    lcc.m(grid);

    EdgeMap noLayoutEdges = null;

    // normal, normal tree and uniform style share the same pipeline
    boolean isSharedStyle = (layoutStyle == NORMAL_STYLE || layoutStyle == NORMAL_TREE_STYLE || layoutStyle == UNIFORM_STYLE);


    if (isSharedStyle) {
      lcc.b(new r());
    }

    if (layoutStyle == NORMAL_TREE_STYLE) {
      RootCenteringTreeLayouter tl = new RootCenteringTreeLayouter();
      tl.setRootPlacement(ARTreeLayouter.PLACEMENT_CORNER_TOP);
      // Spacings take the grid size but never less than the fixed minimum; for example, grid 5
      // gives vertical and horizontal space 10 and bend distance 20.
      tl.setVerticalSpace(Math.max(grid, 10));
      tl.setHorizontalSpace(Math.max(grid, 10));
      tl.setBendDistance(Math.max(grid, 20));
      tl.enableOnlyCore();
      TreeComponentLayouter treeComponentLayouter = new TreeComponentLayouter(tl);
      // When sketch drawing is enabled, orientation optimization is turned off.
      treeComponentLayouter.setOrientationOptimizationActive(!(getUseSketchDrawing()));
      lcc.appendStage(treeComponentLayouter);
      lcc.w(true);
      if(dm != 0) {
        Graph.z++;
        lcc.w(false);
      }
    } else {
      lcc.w(false);
    }

    // choose the planar embedder
    if (useSketchDrawing) {
      // Edge map filled by the drawing embedder and passed to the sketch bend stage; it is
      // disposed after the layout.
      noLayoutEdges = g.createEdgeMap();
      DrawingEmbedder emb = new DrawingEmbedder();
      emb.setNoLayoutEdgeMap(noLayoutEdges);
      lcc.b(emb);
      if (isSharedStyle) {
        emb.setKeepBends(true);
        if (dm != 0) {
          emb.setKeepBends(false);
        }
      } else {
        emb.setKeepBends(false);
      }
    } else {
      CombinatorialEmbedder emb = new CombinatorialEmbedder();
      // Setting -1 is passed as the reroute iteration count; crossing rerouting itself follows
      // useCrossingPostprocessing.
      emb.setRerouteIterations(-1);
      // Biconnected components are used only when face maximization is off; the two settings
      // always take opposite values.
      emb.setUseBiconnectedComponents(!(useFaceMaximization));
      emb.setUseRandomization(useRandomization);
      emb.setUseEdgeRerouting(useCrossingPostprocessing);
      emb.setUseFaceMaximization(useFaceMaximization);
      lcc.b(emb);
    }

    c bp;
    if (isSharedStyle) {
      if (useSketchDrawing) {
        y.layout.orthogonal.e.m bends = new y.layout.orthogonal.e.m();
        bends.c(noLayoutEdges);
        bp = bends;
      } else {
        f bends = new f();
        bends.e(isPerceivedBendsOptimizationEnabled());
        bp = bends;
      }
    } else {
      y.layout.orthogonal.f.e bends = new y.layout.orthogonal.f.e();
      bends.b(isPerceivedBendsOptimizationEnabled());
      bp = bends;
    }

    m ccl;
    if (isSharedStyle) {
      j compaction = new j();
      compaction.bb(false);
      // Constant value for every element under key j.yu; it is removed again after the layout, so
      // it does not stay on the graph.
      g.addDataProvider(j.yu, DataProviders.createConstantDataProvider(new Integer(5)));
      switch (layoutStyle) {
        case NORMAL_STYLE:
        case NORMAL_TREE_STYLE:
          compaction.k((short) 0);
          if (dm != 0) {
            compaction.k((short) 1);
          }
          break;
        case UNIFORM_STYLE:
          compaction.k((short) 1);
          break;
      }
      if(debugCompaction){
        compaction.k((short) 3);
        compaction.b(new i());
        compaction.bb(true);
      }
      compaction.j((short) 0);
      // Length reduction selects mode 2, otherwise 3; a nonzero debug mode forces 3. The same
      // pattern is repeated for the box and fixed styles.
      if (useLengthReduction) {
        compaction.q(2);
        if (dm != 0) {
          compaction.q(3);
        }
      } else {
        compaction.q(3);
      }
      ccl = compaction;
    } else if (getLayoutStyle() == BOX_STYLE || getLayoutStyle() == MIXED_STYLE) {
      g compaction = new g();
      compaction.h((short) 0);
      if (useLengthReduction) {
        compaction.p(2);
        if (dm != 0) {
          compaction.p(3);
        }
      } else {
        compaction.p(3);
      }
      compaction.i((short) 0);
      ccl = compaction;
    } else if (getLayoutStyle() == FIXED_BOX_STYLE || getLayoutStyle() == FIXED_MIXED_STYLE ) {
      y.layout.orthogonal.f.f compaction = new y.layout.orthogonal.f.f();
      compaction.g((short) 0);
      if (useLengthReduction) {
        compaction.o(2);
        if (dm != 0) {
          compaction.o(3);
        }
      } else {
        compaction.o(3);
      }
      ccl = compaction;
    } else {
      // Styles outside the three groups leave no compaction stage, and null is then added to the
      // pipeline.
      ccl = null;
    }


    e nsc;
    if (getLayoutStyle() == BOX_STYLE || getLayoutStyle() == MIXED_STYLE) {
      d nodeSizes = new d();
      if (getLayoutStyle() == MIXED_STYLE) {
        nodeSizes.c((short) 1);
        if (dm != 0) {
          nodeSizes.c((short) 0);
        }
      } else {
        nodeSizes.c((short) 0);
      }
      nsc = nodeSizes;
    } else if (layoutStyle == FIXED_BOX_STYLE || layoutStyle == FIXED_MIXED_STYLE) {
      y.layout.orthogonal.f.b nodeSizes = new y.layout.orthogonal.f.b();
      if (getLayoutStyle() == FIXED_MIXED_STYLE) {
        nodeSizes.b((short) 2);
        if (dm != 0) {
          nodeSizes.b((short) 3);
        }
      } else {
        nodeSizes.b((short) 3);
      }
      nsc = nodeSizes;
    } else {
      nsc = null;
    }


    // Stages are added in order: bends, then compaction, then node size handling. The stages
    // chosen for each style have to fit together.
    lcc.b(bp);
    lcc.b(ccl);
    lcc.b(nsc);

    if (!isSharedStyle) {
      lcc.w(false);
    }

    if (!isSharedStyle) {
      lcc.v(false);
    }

    if (isSharedStyle) {
      // Edge label handling is enabled only for the shared styles, and only when the graph
      // supplies edge label layouts.
      lcc.u(g.getDataProvider(
              y.layout.LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY)!=null);
      if (dm != 0) {
        lcc.u(false);
      }
    } else {
      lcc.u(false);
    }


    // Node labels are only handled for the normal and normal tree styles, and only when the graph
    // supplies node label layouts.
    lcc.x(g.getDataProvider(y.layout.LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) != null &&
             (layoutStyle == NORMAL_STYLE || layoutStyle == NORMAL_TREE_STYLE));


    if (this.getComponentLayouter() instanceof ComponentLayouter) {
      ComponentLayouter cl = (ComponentLayouter)this.getComponentLayouter();
      cl.setGridSpacing(this.getGrid());
      // Component spacing is 0 here, whereas OrthogonalGroupLayouter uses the grid size.
      cl.setComponentSpacing(0);
    }

    // apply only the core layout
    lcc.enableOnlyCore();

    lcc.doLayout(g);


    // cleanup
    if(useSketchDrawing)
      g.disposeEdgeMap(noLayoutEdges);
    if(isSharedStyle)
      g.removeDataProvider(j.yu);

    // Runs after the core layout and cleanup, removing bends that lie on a straight line.
    RemoveColinearBendsStage stage = new RemoveColinearBendsStage();
    stage.doLayout(g);
  }


  class RootCenteringTreeLayouter extends ARTreeLayouter {
    public void doLayoutCore(LayoutGraph g) {
      // The root is looked up before the layout, so the same node is used afterwards to shift the
      // drawing.
      Node root = Trees.getRoot(g);

      super.doLayoutCore(g);

      // Moves all nodes so the root's center lands at the origin; for example, a root centered at
      // (40, 15) shifts everything by (-40, -15).
      double sx = -g.getCenterX(root);
      double sy = -g.getCenterY(root);
      LayoutTool.moveSubgraph(g, g.nodes(), sx, sy);
    }
  }
}
