/*
 * Checks how YPackage reads a package description: named and unnamed modules, nested packages,
 * modules created on demand, menus built from a package, and entries that get skipped. The XML
 * text TOOLS is read once from a byte stream and once as a class path resource, found through a
 * temporary directory on the context class loader. checkTools verifies both results the same way.
 */
package y.module;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

import y.base.YCursor;

public class YPackageTest {
  /**
   * Public static nested module type with a public no-argument constructor, named in TOOLS by its
   * binary name YPackageTest$ModA.
   */
  public static class ModA extends YModule {
    public ModA() {
    }
  }

  public static class ModB extends YModule {
    public ModB() {
    }
  }

  /**
   * Alpha and Gamma both use ModA. The second module has no name attribute, so its name comes from
   * its class.
   */
  static final String TOOLS = "<?xml version=\"1.0\"?>\n<PACKAGE name=\"Tools\">\n"
      + "  <MODULE name=\"Alpha\" class=\"y.module.YPackageTest$ModA\"></MODULE>\n"
      + "  <MODULE class=\"y.module.YPackageTest$ModB\"></MODULE>\n"
      + "  <PACKAGE name=\"Sub\">\n"
      + "    <MODULE name=\"Gamma\" class=\"y.module.YPackageTest$ModA\"></MODULE>\n"
      + "  </PACKAGE>\n</PACKAGE>\n";

  private static InputStream stream(String s) {
    return new ByteArrayInputStream(s.getBytes());
  }

  /**
   * Collects the cursor's entries, turning packages into their names and keeping other entries as
   * they are, so the lists can be compared as strings.
   */
  private static List names(YCursor c) {
    List l = new ArrayList();
    for (; c.ok(); c.next()) {
      l.add(c.current() instanceof YPackage ? ((YPackage) c.current()).getName() : c.current());
    }
    return l;
  }

  private static void checkTools(YPackage p) {
    assertEquals("Tools", p.getName());
    // The unnamed ModB entry is listed under its class name without the Java package prefix.
    assertEquals("[Alpha, YPackageTest$ModB]", names(p.getModuleNames()).toString());
    assertEquals("[Sub]", names(p.getPackages()).toString());
    YPackage sub = (YPackage) p.getPackages().current();
    assertEquals("[Gamma]", names(sub.getModuleNames()).toString());
    // Before the first getModule call the map still holds a String for Alpha. getModule then
    // creates a ModA and returns the same instance again, so modules are made on demand and kept.
    assertTrue(p.getModules().get("Alpha") instanceof String);
    YModule a = p.getModule("Alpha");
    assertTrue(a instanceof ModA);
    assertSame(a, p.getModule("Alpha"));
    assertTrue(p.getModule("YPackageTest$ModB") instanceof ModB);
  }

  @Test
  public void readsPackageFromStreamAndClassPathResource() throws Exception {
    checkTools(new YPackage(stream(TOOLS)));

    // createTempFile yields a unique name, which is deleted and recreated as a directory.
    File dir = File.createTempFile("ypk", "");
    dir.delete();
    dir.mkdir();
    File f = new File(dir, "tools.ypk");
    FileWriter w = new FileWriter(f);
    w.write(TOOLS);
    w.close();
    Thread t = Thread.currentThread();
    ClassLoader old = t.getContextClassLoader();
    // The test expects createPackage to find tools.ypk through the thread's context class loader;
    // the old loader is restored in finally.
    t.setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, old));
    try {
      checkTools(YPackage.createPackage("tools.ypk"));
    } finally {
      t.setContextClassLoader(old);
      f.delete();
      dir.delete();
    }
  }

  @Test
  public void menuHoldsModulesAndSubmenuAndReportsTheChoice() {
    YPackage p = new YPackage(stream(TOOLS));
    final List chosen = new ArrayList();
    JMenu menu = p.createMenu(new YPackageMenuListener() {
      public void moduleSelected(YModule module) {
        chosen.add(module);
      }
    });
    assertEquals("Tools", menu.getText());
    // The three items are Alpha, the ModB entry and the Sub submenu at index 2.
    assertEquals(3, menu.getItemCount());
    assertEquals("Alpha", menu.getItem(0).getText());
    JMenu sub = (JMenu) menu.getItem(2);
    assertEquals("Sub", sub.getText());
    assertEquals("Gamma", sub.getItem(0).getText());
    JMenuItem alpha = menu.getItem(0);
    alpha.doClick(0);
    // Two clicks on Alpha must report the same kept module both times.
    alpha.doClick(0);
    assertEquals(2, chosen.size());
    assertSame(p.getModule("Alpha"), chosen.get(0));
    assertSame(chosen.get(0), chosen.get(1));
  }

  @Test
  public void missingClassesAndBrokenTagsAreSkipped() {
    String text = "<PACKAGE name=\"Odd\">\n"
        + "<MODULE name=\"Gone\" class=\"no.such.Module\"><HELP>x</HELP></MODULE>\n"
        + "<PACKAGE name=\"Ext\" external=\"no/such/package.ypk\"></PACKAGE>\n"
        + "<MODULE name=\"Off\" class=\"y.module.YPackageTest$ModA\" stable=\"false\"></MODULE>\n"
        + "<MODULE name=\"Kept\" class=\"y.module.YPackageTest$ModB\"></MODULE>\n"
        + "<MODULE class=\"y.module.YPackageTest$ModA";
    YPackage p = new YPackage(stream(text));
    assertEquals("Odd", p.getName());
    // Gone names a missing class, Ext an external file that does not exist, and Off has
    // stable="false". Only Kept and the last module remain, even though that final tag is cut off.
    assertEquals("[Kept, YPackageTest$ModA]", names(p.getModuleNames()).toString());
    assertTrue(p.getModule("Kept") instanceof ModB);
    assertTrue(p.getModule("YPackageTest$ModA") instanceof ModA);
    assertNull(p.getModule("Gone"));
    assertFalse(p.getPackages().ok());
    // A null URL yields a package without a name rather than an exception.
    assertNull(new YPackage((URL) null).getName());
  }
}
