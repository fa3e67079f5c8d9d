package y.io;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import y.io.gml.EdgeObjectEncoder;
import y.io.gml.GMLEncoder;
import y.io.gml.GMLTokenizer;
import y.io.gml.GraphObjectEncoder;
import y.io.gml.HierarchicGraphEncoderFactory;
import y.io.gml.HierarchicGraphObjectEncoder;
import y.io.gml.HierarchicGraphParser;
import y.io.gml.HierarchyNodeObjectEncoder;
import y.io.gml.InterEdgeObjectEncoder;
import y.io.gml.ItemParser;
import y.io.gml.NodeObjectEncoder;
import y.io.gml.ObjectEncoder;
import y.io.gml.ParserFactory;
import y.io.gml.XGMLTokenizer;
import y.view.Graph2D;

/**
 * Reads and writes a Graph2D as GML (and reads its XML form, XGML). With a HierarchyManager,
 * group and folder nodes, their contents and inter-edges are written and read as well.
 */
public class GMLIOHandler {
  public GMLIOHandler() {
  }

  /**
   * Reads the GML file at the URL (or file path) into the graph; relative image names
   * are resolved against it.
   */
  public void read(Graph2D graph, String url) throws IOException {
    URL u;
    try {
      // A string that is no URL, such as a plain path, is read as a file.
      u = new URL(url);
    } catch (MalformedURLException e) {
      u = new File(url).toURI().toURL();
    }
    // Set before parsing so that image names in the file can be resolved against it.
    graph.setURL(u);
    InputStream in = u.openStream();
    try {
      read(graph, in);
    } finally {
      in.close();
    }
  }

  /**
   * Reads GML text (UTF-8) into the graph.
   */
  public void read(Graph2D graph, InputStream in) throws IOException {
    read(graph, new InputStreamReader(in, "UTF-8"));
  }

  /**
   * Reads GML text into the graph.
   */
  public void read(Graph2D graph, Reader in) throws IOException {
    new GMLTokenizer(createRootParser(graph)).parse(in);
  }

  /**
   * Reads XGML, the XML form of GML, into the graph.
   */
  public void readXGML(Graph2D graph, InputStream in) throws IOException {
    new XGMLTokenizer(createRootParser(graph)).parse(new InputStreamReader(in, "UTF-8"));
  }

  private ItemParser createRootParser(Graph2D graph) {
    ParserFactory factory = new ParserFactory() {
      public ItemParser createGraphParser(Graph2D g, HierarchicGraphParser parent) {
        // The factory passes itself on, so the inner graphs of folder nodes get parsers from the
        // same factory at any depth. The parent is not used.
        return new HierarchicGraphParser(g, this);
      }
    };
    ItemParser root = new ItemParser();
    // Only the top-level "graph" section goes into the graph. Other top-level sections are
    // skipped, and top-level attributes such as Creator stay with the root parser.
    root.addChild("graph", factory.createGraphParser(graph, null));
    return root;
  }

  /**
   * Writes the graph as GML text (UTF-8).
   */
  public void write(Graph2D graph, OutputStream out) throws IOException {
    Writer w = new OutputStreamWriter(out, "UTF-8");
    // The stream is only flushed, not closed; the caller owns it.
    write(graph, w);
  }

  /**
   * Writes the graph as GML text.
   */
  public void write(Graph2D graph, Writer w) throws IOException {
    GMLEncoder enc = new GMLEncoder(w);
    HierarchicGraphEncoderFactory factory = new HierarchicGraphEncoderFactory() {
      public ObjectEncoder createGraphEncoder(HierarchicGraphObjectEncoder parent) {
        HierarchicGraphObjectEncoder hge = new HierarchicGraphObjectEncoder(parent);
        ObjectEncoder nodes = new HierarchyNodeObjectEncoder(new NodeObjectEncoder(), hge, this);
        hge.setGraphEncoder(new GraphObjectEncoder(nodes, new EdgeObjectEncoder(hge)));
        hge.setInterEdgeEncoder(new InterEdgeObjectEncoder());
        return hge;
      }
    };
    enc.addAttribute("Creator", "GMLIOHandler");
    enc.beginSection("graph");
    // The outermost graph has no parent encoder.
    factory.createGraphEncoder(null).encode(graph, enc);
    enc.endSection();
    enc.flush();
  }

  /**
   * Returns the colour of a string <code>#RRGGBB</code> or <code>#RRGGBBAA</code>; null if it is no colour.
   */
  public static Color decodeColor(String s) {
    // s must not be null.
    String hex = s.trim();
    if (hex.startsWith("#")) {
      hex = hex.substring(1);
    }
    try {
      if (hex.length() == 6) {
        // Six digits give an opaque colour.
        return new Color(Integer.parseInt(hex, 16));
      } else if (hex.length() == 8) {
        // Long is used because eight digits such as FF000080 exceed the int range. That value
        // gives red 255, green 0, blue 0, alpha 128.
        long v = Long.parseLong(hex, 16);
        return new Color((int) (v >> 24) & 0xff, (int) (v >> 16) & 0xff, (int) (v >> 8) & 0xff, (int) v & 0xff);
      }
    } catch (NumberFormatException nfe) {
      // no colour
    }
    return null;
  }

  /**
   * Returns the string of a colour that {@link #decodeColor(String)} reads: <code>#RRGGBB</code>,
   * with an alpha byte appended when the colour is not opaque.
   */
  public static String encodeColor(Color c) {
    String s = "#" + hex(c.getRed()) + hex(c.getGreen()) + hex(c.getBlue());
    return c.getAlpha() == 255 ? s : s + hex(c.getAlpha());
  }

  private static String hex(int v) {
    // Pads to two digits, so 10 gives "0A" and decodeColor always sees six or eight digits.
    return (v < 16 ? "0" : "") + Integer.toHexString(v).toUpperCase();
  }
}
