package y.io.graphml;

/**
 * Encodes binary data as Base64 text and decodes it again.
 */
public class Base64 {
  private Base64() {
  }

  /**
   * Returns the Base64 text of the given bytes.
   */
  public static String encode(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /**
   * Returns the bytes of the given Base64 text; line breaks and other whitespace are ignored.
   */
  public static byte[] decode(String s) {
    // Whitespace is stripped first because the basic java.util.Base64 decoder rejects characters
    // outside the alphabet, such as line breaks. A null argument throws NullPointerException.
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!Character.isWhitespace(c)) {
        sb.append(c);
      }
    }
    return java.util.Base64.getDecoder().decode(sb.toString());
  }
}
