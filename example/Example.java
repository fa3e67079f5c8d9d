/*
 * Command-line tool that reads a graph file, lays it out with the layouter named by the second
 * argument, and writes the result. Steps run in a fixed order: read into one Graph2D, lay it out
 * in place, then write it out. Each stream is closed in a finally block, so it is released even
 * when reading or writing throws.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import y.io.GMLIOHandler;
import y.io.graphml.graph2d.Graph2DGraphMLHandler;
import y.layout.Layouter;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.organic.OrganicLayouter;
import y.layout.orthogonal.OrthogonalLayouter;
import y.layout.tree.TreeLayouter;
import y.layout.tree.TreeReductionStage;
import y.view.Graph2D;

/**
 * Reads a graph file (GML, XGML or GraphML, by extension), lays it out and writes it as GraphML or GML
 * (by the output file's extension).
 */
public class Example {
  public static void main(String[] args) throws IOException {
    // Exactly three arguments are required; otherwise only the usage line is printed and no file
    // is opened.
    if (args.length != 3) {
      System.out.println("usage: Example <input.gml|.xgml|.graphml> <organic|orthogonal|hierarchic|tree> <output.graphml|.gml>");
      return;
    }
    Graph2D graph = new Graph2D();
    InputStream in = new FileInputStream(args[0]);
    try {
      // The reader is picked by the input suffix, and any name not ending in ".graphml" or ".xgml"
      // is read as GML, e.g. "graph.txt".
      if (args[0].endsWith(".graphml")) {
        new Graph2DGraphMLHandler().read(graph, in);
      } else if (args[0].endsWith(".xgml")) {
        new GMLIOHandler().readXGML(graph, in);
      } else {
        new GMLIOHandler().read(graph, in);
      }
    } finally {
      in.close();
    }

    Layouter layouter;
    if ("organic".equals(args[1])) {
      layouter = new OrganicLayouter();
    } else if ("orthogonal".equals(args[1])) {
      layouter = new OrthogonalLayouter();
    } else if ("hierarchic".equals(args[1])) {
      layouter = new IncrementalHierarchicLayouter();
    } else if ("tree".equals(args[1])) {
      // the tree layouter needs a tree: edges that don't belong to one are routed apart
      TreeLayouter tree = new TreeLayouter();
      TreeReductionStage reduction = new TreeReductionStage();
      reduction.setNonTreeEdgeRouter(reduction.createStraightlineRouter());
      tree.appendStage(reduction);
      layouter = tree;
    } else {
      // An unknown layouter name stops after reading but before the output file is created, so
      // nothing is written.
      System.out.println("unknown layouter: " + args[1]);
      return;
    }
    layouter.doLayout(graph);

    OutputStream out = new FileOutputStream(args[2]);
    try {
      // Only the ".gml" suffix gives GML output; every other name, including ".xgml", is written
      // as GraphML.
      if (args[2].endsWith(".gml")) {
        new GMLIOHandler().write(graph, out);
      } else {
        new Graph2DGraphMLHandler().write(graph, out);
      }
    } finally {
      out.close();
    }
    System.out.println(graph.N() + " nodes, " + graph.E() + " edges laid out (" + args[1] + ") and written to " + args[2]);
  }
}
