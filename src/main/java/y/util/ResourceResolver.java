package y.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds resources by name.
 */
public class ResourceResolver {
  private ResourceResolver() {
  }

  /**
   * Returns the URL of a resource: a class-path resource of that name (a leading '/' is
   * ignored), else an existing file of that path, else the name itself if it is a URL; null if
   * none of these exists.
   */
  public static URL getClassPathResource(String name) {
    if (name == null) {
      return null;
    }
    // ClassLoader resource names take no leading '/', so "/a/b.txt" is looked up as "a/b.txt".
    String path = name.startsWith("/") ? name.substring(1) : name;
    URL url = null;
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl != null) {
      url = cl.getResource(path);
    }
    if (url == null) {
      url = ResourceResolver.class.getClassLoader().getResource(path);
    }
    if (url != null) {
      return url;
    }
    try {
      // The file check uses the name as given, leading '/' included.
      File f = new File(name);
      if (f.isFile()) {
        return f.toURI().toURL();
      }
      // The URL is only parsed, not opened; text without a known protocol ends in null.
      return new URL(name);
    } catch (MalformedURLException e) {
      return null;
    }
  }
}
