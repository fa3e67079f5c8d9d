/*
 * Builds a NodeRealizer from one parsed GML node graphics section. begin clears the previous
 * realizer and seeds defaults for type and position, while beginScope sends nested styleproperties
 * scopes to an inner parser that collects style values. end chooses the realizer kind in a fixed
 * order: an image first, then a custom configuration (group or plain generic), then a shape. It
 * then applies the colors, line type, size and center shared by every kind. The result is read
 * with getNodeRealizer or getItem after end has run.
 */
package y.io.gml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.geom.YInsets;
import y.io.GMLIOHandler;
import y.util.D;
import y.util.ObjectStringConversion;
import y.view.GenericNodeRealizer;
import y.view.ImageNodeRealizer;
import y.view.LineType;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;

public class NodeGraphicsParser extends ItemParser {
  /**
   * Maps a shape keyword to a ShapeNodeRealizer shape type; ellipse, oval and circle all map to
   * ELLIPSE.
   */
  private static Map shapeTypes;

  static {
    shapeTypes = new HashMap();
    shapeTypes.put("ellipse", Byte.valueOf(ShapeNodeRealizer.ELLIPSE));
    shapeTypes.put("oval", Byte.valueOf(ShapeNodeRealizer.ELLIPSE));
    shapeTypes.put("circle", Byte.valueOf(ShapeNodeRealizer.ELLIPSE));
    shapeTypes.put("rectangle", Byte.valueOf(ShapeNodeRealizer.RECT));
    shapeTypes.put("triangle", Byte.valueOf(ShapeNodeRealizer.TRIANGLE));
    shapeTypes.put("parallelogram", Byte.valueOf(ShapeNodeRealizer.PARALLELOGRAM));
    shapeTypes.put("hexagon", Byte.valueOf(ShapeNodeRealizer.HEXAGON));
    shapeTypes.put("diamond", Byte.valueOf(ShapeNodeRealizer.DIAMOND));
    shapeTypes.put("octagon", Byte.valueOf(ShapeNodeRealizer.OCTAGON));
    shapeTypes.put("roundrectangle", Byte.valueOf(ShapeNodeRealizer.ROUND_RECT));
    shapeTypes.put("rectangle3d", Byte.valueOf(ShapeNodeRealizer.RECT_3D));
    shapeTypes.put("trapezoid", Byte.valueOf(ShapeNodeRealizer.TRAPEZOID));
    shapeTypes.put("trapezoid2", Byte.valueOf(ShapeNodeRealizer.TRAPEZOID_2));
  }

  /**
   * A new parser is created for each styleproperties scope, and end sets this field to null after
   * applying it to a generic realizer.
   */
  private StylePropertyParser styleProperties;
  /**
   * When w or h is absent, this value supplies that dimension; when it is null, the realizer keeps
   * its own size.
   */
  Double defaultSize;
  private NodeRealizer realizer;
  /**
   * Relative image specs are resolved against this base URL.
   */
  private URL baseUrl;

  public NodeGraphicsParser(URL url) {
    baseUrl = url;
  }

  /**
   * The child parser is registered before the superclass handles the scope.
   */
  public void beginScope(String name) {
    if ("styleproperties".equals(name)) {
      styleProperties = new StylePropertyParser();
      addChild(name, styleProperties);
    }
    super.beginScope(name);
  }

  /**
   * Seeds defaults for a section that leaves out type, x or y: a rectangle at (100, 100).
   */
  public void begin() {
    super.begin();
    realizer = null;
    addAttribute("type", "rectangle");
    addAttribute("x", new Double(100));
    addAttribute("y", new Double(100));
  }

  /**
   * An image attribute takes precedence over customconfiguration, which takes precedence over a
   * plain shape.
   */
  public void end() {
    if (attributes.get("image") != null) {
      ImageNodeRealizer impl = new ImageNodeRealizer();
      // The image is sized to its own dimensions here; w or h given later in this method replace
      // that size.
      impl.setImageURL(getURL(getString("image"), baseUrl));
      impl.setToImageSize();
      if (attributes.containsKey("alphaImage")) {
        impl.setAlphaImageUsed(getBoolean("alphaImage"));
      }
      realizer = impl;
    } else if (attributes.containsKey("customconfiguration")) {
      String configuration = getString("customconfiguration");
      GenericNodeRealizer grimpl;
      // A group realizer is built only when group is true and the configuration is non-null;
      // otherwise a plain generic realizer is built.
      if (getBoolean("group") && (configuration != null)) {
        GenericGroupNodeRealizer gimpl = new GenericGroupNodeRealizer();
        gimpl.setAutoResize(false); // auto resizing stays off while the group is configured
        gimpl.setConfiguration(configuration);
        grimpl = gimpl;
        // The closed state, closed size and both inset sets all come from the attributes.
        gimpl.setGroupClosed(getBoolean("closed"));
        gimpl.setClosedHeight(getDouble("closedHeight"));
        gimpl.setClosedWidth(getDouble("closedWidth"));
        gimpl.setBorderInsets(new YInsets(
            getDouble("borderInsetTop"),
            getDouble("borderInsetLeft"),
            getDouble("borderInsetBottom"),
            getDouble("borderInsetRight")));
        gimpl.setMinimalInsets(new YInsets(
            getDouble("minimalInsetTop"),
            getDouble("minimalInsetLeft"),
            getDouble("minimalInsetBottom"),
            getDouble("minimalInsetRight")));
        // Auto resize is restored from the attribute only after the insets and closed size have
        // been set.
        gimpl.setAutoResize(getBoolean("autoResize"));
      } else {
        grimpl = new GenericNodeRealizer();
        grimpl.setConfiguration(configuration);
      }
      if (attributes.containsKey("userdata") && attributes.containsKey("userdataclass")) {
        final String serializedObject = getString("userdata");
        final String className = getString("userdataclass");
        try {
          final java.lang.Class userDataClass = java.lang.Class.forName(className);
          final Object userData = ObjectStringConversion.getInstance().convertToObject(serializedObject, userDataClass);
          grimpl.setUserData(userData);
        } catch(Exception exception) {
          D.bug("Could not parse userdata "+serializedObject+" ["+className+"] "+exception);
        } catch (LinkageError err) {
          D.bug("Could not parse userdata "+serializedObject+" ["+className+"] "+err);
        }
      }
      // Collected style properties are applied only to generic realizers.
      if (styleProperties != null) {
        styleProperties.applyStyleProperties(grimpl);
        styleProperties = null;
      }
      realizer = grimpl;
    } else {
      ShapeNodeRealizer impl2 = new ShapeNodeRealizer();
      final String string = getString("type");
      // A type keyword missing from shapeTypes falls back to ELLIPSE; a missing type is already
      // covered by the rectangle default from begin.
      Byte shapeType = (Byte) (shapeTypes.get(string));
      if (shapeType == null) {
        shapeType = Byte.valueOf(ShapeNodeRealizer.ELLIPSE);
      }
      impl2.setShapeType(shapeType);
      String val = getString("dropShadowColor");
      if (!"".equals(val)) {
        impl2.setDropShadowColor(GMLIOHandler.decodeColor(val));
      }
      if (attributes.containsKey("dropShadowOffsetX")) {
        // Shadow offsets are narrowed to a byte, so 300 wraps to 44.
        impl2.setDropShadowOffsetX((byte) getInt("dropShadowOffsetX"));
      }
      if (attributes.containsKey("dropShadowOffsetY")) {
        impl2.setDropShadowOffsetY((byte) getInt("dropShadowOffsetY"));
      }
      realizer = impl2;
    }

    // These colors apply to every realizer kind. A hasFill or hasOutline value of false then
    // clears the color, overriding any fill or outline given in the same section.
    if (realizer != null) {
      String str = getString("fill");
      if (!"".equals(str)) {
        realizer.setFillColor(GMLIOHandler.decodeColor(str));
      }
      str = getString("fill2");
      if (!"".equals(str)) {
        realizer.setFillColor2(GMLIOHandler.decodeColor(str));
      }
      str = getString("outline");
      if (!"".equals(str)) {
        realizer.setLineColor(GMLIOHandler.decodeColor(str));
      }
      if (attributes.containsKey("hasFill") && !getBoolean("hasFill")) {
        realizer.setFillColor(null);
      }
      if (attributes.containsKey("hasOutline") && !getBoolean("hasOutline")) {
        realizer.setLineColor(null);
      }
    }
    // The width attribute takes precedence over outlineWidth; when neither is present, the line
    // width is 1.
    int width = 1;
    if (attributes.containsKey("width")) {
      width = getInt("width");
    } else if (attributes.containsKey("outlineWidth")) {
      width = getInt("outlineWidth");
    }
    if (attributes.containsKey("outlineStyle")) {
      // The outline style keyword is decoded by EdgeGraphicsParser, so nodes and edges share the
      // same style vocabulary.
      realizer.setLineType(LineType.getLineType(width, EdgeGraphicsParser.decodeLineStyle(getString("outlineStyle"))));
    } else {
      realizer.setLineType(LineType.getLineType(width, LineType.LINE_STYLE));
    }
    // w and h are each read only when present; otherwise defaultSize, if it is set, is used for
    // that dimension.
    if (attributes.get("w") != null) {
      realizer.setWidth(getDouble("w", 100));
    } else if (defaultSize != null) {
      realizer.setWidth(defaultSize);
    }
    if (attributes.get("h") != null) {
      realizer.setHeight(getDouble("h", 100));
    } else if (defaultSize != null) {
      realizer.setHeight(defaultSize);
    }

    // The center is set after width and height so that x and y mark the center of the final size.
    realizer.setCenter(getDouble("x", 0), getDouble("y", 0));
  }

  /**
   * Tries spec as an absolute URL first, then relative to base, and returns null when both
   * attempts are malformed.
   */
  protected URL getURL(String spec, URL base) {
    try {
      return new URL(spec);
    } catch (MalformedURLException e) {
      try {
        return new URL(base, spec);
      } catch (MalformedURLException ee) {
        return null;
      }
    }
  }

  public NodeRealizer getNodeRealizer() {
    return realizer;
  }

  public Object getItem() {
    return realizer;
  }

  /**
   * shapeName is expected to be one of the shapeTypes keys.
   */
  public static byte getShape(String shapeName) {
    return ((Byte) (shapeTypes.get(shapeName))).byteValue();
  }


  // collects style properties and passes them to a GenericNodeRealizer
  private static class StylePropertyParser extends ItemParser {
    /**
     * Maps a property name to its decoded value; a later entry with the same name replaces the
     * earlier one.
     */
    private Map properties = new HashMap();

    /**
     * Every nested scope gets a plain ItemParser that collects the name and value fields of one
     * property.
     */
    public void beginScope(String name) {
      super.addChild(name, new ItemParser());
      super.beginScope(name);
    }

    /**
     * A non-empty binaryValue takes precedence and is decoded by ExternalizableStringConverter.
     * Otherwise value is converted to the class named by valueClass, and with no valueClass the
     * name maps to null. If that class cannot be found, the stack trace goes to System.err and
     * nothing is stored.
     */
    public void childFinished(ItemParser val) {
      super.childFinished(val);
      String name = val.getString("name");
      String value = val.getString("binaryValue");
      if (value.length() > 0) {
        Object o = ExternalizableStringConverter.getInstance().convertToObject(value);
        properties.put(name, o);
        return;
      }
      value = val.getString("valueClass");
      String value2 = val.getString("value");
      if (value.length() > 0) {
        try {
          properties.put(name, ObjectStringConversion.getInstance().convertToObject(value2, java.lang.Class.forName(value)));
        } catch (ClassNotFoundException e) {
          e.printStackTrace(System.err);
        }
      } else {
        properties.put(name, null);
      }
    }

    /**
     * Copies every collected property onto the realizer and then clears the map so the next use
     * starts empty.
     */
    public void applyStyleProperties(GenericNodeRealizer r) {
      for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        r.setStyleProperty((String) entry.getKey(), entry.getValue());
      }
      properties.clear();
    }
  }
}
