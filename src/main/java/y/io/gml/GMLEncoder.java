package y.io.gml;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes GML text: sections (<code>key [ ... ]</code>) and key/value attributes,
 * one per line, indented by nesting depth.
 */
public class GMLEncoder {
  private Writer out;
  private int depth;

  /**
   * Creates an encoder writing to the given writer.
   */
  public GMLEncoder(Writer out) {
    this.out = out;
  }

  /** Opens a section with the given name. */
  public void beginSection(String name) throws IOException {
    indent();
    out.write(name);
    out.write(" [\n");
    depth++;
  }

  /** Closes the innermost open section. */
  public void endSection() throws IOException {
    // Decremented before indenting, so "]" lines up with its section key.
    depth--;
    indent();
    out.write("]\n");
  }

  /** Writes a string attribute; quotes and ampersands are written as entities. */
  public void addAttribute(String key, String value) throws IOException {
    StringBuffer sb = new StringBuffer(value.length() + 2);
    sb.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // GMLTokenizer ends a string at the next quote and has no escape, so a quote is written as
      // an entity: a"b becomes "a&quot;b".
      if (c == '"') {
        sb.append("&quot;");
      } else if (c == '&') {
        // Escaping & as well keeps a literal "&quot;" in the text from reading back as a quote.
        sb.append("&amp;");
      } else {
        sb.append(c);
      }
    }
    sb.append('"');
    line(key, sb.toString());
  }

  /** Writes an integer attribute. */
  public void addAttribute(String key, int value) throws IOException {
    line(key, Integer.toString(value));
  }

  /** Writes a real attribute; it always carries a decimal point or exponent. */
  public void addAttribute(String key, double value) throws IOException {
    // The point or exponent makes GMLTokenizer read the value as a Double, not an Integer.
    line(key, Double.toString(value));
  }

  /** Writes a boolean attribute as 1 or 0. */
  public void addAttribute(String key, boolean value) throws IOException {
    // ItemParser.getBoolean reads 1 as true.
    line(key, value ? "1" : "0");
  }

  /** Flushes the underlying writer. */
  public void flush() throws IOException {
    out.flush();
  }

  private void line(String key, String value) throws IOException {
    indent();
    out.write(key);
    out.write(' ');
    out.write(value);
    out.write('\n');
  }

  private void indent() throws IOException {
    for (int i = 0; i < depth; i++) {
      out.write("  ");
    }
  }
}
