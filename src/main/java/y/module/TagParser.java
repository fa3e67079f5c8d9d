package y.module;

import java.util.Properties;

/*
 * TagParser - utility class to read tags and their properties
 *             from an XmlTokenizer
 */

class TagParser
{
	private static int nestLimit=5;
	
	/** reads up to the given tag and returns its properties, or null if it is not found */
	public static Properties findTagProperties( XmlTokenizer tz, String tagString ) {
    /* stream is read until the tag that matches tagName is found
       the properties belonging to that tag are read and returned
       all other tags and the CDATA is ignored
    */
	boolean shortCircuit=YModule.shortCircuit;
    // An empty start guarantees the search loop runs at least once for any non-empty tag.
    String cur_tok = ""; 
    
    // Only a token directly after "<" is compared. tagString carries the slash for closing tags,
    // as in "/MODULE".
    while (tz.hasMoreTokens() && !cur_tok.equals(tagString) ) {
      // skip entire block of text
      while (tz.hasMoreTokens()&&!cur_tok.equals("<")) {
        try {
          cur_tok=tz.nextToken();
        } catch (Exception e) {}
      }
      try { 
        cur_tok=tz.nextToken(); 
      } catch (Exception e) {}
    }
    
    // Returns null when the input ends before the tag. The tag's attributes are consumed before
    // returning.
    if (cur_tok.equals(tagString)){
      Properties props=new Properties();
      readAttributes(tz,props);
      return props;
    } else
      return null;
  }
  
  public static String readElementText(XmlTokenizer tz, String tag){
    // elements are read until terminated by the given tag
	boolean shortCircuit=YModule.shortCircuit;
    StringBuffer sb = new StringBuffer();
    String cur_tok = "";
    // Tokens are collected until the tag. Each "<" is dropped, but the tag name after it is kept
    // in the text.
    while (tz.hasMoreTokens() && !cur_tok.equals(tag) ){
      while (tz.hasMoreTokens()&&!cur_tok.equals("<")){
        try {
          cur_tok = tz.nextToken();
        } catch (Exception e) {}
        if (!cur_tok.equals("<"))
          sb.append(cur_tok);
      }
      try { cur_tok=tz.nextToken(); } catch (Exception e) {}
      if (!cur_tok.equals(tag)){
        sb.append(cur_tok);
        if (shortCircuit) break; 
      }
    }

    // Returns null when the terminating tag never appears.
    if (!cur_tok.equals(tag))
      return null;

    if (cur_tok.equals(tag)){
      String ival="";
      Properties props = new Properties();
      
      while (ival != null) {
        ival=readQuotedValue(tz); 
        if (shortCircuit) return ival;
        if (ival != null) {
          // process the attribute/value pair
          while (tz.hasMoreTokens() && !cur_tok.equals("=") ) {
            try { cur_tok=tz.nextToken(); } catch (Exception e) {}
          }
          props.setProperty(ival, readQuotedValue(tz));
          if (shortCircuit) break;
        } else {
          break;
        }
      }
    }
    return sb.toString();
  }
  
  public static String readTagName(XmlTokenizer tz, Properties props) {
	boolean shortCircuit=YModule.shortCircuit;
    String tag="", cur_tok="";

    // skip to the opening of the next tag
    while (tz.hasMoreTokens() && !(cur_tok.equals("<") )) 
      try { cur_tok=tz.nextToken(); } catch (Exception e) {}
      
      // Null means the input ended before another tag.
      if (!tz.hasMoreTokens())
        return null;
      
      try { tag=tz.nextToken(); } catch (Exception e) {}
      // Fills props from the tag's name="value" pairs.
      readAttributes(tz,props);
      
      return tag;
  }
  
  private static void readAttributes( XmlTokenizer tz, Properties props){
    // reads name="value" pairs until the closing '>' of the tag
    String id="", ival="", cur_tok;
	boolean shortCircuit=YModule.shortCircuit; // short circuit
    
    while( tz.hasMoreTokens()){
      cur_tok="\n";  // whitespace, so that the next token gets read
      while (tz.hasMoreTokens()&& ((cur_tok.equals("\t"))||(cur_tok.equals("\n"))||(cur_tok.equals("\r"))||cur_tok.equals(" ")||cur_tok.equals("\f"))) {
        try { 
          cur_tok=tz.nextToken();
        } catch (Exception e) {}
      }
    
      // A tag with no further attributes ends here.
      if (cur_tok.equals(">")){ return; }
	  
      id=cur_tok;
      if (!tz.hasMoreTokens()) { 
        return ;
      }

      // process the attribute/value pair
      while (!(cur_tok.equals("=")||cur_tok.equals(">"))&&tz.hasMoreTokens()){
        try { 
          cur_tok = tz.nextToken();
        } catch (Exception e){}
      }
      if (cur_tok.equals(">") ) 
        return;
      
      ival= readQuotedValue(tz);
      props.setProperty(id, ival);
      
      if (shortCircuit) break;
    }
    
    return ;
  }
  
  /**
   * parse a quoted String from the tokenizer
   * return null if a '>' comes before the opening quote
   */
  private static String readQuotedValue(XmlTokenizer tz){
    String value = "", cur_tok = "";
    boolean readMore = false;

    // Skips to the opening quote. If the input ends first, the result is "".
    while (tz.hasMoreTokens() && !(readMore=cur_tok.equals("\"") )) {
      try { 
        cur_tok = tz.nextToken();
      } catch (Exception e){}
      if (cur_tok.equals(">"))
        return null;
    }
    
    cur_tok = "";
    // Tokens are joined until the closing quote. A value left unterminated at end of input returns
    // what was gathered.
    while (readMore && tz.hasMoreTokens()) {
      if( cur_tok.equals( "\"" )) 
        break;
      try {
        cur_tok=tz.nextToken();
      } catch (Exception e){}
      if (cur_tok.equals("\"")) 
        readMore = false; // break out of loop
      else 
        value = value + cur_tok;
      
    }
    return value;
  }
}
