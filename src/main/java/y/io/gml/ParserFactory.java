package y.io.gml;

import y.view.Graph2D;

/**
 * Creates the parsers for (nested) hierarchic graph sections.
 */
public interface ParserFactory {
  /**
   * Returns a HierarchicGraphParser that fills the graph.
   * @param parent the parser of the enclosing graph, or <code>null</code>
   */
  ItemParser createGraphParser(Graph2D graph, HierarchicGraphParser parent);
}
