/*
 * Serializes a GenericNodeRealizer on top of the shared node realizer parts, with its
 * configuration name in an attribute. Serializable user data and style property values are
 * registered with the ResourceSerializationHandler from the write context and written as elements
 * carrying only the returned resource id. Reading reverses this: a ConfigurationFactory may
 * prepare the realizer, a known configuration name is applied, the shared parts are parsed, and
 * the referenced resources are fetched from the ResourceDeserializationHandler. Without a resource
 * handler in the lookup, user data and style properties are neither written nor read.
 */
package y.io.graphml.graph2d;

import java.io.Serializable;
import java.util.Iterator;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.GenericNodeRealizer;
import y.view.NodeRealizer;

/**
 * Writes and reads a GenericNodeRealizer as <code>GenericNode</code> with its
 * <code>configuration</code>. Serializable user data and style property values are written once as
 * resources and referred to by the <code>refid</code> of a <code>UserData</code> or
 * <code>StyleProperty</code> element.
 */
public class GenericNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  /**
   * Provides the configuration of a read realizer, e.g. a default one for an unknown name.
   * It is taken from the parse context's lookup.
   */
  public static interface ConfigurationFactory {
    void createConfiguration(org.w3c.dom.Node xmlNode, GenericNodeRealizer nr, GraphMLParseContext ctx);
  }

  public String getName() {
    return "GenericNode";
  }

  protected Class getRealizerClass() {
    return GenericNodeRealizer.class;
  }

  public void writeAttributes(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.writeAttributes(r, w, ctx);
    String config = ((GenericNodeRealizer) r).getConfiguration();
    if (config != null) {
      w.writeAttribute("configuration", config);
    }
  }

  public void write(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(r, w, ctx);
    Object userData = ((GenericNodeRealizer) r).getUserData();
    ResourceSerializationHandler rsh = (ResourceSerializationHandler) ctx.lookup(ResourceSerializationHandler.class);
    // User data that is not Serializable is not written, and neither is any user data when no
    // resource handler is registered.
    if (userData instanceof Serializable && rsh != null) {
      w.writeStartElement(getNamespacePrefix(), "UserData", getNamespaceURI())
          .writeAttribute("refid", rsh.registerResource(userData,
              Graph2DGraphMLHandler.SerializableResourceSerializer.getInstance()).getId())
          .writeEndElement();
    }
    GenericNodeRealizer gnr = (GenericNodeRealizer) r;
    // rsh != null sits in the loop condition, so without a handler no key is visited at all;
    // values that are not Serializable are skipped key by key.
    for (Iterator it = gnr.getStylePropertyKeys(); rsh != null && it.hasNext();) {
      String key = (String) it.next();
      Object value = gnr.getStyleProperty(key);
      if (value instanceof Serializable) {
        w.writeStartElement(getNamespacePrefix(), "StyleProperty", getNamespaceURI()).writeAttribute("name", key)
            .writeAttribute("refid", rsh.registerResource(value,
                Graph2DGraphMLHandler.SerializableResourceSerializer.getInstance()).getId())
            .writeEndElement();
      }
    }
  }

  public void parse(NodeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    GenericNodeRealizer gnr = (GenericNodeRealizer) r;
    // An absent attribute gives an empty string, which skips setConfiguration below.
    String config = ((Element) xml).getAttribute("configuration");
    ConfigurationFactory cf = (ConfigurationFactory) ctx.lookup(ConfigurationFactory.class);
    if (cf != null) {
      cf.createConfiguration(xml, gnr, ctx);
    }
    // This runs after the ConfigurationFactory, so a stored name listed by the generic factory
    // overrides its choice; an empty or unlisted name leaves that choice in place.
    if (config.length() > 0 && GenericNodeRealizer.getFactory().getAvailableConfigurations().contains(config)) {
      gnr.setConfiguration(config);
    }
    super.parse(r, xml, ctx);
    Element ud = GraphicsSerializationToolkit.child(xml, "UserData");
    ResourceDeserializationHandler rdh = (ResourceDeserializationHandler) ctx.lookup(ResourceDeserializationHandler.class);
    if (ud != null && rdh != null) {
      gnr.setUserData(rdh.getResourceForID(ud.getAttribute("refid"),
          Graph2DGraphMLHandler.SerializableResourceDeserializer.getInstance(), Serializable.class, ctx));
    }
    // Each StyleProperty element sets one property from its name and refid; a repeated name is
    // applied again, so the last element wins.
    for (Iterator it = GraphicsSerializationToolkit.children(xml, "StyleProperty").iterator(); rdh != null && it.hasNext();) {
      Element sp = (Element) it.next();
      gnr.setStyleProperty(sp.getAttribute("name"), rdh.getResourceForID(sp.getAttribute("refid"),
          Graph2DGraphMLHandler.SerializableResourceDeserializer.getInstance(), Serializable.class, ctx));
    }
  }
}
