package y.module;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Splits the XML-like text of a package description into tokens. The characters
 * <code>&lt; &gt; = "</code> and each whitespace character are tokens of their own; everything
 * between them (names, words, closing tag names such as "/MODULE") is one token.
 */
public class XmlTokenizer {
  private final StringTokenizer tokens;

  /** Creates a tokenizer for the text. */
  public XmlTokenizer(String text) {
    // The last argument makes the delimiters tokens too, so a="b c" yields a, =, ", b, a space, c
    // and ", and callers must skip the whitespace tokens.
    tokens = new StringTokenizer(text, "<>=\" \t\n\r\f", true);
  }

  /** Returns whether another token follows. */
  public boolean hasMoreTokens() {
    return tokens.hasMoreTokens();
  }

  /** Returns the next token; throws NoSuchElementException at the end of the text. */
  public String nextToken() throws NoSuchElementException {
    return tokens.nextToken();
  }
}
