package y.io.gml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Tokenizes GML text and reports its structure to a {@link Callback}.
 * GML is a list of <code>key value</code> pairs; a value is an integer, a real number,
 * a quoted string or a bracketed list <code>[ ... ]</code> of further pairs.
 * Lines starting with <code>#</code> are comments.
 */
public class GMLTokenizer {

  /**
   * Receives the structure of a GML document.
   */
  public static interface Callback {
    /** A list value for the given key starts. */
    void beginScope(String name);

    /** The list value for the given key ends. */
    void endScope(String name);

    /** A plain key/value pair; the value is a String, an Integer or a Double. */
    void attribute(String key, Object value);
  }

  private Callback callback;
  private Reader in;
  /**
   * -2 means nothing is pushed back, because -1 already stands for end of input.
   */
  private int peek = -2;
  private int line = 1;

  /**
   * Creates a tokenizer that reports to the given callback.
   */
  public GMLTokenizer(Callback callback) {
    this.callback = callback;
  }

  /**
   * Tokenizes the whole text of the reader.
   * @throws IOException on a read error or a syntax error
   */
  public void parse(Reader reader) throws IOException {
    in = reader;
    peek = -2;
    line = 1;
    List scopes = new ArrayList();
    while (true) {
      String key = nextToken();
      if (key == null) {
        if (!scopes.isEmpty()) {
          // An open list at end of input is an error, not a silent close.
          throw new IOException("Unexpected end of input in list " + scopes.get(scopes.size() - 1));
        }
        return;
      }
      if ("]".equals(key)) {
        if (scopes.isEmpty()) {
          throw new IOException("Unbalanced ']' in line " + line);
        }
        callback.endScope((String) scopes.remove(scopes.size() - 1));
        continue;
      }
      // A quoted string or "[" cannot be a key.
      if (key.startsWith("\"") || "[".equals(key)) {
        throw new IOException("Key expected in line " + line + ": " + key);
      }
      String value = nextToken();
      if (value == null) {
        throw new IOException("Value expected for key " + key);
      }
      if ("[".equals(value)) {
        scopes.add(key);
        callback.beginScope(key);
      } else if (value.startsWith("\"")) {
        // substring(1) drops the leading quote that marks a string token.
        callback.attribute(key, unescape(value.substring(1)));
      } else if ("]".equals(value)) {
        throw new IOException("Value expected for key " + key + " in line " + line);
      } else {
        callback.attribute(key, toNumber(value));
      }
    }
  }

  private static Object toNumber(String s) throws IOException {
    try {
      // Without '.', 'e' or 'E' an Integer is tried first. A value like 3000000000 overflows it
      // and falls back to Double.
      if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
        return Integer.valueOf(s);
      }
      return Double.valueOf(s);
    } catch (NumberFormatException nfe) {
      try {
        return Double.valueOf(s);
      } catch (NumberFormatException nfe2) {
        throw new IOException("Number expected: " + s);
      }
    }
  }

  /**
   * Returns the next token: "[" , "]", a word, or a string as '"' followed by its raw content.
   */
  private String nextToken() throws IOException {
    int c = read();
    while (true) {
      while (c >= 0 && Character.isWhitespace((char) c)) {
        c = read();
      }
      // '#' starts a comment only at the start of a token, so a colour like #FF0000 must be
      // written quoted. Inside a string '#' is kept.
      if (c == '#') {
        while (c >= 0 && c != '\n' && c != '\r') {
          c = read();
        }
        continue;
      }
      break;
    }
    if (c < 0) {
      return null;
    }
    if (c == '[' || c == ']') {
      return String.valueOf((char) c);
    }
    StringBuffer sb = new StringBuffer();
    // The token keeps its opening quote so the caller can tell the string "[" from a bracket.
    if (c == '"') {
      sb.append('"');
      c = read();
      // Strings may span lines and hold '[' or '#'; there is no escape for '"'.
      while (c != '"') {
        if (c < 0) {
          throw new IOException("Unterminated string in line " + line);
        }
        sb.append((char) c);
        c = read();
      }
      return sb.toString();
    }
    while (c >= 0 && !Character.isWhitespace((char) c) && c != '[' && c != ']' && c != '"') {
      sb.append((char) c);
      c = read();
    }
    if (c >= 0) {
      // The character that ends a word is pushed back, so a directly following bracket or quote is
      // not lost. End of input is not pushed back.
      peek = c;
    }
    return sb.toString();
  }

  private int read() throws IOException {
    int c;
    if (peek != -2) {
      c = peek;
      peek = -2;
    } else {
      c = in.read();
      // Lines are counted only on fresh reads, so a pushed-back newline is not counted twice.
      if (c == '\n') {
        line++;
      }
    }
    return c;
  }

  /**
   * Replaces the entities <code>&amp;quot;</code> and <code>&amp;amp;</code> of a GML string.
   */
  static String unescape(String s) {
    if (s.indexOf('&') < 0) {
      return s;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      if (s.startsWith("&quot;", i)) {
        sb.append('"');
        // Together with the loop's i++ this skips all six characters of "&quot;"; the branch below
        // skips the five of "&amp;".
        i += 5;
      } else if (s.startsWith("&amp;", i)) {
        sb.append('&');
        i += 4;
      } else {
        sb.append(s.charAt(i));
      }
    }
    return sb.toString();
  }
}
