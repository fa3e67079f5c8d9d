package y.io.graphml.graph2d;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import y.geom.YInsets;
import y.geom.YPoint;
import y.io.GMLIOHandler;
import y.io.gml.EdgeGraphicsParser;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.XmlWriter;
import y.view.EdgeLabel;
import y.view.LineType;
import y.view.NodeLabel;
import y.view.YLabel;

/**
 * Helpers shared by the realizer and label serializers.
 */
public class GraphicsSerializationToolkit {
  /** The namespace of the graphics elements. */
  public static final String NS = "http://www.graphtools.example/xml/graphml";
  /** The prefix of the graphics elements. */
  public static final String PREFIX = "y";

  private GraphicsSerializationToolkit() {
  }

  /** Returns true only if the deserialization property is Boolean.TRUE. */
  public static boolean getBooleanDeserializationProperty(GraphMLParseContext ctx, String key) {
    // Any other value, including null or the string "true", gives false.
    return Boolean.TRUE.equals(ctx.getDeserializationProperty(key));
  }

  /** Returns true only if the serialization property is Boolean.TRUE. */
  public static boolean getBooleanSerializationProperty(GraphMLWriteContext ctx, String key) {
    return Boolean.TRUE.equals(ctx.getSerializationProperty(key));
  }

  /** Returns the colour string of a colour, or null. */
  static String color(Color c) {
    return c == null ? null : GMLIOHandler.encodeColor(c);
  }

  /** Returns the colour of an attribute, or null when it is absent or no colour. */
  static Color color(Element e, String name) {
    // A missing attribute is an empty string and maps to null. Nothing is decoded for it.
    String s = e.getAttribute(name);
    return s.length() == 0 ? null : GMLIOHandler.decodeColor(s);
  }

  /** Writes insets as an element with top, left, bottom and right; null writes nothing. */
  static void writeInsets(YInsets i, String name, XmlWriter w) {
    // Null insets write no element, and readInsets then returns null.
    if (i != null) {
      w.writeStartElement(PREFIX, name, NS).writeAttribute("top", Double.toString(i.top))
          .writeAttribute("left", Double.toString(i.left)).writeAttribute("bottom", Double.toString(i.bottom))
          .writeAttribute("right", Double.toString(i.right)).writeEndElement();
    }
  }

  /** Returns the insets of the named child element, or null when it is absent. */
  static YInsets readInsets(Node parent, String name) {
    Element e = child(parent, name);
    // Missing sides default to 0. For example, top="2" alone gives insets of 2, 0, 0, 0.
    return e == null ? null : new YInsets(getDouble(e, "top", 0), getDouble(e, "left", 0),
        getDouble(e, "bottom", 0), getDouble(e, "right", 0));
  }

  /** Returns the double value of an attribute, or the default. */
  static double getDouble(Element e, String name, double dflt) {
    String s = e.getAttribute(name);
    // Empty or unparsable text gives the default. For example, "1.5" gives 1.5 and "abc" gives
    // dflt.
    if (s.length() == 0) {
      return dflt;
    }
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException nfe) {
      return dflt;
    }
  }

  /** Returns the direct child elements with the local name in the graphics namespace. */
  static List children(Node parent, String localName) {
    List result = new ArrayList();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Only elements in the graphics namespace count, and a null localName matches all of them.
      // Text and comment nodes are skipped.
      if (n.getNodeType() == Node.ELEMENT_NODE && NS.equals(n.getNamespaceURI())
          && (localName == null || localName.equals(n.getLocalName()))) {
        result.add(n);
      }
    }
    return result;
  }

  /** Returns the first direct child element with the local name, or null. */
  static Element child(Node parent, String localName) {
    // Only the first match is used, and later ones are ignored.
    List l = children(parent, localName);
    return l.isEmpty() ? null : (Element) l.get(0);
  }

  /** Writes the <code>type</code> and <code>width</code> attributes of a line type. */
  static void writeLineType(LineType lt, XmlWriter w) {
    if (lt != null) {
      w.writeAttribute("type", EdgeGraphicsParser.encodeLineStyle(lt.getLineStyle()));
      // The width is cut to an int. For example, 2.7 is written as 2.
      w.writeAttribute("width", Integer.toString((int) lt.getLineWidth()));
    }
  }

  /** Returns the line type of the <code>type</code> and <code>width</code> attributes, or null. */
  static LineType readLineType(Element e) {
    // With both attributes missing there is no line type. With only type present, the width
    // defaults to 1.
    if (e.getAttribute("width").length() == 0 && e.getAttribute("type").length() == 0) {
      return null;
    }
    return LineType.getLineType((int) getDouble(e, "width", 1), EdgeGraphicsParser.decodeLineStyle(e.getAttribute("type")));
  }

  /** Writes a label as an element with the text as content. */
  static void writeLabel(YLabel l, String name, XmlWriter w) {
    // The label becomes one element. Its attributes carry the settings and its text content
    // carries the label text.
    w.writeStartElement(PREFIX, name, NS);
    w.writeAttribute("visible", String.valueOf(l.isVisible()));
    w.writeAttribute("alignment", Byte.toString(l.getAlignment()));
    if (l.getFont() != null) {
      w.writeAttribute("fontFamily", l.getFont().getName());
      w.writeAttribute("fontSize", Integer.toString(l.getFont().getSize()));
      w.writeAttribute("fontStyle", Integer.toString(l.getFont().getStyle()));
    }
    if (l.getTextColor() != null) {
      w.writeAttribute("textColor", color(l.getTextColor()));
    }
    if (l.getBackgroundColor() != null) {
      w.writeAttribute("backgroundColor", color(l.getBackgroundColor()));
    }
    if (l.getLineColor() != null) {
      w.writeAttribute("lineColor", color(l.getLineColor()));
    }
    w.writeAttribute("model", Byte.toString(l.getModel()));
    w.writeAttribute("position", Byte.toString(l.getPosition()));
    w.writeAttribute("rotationAngle", Double.toString(l.getRotationAngle()));
    if (l.getConfiguration() != null) {
      w.writeAttribute("configuration", l.getConfiguration());
    }
    w.writeAttribute("underlinedText", String.valueOf(l.isUnderlinedTextEnabled()));
    w.writeAttribute("horizontalTextPosition", Byte.toString(l.getHorizontalTextPosition()));
    w.writeAttribute("verticalTextPosition", Byte.toString(l.getVerticalTextPosition()));
    w.writeAttribute("iconTextGap", Byte.toString(l.getIconTextGap()));
    w.writeAttribute("autoSizePolicy", Byte.toString(l.getAutoSizePolicy()));
    // The content size is written only when the policy is 4. parseLabel, however, reads it
    // whenever contentWidth is present.
    if (l.getAutoSizePolicy() == 4) {
      w.writeAttribute("contentWidth", Double.toString(l.getContentWidth()));
      w.writeAttribute("contentHeight", Double.toString(l.getContentHeight()));
    }
    if (l instanceof NodeLabel) {
      w.writeAttribute("distance", Double.toString(((NodeLabel) l).getDistance()));
      // Offsets are written only for the FREE model. For an edge label they come from the model
      // parameter, which is cast to YPoint.
      if (l.getModel() == NodeLabel.FREE) {
        w.writeAttribute("offsetX", Double.toString(l.getOffsetX()));
        w.writeAttribute("offsetY", Double.toString(l.getOffsetY()));
      }
    } else if (l instanceof EdgeLabel) {
      w.writeAttribute("distance", Double.toString(((EdgeLabel) l).getDistance()));
      if (l.getModel() == EdgeLabel.FREE) {
        YPoint p = (YPoint) ((EdgeLabel) l).getModelParameter();
        w.writeAttribute("offsetX", Double.toString(p.getX()));
        w.writeAttribute("offsetY", Double.toString(p.getY()));
      }
    }
    // A null text is written as empty content, so it reads back as an empty string, not null.
    w.writeText(l.getText() == null ? "" : l.getText());
    w.writeEndElement();
  }

  /** Reads a label element written by {@link #writeLabel(YLabel, String, XmlWriter)}. */
  static void parseLabel(YLabel l, Element e) {
    // Missing attributes mostly keep the label's current values. The colours, rotation and
    // underline are always set, however: to null, 0 and false when absent.
    l.setText(e.getTextContent());
    if (e.getAttribute("visible").length() > 0) {
      l.setVisible(Boolean.valueOf(e.getAttribute("visible")).booleanValue());
    }
    if (e.getAttribute("alignment").length() > 0) {
      // Numbers are parsed as doubles and then cast. For example, "3" gives 3 and "2.9" gives 2.
      l.setAlignment((byte) getDouble(e, "alignment", 1));
    }
    if (e.getAttribute("fontFamily").length() > 0) {
      l.setFontName(e.getAttribute("fontFamily"));
    }
    if (e.getAttribute("fontSize").length() > 0) {
      l.setFontSize((int) getDouble(e, "fontSize", 12));
    }
    if (e.getAttribute("fontStyle").length() > 0) {
      l.setFontStyle((int) getDouble(e, "fontStyle", 0));
    }
    l.setTextColor(color(e, "textColor"));
    l.setBackgroundColor(color(e, "backgroundColor"));
    l.setLineColor(color(e, "lineColor"));
    if (e.getAttribute("model").length() > 0) {
      l.setModel((byte) getDouble(e, "model", 0));
    }
    if (e.getAttribute("position").length() > 0) {
      l.setPosition((byte) getDouble(e, "position", 0));
    }
    l.setRotationAngle(getDouble(e, "rotationAngle", 0));
    if (e.getAttribute("configuration").length() > 0) {
      l.setConfiguration(e.getAttribute("configuration"));
    }
    l.setUnderlinedTextEnabled(Boolean.valueOf(e.getAttribute("underlinedText")).booleanValue());
    // Missing or unparsable values here fall back to the label's current value.
    l.setHorizontalTextPosition((byte) getDouble(e, "horizontalTextPosition", l.getHorizontalTextPosition()));
    l.setVerticalTextPosition((byte) getDouble(e, "verticalTextPosition", l.getVerticalTextPosition()));
    l.setIconTextGap((byte) getDouble(e, "iconTextGap", l.getIconTextGap()));
    l.setAutoSizePolicy((byte) getDouble(e, "autoSizePolicy", l.getAutoSizePolicy()));
    if (e.getAttribute("contentWidth").length() > 0) {
      // If only contentWidth is present, contentHeight defaults to 0.
      l.setContentSize(getDouble(e, "contentWidth", 0), getDouble(e, "contentHeight", 0));
    }
    if (l instanceof NodeLabel) {
      ((NodeLabel) l).setDistance(getDouble(e, "distance", ((NodeLabel) l).getDistance()));
      // Offsets are applied whenever offsetX is present, whatever the model. A missing offsetY
      // becomes 0.
      if (e.getAttribute("offsetX").length() > 0) {
        ((NodeLabel) l).setOffset(getDouble(e, "offsetX", 0), getDouble(e, "offsetY", 0));
      }
    } else if (l instanceof EdgeLabel) {
      ((EdgeLabel) l).setDistance(getDouble(e, "distance", ((EdgeLabel) l).getDistance()));
      if (e.getAttribute("offsetX").length() > 0) {
        ((EdgeLabel) l).setModelParameter(new YPoint(getDouble(e, "offsetX", 0), getDouble(e, "offsetY", 0)));
      }
    }
  }

  /** Returns the class of the name, or null if this library has no such class. */
  static Class classOrNull(String name) {
    try {
      // Class.forName also initialises the class. Only ClassNotFoundException maps to null, and
      // other errors propagate.
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
