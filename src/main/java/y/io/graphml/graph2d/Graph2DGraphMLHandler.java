/*
 * Connects Graph2D drawing state to GraphML reading and writing by registering node and edge
 * realizer serializers, label and table-style handlers, group/folder markers and a shared-resource
 * mechanism with each parser and writer this handler creates. Realizer serializers live in two
 * lists where the most recently added one is tried first. The anonymous handlers read those lists
 * each time an event arrives, so later additions or removals take effect on the next read or
 * write. On writing, images and serializable values registered in a per-writer registry get
 * numeric ids and are emitted once in a Resources block after the graph's children. On reading,
 * that block is first indexed by id, and each entry is decoded on first lookup and cached.
 * Embedded serialized objects pass through a class filter limited to JDK value, collection and
 * geometry types.
 */
package y.io.graphml.graph2d;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import y.base.Edge;
import y.base.Graph;
import y.io.YGFIOHandler;
import y.io.graphml.Base64;
import y.io.graphml.GraphMLHandler;
import y.io.graphml.KeyScope;
import y.io.graphml.NameMapper;
import y.io.graphml.input.ChildParseContext;
import y.io.graphml.input.CreationProperties;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphElementFactory;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.GraphMLParser;
import y.io.graphml.input.InputHandler;
import y.io.graphml.input.InputHandlerProvider;
import y.io.graphml.input.ParseEvent;
import y.io.graphml.input.ParseEventListenerAdapter;
import y.io.graphml.input.ParsePrecedence;
import y.io.graphml.input.QueryInputHandlersEvent;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.GraphMLWriter;
import y.io.graphml.output.GraphMLXmlAttribute;
import y.io.graphml.output.HierarchySupport;
import y.io.graphml.output.OutputHandler;
import y.io.graphml.output.OutputHandlerProvider;
import y.io.graphml.output.QueryOutputHandlersEvent;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.SerializationNotSupportedException;
import y.io.graphml.output.WriteEvent;
import y.io.graphml.output.WriteEventListenerAdapter;
import y.io.graphml.output.WritePrecedence;
import y.io.graphml.output.XmlWriter;
import y.util.D;
import y.view.EdgeRealizer;
import y.view.GenericEdgeRealizer;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.NodeRealizer;
import y.view.hierarchy.HierarchyManager;
import y.view.tabular.TableStyle;

/**
 * A GraphML handler for serialization/deserialization of a <code>Graph2D</code>
 * instance.
 * The handler registers serializers for the default <code>Node/EdgeRealizer</code>s.
 * Additional realizers may be registered through the
 * corresponding <code>addNodeRealizerSerializer</code> and <code>addEdgeRealizerSerializer</code>
 * methods.
 */
public class Graph2DGraphMLHandler extends GraphMLHandler {
  static final String YFILES_EXT_NS = "y.io.graphml.graph2d.Graph2DConstants.YFILES_EXT_NS"; //$NON-NLS-1$

  /**
   * Registered node realizer serializers, newest first. addNodeRealizerSerializer inserts at index
   * 0, and the read and write handlers stop at the first entry whose canHandle accepts, so a later
   * registration takes precedence over an earlier one for the same realizer.
   */
  private List nodeRealizerSerializers = new LinkedList();
  private List edgeRealizerSerializers = new LinkedList();

  /**
   * Class objects shared by all instances and resolved on first use. Each use site tests for null
   * and fills the field through classForName, so later uses reuse the cached Class.
   */
  static Class hierarchySupportClass;
  static Class resourceSerializationHandlerClass;
  static Class nameMapperClass;
  static Class nodeRealizerClass;
  static Class edgeRealizerClass;
  static Class resourceDeserializationHandlerClass;
  static Class genericNodeConfigurationFactoryClass;
  static Class genericEdgeConfigurationFactoryClass;
  static Class creationPropertiesClass;
  static Class serializableClass;

  /**
   * Writer-side lookups are hierarchy support (only when createHierarchySupport yields one), a new
   * resource registry and the type name mapper. Each call installs a new registry, so resource ids
   * counted for one writer never carry over into another.
   */
  protected void configureLookup(Graph g, GraphMLWriter gw) {
    super.configureLookup(g, gw);
    final HierarchySupport hs = createHierarchySupport(g, gw);
    if (hs != null) {
      gw.setLookup(hierarchySupportClass==null?(hierarchySupportClass=classForName("y.io.graphml.output.HierarchySupport")):hierarchySupportClass, hs);
    }
    gw.setLookup(resourceSerializationHandlerClass==null?(resourceSerializationHandlerClass=classForName("y.io.graphml.graph2d.ResourceSerializationHandler")):resourceSerializationHandlerClass, new ResourceSerializationRegistry());
    gw.setLookup(nameMapperClass==null?(nameMapperClass=classForName("y.io.graphml.NameMapper")):nameMapperClass, new TypeNameMapper());
  }

  /**
   * Returns a <code>HierarchySupport</code> instance that is used to implement 
   * grouping information serialization for the writer instance. The default
   * implementation returns an instance that delegates hierarchy state queries to
   * a provided <code>HierarchyManager</code>.
   * @param g the graph that is going to be serialized.
   * @param gw the writer instance that is going to operate on the graph.
   */
  protected HierarchySupport createHierarchySupport(Graph g, GraphMLWriter gw) {
    // Returns null for graphs that are not a Graph2D or have no HierarchyManager, and
    // configureLookup then registers no HierarchySupport at all.
    if (g instanceof Graph2D) {
      final HierarchyManager hm = HierarchyManager.getInstance(g);
      if (hm != null) {
        return new HierarchyManagerBasedHierarchySupport(hm);
      }
    }
    return null;
  }

  /**
   * Creates and initializes a <code>Graph2DGraphMLHandler</code> instance.
   */
  public Graph2DGraphMLHandler() {
    // The anonymous handlers keep no copy of the serializer lists and iterate the fields on each
    // event, so serializers added or removed after construction are honoured by later reads and
    // writes.
    configureDefaultRealizerSerializers();
    addSerializationHandlers();
    addDeserializationHandlers();
  }

  /**
   * Each provider builds a candidate handler per key query and adds it only if no earlier provider
   * has claimed the key and the candidate's acceptKey agrees; otherwise the candidate is dropped.
   * The postprocessor and realizer readers apply only to Graph2D targets, while the resources
   * reader is added for every graph type.
   */
  protected void configureInputHandlers(final Graph g, GraphMLParser gp) {
    super.configureInputHandlers(g, gp);
    if (g instanceof Graph2D) {
      //postprocessing handler for graph scoped keys
      gp.addInputHandlerProvider(new InputHandlerProvider() {
        public void onQueryInputHandler(final QueryInputHandlersEvent phq) {
          final Element keyDefinition = phq.getKeyDefinition();
          final PostprocessorInputHandler pprh = new PostprocessorInputHandler();
          if (!phq.isHandled()
                  && GraphMLHandler.matchesScope(keyDefinition, KeyScope.GRAPH)
                  && pprh.acceptKey(keyDefinition.getAttributes())) {
            phq.addInputHandler(pprh);
          }
        }
      });

      //read edge realizer data
      gp.addInputHandlerProvider(new InputHandlerProvider() {
        public void onQueryInputHandler(QueryInputHandlersEvent event) {
          Element keyDefinition = event.getKeyDefinition();
          final ReadEdgeRealizerHandler rer = new ReadEdgeRealizerHandler();
          if (!event.isHandled() && rer.acceptKey(keyDefinition)) {
            event.addInputHandler(rer);
          }
        }
      });

      //read node realizer data
      gp.addInputHandlerProvider(new InputHandlerProvider() {
        public void onQueryInputHandler(final QueryInputHandlersEvent event) {
          final Element keyDefinition = event.getKeyDefinition();
          final ReadNodeRealizerHandler rnr = new ReadNodeRealizerHandler();
          if (!event.isHandled() && rnr.acceptKey(keyDefinition)) {
            event.addInputHandler(rnr);
          }
        }
      });
    }
    // Not limited to Graph2D, so the parser-side resource registry is filled from a Resources
    // block regardless of the graph's type.
    gp.addInputHandlerProvider(new InputHandlerProvider() {
      public void onQueryInputHandler(final QueryInputHandlersEvent event) {
        final Element keyDefinition = event.getKeyDefinition();
        final ResourcesInputHandler rih = new ResourcesInputHandler();
        if (!event.isHandled() && rih.acceptKey(keyDefinition)) {
          event.addInputHandler(rih);
        }
      }
    });
  }

  /**
   * Realizer writers are offered on every node and edge key query of a Graph2D. The resources
   * writer is added only if the context lookup yields a ResourceSerializationHandler, which this
   * class's writer-side configureLookup installs, so with that lookup in place the Resources block
   * is written at graphml scope.
   */
  protected void configureOutputHandlers(final Graph g, GraphMLWriter gw) {
    super.configureOutputHandlers(g, gw);
    if (g instanceof Graph2D) {
      //register realizer handlers
      gw.addOutputHandlerProvider(new OutputHandlerProvider() {
        public void onQueryOutputHandler(final QueryOutputHandlersEvent event) {
          event.addOutputHandler(new WriteNodeRealizerHandler(), KeyScope.NODE);
        }
      });
      gw.addOutputHandlerProvider(new OutputHandlerProvider() {
        public void onQueryOutputHandler(final QueryOutputHandlersEvent event) {
          event.addOutputHandler(new WriteEdgeRealizerHandler(), KeyScope.EDGE);
        }
      });
    }

    //write the shared resources if a resource registry is available
    gw.addOutputHandlerProvider(new OutputHandlerProvider() {
      public void onQueryOutputHandler(final QueryOutputHandlersEvent event) {
        if (event.getContext().lookup(resourceSerializationHandlerClass==null?(resourceSerializationHandlerClass = classForName("y.io.graphml.graph2d.ResourceSerializationHandler")):resourceSerializationHandlerClass) != null) {
          event.addOutputHandler(new ResourcesOutputHandler(), KeyScope.GRAPHML);
        }
      }
    });
  }

  /**
   * Beyond labels and table styles, this registers fallback node and edge readers first and then
   * readers that search the registered serializer lists. Which reader supplies the result when
   * several accept depends on how the registered handlers are dispatched.
   */
  private void addDeserializationHandlers() {
    super.addDeserializationHandler(new NodeLabelDeserializer());
    super.addDeserializationHandler(new EdgeLabelDeserializer());
    super.addDeserializationHandler(new TableStyle.SimpleStyleDeserializer());
    super.addDeserializationHandler(new DeserializationHandler() {
      public void onHandleDeserialization(final DeserializationEvent ev) throws GraphMLParseException {
        GraphMLParseContext ctx = ev.getContext();
        final Node xmlNode = ev.getXmlNode();
        final ChildParseContext cctx = new ChildParseContext(ctx);
        NodeRealizerSerializer ns = FallbackNodeRealizerSerializer.getInstance();
        // Operator precedence makes this test read as (target is NodeRealizer and
        // IGNORE_UNKNOWN_REALIZERS is set) or the fallback accepts the element. With the property
        // true, as configureDeserializationProperties sets it, the fallback takes any element
        // requested as a NodeRealizer, whatever its content.
        if ((ev.getTargetType() == (nodeRealizerClass==null?(nodeRealizerClass=classForName("y.view.NodeRealizer")):nodeRealizerClass))
             && GraphicsSerializationToolkit.getBooleanDeserializationProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS")
             || ns.canHandle(xmlNode, cctx)) {
          NodeRealizer result = ns.createRealizerInstance(xmlNode, cctx);
          Object co = ctx.getCurrentObject();
          final Graph g = ctx.getGraph();
          // parsed before it is bound, so its group keeps the bounds the file gives it
          ns.parse(result, xmlNode, cctx);
          // Binding is skipped when SKIP_REALIZER_ASSIGNMENT is true in the child context, and it
          // also needs the current object to be a node of a Graph2D; otherwise the realizer is
          // only returned as the event result.
          if (!GraphicsSerializationToolkit.getBooleanDeserializationProperty(cctx, AbstractNodeRealizerSerializer.SKIP_REALIZER_ASSIGNMENT)) {
            if (co instanceof y.base.Node && g instanceof Graph2D) {
              y.base.Node n = (y.base.Node) co;
              ((Graph2D) g).setRealizer(n, result);
            }
          }
          ev.setResult(result);
        }
      }
    });

    super.addDeserializationHandler(new DeserializationHandler() {
      public void onHandleDeserialization(final DeserializationEvent ev) throws GraphMLParseException {
        GraphMLParseContext ctx = ev.getContext();
        final Node xmlNode = ev.getXmlNode();
        final ChildParseContext cctx = new ChildParseContext(ctx);
        EdgeRealizerSerializer ers = FallbackEdgeRealizerSerializer.getInstance();
        if ((ev.getTargetType() == (edgeRealizerClass==null?(edgeRealizerClass=classForName("y.view.EdgeRealizer")):edgeRealizerClass))
            && GraphicsSerializationToolkit.getBooleanDeserializationProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS")
            || ers.canHandle(xmlNode, cctx)) {
          EdgeRealizer result = ers.createRealizerInstance(xmlNode, cctx);
          Object co = ctx.getCurrentObject();
          final Graph g = ctx.getGraph();
          // Unlike the node reader, this binds the edge realizer to its edge before parse runs, so
          // parsing works on a realizer already attached to the graph.
          if (!GraphicsSerializationToolkit.getBooleanDeserializationProperty(cctx, AbstractEdgeRealizerSerializer.SKIP_REALIZER_ASSIGNMENT)) {
            if (co instanceof Edge && g instanceof Graph2D) {
              Edge e = (Edge) co;
              ((Graph2D) g).setRealizer(e, result);
            } 
          }
          ers.parse(result, xmlNode, cctx);
          ev.setResult(result);
        }
      }
    });
    super.addDeserializationHandler(new DeserializationHandler() {
      public void onHandleDeserialization(final DeserializationEvent ev) throws GraphMLParseException {
        final GraphMLParseContext ctx = ev.getContext();
        final Node xmlNode = ev.getXmlNode();
        final ChildParseContext cctx = new ChildParseContext(ctx);
        // Walks the serializers newest first and stops at the first whose canHandle accepts the
        // element; if none accepts, this handler sets no result. With only the defaults
        // registered, ShapeNodeRealizerSerializer is asked first and
        // TableGroupNodeRealizerSerializer last.
        for (Iterator it = nodeRealizerSerializers.iterator(); it.hasNext();) {
          final NodeRealizerSerializer ns = (NodeRealizerSerializer) it.next();
          if (ns.canHandle(xmlNode, cctx)) {
            NodeRealizer result = ns.createRealizerInstance(xmlNode, cctx);
            Object co = ctx.getCurrentObject();
            final Graph g = ctx.getGraph();
            // parsed before it is bound, so its group keeps the bounds the file gives it
            ns.parse(result, xmlNode, cctx);
            if (!GraphicsSerializationToolkit.getBooleanDeserializationProperty(cctx, AbstractNodeRealizerSerializer.SKIP_REALIZER_ASSIGNMENT)) {
              if (co instanceof y.base.Node && g instanceof Graph2D) {
                y.base.Node n = (y.base.Node) co;
                ((Graph2D) g).setRealizer(n, result);
              }
            }
            ev.setResult(result);

            break;
          }
        }
      }
    });
    super.addDeserializationHandler(new DeserializationHandler() {
      public void onHandleDeserialization(final DeserializationEvent ev) throws GraphMLParseException {
        final GraphMLParseContext ctx = ev.getContext();
        final Node xmlNode = ev.getXmlNode();
        final ChildParseContext cctx = new ChildParseContext(ctx);
        // Same newest-first search over edge serializers. With the defaults,
        // PolyLineEdgeRealizerSerializer is asked first and ArcEdgeRealizerSerializer last, and
        // the realizer is bound to its edge before parse, as in the edge fallback reader.
        for (Iterator it = edgeRealizerSerializers.iterator(); it.hasNext();) {
          final EdgeRealizerSerializer ers = (EdgeRealizerSerializer) it.next();
          if (ers.canHandle(xmlNode, cctx)) {
            EdgeRealizer result = ers.createRealizerInstance(xmlNode, cctx);
            Object co = ctx.getCurrentObject();
            final Graph g = ctx.getGraph();
            if (!GraphicsSerializationToolkit.getBooleanDeserializationProperty(cctx, AbstractNodeRealizerSerializer.SKIP_REALIZER_ASSIGNMENT)) {
              if (co instanceof Edge && g instanceof Graph2D) {
                Edge e = (Edge) co;
                ((Graph2D) g).setRealizer(e, result);
              } 
            }
            ers.parse(result, xmlNode, cctx);
            ev.setResult(result);

            break;
          }
        }
      }
    });
  }

  /**
   * The serialization side mirrors deserialization: label and table-style handlers, fallback
   * writers, then writers that search the serializer lists. Each realizer writer emits one element
   * named by the serializer's prefix, name and namespace, writes its attributes before its
   * content, closes it and marks the event handled.
   */
  private void addSerializationHandlers() {
    super.addSerializationHandler(new NodeLabelSerializer());
    super.addSerializationHandler(new EdgeLabelSerializer());
    super.addSerializationHandler(new TableStyle.SimpleStyleSerializer());
    super.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(final SerializationEvent ev) throws GraphMLWriteException {
        GraphMLWriteContext ctx = ev.getContext();
        final Object item = ev.getItem();
        if (item instanceof NodeRealizer) {
          NodeRealizer nr = (NodeRealizer) item;
          final XmlWriter sw = ctx.getWriter();
          //fallback serializer for node realizers
          NodeRealizerSerializer ns = FallbackNodeRealizerSerializer.getInstance();
          // writeAttributes runs after the element is opened and before content is written, so the
          // attributes land on this element's start tag.
          if (ns.canHandle(nr, ctx)) {
            sw.writeStartElement(ns.getNamespacePrefix(), ns.getName(), ns.getNamespaceURI());
            ns.writeAttributes(nr, sw, ctx);
            ns.write(nr, sw, ctx);
            sw.writeEndElement();
            ev.setHandled(true);
          }          
        }
      }
    });
    super.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(final SerializationEvent ev) throws GraphMLWriteException {
        GraphMLWriteContext ctx = ev.getContext();
        final Object item = ev.getItem();
        if (item instanceof EdgeRealizer) {
          EdgeRealizer er = (EdgeRealizer) item;
          final XmlWriter sw = ctx.getWriter();
          EdgeRealizerSerializer ers = FallbackEdgeRealizerSerializer.getInstance();
          if (ers.canHandle(er, ctx)) {
            sw.writeStartElement(ers.getNamespacePrefix(), ers.getName(), ers.getNamespaceURI());
            ers.writeAttributes(er, sw, ctx);
            ers.write(er, sw, ctx);
            sw.writeEndElement();
            ev.setHandled(true);
          }          
        }
      }
    });
    super.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(final SerializationEvent ev) throws GraphMLWriteException {
        GraphMLWriteContext ctx = ev.getContext();
        final Object item = ev.getItem();
        if (item instanceof NodeRealizer) {
          NodeRealizer nr = (NodeRealizer) item;
          final XmlWriter sw = ctx.getWriter();
          // Newest-first search. The break stops a realizer from being written twice when several
          // serializers accept it.
          for (Iterator it = nodeRealizerSerializers.iterator(); it.hasNext();) {
            final NodeRealizerSerializer ns = (NodeRealizerSerializer) it.next();
            if (ns.canHandle(nr, ctx)) {
              sw.writeStartElement(ns.getNamespacePrefix(), ns.getName(), ns.getNamespaceURI());
              ns.writeAttributes(nr, sw, ctx);
              ns.write(nr, sw, ctx);
              sw.writeEndElement();
              ev.setHandled(true);

              break;
            }
          }
        }
      }
    });
    super.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(final SerializationEvent ev) throws GraphMLWriteException {
        GraphMLWriteContext ctx = ev.getContext();
        final Object item = ev.getItem();
        if (item instanceof EdgeRealizer) {
          EdgeRealizer er = (EdgeRealizer) item;
          final XmlWriter sw = ctx.getWriter();
          for (Iterator it = edgeRealizerSerializers.iterator(); it.hasNext();) {
            final EdgeRealizerSerializer ers = (EdgeRealizerSerializer) it.next();
            if (ers.canHandle(er, ctx)) {
              sw.writeStartElement(ers.getNamespacePrefix(), ers.getName(), ers.getNamespaceURI());
              ers.writeAttributes(er, sw, ctx);
              ers.write(er, sw, ctx);
              sw.writeEndElement();
              ev.setHandled(true);

              break;
            }
          }
        }
      }
    });
  }

  /**
   * Parser-side lookups are a registry mapping resource ids to their XML nodes, configuration
   * factories for generic node and edge realizers, and the same type name mapper the writer uses,
   * so encoded class names decode back.
   */
  protected void configureLookup(Graph g, GraphMLParser gp) {
    super.configureLookup(g, gp);
    gp.setLookup(resourceDeserializationHandlerClass==null?(resourceDeserializationHandlerClass=classForName("y.io.graphml.graph2d.ResourceDeserializationHandler")):resourceDeserializationHandlerClass, new ResourceNodeRegistry());
    gp.setLookup(genericNodeConfigurationFactoryClass ==null?(genericNodeConfigurationFactoryClass = classForName("y.io.graphml.graph2d.GenericNodeRealizerSerializer$ConfigurationFactory")): genericNodeConfigurationFactoryClass,
            new GenericNodeRealizerSerializer.ConfigurationFactory() {
              public void createConfiguration(Node xmlNode, GenericNodeRealizer nr, GraphMLParseContext ctx) {
                // Only element nodes carry the configuration attribute. DOM getAttribute yields an
                // empty string when the attribute is absent, and the length test then makes this a
                // no-op.
                if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
                  final Element elem = (Element) xmlNode;
                  final String configName = elem.getAttribute("configuration");  //$NON-NLS-1$
                  if (configName.length() > 0) {
                    GenericNodeRealizer.Factory grf = GenericNodeRealizer.getFactory();
                    // An unknown configuration name is registered with the factory's default
                    // configuration map and then set on the realizer. Example: configuration="Foo"
                    // with no Foo known adds Foo as a default configuration, so later realizers
                    // naming Foo find it and skip this branch. A known name leaves the realizer
                    // untouched here.
                    if (!grf.getAvailableConfigurations().contains(configName)) {
                      D.bug("Configuration " + configName + " not found, substituting default configuration"); //$NON-NLS-1$ //$NON-NLS-2$
                      grf.addConfiguration(configName, grf.createDefaultConfigurationMap());
                      nr.setConfiguration(configName);
                    }
                  }
                }
              }
            });
    gp.setLookup(genericEdgeConfigurationFactoryClass ==null?(genericEdgeConfigurationFactoryClass = classForName("y.io.graphml.graph2d.GenericEdgeRealizerSerializer$ConfigurationFactory")): genericEdgeConfigurationFactoryClass,
            new GenericEdgeRealizerSerializer.ConfigurationFactory() {
              public void createConfiguration(Node xmlNode, GenericEdgeRealizer er, GraphMLParseContext ctx) {
                if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
                  final Element elem = (Element) xmlNode;
                  final String configName = elem.getAttribute("configuration");  //$NON-NLS-1$
                  if (configName.length() > 0) {
                    GenericEdgeRealizer.Factory grf = GenericEdgeRealizer.getFactory();
                    if (!grf.getAvailableConfigurations().contains(configName)) {
                      D.bug("Configuration " + configName + " not found, substituting default configuration"); //$NON-NLS-1$ //$NON-NLS-2$
                      grf.addConfiguration(configName, grf.createDefaultConfigurationMap());
                      er.setConfiguration(configName);
                    }
                  }
                }
              }
            });
    gp.setLookup(nameMapperClass==null?(nameMapperClass=classForName("y.io.graphml.NameMapper")):nameMapperClass, new TypeNameMapper());
  }

  /**
   * Marks group and folder nodes with a folder-type attribute on the written node element. Folder
   * is tested first, so a node the manager reports as both gets only the folder value. Plain nodes
   * get no attribute, and graphs without a HierarchyManager are left untouched.
   */
  protected GraphMLWriter createGraphMLWriter(Graph g) {
    GraphMLWriter gw = super.createGraphMLWriter(g);
    gw.getWriteEventHandler().addWriteEventListener(new WriteEventListenerAdapter() {
      public void onNodeWriting(WriteEvent ev) {
        HierarchyManager hm = HierarchyManager.getInstance(ev.getContext().getGraph());
        if (hm != null) {
          Object co = ev.getContext().getCurrentObject();
          if (co instanceof y.base.Node) {
            y.base.Node n = (y.base.Node) co;
            if (hm.isFolderNode(n)) {
              ev.getContext().getWriter().writeAttribute(
                  "yfiles.foldertype", "folder"); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (hm.isGroupNode(n)) {
              ev.getContext().getWriter().writeAttribute(
                  "yfiles.foldertype", "group"); //$NON-NLS-1$ //$NON-NLS-2$
            }
          }
        }
      }
    });
    return gw;
  }

  /**
   * Reverses the writer's marker by translating the folder-type attribute into creation properties
   * for the element factory. The two values are tested independently. Nothing happens if the
   * context has no CreationProperties, and an absent attribute yields an empty string that matches
   * neither value.
   */
  protected GraphMLParser createGraphMLParser(Graph g) {
    GraphMLParser result = super.createGraphMLParser(g);
    result.getParseEventHandler().addParseEventListener(new ParseEventListenerAdapter() {
      public void onNodeParsing(ParseEvent ev) {
        CreationProperties cp = (CreationProperties) ev.getContext().lookup(creationPropertiesClass==null?(creationPropertiesClass=classForName("y.io.graphml.input.CreationProperties")):creationPropertiesClass);
        if (cp != null) {
          String foldertype = ev.getElement().getAttribute("yfiles.foldertype"); //$NON-NLS-1$
          if ("folder".equals(foldertype)) { //$NON-NLS-1$
            cp.put("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE", Boolean.TRUE);
          }
          if ("group".equals(foldertype)) { //$NON-NLS-1$
            cp.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Boolean.TRUE);
          }
        }
      }
    });
    return result;
  }

  /**
   * A Graph2D with a HierarchyManager gets the hierarchy-aware factory, any other Graph2D gets the
   * plain Graph2D factory, and every other graph gets the base class's factory.
   */
  protected GraphElementFactory createGraphElementFactory(GraphMLParser gp, Graph g) {
    if (g instanceof Graph2D) {
      if (HierarchyManager.getInstance(g) != null) {
        return new HierarchyManagerBasedGraphElementFactory();
      }
      return new Graph2DElementFactory();
    }
    return super.createGraphElementFactory(gp, g);
  }

  /**
   * Registers the default node and edge realizer serializers.
   */
  protected void configureDefaultRealizerSerializers() {
    // Each add inserts at the front, so the search order is the reverse of these lines:
    // ShapeNodeRealizerSerializer first, then Image, ProxyAutoBounds, ProxyShape, Generic, Group,
    // GenericGroup, and TableGroupNodeRealizerSerializer last.
    addNodeRealizerSerializer(new TableGroupNodeRealizerSerializer());
    addNodeRealizerSerializer(new GenericGroupNodeRealizerSerializer());

    addNodeRealizerSerializer(new GroupNodeRealizerSerializer());
    addNodeRealizerSerializer(new GenericNodeRealizerSerializer());
    addNodeRealizerSerializer(new ProxyShapeNodeRealizerSerializer());
    addNodeRealizerSerializer(new ProxyAutoBoundsNodeRealizerSerializer());
    addNodeRealizerSerializer(new ImageNodeRealizerSerializer());
    addNodeRealizerSerializer(new ShapeNodeRealizerSerializer());

    // Resulting edge search order: PolyLine, Generic, QuadCurve, Spline, Bezier, Arc. A serializer
    // a caller adds later is asked before all of these.
    addEdgeRealizerSerializer(new ArcEdgeRealizerSerializer());
    addEdgeRealizerSerializer(new BezierEdgeRealizerSerializer());
    addEdgeRealizerSerializer(new SplineEdgeRealizerSerializer());
    addEdgeRealizerSerializer(new QuadCurveEdgeRealizerSerializer());
    addEdgeRealizerSerializer(new GenericEdgeRealizerSerializer());
    addEdgeRealizerSerializer(new PolyLineEdgeRealizerSerializer());
  }

  protected void configureSerializationProperties(Graph g, GraphMLWriter gw) {
    super.configureSerializationProperties(g, gw);
    // Besides covering unknown realizers, this property makes the image and serializable resource
    // writers log and skip an encoding failure instead of throwing.
    gw.setSerializationProperty("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
  }

  protected void configureDeserializationProperties(Graph g, GraphMLParser gp) {
    super.configureDeserializationProperties(g, gp);
    // IGNORE_UNKNOWN_REALIZERS lets the fallback readers take any element requested as a realizer.
    // IGNORE_RESOURCE_ERRORS makes an unreadable embedded image or object resolve to null with a
    // log line instead of aborting the parse.
    gp.setDeserializationProperty("y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
    gp.setDeserializationProperty("y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS", Boolean.TRUE);  
    gp.setDeserializationProperty("y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS", Boolean.TRUE);
  }

  /**
   * Registers an additional <code>NodeRealizerSerializer</code> instance that is used during
   * serialization/deserialization in order to output/restore node realizers of the
   * corresponding type.
   * @throws IllegalArgumentException when the provided serializer is <code>null</code>.
   * @param ns the serializer to be added.
   */
  public void addNodeRealizerSerializer(NodeRealizerSerializer ns) {
    if (ns == null) {
      throw new IllegalArgumentException("serializer may not be null"); //$NON-NLS-1$
    }
    // Front insertion gives priority to the newest serializer. Adding the same instance twice
    // stores it twice, and removeNodeRealizerSerializer then drops only the first occurrence.
    nodeRealizerSerializers.add(0, ns);
  }

  /**
   * Registers an additional <code>EdgeRealizerSerializer</code> instance that is used during
   * serialization/deserialization in order to output/restore edge realizers of the
   * corresponding type.
   * @throws IllegalArgumentException thrown when the provided instance is <code>null</code>.
   * @param ers the serializer instance to be added.
   */
  public void addEdgeRealizerSerializer(EdgeRealizerSerializer ers) {
    if (ers == null) {
      throw new IllegalArgumentException("serializer may not be null"); //$NON-NLS-1$
    }
    edgeRealizerSerializers.add(0, ers);
  }

  /**
   * Unregisters a previously registered <code>NodeRealizerSerializer</code> instance.
   * @param ns the serializer instance to be removed.
   */
  public void removeNodeRealizerSerializer(NodeRealizerSerializer ns) {
    // Matches by equals. An instance that was never registered is ignored without error.
    nodeRealizerSerializers.remove(ns);
  }

  /**
   * Unregisters a previously registered <code>EdgeRealizerSerializer</code> instance.
   * @param ers the serializer instance to be removed.
   */
  public void removeEdgeRealizerSerializer(EdgeRealizerSerializer ers) {
    edgeRealizerSerializers.remove(ers);
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the inline
   * lookups can call it inside expressions without try blocks.
   */
  static Class classForName(String className) {
    Class result;
    try {
      result = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return result;
  }

  /**
   * Class names are encoded and decoded by YGFIOHandler's static helpers. Both the writer and the
   * parser register this mapper, so a name encoded on write decodes on read.
   */
  private static class TypeNameMapper implements NameMapper {
    public String encodeType(String aClassName, GraphMLWriteContext context) {
      return YGFIOHandler.encode(aClassName);
    }

    public String decodeType(String name, GraphMLParseContext context) {
      return YGFIOHandler.decode(name);
    }
  }

  /**
   * Turns Base64 text holding a Java serialization stream back into an object, restricted by
   * RESOURCE_FILTER. A single shared instance is used, and it keeps no per-parse state.
   */
  static final class SerializableResourceDeserializer implements DeserializationHandler {
    private static final SerializableResourceDeserializer INSTANCE = new SerializableResourceDeserializer();

    /**
     * The classes an embedded resource may be made of: the plain JDK value and collection classes
     * of the user data and style properties the writer embeds. Enums, primitives and arrays of
     * admitted types pass too; any other class in the stream makes the resource unreadable.
     */
    private static final HashSet RESOURCE_CLASSES = new HashSet(Arrays.asList(new String[] {
        "java.lang.Object", "java.lang.String", "java.lang.Boolean", "java.lang.Character",
        "java.lang.Number", "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
        "java.lang.Float", "java.lang.Double", "java.lang.Enum", "java.math.BigInteger",
        "java.math.BigDecimal", "java.util.ArrayList", "java.util.LinkedList", "java.util.Vector",
        "java.util.HashMap", "java.util.Map$Entry", "java.util.LinkedHashMap", "java.util.TreeMap",
        "java.util.Hashtable", "java.util.Properties", "java.util.HashSet", "java.util.LinkedHashSet",
        "java.util.TreeSet", "java.util.Date", "java.util.Arrays$ArrayList", "java.util.CollSer",
        "java.util.ImmutableCollections$List12", "java.util.ImmutableCollections$ListN",
        "java.util.ImmutableCollections$Set12", "java.util.ImmutableCollections$SetN",
        "java.util.ImmutableCollections$Map1", "java.util.ImmutableCollections$MapN",
        "java.util.Collections$EmptyList", "java.util.Collections$EmptyMap", "java.util.Collections$EmptySet",
        "java.util.Collections$SingletonList", "java.util.Collections$SingletonMap",
        "java.util.Collections$SingletonSet", "java.util.Collections$UnmodifiableCollection",
        "java.util.Collections$UnmodifiableList", "java.util.Collections$UnmodifiableRandomAccessList",
        "java.util.Collections$UnmodifiableSet", "java.util.Collections$UnmodifiableMap", "java.awt.Color",
        "java.awt.Font", "java.awt.font.TextAttribute", "java.text.AttributedCharacterIterator$Attribute",
        "java.awt.Point", "java.awt.Dimension", "java.awt.Rectangle", "java.awt.Insets",
        "java.awt.geom.Point2D$Double", "java.awt.geom.Point2D$Float", "java.awt.geom.Rectangle2D$Double",
        "java.awt.geom.Rectangle2D$Float", "java.awt.geom.AffineTransform"}));

    /**
     * The filter is called for each class and array in the stream, and also for checks where
     * serialClass is null; those checks are left UNDECIDED rather than decided here. Arrays are
     * unwrapped to their element type, so int[][] passes as a primitive and String[] as String,
     * while an array of any unlisted class is rejected.
     */
    private static final ObjectInputFilter RESOURCE_FILTER = new ObjectInputFilter() {
      public Status checkInput(FilterInfo info) {
        Class c = info.serialClass();
        if (c == null) {
          return Status.UNDECIDED;
        }
        while (c.isArray()) {
          c = c.getComponentType();
        }
        return c.isPrimitive() || c.isEnum() || RESOURCE_CLASSES.contains(c.getName()) ? Status.ALLOWED : Status.REJECTED;
      }
    };

    private SerializableResourceDeserializer() {
    }

    public static SerializableResourceDeserializer getInstance() {
      return INSTANCE;
    }

    /**
     * A null node yields null. The filter is installed before readObject, as ObjectInputStream
     * requires before the first read. A rejected class makes readObject throw
     * InvalidClassException, an IOException, so it takes the same path as a corrupt stream: null
     * plus a log line when IGNORE_RESOURCE_ERRORS is true, and a GraphMLParseException otherwise.
     */
    protected Object readEmbeddedObject(final Node xmlNode, final GraphMLParseContext ctx) throws GraphMLParseException {
      if (xmlNode == null) {
        return null;
      }
      final byte[] bytes = Base64.decode(xmlNode.getNodeValue());
      ByteArrayInputStream bis = null;
      ObjectInputStream ois = null;
      try {
        bis = new ByteArrayInputStream(bytes);
        ois = new ObjectInputStream(bis);
        ois.setObjectInputFilter(RESOURCE_FILTER);
        return ois.readObject();
      } catch (java.io.IOException ioe) {
        final String message = "Cannot load resource from embedded location: " + ioe.getMessage(); //$NON-NLS-1$
        if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS")) {
          D.bug(message + ", ignoring"); //$NON-NLS-1$
          return null;
        }
        throw new GraphMLParseException(message, ioe);
      } catch (ClassNotFoundException e) {
        final String message = "Cannot load resource from embedded location: " + e.getMessage(); //$NON-NLS-1$
        if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS")) {
          D.bug(message + ", ignoring"); //$NON-NLS-1$
          return null;
        }
        throw new GraphMLParseException(message, e);
      } finally {
        // The two streams are closed separately, so a failing close of one still lets the other
        // close. Close errors are dropped because both streams only wrap in-memory bytes.
        if (ois != null) {
          try {
            ois.close();
          } catch (IOException e) {
          }
        }
        if (bis != null) {
          try {
            bis.close();
          } catch (IOException e) {
          }
        }
      }
    }

    public void onHandleDeserialization(final DeserializationEvent ev) throws GraphMLParseException {
      final Node xmlNode = ev.getXmlNode();
      // Decodes only when the requested type is exactly Serializable, compared by identity, and
      // the node is a text node. Requests for subtypes or other node kinds leave the event without
      // a result.
      if (ev.getTargetType() == (serializableClass==null?(serializableClass=classForName("java.io.Serializable")):serializableClass)) {
        if (xmlNode.getNodeType() == Node.TEXT_NODE) {
          ev.setResult(readEmbeddedObject(xmlNode, ev.getContext()));
        }
      }
    }
  }

  static final class SerializableResourceSerializer implements SerializationHandler {
    private static final SerializableResourceSerializer INSTANCE = new SerializableResourceSerializer();

    private SerializableResourceSerializer() {
    }

    public static SerializableResourceSerializer getInstance() {
      return INSTANCE;
    }

    /**
     * Writes the object's Java serialization bytes as one Base64 text node, and flush pushes
     * buffered block data into bos before toByteArray. On an IOException the text is omitted, and
     * the IGNORE_UNKNOWN_REALIZERS serialization property decides whether the failure is logged or
     * thrown.
     */
    public void writeSerializable(final Serializable serializable, final XmlWriter sw, final GraphMLWriteContext ctx) throws SerializationNotSupportedException {
      String result = null;
      ByteArrayOutputStream bos = null;
      ObjectOutputStream oos = null;
      try {
        bos = new ByteArrayOutputStream();
        oos = new ObjectOutputStream(bos);
        oos.writeObject(serializable);
        oos.flush();
        result = Base64.encode(bos.toByteArray());
      } catch (IOException e) {
        if (GraphicsSerializationToolkit.getBooleanSerializationProperty(ctx, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
          D.bug("Unable to encode serializable resource: " + e.getMessage()); //$NON-NLS-1$
        } else {
          throw new SerializationNotSupportedException("Error serializing serializable resource", e); //$NON-NLS-1$
        }
      } finally {
        try {
          if (oos != null) {
            oos.close();
            bos.close();
          }
        } catch (IOException ex) { }
      }
      if (result != null) {
        sw.writeText(result);
      }
    }

    public void onHandleSerialization(final SerializationEvent ev) throws SerializationNotSupportedException {
      final Object item = ev.getItem();
      // Any Serializable item is accepted. The event is marked handled even when writeSerializable
      // skipped the text after a logged failure, which leaves the enclosing element empty.
      if (item instanceof Serializable) {
        writeSerializable((Serializable) item, ev.getWriter(), ev.getContext());
        ev.setHandled(true);
      }
    }
  }

  /**
   * Keeps the last GraphicsEnvironment and its default screen configuration in the single shared
   * instance, so compatible images are created without querying the device for every resource.
   */
  static final class ImageResourceDeserializer implements DeserializationHandler {
    private static final ImageResourceDeserializer INSTANCE = new ImageResourceDeserializer();
    private GraphicsEnvironment graphicsEnvironment;
    private GraphicsConfiguration graphicsConfiguration;

    private ImageResourceDeserializer() {
    }

    public static ImageResourceDeserializer getInstance() {
      return INSTANCE;
    }

    /**
     * If ImageIO has no reader for the bytes, src is null; the size query then throws inside the
     * inner try, the exception is logged, and null is returned. When optimizing fails for a valid
     * image, for example in a headless environment without a screen device, the raw decoded image
     * is returned.
     */
    protected Object readImage(final Node xmlNode, final GraphMLParseContext ctx) throws GraphMLParseException {
      if (xmlNode == null) {
        return null;
      }
      final byte[] bytes = Base64.decode(xmlNode.getNodeValue());
      ByteArrayInputStream bis = null;
      try {
        bis = new ByteArrayInputStream(bytes);
        final BufferedImage src = ImageIO.read(bis);
        try {
          return createOptimizedImage(src.getWidth(null), src.getHeight(null), src);
        } catch (Exception ex) {
          D.bug("Creating optimized image failed, returning raw image IO image" + ex.getMessage()); //$NON-NLS-1$
        }
        return src;
      } catch (IOException ioe) {
        final String message = "Cannot load image from embedded location: " + ioe.getMessage(); //$NON-NLS-1$
        if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS")) {
          D.bug(message + ", ignoring"); //$NON-NLS-1$
          return null;
        }
        throw new GraphMLParseException(message, ioe);
      } finally {
        if (bis != null) {
          try {
            bis.close();
          } catch (IOException e) {
          }
        }
      }
    }

    /**
     * Copies src into an image that matches the default screen configuration and keeps src's
     * transparency mode. The cache is rebuilt when the local environment object differs or no
     * configuration is cached yet. Clearing with fully transparent white leaves any pixels src
     * does not cover transparent, then src is drawn at the origin.
     */
    protected Image createOptimizedImage(int width, int height, BufferedImage src) {
      final GraphicsEnvironment localEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
      if (graphicsEnvironment != localEnvironment || graphicsConfiguration == null) {
        graphicsEnvironment = localEnvironment;
        graphicsConfiguration = graphicsEnvironment.getDefaultScreenDevice().getDefaultConfiguration();
      }
      BufferedImage result = graphicsConfiguration.createCompatibleImage(width, height,
            src.getColorModel().getTransparency());

      final Graphics2D graphics = (Graphics2D) result.getGraphics();
      try {
        graphics.setBackground(new Color(255, 255, 255, 0));
        graphics.clearRect(0, 0, width, height);
        graphics.drawImage(src, 0, 0, null);
      } finally {
        graphics.dispose();
      }

      return result;
    }

    public void onHandleDeserialization(final DeserializationEvent ev) throws GraphMLParseException {
      final Node xmlNode = ev.getXmlNode();
      // Any text node is treated as image data, whatever type the event requests.
      if (xmlNode.getNodeType() == Node.TEXT_NODE) {
        ev.setResult(readImage(xmlNode, ev.getContext()));
      }
    }
  }

  static final class ImageResourceSerializer implements SerializationHandler {
    private static final ImageResourceSerializer INSTANCE = new ImageResourceSerializer();

    private ImageResourceSerializer() {
    }

    public static ImageResourceSerializer getInstance() {
      return INSTANCE;
    }

    /**
     * Rasterizes the image into a TYPE_INT_ARGB buffer of its own size so alpha is kept, encodes
     * that buffer as PNG with the first PNG writer ImageIO lists, and writes the bytes as Base64
     * text. Example: a 16x16 image becomes a 16x16 ARGB PNG. Encoding failures follow the same
     * log-or-throw rule as the serializable writer.
     */
    protected void writeImage(final Image image, final XmlWriter sw, final GraphMLWriteContext ctx) throws SerializationNotSupportedException {
      String result = null;
      final ImageWriter imageWriter = (ImageWriter) ImageIO.getImageWritersBySuffix("png").next(); //$NON-NLS-1$
      if (imageWriter != null) {
        final BufferedImage ri = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        final Graphics g = ri.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageOutputStream ios = null;
        try {
          ios = ImageIO.createImageOutputStream(bos);
          imageWriter.setOutput(ios);
          imageWriter.write(ri);
          result = Base64.encode(bos.toByteArray());
        } catch (IOException e) {
          if (GraphicsSerializationToolkit.getBooleanSerializationProperty(ctx, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
            D.bug("Unable to encode image resource: " + e.getMessage()); //$NON-NLS-1$
          } else {
            throw new SerializationNotSupportedException(
                    "Error serializing image content", e); //$NON-NLS-1$
          }
        } finally {
          try {
            if (ios != null) {
              ios.close();
            }
          } catch (IOException ex) { }
        }
      }
      if (result != null) {
        sw.writeText(result);
      }
    }

    public void onHandleSerialization(final SerializationEvent ev) throws SerializationNotSupportedException {
      final Object item = ev.getItem();
      if (item instanceof Image) {
        writeImage((Image) item, ev.getWriter(), ev.getContext());
        ev.setHandled(true);
      }
    }
  }

  /**
   * Claims the key whose type attribute is resources and indexes the Resource elements of its data
   * into the parser's ResourceDeserializationHandler. Decoding is left to later lookups by id.
   */
  private static class ResourcesInputHandler implements InputHandler {
    public static final String USE_EMBEDDED_RESOURCES = "useEmbeddedResources";

    /**
     * Attribute names are compared lower-cased, so the type attribute matches in any letter case,
     * while the value must be exactly resources. If several attributes match, the last one wins.
     */
    public boolean acceptKey(Element keyDefinition) {
      final NamedNodeMap map = keyDefinition.getAttributes();
      String typeValue = null;
      for (int i = 0; i < map.getLength(); i++) {
        final Node item = map.item(i);
        if ("yfiles.type".equals(item.getNodeName().toLowerCase())) {
          typeValue = item.getNodeValue();
        }
      }
      return typeValue != null && "resources".equals(typeValue);
    }

    /**
     * Parsed before child elements, so resource ids are registered before the graph content under
     * this element is read.
     */
    public ParsePrecedence getPrecedence() {
      return ParsePrecedence.BEFORE_CHILDREN;
    }

    /**
     * Only the first Resources element in the expected namespace is used. Each Resource child
     * under it is registered by its id attribute, and a repeated id replaces the earlier node.
     * Without a registry in the lookup, nothing is read.
     */
    public void parseData(GraphMLParseContext gpc, Node dataElement) {
      ResourceDeserializationHandler rdsh = (ResourceDeserializationHandler) gpc.lookup(resourceDeserializationHandlerClass==null?(resourceDeserializationHandlerClass = classForName("y.io.graphml.graph2d.ResourceDeserializationHandler")):resourceDeserializationHandlerClass);
      if (rdsh != null) {
        Node rn = null;
        for (int i = 0; i < dataElement.getChildNodes().getLength(); i++) {
          final Node item = dataElement.getChildNodes().item(i);
          if (item.getNodeType() == Node.ELEMENT_NODE
              && "Resources".equals(item.getLocalName())
              && "http://www.graphtools.example/xml/graphml".equals(item.getNamespaceURI())) {
            rn = item;
            break;
          }
        }
        if (rn != null) {
          final NodeList children = rn.getChildNodes();
          for (int i = 0; i < children.getLength(); i++) {
            final Node item = children.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE
                && "Resource".equals(item.getLocalName())
                && "http://www.graphtools.example/xml/graphml".equals(item.getNamespaceURI())) {
              final String id = item.getAttributes().getNamedItem("id").getNodeValue(); //$NON-NLS-1$
              rdsh.registerResourceNode(id, item);
            }
          }
        }
      }
    }

    /**
     * There is no default, so a document without the resources key simply registers no resources.
     */
    public void applyDefault(GraphMLParseContext gpc) {
    }
  }

  /**
   * Writes the collected resources as one Resources element holding a Resource element per
   * descriptor, with id and class-name attributes and the encoded value as content.
   */
  private static class ResourcesOutputHandler implements OutputHandler {
    /**
     * Descriptors are written in registration order. A descriptor's own encoder receives a
     * SerializationEvent directly; without one, the context's general serialization dispatch picks
     * a handler for the value.
     */
    private void writeResources(GraphMLWriteContext ctx, XmlWriter sw) throws GraphMLWriteException {
      final ResourceSerializationHandler rs = (ResourceSerializationHandler) ctx.lookup(resourceSerializationHandlerClass==null?(resourceSerializationHandlerClass = classForName("y.io.graphml.graph2d.ResourceSerializationHandler")):resourceSerializationHandlerClass);
      if (rs != null) {
        for (Iterator it = rs.getDescriptors().iterator(); it.hasNext();) {
          final ResourceDescriptor rd = (ResourceDescriptor) it.next();
          final SerializationHandler sh = rd.getEncoder();
          sw.writeStartElement("Resource", "http://www.graphtools.example/xml/graphml");
          sw.writeAttribute("id", rd.getId()).writeAttribute("type", rd.getClassName()); //$NON-NLS-1$ //$NON-NLS-2$
          if (sh != null) {
            sh.onHandleSerialization(new SerializationEvent(this, ctx, rd.getResource()));
          } else {
            ctx.serialize(rd.getResource());
          }
          sw.writeEndElement();
        }
      }
    }

    /**
     * Written after the children, so every resource registered while nodes and edges are written
     * is in the registry when the block is emitted.
     */
    public WritePrecedence getPrecedence() {
      return WritePrecedence.AFTER_CHILDREN;
    }

    public Collection getKeyDefinitionAttributes() {
      Collection ca = new ArrayList();
      ca.add(new GraphMLXmlAttribute("yfiles.type", null, "resources"));
      ca.add(new GraphMLXmlAttribute("for", null, "graphml")); //$NON-NLS-1$
      return ca;
    }

    public Collection getDataTagAttributes() {
      return new ArrayList();
    }

    /**
     * Never treated as a default value, so the data element is always written, even when the
     * registry is empty.
     */
    public boolean isDefaultValue(GraphMLWriteContext context) {
      return false;
    }

    public void writeValue(GraphMLWriteContext ctx) throws GraphMLWriteException {
      final XmlWriter sw = ctx.getWriter();
      sw.writeStartElement("Resources", "http://www.graphtools.example/xml/graphml");
      writeResources(ctx, sw);
      sw.writeEndElement();
    }

    public void writeKeyDefinitionContent(GraphMLWriteContext context) {
    }
  }

  /**
   * Maps resource ids to their XML nodes and decodes each value on first request, caching the
   * result for later lookups.
   */
  private static class ResourceNodeRegistry implements ResourceDeserializationHandler {
    private HashMap resourceNodes = new HashMap();

    /**
     * An unknown id yields null. A Resource element without children yields null but stays
     * undecoded, so it is checked again on each call. With a handler, the value is cached only if
     * that handler marked the event handled, but decoded becomes true either way, so a handler
     * that declined is not retried and the id resolves to null from then on. Without a handler,
     * the context's generic deserialize is used. The first decoding call's type and handler fix
     * the cached value for all later callers.
     */
    public Object getResourceForID(final String id, final DeserializationHandler handler, final Class type, final GraphMLParseContext ctx) throws GraphMLParseException {
      ResourceNodeEntry entry = (ResourceNodeEntry) resourceNodes.get(id);
      if (entry == null) {
        return null;
      }
      if (!entry.decoded) {
        final Node valueNode = entry.node.getFirstChild();
        if (valueNode == null) {
          entry.value = null;
          return null;
        } else if (handler != null) {
          final DeserializationEvent resEv = new DeserializationEvent(this, ctx, valueNode, type);
          handler.onHandleDeserialization(resEv);
          if (resEv.isHandled()) {
            entry.value = resEv.getResult();
          }
        } else {
          entry.value = ctx.deserialize(ctx, entry.node.getFirstChild(), type);
        }
        entry.decoded = true;
      }
      return entry.value;
    }

    /**
     * Overwrites any earlier entry with the same id; the new entry starts undecoded.
     */
    public void registerResourceNode(final String id, final Node resourceNode) {
      final ResourceNodeEntry entry = new ResourceNodeEntry();
      entry.node = resourceNode;
      resourceNodes.put(id, entry);
    }

    private static class ResourceNodeEntry {
      private Object value;
      private Node node;
      private boolean decoded;
    }
  }

  /**
   * Assigns each distinct resource an id and keeps its descriptors in registration order for
   * ResourcesOutputHandler.
   */
  private static class ResourceSerializationRegistry implements ResourceSerializationHandler {
    private int idCounter;
    private HashMap descriptorsByResource = new HashMap();
    private Collection descriptors = new LinkedList();

    /**
     * Duplicates are detected through HashMap's equals and hashCode, so equal resources share one
     * descriptor and the handler passed on a later call is ignored. Example: registering A, B,
     * then A again yields ids 1 and 2 and then A's first descriptor again; the counter is
     * pre-incremented, so ids start at 1.
     */
    public ResourceDescriptor registerResource(final Object resource, final SerializationHandler serializationHandler) {
      if(isRegistered(resource)) {
        return (ResourceDescriptor) descriptorsByResource.get(resource);
      } else {
        final String id = String.valueOf(++idCounter);
        final ResourceDescriptorImpl rdi = new ResourceDescriptorImpl(id, resource.getClass().getName(), serializationHandler, resource);
        descriptorsByResource.put(resource, rdi);
        descriptors.add(rdi);
        return rdi;
      }
    }

    /**
     * Returns the live list rather than a copy, so the caller sees resources registered after this
     * call.
     */
    public Collection getDescriptors() {
      return this.descriptors;
    }

    public boolean isRegistered(Object resource) {
      return descriptorsByResource.containsKey(resource);
    }

    /**
     * Record of one registered resource: its id, the runtime class name of the value, the optional
     * encoder and the value itself, none of which change after construction.
     */
    private static class ResourceDescriptorImpl implements ResourceDescriptor {
      private String id;
      private SerializationHandler encoder;
      private String className;
      private Object resource;

      public String getClassName() {
        return className;
      }

      public ResourceDescriptorImpl(String id, String className, SerializationHandler encoder, Object resource) {
        this.resource = resource;
        this.id = id;
        this.encoder = encoder;
        this.className = className;
      }

      public String getId() {
        return id;
      }

      public SerializationHandler getEncoder() {
        return encoder;
      }

      public Object getResource() {
        return resource;
      }
    }
  }
}
