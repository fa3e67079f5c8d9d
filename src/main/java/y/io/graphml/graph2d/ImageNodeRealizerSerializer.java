/*
 * Adds the image parts of an image node to the shared node element: a child Image element with the
 * alpha flag, the image URL and the image itself as a resource shared through the context's
 * resource handlers. Writing and parsing mirror each other, and each first runs the base class for
 * the shared node parts.
 */
package y.io.graphml.graph2d;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.view.ImageNodeRealizer;
import y.view.NodeRealizer;

/**
 * Writes and reads an ImageNodeRealizer as <code>ImageNode</code>. The image is written once
 * as a resource and referred to by <code>refid</code>; its URL, if any, as <code>href</code>.
 */
public class ImageNodeRealizerSerializer extends AbstractNodeRealizerSerializer {
  public String getName() {
    return "ImageNode";
  }

  protected Class getRealizerClass() {
    return ImageNodeRealizer.class;
  }

  public void write(NodeRealizer r, XmlWriter w, GraphMLWriteContext ctx) throws GraphMLWriteException {
    super.write(r, w, ctx);
    ImageNodeRealizer inr = (ImageNodeRealizer) r;
    w.writeStartElement(getNamespacePrefix(), "Image", getNamespaceURI());
    w.writeAttribute("alphaImage", String.valueOf(inr.isAlphaImageUsed()));
    // A node without a URL gets no href, and parse reads that as an empty attribute and skips it.
    if (inr.getImageURL() != null) {
      w.writeAttribute("href", inr.getImageURL().toString());
    }
    ResourceSerializationHandler rsh = (ResourceSerializationHandler) ctx.lookup(ResourceSerializationHandler.class);
    // With no resource handler in the context or no image, no refid is written, so parse then sets
    // no image from a resource.
    if (inr.getImage() != null && rsh != null) {
      w.writeAttribute("refid", rsh.registerResource(inr.getImage(),
          Graph2DGraphMLHandler.ImageResourceSerializer.getInstance()).getId());
    }
    w.writeEndElement();
  }

  public void parse(NodeRealizer r, org.w3c.dom.Node xml, GraphMLParseContext ctx) throws GraphMLParseException {
    super.parse(r, xml, ctx);
    ImageNodeRealizer inr = (ImageNodeRealizer) r;
    Element image = GraphicsSerializationToolkit.child(xml, "Image");
    if (image == null) {
      return;
    }
    // The size is saved here and set again at the end, so the node keeps the size from the base
    // parse whatever the image setters do to it.
    double w = inr.getWidth();
    double h = inr.getHeight();
    ResourceDeserializationHandler rdh = (ResourceDeserializationHandler) ctx.lookup(ResourceDeserializationHandler.class);
    if (image.getAttribute("href").length() > 0) {
      try {
        inr.setImageURL(new URL(image.getAttribute("href")));
      } catch (MalformedURLException e) {
        throw new GraphMLParseException("Bad image URL " + image.getAttribute("href"), e);
      }
    }
    if (image.getAttribute("refid").length() > 0 && rdh != null) {
      Object img = rdh.getResourceForID(image.getAttribute("refid"),
          Graph2DGraphMLHandler.ImageResourceDeserializer.getInstance(), Image.class, ctx);
      if (img instanceof Image) {
        inr.setImage((Image) img);
      }
    }
    // Boolean.valueOf gives false for a missing attribute and true only for "true" in any letter
    // case.
    inr.setAlphaImageUsed(Boolean.valueOf(image.getAttribute("alphaImage")).booleanValue());
    inr.setSize(w, h);
  }
}
