package y.io.graphml.graph2d;

import y.view.tabular.TableGroupNodeRealizer;

/**
 * Writes and reads a TableGroupNodeRealizer as <code>TableNode</code> with the parts all node
 * realizers share.
 */
public class TableGroupNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  public String getName() {
    return "TableNode";
  }

  protected Class getRealizerClass() {
    return TableGroupNodeRealizer.class;
  }
}
