package y.module;

/**
 * Base class of the modules a {@link YPackage} names. A package creates a module from its class
 * name, so concrete modules need a public no-argument constructor.
 */
public abstract class YModule {
  /** Short-circuit flag read by the package parser; it stays false. */
  public static boolean shortCircuit;

  private final String moduleName;

  /** Creates a module named after the last segment of its class name. */
  protected YModule() {
    this(null);
  }

  /** Creates a module with the given name. */
  protected YModule(String moduleName) {
    if (moduleName == null) {
      String cn = getClass().getName();
      // Keeps the text after the last dot: "y.module.FooModule" gives "FooModule"; a class without
      // a package keeps its whole name, since lastIndexOf returns -1.
      moduleName = cn.substring(cn.lastIndexOf('.') + 1);
    }
    this.moduleName = moduleName;
  }

  /** Returns the name of this module. */
  public String getModuleName() {
    return moduleName;
  }
}
