/*
 * Reads an XML form of GML and turns it into GMLTokenizer.Callback events. parse sets up a
 * non-validating SAX parser whose content handler is a SaxCallbackHandler holding the current
 * callback. Nested "section" elements become beginScope and endScope calls, with the outermost
 * section left unreported. "attribute" elements become attribute calls whose value is a String,
 * Double or Integer, chosen by their type attribute. Parser setup failures and SAX errors are
 * rethrown as IOException carrying only the original message.
 */
package y.io.gml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import y.util.D;

/**
 * Efficient XML tokenizer for tokenizing GML documents.
 */
public class XGMLTokenizer {
  private GMLTokenizer.Callback callback;

  /**
   * Creates a new instance of XGMLTokenizer with a <code>null</code> callback.
   */
  public XGMLTokenizer() {
    this(null);
  }

  /**
   * Creates a new instance of XGMLTokenizer with the given callback.
   */
  public XGMLTokenizer(final GMLTokenizer.Callback value) {
    setCallback(value);
  }
  
  /**
   * Parsers the given text reader and invoking corresponding callback methods.
   */
  public void parse( final Reader reader ) throws IOException {
    parse(new InputSource(reader));
  }

  /**
   * A new factory and parser are built on each call, so no parser state carries over between
   * parses.
   */
  public void parse( final InputSource source ) throws IOException {
    try {
      final SAXParserFactory factory = SAXParserFactory.newInstance(); 
      factory.setValidating(false);
      // external entities are not needed and must not be resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final SAXParser parser = factory.newSAXParser();
      final XMLReader reader = parser.getXMLReader();
      // The callback is captured here, so calling setCallback during a parse does not affect it.
      reader.setContentHandler(new SaxCallbackHandler(callback));
      reader.parse(source);
    } catch(final ParserConfigurationException e) {
      D.bug(e);
      // Only the message is kept; the original exception is passed to D.bug before rethrowing.
      throw new IOException("Could not initialize XML Parser: "+e.getMessage());
    } catch(final SAXException e) {
      D.bug(e);
      throw new IOException("An error occured during the parsing: "+e.getMessage());
    }
  }

  /**
   * Returns the callback.
   * @return the callback.
   */
  public GMLTokenizer.Callback getCallback() {
    return this.callback;
  }

  /**
   * Sets the callback.
   * @param callback The callback to set.
   */
  public void setCallback(final GMLTokenizer.Callback callback) {
    this.callback = callback;
  }

  /**
   * Holds per-parse state: a stack of open section names and a text buffer that collects the
   * content of the current attribute element.
   */
  final static class SaxCallbackHandler implements ContentHandler {
    static private final int TYPE_STRING = 0x01;
    static private final int TYPE_DOUBLE = 0x02;
    static private final int TYPE_INT = 0x03;

    private GMLTokenizer.Callback callback;
    /**
     * Holds the names of the open sections, including the root, so that each end tag can report
     * the same name its start tag pushed.
     */
    private List scopeStack = new ArrayList();
    /**
     * SAX may deliver one text node in several characters calls, so the pieces are gathered here
     * until the end tag.
     */
    private StringBuffer textBuffer;
    private int documentState;
    private String attributeKey;
    /**
     * Set at each attribute start tag and read at its end tag to pick how the gathered text is
     * converted.
     */
    private int valueType;

    public SaxCallbackHandler(final GMLTokenizer.Callback callback) {
      this.callback = callback;
	    this.textBuffer = new StringBuffer(1024);
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    public void setDocumentLocator(Locator locator) {
    	/* NOP */
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    public void startDocument() throws SAXException {
    	this.documentState = 1;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    public void endDocument() throws SAXException {
    	this.documentState = 0;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
     */
    public void startPrefixMapping(String prefix, String uri)
    	throws SAXException {
		/* NOP */
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
     */
    public void endPrefixMapping(String prefix) throws SAXException {
		/* NOP */
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String qName,
	    	Attributes atts) throws  SAXException {
      if("section".equals(qName)) {
        final String name = atts.getValue("name");
        // The name is pushed even when the name attribute is missing, which keeps pushes and pops
        // paired.
        scopeStack.add(name);
        // Clearing here drops whitespace gathered between elements so it cannot leak into the next
        // attribute value.
        textBuffer.setLength(0);
        
        // For example, in section xgml containing section graph, only beginScope("graph") is
        // reported, because the root is alone on the stack.
        if(scopeStack.size() > 1) {
          callback.beginScope(name);
        }
      } else if("attribute".equals(qName)) {
        attributeKey = atts.getValue("key");
        final String type = atts.getValue("type");
        textBuffer.setLength(0);

        // Any other type value, or a missing one, is treated as a string.
        if("double".equals(type)) {
          valueType = TYPE_DOUBLE;
        } else if("int".equals(type)) {
          valueType = TYPE_INT;
        } else {
          valueType = TYPE_STRING;
        }
      } else {
        // Any element other than section or attribute, including the document root if it has
        // another name, stops the parse.
        throw new RuntimeException("Unexpected element "+qName);
      }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String qName)
		    throws SAXException {
      if("section".equals(qName)) {
        final String name = (String)scopeStack.remove(scopeStack.size()-1);

        // The popped name is reported only if a section is still open, which matches the begin
        // rule and skips the root.
        if(scopeStack.size() > 0) {
          callback.endScope(name);
        }
      } else if("attribute".equals(qName)) {
        switch(valueType){
          case TYPE_STRING:
            try{
              // The text is passed verbatim, including any surrounding whitespace.
              callback.attribute(attributeKey, textBuffer.toString());
            } finally {
              // Clearing in finally resets the key and buffer even when the callback throws.
              attributeKey = null;
              textBuffer.setLength(0);
            }

            break;

          case TYPE_DOUBLE:
            try{
              // Double parsing trims surrounding whitespace, so text such as " 2.5 " yields 2.5.
              callback.attribute(attributeKey, new Double(textBuffer.toString()));
            } catch(NumberFormatException nfe) {
              // Malformed text such as "abc" is reported as 0.0 rather than failing the parse.
              callback.attribute(attributeKey, new Double(0.0));
            }finally {
              attributeKey = null;
              textBuffer.setLength(0);
            }

            break;

          case TYPE_INT:
            try{
              // Integer parsing does not trim, so " 3" or "3.0" raises NumberFormatException and
              // is reported as 0.
              callback.attribute(attributeKey, new Integer(textBuffer.toString()));
            } catch(NumberFormatException nfe) {
              callback.attribute(attributeKey, new Integer(0));
            }finally {
              attributeKey = null;
              textBuffer.setLength(0);
            }

            break;
        }
      }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length)
        throws SAXException {
      // Text outside attribute elements is also appended here, but the next start tag clears it.
      textBuffer.append(ch, start, length);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException {
    	/* NOP */
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
     */
    public void processingInstruction(String target, String data)
        throws SAXException {
		/* NOP */
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
     */
    public void skippedEntity(String name)
        throws SAXException {
		/* NOP */
    }
  }
}
