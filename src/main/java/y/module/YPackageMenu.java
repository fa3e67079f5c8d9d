package y.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import y.base.YCursor;
import y.util.D;

/**
 * Builds a Swing menu of a package: one item per module and one submenu per sub-package.
 * Choosing an item creates the module (on first use) and tells the listener.
 */
public class YPackageMenu {
  private final YPackage pack;
  private final YPackageMenuListener listener;

  /** Creates a menu builder for the package that reports to the listener. */
  public YPackageMenu(YPackage pack, YPackageMenuListener listener) {
    this.pack = pack;
    this.listener = listener;
  }

  /** Returns a new menu named after the package, holding its modules and sub-packages. */
  public JMenu createMenu() {
    JMenu menu = new JMenu(pack.getName());
    addToMenu(menu);
    return menu;
  }

  /** Adds the package's module items and sub-package submenus to the menu. */
  public void addToMenu(JMenu menu) {
    for (YCursor c = pack.getModuleNames(); c.ok(); c.next()) {
      // Final because the listener below reads it later, when the item is chosen.
      final String name = (String) c.current();
      JMenuItem item = new JMenuItem(name);
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The module is looked up each time the item is chosen, not while the menu is built.
          YModule module = pack.getModule(name);
          if (module == null) {
            // Here "this" is the anonymous listener, so the message carries that class's name.
            D.bug(this, "Cannot create module " + name);
          } else if (listener != null) {
            listener.moduleSelected(module);
          }
        }
      });
      menu.add(item);
    }
    // Sub-package submenus come after all module items and report to the same listener.
    for (YCursor c = pack.getPackages(); c.ok(); c.next()) {
      menu.add(new YPackageMenu((YPackage) c.current(), listener).createMenu());
    }
  }
}
