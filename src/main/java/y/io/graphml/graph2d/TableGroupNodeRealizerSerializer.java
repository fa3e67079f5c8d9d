/*
 * Stores a table node's row and column trees inside a Table element next to the shared node parts.
 * Rows and columns nest, since a row holds rows and a column holds columns, so the write and parse
 * helpers recurse. They write Row elements with heights and Column elements with widths in index
 * order. Parse matches elements to existing rows and columns by position, reusing those present
 * and adding the rest.
 */
package y.io.graphml.graph2d;

import java.util.Iterator;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.NodeRealizer;
import y.view.tabular.TableGroupNodeRealizer;

/**
 * Writes and reads a TableGroupNodeRealizer as <code>TableNode</code>: the shared node parts and
 * a <code>Table</code> of nested <code>Row</code> heights and <code>Column</code> widths.
 */
public class TableGroupNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  public String getName() {
    return "TableNode";
  }

  protected Class getRealizerClass() {
    return TableGroupNodeRealizer.class;
  }

  public void write(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(r, w, ctx);
    TableGroupNodeRealizer.Table t = ((TableGroupNodeRealizer) r).getTable();
    w.writeStartElement(getNamespacePrefix(), "Table", getNamespaceURI());
    writeRows(t, w);
    writeColumns(t, w);
    w.writeEndElement();
  }

  /**
   * Recurses into each row's own sub-rows, so a row's children are written inside its Row element.
   */
  private void writeRows(TableGroupNodeRealizer.RowContainer c, XmlWriter w) {
    for (int i = 0; i < c.rowCount(); i++) {
      TableGroupNodeRealizer.Row row = c.getRow(i);
      w.writeStartElement(getNamespacePrefix(), "Row", getNamespaceURI()).writeAttribute("height", Double.toString(row.getHeight()));
      writeRows(row, w);
      w.writeEndElement();
    }
  }

  private void writeColumns(TableGroupNodeRealizer.ColumnContainer c, XmlWriter w) {
    for (int i = 0; i < c.columnCount(); i++) {
      TableGroupNodeRealizer.Column col = c.getColumn(i);
      w.writeStartElement(getNamespacePrefix(), "Column", getNamespaceURI()).writeAttribute("width", Double.toString(col.getWidth()));
      writeColumns(col, w);
      w.writeEndElement();
    }
  }

  public void parse(NodeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    // The table is read before super.parse, unlike the image and shape serializers, which run the
    // base parse first.
    Element table = GraphicsSerializationToolkit.child(xml, "Table");
    if (table != null) {
      TableGroupNodeRealizer.Table t = ((TableGroupNodeRealizer) r).getTable();
      parseRows(t, table);
      parseColumns(t, table);
    }
    super.parse(r, xml, ctx);
  }

  private static void parseRows(TableGroupNodeRealizer.RowContainer c, Element parent) {
    int i = 0;
    for (Iterator it = GraphicsSerializationToolkit.children(parent, "Row").iterator(); it.hasNext(); i++) {
      Element e = (Element) it.next();
      TableGroupNodeRealizer.Row row;
      // Rows already in the container are reused by index; for example, with two rows and three
      // Row elements, the first two are updated and one is added. Rows beyond the element count
      // stay as they were.
      if (i < c.rowCount()) {
        row = c.getRow(i);
      } else if (c instanceof TableGroupNodeRealizer.Table) {
        row = ((TableGroupNodeRealizer.Table) c).addRow();
      } else {
        row = ((TableGroupNodeRealizer.Row) c).addRow();
      }
      // A missing height keeps the row's current height.
      row.setHeight(GraphicsSerializationToolkit.getDouble(e, "height", row.getHeight()));
      parseRows(row, e);
    }
  }

  private static void parseColumns(TableGroupNodeRealizer.ColumnContainer c, Element parent) {
    int i = 0;
    for (Iterator it = GraphicsSerializationToolkit.children(parent, "Column").iterator(); it.hasNext(); i++) {
      Element e = (Element) it.next();
      TableGroupNodeRealizer.Column col;
      if (i < c.columnCount()) {
        col = c.getColumn(i);
      } else if (c instanceof TableGroupNodeRealizer.Table) {
        col = ((TableGroupNodeRealizer.Table) c).addColumn();
      } else {
        col = ((TableGroupNodeRealizer.Column) c).addColumn();
      }
      // Columns follow the same rules as rows, with a missing width keeping the current width.
      col.setWidth(GraphicsSerializationToolkit.getDouble(e, "width", col.getWidth()));
      parseColumns(col, e);
    }
  }
}
