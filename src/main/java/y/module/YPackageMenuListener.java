package y.module;

/**
 * Told by a {@link YPackageMenu} which module was chosen.
 */
public interface YPackageMenuListener {
  /** Called when the menu item of a module is chosen. */
  void moduleSelected(YModule module);
}
