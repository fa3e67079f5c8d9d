package y.io.gml;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses one GML section: collects its key/value attributes and hands nested
 * sections to the child parsers registered for their keys. Sections without a
 * child parser are skipped.
 */
public class ItemParser implements GMLTokenizer.Callback {
  /** Debug switch; stays false. */
  public static boolean debugFlag;

  /** The attributes of the current item. */
  protected Map attributes = new HashMap();
  /** The child parsers by section key. */
  protected Map childMap = new HashMap();
  /** The depth of open sections below this parser's own. */
  protected int level;

  private ItemParser activeChild;

  public ItemParser() {
  }

  /**
   * Starts a new item: clears the attributes.
   */
  public void begin() {
    // A new map rather than clear(), so maps handed out through getAttributes, such as those
    // EdgeParser keeps for labels, stay intact.
    attributes = new HashMap();
    level = 0;
    activeChild = null;
  }

  /**
   * Finishes the current item.
   */
  public void end() {
  }

  /**
   * Opens a nested section; a direct child section starts the child parser of its key.
   */
  public void beginScope(String key) {
    // Level 0 means the section is a direct child of this parser's own section.
    if (level == 0) {
      // With no parser for the key, activeChild stays null, and everything up to the matching
      // close is ignored.
      activeChild = (ItemParser) childMap.get(key);
      if (activeChild != null) {
        activeChild.begin();
      }
    } else if (activeChild != null) {
      activeChild.beginScope(key);
    }
    // Counted even for skipped sections, so the matching endScope finds the right depth.
    level++;
  }

  /**
   * Closes a nested section; closing a direct child ends its parser and calls {@link #childFinished(ItemParser)}.
   */
  public void endScope(String key) {
    // Decremented first, so the close of a direct child is seen at level 0.
    level--;
    if (level == 0) {
      ItemParser child = activeChild;
      activeChild = null;
      if (child != null) {
        child.end();
        // The child has ended, so its getItem and attributes hold the finished item.
        childFinished(child);
      }
    } else if (activeChild != null) {
      activeChild.endScope(key);
    }
  }

  /**
   * Receives an attribute: stores it at this level, otherwise passes it to the active child.
   */
  public void attribute(String key, Object value) {
    if (level == 0) {
      // The same key again at this level replaces the earlier value.
      addAttribute(key, value);
    } else if (activeChild != null) {
      activeChild.attribute(key, value);
    }
  }

  /**
   * Stores an attribute of the current item.
   */
  public void addAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  /**
   * Registers the parser for nested sections with the given key.
   */
  public void addChild(String key, ItemParser child) {
    childMap.put(key, child);
  }

  /**
   * Called after a child parser has ended its section.
   */
  public void childFinished(ItemParser child) {
  }

  /**
   * Returns the object built from the current item; this generic parser builds none.
   */
  public Object getItem() {
    return null;
  }

  /** Returns the attributes of the current item. */
  public Map getAttributes() {
    return attributes;
  }

  /** Replaces the attributes of the current item. */
  public void setAttributes(Map attributes) {
    this.attributes = attributes;
  }

  /** Clears the attributes of the current item. */
  public void resetItem() {
    attributes = new HashMap();
  }

  /**
   * Returns the attribute as a string, or "" when it is absent.
   */
  public String getString(String key) {
    Object o = attributes.get(key);
    // Absent gives "", which callers treat as unset; a number gives its decimal text.
    return o == null ? "" : o.toString();
  }

  /**
   * Returns the attribute as a double, or 0 when it is absent.
   */
  public double getDouble(String key) {
    return getDouble(key, 0);
  }

  /**
   * Returns the attribute as a double, or <code>dflt</code> when it is absent or no number.
   */
  public double getDouble(String key, double dflt) {
    Object o = attributes.get(key);
    if (o instanceof Number) {
      return ((Number) o).doubleValue();
    }
    if (o != null) {
      try {
        // Strings are trimmed first, so " 2.5 " reads as 2.5.
        return Double.parseDouble(o.toString().trim());
      } catch (NumberFormatException nfe) {
        return dflt;
      }
    }
    return dflt;
  }

  /**
   * Returns the attribute as an int, or 0 when it is absent.
   */
  public int getInt(String key) {
    return getInt(key, 0);
  }

  /**
   * Returns the attribute as an int, or <code>dflt</code> when it is absent or no number.
   */
  public int getInt(String key, int dflt) {
    Object o = attributes.get(key);
    if (o instanceof Number) {
      // intValue truncates, so 2.7 gives 2; the string "2.7" gives 2 as well.
      return ((Number) o).intValue();
    }
    if (o != null) {
      try {
        return (int) Double.parseDouble(o.toString().trim());
      } catch (NumberFormatException nfe) {
        return dflt;
      }
    }
    return dflt;
  }

  /**
   * Returns true for a nonzero number, Boolean.TRUE, "true" or "1".
   */
  public boolean getBoolean(String key) {
    Object o = attributes.get(key);
    if (o instanceof Number) {
      return ((Number) o).doubleValue() != 0;
    }
    if (o instanceof Boolean) {
      return ((Boolean) o).booleanValue();
    }
    // Case is ignored only for "true". Text such as "yes" or "2" gives false, while the number 2
    // gives true.
    return o != null && ("true".equalsIgnoreCase(o.toString().trim()) || "1".equals(o.toString().trim()));
  }
}
