/*
 * Turns one graph node into GML output: encode writes the node's id, opens a graphics section
 * filled from its realizer, closes it, then appends one LabelGraphics section per label through
 * encodeLabel. The realizer kind is chosen by a single if/else chain (image, then generic with
 * group and style-property data, then shape), so at most one kind-specific block is written. Fill,
 * outline and border insets follow for every realizer. encodeLabel is package-visible and serves
 * edge labels too, turning model and position bytes back into names through the maps of
 * LabelGraphicsParser and name. Attributes reach the GMLEncoder in call order, so the nesting
 * follows the beginSection/endSection pairs here.
 */
package y.io.gml;

import java.awt.Color;
import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import y.base.Node;
import y.geom.YInsets;
import y.io.GMLIOHandler;
import y.view.EdgeLabel;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.ImageNodeRealizer;
import y.view.LineType;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.YLabel;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.GroupNodeRealizer;

/**
 * Writes a node of a Graph2D: its <code>id</code> (the node index), a <code>graphics</code>
 * section with the realizer (with the border insets of group realizers, the style properties and
 * plain user data of generic realizers) and one <code>LabelGraphics</code> section per label, in the keys
 * NodeGraphicsParser and LabelGraphicsParser read.
 */
public class NodeObjectEncoder implements ObjectEncoder {
  /**
   * Indexed by the shape type byte of a ShapeNodeRealizer: type 2 writes "ellipse", while a
   * negative type or one of 11 or more is written as "rectangle".
   */
  private static final String[] SHAPES = {"rectangle", "roundrectangle", "ellipse", "parallelogram",
      "hexagon", "triangle", "rectangle3d", "octagon", "diamond", "trapezoid", "trapezoid2"};

  public void encode(Object o, GMLEncoder out) throws IOException {
    // The object must be a Node of a Graph2D; otherwise these casts throw ClassCastException.
    Node n = (Node) o;
    NodeRealizer r = ((Graph2D) n.getGraph()).getRealizer(n);
    // A proxy whose delegate is null is written as the proxy itself.
    if (r instanceof ProxyShapeNodeRealizer && ((ProxyShapeNodeRealizer) r).getRealizerDelegate() != null) {
      // a proxy shows its delegate: write the delegate's kind and look
      r = ((ProxyShapeNodeRealizer) r).getRealizerDelegate();
    }
    // The id is the node's current index, so ids differ within the graph at write time; NodeParser
    // stores each created node under this raw value in id2Node.
    out.addAttribute("id", n.index());
    out.beginSection("graphics");
    // Position is written as the center point, not the top-left corner.
    out.addAttribute("x", r.getCenterX());
    out.addAttribute("y", r.getCenterY());
    out.addAttribute("w", r.getWidth());
    out.addAttribute("h", r.getHeight());
    // An image realizer with a URL wins over the later branches; one with a null URL falls through
    // to them.
    if (r instanceof ImageNodeRealizer && ((ImageNodeRealizer) r).getImageURL() != null) {
      out.addAttribute("image", ((ImageNodeRealizer) r).getImageURL().toString());
      out.addAttribute("alphaImage", ((ImageNodeRealizer) r).isAlphaImageUsed());
    } else if (r instanceof GenericNodeRealizer && ((GenericNodeRealizer) r).getConfiguration() != null) {
      // A generic realizer is written by its configuration name; without a configuration the shape
      // branch is tried instead.
      out.addAttribute("customconfiguration", ((GenericNodeRealizer) r).getConfiguration());
      GenericNodeRealizer gnr = (GenericNodeRealizer) r;
      // Group data is checked inside the generic branch, so it is written only for a generic group
      // realizer that has a configuration.
      if (r instanceof GenericGroupNodeRealizer) {
        GenericGroupNodeRealizer g = (GenericGroupNodeRealizer) r;
        out.addAttribute("group", true);
        out.addAttribute("closed", g.isGroupClosed());
        out.addAttribute("closedWidth", g.getClosedWidth());
        out.addAttribute("closedHeight", g.getClosedHeight());
        // insets writes borderInsetTop, borderInsetLeft, borderInsetBottom and borderInsetRight;
        // null insets write nothing.
        insets(out, "borderInset", g.getBorderInsets());
        insets(out, "minimalInset", g.getMinimalInsets());
        out.addAttribute("autoResize", g.isAutoResize());
      }
      // Only String, Number, Boolean or Character user data is written (null is not), and its
      // class name goes with the text so the value can be rebuilt as the same type.
      if (isPlainValue(gnr.getUserData())) {
        out.addAttribute("userdata", gnr.getUserData().toString());
        out.addAttribute("userdataclass", gnr.getUserData().getClass().getName());
      }
      // The styleproperties section is opened only when there is at least one key, so an empty
      // section is never written; the loop fetches a fresh iterator because this check consumes
      // none.
      if (gnr.getStylePropertyKeys().hasNext()) {
        out.beginSection("styleproperties");
        for (Iterator it = gnr.getStylePropertyKeys(); it.hasNext();) {
          String key = (String) it.next();
          Object value = gnr.getStyleProperty(key);
          out.beginSection("property");
          out.addAttribute("name", key);
          // Externalizable values are tested first and written as binaryValue text, even when they
          // would also count as plain.
          if (value instanceof Externalizable) {
            out.addAttribute("binaryValue", ExternalizableStringConverter.getInstance().convertToString(value));
          } else if (isPlainValue(value)) {
            out.addAttribute("valueClass", value.getClass().getName());
            out.addAttribute("value", value.toString());
          }
          out.endSection();
        }
        out.endSection();
      }
    } else if (r instanceof ShapeNodeRealizer) {
      ShapeNodeRealizer s = (ShapeNodeRealizer) r;
      byte type = s.getShapeType();
      out.addAttribute("type", type >= 0 && type < SHAPES.length ? SHAPES[type] : "rectangle");
      // Offsets are written only together with a non-null shadow color.
      if (s.getDropShadowColor() != null) {
        out.addAttribute("dropShadowColor", GMLIOHandler.encodeColor(s.getDropShadowColor()));
        out.addAttribute("dropShadowOffsetX", s.getDropShadowOffsetX());
        out.addAttribute("dropShadowOffsetY", s.getDropShadowOffsetY());
      }
    }
    // A missing fill is recorded as hasFill false rather than left out; the outline below follows
    // the same rule with hasOutline.
    if (r.getFillColor() != null) {
      out.addAttribute("fill", GMLIOHandler.encodeColor(r.getFillColor()));
    } else {
      out.addAttribute("hasFill", false);
    }
    if (r.getFillColor2() != null) {
      out.addAttribute("fill2", GMLIOHandler.encodeColor(r.getFillColor2()));
    }
    if (r.getLineColor() != null) {
      out.addAttribute("outline", GMLIOHandler.encodeColor(r.getLineColor()));
    } else {
      out.addAttribute("hasOutline", false);
    }
    LineType lt = r.getLineType();
    if (lt != null) {
      // The width is truncated to an int, so a line width of 2.7 is written as 2.
      out.addAttribute("outlineWidth", (int) lt.getLineWidth());
      out.addAttribute("outlineStyle", EdgeGraphicsParser.encodeLineStyle(lt.getLineStyle()));
    }
    // r already holds any non-null delegate, so gr differs from r only for a proxy whose delegate
    // is null; gr is then null and no border insets or considerLabels are written.
    NodeRealizer gr = r instanceof ProxyShapeNodeRealizer ? ((ProxyShapeNodeRealizer) r).getRealizerDelegate() : r;
    YInsets insets = null;
    if (gr instanceof GroupNodeRealizer) {
      insets = ((GroupNodeRealizer) gr).getBorderInsets();
    } else if (gr instanceof GenericGroupNodeRealizer) {
      insets = ((GenericGroupNodeRealizer) gr).getBorderInsets();
    }
    if (insets != null) {
      // For a generic group these keys are written in addition to the borderInset keys above.
      out.addAttribute("topBorderInset", insets.top);
      out.addAttribute("leftBorderInset", insets.left);
      out.addAttribute("bottomBorderInset", insets.bottom);
      out.addAttribute("rightBorderInset", insets.right);
    }
    if (gr instanceof GroupNodeRealizer && ((GroupNodeRealizer) gr).isConsiderNodeLabelSize()) {
      out.addAttribute("considerLabels", true);
    }
    // graphics is closed before the labels, so each LabelGraphics section sits beside it inside
    // the node's section.
    out.endSection();
    for (int i = 0; i < r.labelCount(); i++) {
      encodeLabel(r.getLabel(i), out);
    }
  }

  /**
   * Writes a <code>LabelGraphics</code> section of a node or edge label.
   */
  static void encodeLabel(YLabel label, GMLEncoder out) throws IOException {
    // Opens and closes its own section inside whatever section the caller has open.
    out.beginSection("LabelGraphics");
    // A null text is written as an empty string, so the key is always present.
    out.addAttribute("text", label.getText() == null ? "" : label.getText());
    Font f = label.getFont();
    if (f != null) {
      out.addAttribute("fontSize", f.getSize());
      // Masking the style bits keeps the index within 0..3: Font.BOLD (1) plus Font.ITALIC (2)
      // gives 3, "bolditalic".
      out.addAttribute("fontStyle", FONT_STYLES[f.getStyle() & 3]);
      out.addAttribute("fontName", f.getName());
    }
    // Each of the three colors is written only when it is non-null.
    putColor(out, "color", label.getTextColor());
    putColor(out, "fill", label.getBackgroundColor());
    putColor(out, "outline", label.getLineColor());
    // Every alignment other than ALIGN_LEFT or ALIGN_RIGHT is written as "center".
    out.addAttribute("alignment", label.getAlignment() == YLabel.ALIGN_LEFT ? "left" : label.getAlignment() == YLabel.ALIGN_RIGHT ? "right" : "center");
    // Rotation, invisibility and underlining are written only when they are non-zero, false and
    // true respectively.
    if (label.getRotationAngle() != 0) {
      out.addAttribute("rotationAngle", label.getRotationAngle());
    }
    if (!label.isVisible()) {
      out.addAttribute("visible", false);
    }
    if (label.getConfiguration() != null) {
      out.addAttribute("configuration", label.getConfiguration());
    }
    if (label.isUnderlinedTextEnabled()) {
      out.addAttribute("underlineText", true);
    }
    byte asp = label.getAutoSizePolicy();
    // Only policies 1 to 4 are written, named from AUTO_SIZE_POLICIES; policy 0 or any other byte
    // leaves the key out.
    if (asp >= 1 && asp <= 4) {
      out.addAttribute("autoSizePolicy", AUTO_SIZE_POLICIES[asp]);
    }
    // Content size is written only for policy 4, which the table names "none".
    if (asp == 4) {
      out.addAttribute("contentWidth", label.getContentWidth());
      out.addAttribute("contentHeight", label.getContentHeight());
    }
    if (isPlainValue(label.getUserData())) {
      out.addAttribute("userdata", label.getUserData().toString());
      out.addAttribute("userdataclass", label.getUserData().getClass().getName());
    }
    byte htp = label.getHorizontalTextPosition();
    // Bytes 8, 16, 32 and 64 map to the four named positions; every other value is written as
    // "center".
    out.addAttribute("horizontalTextPosition", htp == 8 ? "left" : htp == 16 ? "right" : htp == 32 ? "left_aligned"
        : htp == 64 ? "right_aligned" : "center");
    byte vtp = label.getVerticalTextPosition();
    // Only 1 and 2 are mapped by name; any other byte is written as "bottom".
    out.addAttribute("verticalTextPosition", vtp == 1 ? "top" : vtp == 2 ? "center" : "bottom");
    out.addAttribute("iconTextGap", label.getIconTextGap());
    if (label instanceof NodeLabel) {
      // The position byte is looked up in both the internal and external maps; the model decides
      // which name is used, and a lookup with no match gives null.
      String model = name(LabelGraphicsParser.nodeLabelModelMap, label.getModel());
      String internal = name(LabelGraphicsParser.internalNodeLabelPosMap, label.getPosition());
      String external = name(LabelGraphicsParser.externalNodeLabelPosMap, label.getPosition());
      // An internal label with a known position writes only its anchor, without a model key.
      if (label.getModel() == NodeLabel.INTERNAL && internal != null) {
        out.addAttribute("anchor", internal);
      } else {
        if (model != null) {
          out.addAttribute("model", model);
        }
        // Free labels get no anchor; their absolute coordinates are written below instead.
        if (external != null && label.getModel() != NodeLabel.FREE) {
          out.addAttribute("anchor", external);
        }
      }
      NodeRealizer r = ((NodeLabel) label).getRealizer();
      if (label.getModel() == NodeLabel.FREE && r != null) {
        // The offset is relative to the realizer's top-left corner: a realizer at x 100 with label
        // offset 10 writes x 110.
        out.addAttribute("x", r.getX() + label.getOffsetX());
        out.addAttribute("y", r.getY() + label.getOffsetY());
      }
      // borderDistance is written only when it is non-zero.
      if (((NodeLabel) label).getDistance() != 0) {
        out.addAttribute("borderDistance", ((NodeLabel) label).getDistance());
      }
    } else if (label instanceof EdgeLabel) {
      String model = name(LabelGraphicsParser.edgeLabelModelMap, label.getModel());
      String pos = name(LabelGraphicsParser.edgeLabelPosMap, label.getPosition());
      if (model != null) {
        out.addAttribute("model", model);
      }
      // Free edge labels skip position and get the top-left of their box instead, provided the
      // label has a realizer.
      if (pos != null && label.getModel() != EdgeLabel.FREE) {
        out.addAttribute("position", pos);
      }
      if (label.getModel() == EdgeLabel.FREE && ((EdgeLabel) label).getRealizer() != null) {
        out.addAttribute("x", label.getBox().getX());
        out.addAttribute("y", label.getBox().getY());
      }
    }
    out.endSection();
  }

  /** Whether the value is written as text that ObjectStringConversion turns back into it. */
  private static boolean isPlainValue(Object o) {
    // null fails every instanceof test, so null values count as not plain.
    return o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character;
  }

  private static void insets(GMLEncoder out, String prefix, YInsets i) throws IOException {
    // The prefix forms the keys, so "minimalInset" yields minimalInsetTop through
    // minimalInsetRight; null insets write nothing.
    if (i != null) {
      out.addAttribute(prefix + "Top", i.top);
      out.addAttribute(prefix + "Left", i.left);
      out.addAttribute(prefix + "Bottom", i.bottom);
      out.addAttribute(prefix + "Right", i.right);
    }
  }

  /**
   * Indexed by the auto-size policy byte; encodeLabel reads only indices 1 to 4, never "content"
   * at index 0.
   */
  private static final String[] AUTO_SIZE_POLICIES = {"content", "node_width", "node_height", "node_size", "none"};

  /**
   * Indexed by the AWT style bits masked to 0..3.
   */
  private static final String[] FONT_STYLES = {"plain", "bold", "italic", "bolditalic"};

  private static void putColor(GMLEncoder out, String key, Color c) throws IOException {
    // A null color leaves the key out entirely.
    if (c != null) {
      out.addAttribute(key, GMLIOHandler.encodeColor(c));
    }
  }

  /** Returns the key under which the map holds the byte value, or null. */
  private static String name(Map map, byte value) {
    // Linear scan: if several keys hold the value, the first in the map's iteration order wins.
    // Every value must be a Byte, or the cast throws ClassCastException.
    for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (((Byte) e.getValue()).byteValue() == value) {
        return (String) e.getKey();
      }
    }
    return null;
  }
}
