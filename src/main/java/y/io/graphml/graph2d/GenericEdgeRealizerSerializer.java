/*
 * Serializes a GenericEdgeRealizer by adding its configuration name as an attribute to the shared
 * edge realizer output. On reading, it restores that name before the shared edge parts are parsed.
 * A ConfigurationFactory found in the parse context's lookup may prepare the realizer first.
 */
package y.io.graphml.graph2d;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;

/**
 * Writes and reads a GenericEdgeRealizer as <code>GenericEdge</code> with its <code>configuration</code>.
 */
public class GenericEdgeRealizerSerializer extends AbstractEdgeRealizerSerializer {
  /**
   * Provides the configuration of a read realizer, e.g. a default one for an unknown name.
   * It is taken from the parse context's lookup.
   */
  public static interface ConfigurationFactory {
    void createConfiguration(org.w3c.dom.Node xmlNode, GenericEdgeRealizer er, GraphMLParseContext ctx);
  }

  public String getName() {
    return "GenericEdge";
  }

  protected Class getRealizerClass() {
    return GenericEdgeRealizer.class;
  }

  public void writeAttributes(EdgeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.writeAttributes(r, w, ctx);
    String config = ((GenericEdgeRealizer) r).getConfiguration();
    if (config != null) {
      w.writeAttribute("configuration", config);
    }
  }

  public void parse(EdgeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    GenericEdgeRealizer ger = (GenericEdgeRealizer) r;
    // A missing attribute yields an empty string, which the length check below treats as no
    // configuration.
    String config = ((Element) xml).getAttribute("configuration");
    ConfigurationFactory cf = (ConfigurationFactory) ctx.lookup(ConfigurationFactory.class);
    if (cf != null) {
      // The ConfigurationFactory runs before the stored name is applied. A name that
      // GenericEdgeRealizer's factory lists as available therefore overrides whatever it set,
      // while an unknown name leaves its choice in place.
      cf.createConfiguration(xml, ger, ctx);
    }
    if (config.length() > 0 && GenericEdgeRealizer.getFactory().getAvailableConfigurations().contains(config)) {
      ger.setConfiguration(config);
    }
    super.parse(r, xml, ctx);
  }
}
