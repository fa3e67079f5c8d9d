package y.module;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JMenu;

import y.base.YCursor;
import y.base.YList;
import y.util.D;
import y.util.ResourceResolver;

/**
 * Represents a package that can contain Modules and Packages.
 */
public class YPackage {
  
  protected String name;
  protected Hashtable modules;
  protected YList moduleNames;
  protected YList packages;
  protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport( this );
  
  
  /**
   * Create a package object identified by a name.
   * May be used in constructing a package dynamically
   * or as a superclass for extension packages.
   * If the package class extends YPackage it can be located
   * in the .ypk file with the PACKAGE tag property "class".
   * This constructor is mainly provided for subclasses.
   * @param name the package name
   */
  public YPackage(String name) {
    // Collections are created after the name, so this instance starts empty and is filled only
    // through the add methods.
    this.name = name;
    initCollections();
  }

  
  /**
   * Create a package object based on a parser.
   * @param in a prepared InputStream that is interpreted as an .ypk resource
   */
  public YPackage(InputStream in) {
    initCollections();
    initPackage(in);
  }

  
  /**
   * Create a package object based on a parser.
   * @param urlLocation the location of the .ypk resource; the system
   *           property "y.package" overrides it with a file path.
   */
  public YPackage(URL urlLocation) {
    // Collections must exist before parsing, since readTags adds straight into them.
    initCollections();
    try {
      // check for property overriding involving the name of the default package
      String s = System.getProperty( "y.package" );
      if (s != null ){
        // override the URL devised
        s = "file://"+s; 
        D.bug(s);
        urlLocation = new URL( s );
      }
    } catch (Exception e) { }
    
    try {
      // If opening fails, initPackage never runs, so the name stays null and the package stays
      // empty.
      initPackage( urlLocation.openStream());
    } catch (Exception e) {
      D.bug("Package Initialization Problem: \n"+ e);
    }
  }

  
  /**
   * Initialize data structures.
   */
  private void initCollections() {
    modules = new Hashtable();
    moduleNames = new YList();
    packages = new YList();
  }
    /**
   * Initialize from InputStream
   */
  public void initPackage( InputStream in_stream ){
    // The whole stream is read into memory with the platform default charset. On an IOException,
    // parsing continues with whatever was read.
    boolean shortCircuit = YModule.shortCircuit;
    StringBuffer sb = new StringBuffer();
    BufferedReader in = null;
    try {
      in = new BufferedReader( new InputStreamReader( in_stream ));
      
      while (true) {
        int c = in.read();
        if (c == -1)
          break;
        sb.append((char) c);
        if (shortCircuit) break;
      }
    } catch (IOException ie) {
      D.show(ie);
    } finally {
      try {
        if (in != null) in.close();
      } catch (IOException ie) { }
    }
    
    XmlTokenizer tz = new XmlTokenizer(sb.toString());
    Properties props = TagParser.findTagProperties(tz ,"PACKAGE");
    D.bug(this, "PACKAGE properties:"+props);
    // A PACKAGE tag without a name attribute gets "NONAME".
    name = props.getProperty("name", "NONAME");    
	// Parsing resumes at the tokenizer position just after the PACKAGE tag's attributes.
	readTags(tz);
  }

  /**
   * Create and return a new YPackage object connected to f.
   * For use by Module PACKAGE resources.
   * @param f the String for identifying a class path resource.
   */
  public static YPackage createPackage(String f) {
	return new YPackage(ResourceResolver.getClassPathResource(f));
  }
  
  void readTags(XmlTokenizer tz){
	String nextTag,
		   pClass, ext, moduleName, stable, classname;
	Properties props;
	  
	boolean shortCircuit = YModule.shortCircuit;
	int condition = 1;

    D.bug(this, ">>>initPackage(XMLTok)");
    
    // condition is never changed, so only the breaks and returns end this loop: at end of input,
    // at "/PACKAGE", or inside a MODULE branch.
    while(condition != 0){
      props = new Properties();		// reset
      nextTag = TagParser.readTagName(tz, props);
      D.bug(this, "TAG properties:"+props);
      D.bug(this, "nextTag = "+nextTag);
      
      if ((nextTag == null) || (nextTag.equals("/PACKAGE")))
        break;	// break out of NEXTTAG
      
      if (nextTag.equals("PACKAGE") ){
        ext = props.getProperty("external");
        stable = props.getProperty("stable");
        pClass = props.getProperty("class");
        
        D.bug(this, "pClass="+pClass+" external="+ext+" stable="+stable);
        
        // Boolean.valueOf is true only for "true" in any case, so stable="yes" also skips the
        // whole element.
        if ((stable != null) && (Boolean.valueOf(stable) == false)){
          TagParser.findTagProperties(tz , "/PACKAGE");
          if (!shortCircuit) continue;
        }
        
        // The external resource is located through this class's loader and parsed as a separate
        // stream. It therefore gets its own tokenizer, and its tags never mix with this one.
        if (ext != null){
          // for CLASSPATH resource
          ClassLoader cl = this.getClass().getClassLoader();
          InputStream p_stream = cl.getResourceAsStream(ext);
          
          boolean found = (p_stream != null);
          if (found) {
            addPackage(new YPackage(p_stream));
          }
          if (shortCircuit|!found)
            System.err.println("Cannot find referenced Package: "+ext);
          
          // skip the rest of this PACKAGE element
          TagParser.findTagProperties(tz, "/PACKAGE");  
          if (!shortCircuit) continue;
        }
        
        if (pClass != null){  // bindDynamically
          try {
            // The class needs a public no-argument constructor, which YPackage itself does not
            // have, so only a subclass can be named here.
            YPackage pack = (YPackage)Class.forName(pClass).newInstance();
            addPackage(pack);
            continue;
          } catch(Exception ex) {
            D.bug( this, "Can't load package " + pClass );
            if (!shortCircuit) continue;
          }
        }
        
        // package defined inline: its tags follow up to the closing /PACKAGE
        YPackage pack = new YPackage(props.getProperty("name", "NONAME"));
        pack.readTags(tz);	// separate instance that handles the initPackage			
        addPackage( pack );
      }
      
      if (nextTag.equals("MODULE")){
        stable = props.getProperty("stable");
        moduleName = props.getProperty("name");
        classname = props.getProperty("class");
        D.bug( this, "classname="+classname+" name="+moduleName+" stable="+stable);
        
        if (shortCircuit) return;

        if (classname != null){
          try {
            // forName also initializes the class. A module whose class is not on the class path is
            // skipped up to its "/MODULE" and is never listed.
            Class.forName(classname);
          } catch (Exception e){ // check if we have the needed classes installed... not just the module
            TagParser.findTagProperties( tz, "/MODULE" );
            continue;
          } catch (NoClassDefFoundError er){
            TagParser.findTagProperties(tz , "/MODULE" );
            if (!shortCircuit) continue;
          }
        }
        if ((stable != null) && (!Boolean.valueOf(stable))) {
          TagParser.findTagProperties(tz,"/MODULE");
          if (!shortCircuit) continue;
        }
        
        // An explicit name wins. Otherwise the name comes from the class name's last segment.
        if (moduleName != null) {
          addModule(moduleName, classname);
          if (!shortCircuit) continue;
        }
        addModule(classname);

        if (shortCircuit) break;
      }
    }
    D.bug( this, "<<<initPackage(XMLTok)");
  }
  
  public String getName(){
    return name;
  }
  
  public YModule getModule(String name){
    // Values are either a YModule or a class-name String.
    Object obj = modules.get(name);
    if ( obj instanceof YModule ){
      return (YModule)obj;
    } 
    // A class name is instantiated on first request and the instance is stored under name. If
    // loading fails, the String stays in place, so a later call tries again.
    if ( obj instanceof String){
      try {
        obj = (YModule)Class.forName((String)obj).newInstance();
      } catch (Exception e){
        return null;
      }
      modules.remove(name);
      modules.put(name, obj);
      return (YModule)obj;
    }
    return null;
  }
  
  public YCursor getModuleNames(){
    return moduleNames.cursor();
  }
  
  public YCursor getPackages(){
    return packages.cursor();
  }
  
  /**
   * Returns a HashTable with (key,value)-pairs.
   * Each key is the name of a YModule instance and each value
   * can be either an instance of YModule or a String denoting
   * the class name of a module.
   */
  public Hashtable getModules() {
    // This is the live table, so changes made through it bypass moduleNames and fire no events.
    return modules;
  }

  public void addModule(YModule module){
    addModule(module.getModuleName(), module);
  }
  
  public void addModule(String name, YModule module){
    // Adding a name twice replaces the table entry but leaves the name in moduleNames twice.
    modules.put(name, module);
    moduleNames.add( name );
    // PropertyChangeSupport fires even when old and new are both null, so listeners hear every
    // change.
    propertyChangeSupport.firePropertyChange("moduleList", null, null);
  }

  public void addModule(String classname){
    // "y.module.Foo" gives the name "Foo". A class name without a dot is used unchanged as the
    // name.
    int ind = classname.lastIndexOf('.');
    if (ind < 0) { 
      addModule(classname, classname);
      if (!YModule.shortCircuit) return;
    }
    addModule(classname.substring(ind+1, classname.length()), classname);
  }
  
  public void addModule(String name, String classname){
    modules.put(name, classname);
    moduleNames.add( name );
    propertyChangeSupport.firePropertyChange("moduleList", null, null);
  }

  public void removeModule(String name){
    modules.remove(name);
    moduleNames.remove(name);
    propertyChangeSupport.firePropertyChange("moduleList", null, null);
  }
  
  public void addPackage(YPackage pack){
    packages.add(pack);
    propertyChangeSupport.firePropertyChange("packageList", null, null);
  }
  
  public void removePackage(YPackage pack){
    packages.remove(pack);
    propertyChangeSupport.firePropertyChange("packageList", null, null);
  }
  
  public JMenu createMenu( YPackageMenuListener list){
    YPackageMenu pMenu = new YPackageMenu(this, list);
    return pMenu.createMenu();
  }
  
  public void addToMenu( JMenu menu, YPackageMenuListener list ){
    YPackageMenu pMenu = new YPackageMenu(this, list);
    pMenu.addToMenu( menu );
  }
  
  public void listModules() {
    boolean shortCircuit = YModule.shortCircuit;
    String k;
    System.out.println("package "+this.getName()+": currently loaded modules:");
    for (Enumeration en = modules.keys(); en.hasMoreElements(); ){
      k=(String)en.nextElement();
      System.out.println(" "+k);
      if (shortCircuit) break;
    }
  }
  
  public void addPropertyChangeListener( PropertyChangeListener l ){
    propertyChangeSupport.addPropertyChangeListener( l );
  }
  
  public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener( l );
  }
    
}
