/*
 * Holds a table's fill colour, line colour and line type, and converts them to and from a GraphML
 * SimpleStyle element. The serializer writes one attribute for each non-null value, and writes the
 * line type as a style plus a whole-number width. The deserializer reverses this and turns each
 * absent attribute back into null.
 */
package y.view.tabular;

import java.awt.Color;

import org.w3c.dom.Element;

import y.io.GMLIOHandler;
import y.io.gml.EdgeGraphicsParser;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;
import y.view.LineType;

/**
 * The visual style of tables: fill colour, line colour and line type. Its GraphML serialisation
 * handlers are nested in this class.
 */
public class TableStyle {
  /**
   * Both handlers use this namespace, so the writer and the reader must stay on the same value.
   */
  static final String NS = "http://www.graphtools.example/xml/graphml";

  private Color fillColor;
  private Color lineColor;
  private LineType lineType;

  public TableStyle(Color fillColor, Color lineColor, LineType lineType) {
    this.fillColor = fillColor;
    this.lineColor = lineColor;
    this.lineType = lineType;
  }

  /**
   * Writes a TableStyle as a GraphML <code>SimpleStyle</code> element.
   */
  public static class SimpleStyleSerializer implements SerializationHandler {
    public void onHandleSerialization(SerializationEvent ev) {
      if (ev.getItem() instanceof TableStyle) {
        TableStyle s = (TableStyle) ev.getItem();
        XmlWriter w = ev.getWriter();
        w.writeStartElement("y", "SimpleStyle", NS);
        if (s.fillColor != null) {
          w.writeAttribute("fillColor", GMLIOHandler.encodeColor(s.fillColor));
        }
        if (s.lineColor != null) {
          w.writeAttribute("lineColor", GMLIOHandler.encodeColor(s.lineColor));
        }
        if (s.lineType != null) {
          w.writeAttribute("lineType", EdgeGraphicsParser.encodeLineStyle(s.lineType.getLineStyle()));
          // The cast drops any fraction, so a width of 1.5 is written as "1" and reads back as 1.
          w.writeAttribute("lineWidth", Integer.toString((int) s.lineType.getLineWidth()));
        }
        w.writeEndElement();
        // This is set only inside the type check, so items that are not a TableStyle stay
        // unhandled here.
        ev.setHandled(true);
      }
    }
  }

  /**
   * Reads a GraphML <code>SimpleStyle</code> element into a TableStyle.
   */
  public static class SimpleStyleDeserializer implements DeserializationHandler {
    public void onHandleDeserialization(DeserializationEvent ev) {
      org.w3c.dom.Node xml = ev.getXmlNode();
      // The node must be an element with this local name and namespace; for any other node no
      // result is set.
      if (xml.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && "SimpleStyle".equals(xml.getLocalName())
          && NS.equals(xml.getNamespaceURI())) {
        Element e = (Element) xml;
        LineType lt = null;
        // A line type is built only when lineWidth is present. A non-integer width such as "1.5"
        // makes parseInt throw NumberFormatException.
        if (e.getAttribute("lineWidth").length() > 0) {
          lt = LineType.getLineType(Integer.parseInt(e.getAttribute("lineWidth")),
              EdgeGraphicsParser.decodeLineStyle(e.getAttribute("lineType")));
        }
        ev.setResult(new TableStyle(color(e, "fillColor"), color(e, "lineColor"), lt));
      }
    }

    private static Color color(Element e, String name) {
      return e.getAttribute(name).length() == 0 ? null : GMLIOHandler.decodeColor(e.getAttribute(name));
    }
  }
}
