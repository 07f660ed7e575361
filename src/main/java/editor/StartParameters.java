/*
 * Keeps the editor's user settings (window size, divider positions, grid, printers, host and
 * repository names, directories and a list of recent files) in one lazily created instance backed
 * by a java.util.Properties file. getInstance chooses the file path, then the constructor reads
 * the file, builds a URLClassLoader over the plugin path and external libraries, and resolves the
 * plugin file, downloading it first when the path is a URL. Setters change only memory, apart from
 * the two that rebuild plugin state. save writes the current values, plus the layout numbers its
 * caller passes in, back to the same file.
 */
package editor;

import JalveZo.ShowException;

import java.awt.GraphicsEnvironment;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import xmlparser.DOOCSParser;
import xmlparser.IntegerParser;

/**
 * contains all program parameters, saved in a properties file
 */

public class StartParameters {
  /**
   * Static because getInstance sets it before the constructor runs, and both read and save depend
   * on it.
   */
  private static String m_PropertiesFilename; //name of the parameter file
  /**
   * Replaced by each setClassLoader call; if building the first loader fails, it stays null.
   */
  private URLClassLoader newCL; // special classloader for the plugins
  /**
   * Either the local copy of a downloaded plugin or the configured path itself; stays null when no
   * plugin path is set.
   */
  private File pluginFile = null;
  
  /**
   * These defaults survive only when no properties file exists; read overwrites each of them from
   * the file.
   */
  private int m_Height = 750, m_Width = 1070, m_Divider_Hor1 = 200, m_Divider_Hor2 = 600, m_Divider_Ver1 = 350;
  /**
   * The true defaults apply only without a file: when a file exists but lacks one of these keys,
   * Boolean.parseBoolean(null) gives false.
   */
  private boolean m_DefaultGrid = true, m_ShowUpdateNotification = true, m_ShowConsole = true;
  /**
   * m_LastPrinter is never read from or written to the file; its only persistent effect is as the
   * fallback for the default printer in save.
   */
  private String m_Grid_XY = "10,10", m_LastPrinter = null, m_DefaultPrinter = null;
  /**
   * m_SvnPassword lives only in memory, because neither read nor save touches it.
   */
  private String m_EnsHost = null, m_TineEnsHost = null, m_TangoHost = null, m_SvnRepository = null, m_HttpRepository =  null, m_SvnName = null, m_SvnPassword = null, m_PluginPath = null, m_ExternalLibraries = null, m_Directory = System.getProperty("user.home"), m_DataDirectory = System.getProperty("user.home"), m_SvnDirectory = null;
  /**
   * Recent files, newest first; addFile caps the list at 20, matching the file0 to file19 keys
   * that read loads back.
   */
  private final ArrayList<String> m_Files = new ArrayList<String>();
  private String m_PersonalizedErrorMessages = null;
  
  /**
   * Only created inside the synchronized getInstance, so concurrent first calls build a single
   * instance.
   */
  private static StartParameters instance = null;
  
  /**
   * read must run first so that setClassLoader and setPluginFile see the saved plugin path and
   * library list.
   */
  private StartParameters() {
    read();
    setClassLoader();
    setPluginFile();
  }
  
  public static synchronized StartParameters getInstance() {
    if (instance == null) {
      // Without a display, as on a server, the file lives in the webapps folder under the working
      // directory instead of the home directory.
      if (!GraphicsEnvironment.isHeadless())
      m_PropertiesFilename = System.getProperty("user.home")+File.separatorChar+".jddd";
      else
        m_PropertiesFilename = System.getProperty("user.dir")+File.separatorChar+"webapps"+File.separatorChar+".jddd";
      
      instance = new StartParameters();
    }
    return instance;
  }
  
  /**
   * reads the start parameters out of a file
   */
  private void read() {
    Properties properties = new Properties();
    
    //when the property file exists
    if (new File(m_PropertiesFilename).exists()) {
      // try-with-resources closes the stream even when loading or parsing throws.
      try (InputStream inStream = new FileInputStream(m_PropertiesFilename)) {
        //load entries
        properties.load(inStream);
        
        //read values out of properties
        m_Height = IntegerParser.parseInt(properties.getProperty("height"));
        m_Width = IntegerParser.parseInt(properties.getProperty("width"));
        m_Divider_Hor1 = IntegerParser.parseInt(properties.getProperty("divider_hor1"));
        m_Divider_Hor2 = IntegerParser.parseInt(properties.getProperty("divider_hor2"));
        m_Divider_Ver1 = IntegerParser.parseInt(properties.getProperty("divider_ver1"));
        m_DefaultGrid = Boolean.parseBoolean(properties.getProperty("defaultGrid"));
        m_PersonalizedErrorMessages = properties.getProperty("personalizedErrorMessages");
        m_ShowUpdateNotification = Boolean.parseBoolean(properties.getProperty("showUpdateNotification"));
        m_ShowConsole = Boolean.parseBoolean(properties.getProperty("showConsole"));
        // grid keeps its default when absent, whereas defaultPrinter, pluginPath and
        // externalLibraries are set to null when their keys are missing.
        if (properties.getProperty("grid") != null) m_Grid_XY = properties.getProperty("grid");
        m_DefaultPrinter = properties.getProperty("defaultPrinter");
        m_PluginPath = properties.getProperty("pluginPath");
        m_ExternalLibraries = properties.getProperty("externalLibraries");
        if (properties.getProperty("ensHost") != null) m_EnsHost = properties.getProperty("ensHost");
        if (properties.getProperty("tineEnsHost") != null) m_TineEnsHost = properties.getProperty("tineEnsHost");
        if (properties.getProperty("tangoHost") != null) m_TangoHost = properties.getProperty("tangoHost");
        if (properties.getProperty("svnRepository") != null) m_SvnRepository = properties.getProperty("svnRepository");
        if (properties.getProperty("httpRepository") != null) m_HttpRepository = properties.getProperty("httpRepository");
        if (properties.getProperty("svnName") != null) m_SvnName = properties.getProperty("svnName");
        // Writes a static field of jddd, so this value is shared beyond this instance.
        if (properties.getProperty("searchFilesJsp") != null) jddd.searchFilesJsp = properties.getProperty("searchFilesJsp");
       
        // An absent key keeps the default: user.home for the two directories, null for svnDirectory.
        m_Directory = properties.getProperty("directory", m_Directory);
        m_DataDirectory = properties.getProperty("dataDirectory", m_DataDirectory);
        // No default argument here, so an absent key resets the svn directory to null.
        m_SvnDirectory = properties.getProperty("svnDirectory");
        
        //read the filelist out of the properties, file0-file19
        for (int i = 0; i < 20; i++) {
          // Missing keys are skipped, so a file with only file0 and file2 yields a two-entry list.
          String f = properties.getProperty("file"+i);
          if (f != null) m_Files.add(f);
        }
      } catch (IOException |NumberFormatException e) {
        // A bad number stops loading at that key: fields read before it keep their values, and
        // everything after, including the file list, keeps its default.
        ShowException.show(null, "StartParameters", e);
      }
    }
  }
  
  /**
   * sets the parameters to the properties and saves them in the properties-file
   * @param newWidth window width
   * @param newHeight window height
   * @param newDividerHor1 position of the first horizontal divider
   * @param newDividerHor2 position of the second horizontal divider
   * @param newDividerVer1 position of the vertical divider
   */
  public void save(int newWidth, int newHeight, int newDividerHor1, int newDividerHor2, int newDividerVer1) {
    Properties properties = new Properties();
    
    // Once the last printer has been saved as the default, it is read back as the default printer
    // on the next start.
    if (m_DefaultPrinter == null) m_DefaultPrinter = m_LastPrinter;
    
    //write size, marker-positions and so on to properties
    properties.setProperty("height", Integer.toString(newHeight));
    // Layout values come from the arguments, and the m_Width-style fields are not updated, so the
    // getters keep returning the values loaded at startup.
    properties.setProperty("width", Integer.toString(newWidth));
    properties.setProperty("divider_hor1", Integer.toString(newDividerHor1));
    properties.setProperty("divider_hor2", Integer.toString(newDividerHor2));
    properties.setProperty("divider_ver1", Integer.toString(newDividerVer1));
    properties.setProperty("defaultGrid", Boolean.toString(m_DefaultGrid));
    if (m_PersonalizedErrorMessages != null) properties.setProperty("personalizedErrorMessages", m_PersonalizedErrorMessages);
    properties.setProperty("showUpdateNotification", Boolean.toString(m_ShowUpdateNotification));
    properties.setProperty("showConsole", Boolean.toString(m_ShowConsole));
    if (m_Grid_XY != null) properties.setProperty("grid", m_Grid_XY);
    if (m_DefaultPrinter != null) properties.setProperty("defaultPrinter", m_DefaultPrinter);
    if (m_EnsHost != null) properties.setProperty("ensHost", m_EnsHost);
    if (m_TineEnsHost != null) properties.setProperty("tineEnsHost", m_TineEnsHost);
    if (m_TangoHost != null) properties.setProperty("tangoHost", m_TangoHost);
    if (m_SvnRepository != null) properties.setProperty("svnRepository", m_SvnRepository);
    if (m_HttpRepository != null) properties.setProperty("httpRepository", m_HttpRepository);
    if (m_SvnName != null) properties.setProperty("svnName", m_SvnName);
    if (jddd.searchFilesJsp != null) properties.setProperty("searchFilesJsp", jddd.searchFilesJsp);
    if (m_PluginPath != null) properties.setProperty("pluginPath", m_PluginPath);
    if (m_ExternalLibraries != null) properties.setProperty("externalLibraries", m_ExternalLibraries);
    if (m_Directory != null) properties.setProperty("directory", m_Directory);
    if (m_DataDirectory != null) properties.setProperty("dataDirectory", m_DataDirectory);
    if (m_SvnDirectory != null) properties.setProperty("svnDirectory", m_SvnDirectory);
    // Keys are written by list position, so after a save the entries are numbered contiguously
    // from file0.
    for (int i = 0; i < m_Files.size(); i++)
      if (m_Files.get(i) != null) properties.setProperty("file"+i, m_Files.get(i));
    
    //write the properties-file
    try (OutputStream outStream = new FileOutputStream(m_PropertiesFilename)) {
      properties.store(outStream, null);
    }
    catch (IOException e) {
      ShowException.show(null, "StartParameters", e);
    }
  }
  
  //getter and setter
  public int getHeight() {
    return m_Height;
  }
  
  public int getWidth() {
    return m_Width;
  }
  
  public int getDividerHor1() {
    return m_Divider_Hor1;
  }
  
  public int getDividerHor2() {
    return m_Divider_Hor2;
  }
  
  public int getDividerVer1() {
    return m_Divider_Ver1;
  }
  
  public boolean getDefaultGrid() {
    return m_DefaultGrid;
  }
  
  public void setDefaultGrid(boolean grid) {
    m_DefaultGrid = grid;
  }
  
  public String getPersonalizedErrorMessages() {
    return m_PersonalizedErrorMessages;
  }
  
  public void setPersonalizedErrorMessages(String pers) {
    m_PersonalizedErrorMessages = pers;
  }
  
  public boolean getShowUpdateNotification() {
    return m_ShowUpdateNotification;
  }
  
  public void setShowUpdateNotification(boolean show) {
    m_ShowUpdateNotification = show;
  }
  
  public boolean getShowConsole() {
    return m_ShowConsole;
  }
  
  public void setShowConsole(boolean show) {
    m_ShowConsole = show;
  }
  
  public String getGridXY() {
    return m_Grid_XY;
  }
  
  public void setGridXY(String grid) {
    m_Grid_XY = grid;
  }
  
  public String getLastPrinter() {
    return m_LastPrinter;
  }
  
  public void setLastPrinter(String printer) {
    m_LastPrinter = printer;
  }
  
  public String getDefaultPrinter() {
    return m_DefaultPrinter;
  }
  
  public void setDefaultPrinter(String printer) {
    m_DefaultPrinter = printer;
  }
  
  public String getEnsHost() {
    return m_EnsHost;
  }
  
  public void setEnsHost(String host) {
    m_EnsHost = host;
  }
  public String getTineEnsHost() {
    return m_TineEnsHost;
  }
  
  public void setTineEnsHost(String host) {
    m_TineEnsHost = host;
  }
  
  public String getTangoHost() {
    return m_TangoHost;
  }
  
  public void setTangoHost(String host) {
    m_TangoHost = host;
  }
  
  public String getSvnRepository() {
    return m_SvnRepository;
  }
  
  public void setSvnRepository(String repos) {
    m_SvnRepository = repos;
  }
  
  public String getHttpRepository() {
    return m_HttpRepository;
  }
  
  public void setHttpRepository(String repos) {
    m_HttpRepository = repos;
  }
  
  public String getSvnName() {
    return m_SvnName;
  }
  
  public void setSvnName(String name) {
    m_SvnName = name;
  }
  
  public String getSvnPassword() {
    return m_SvnPassword;
  }
  
  public void setSvnPassword(String passw) {
    m_SvnPassword = passw;
  }
  public String getPluginPath() {
    return  m_PluginPath;
  }
  
  /**
   * Only the plugin file is refreshed here; the class loader keeps its old URLs until
   * setExternalLibraries rebuilds it, which then also includes the new plugin path.
   */
  public void setPluginPath(String path) {
    m_PluginPath = path;
    setPluginFile();
  }
  
  public String getExternalLibraries() {
    return  m_ExternalLibraries;
  }
  
  /**
   * Rebuilds the loader from the plugin path plus these libraries; loaders obtained earlier
   * through getClassLoader keep their old URL list.
   */
  public void setExternalLibraries(String libs) {
    m_ExternalLibraries = libs;
    setClassLoader();
  }
  
  /**
   * returns the directory, which should be used for saving/opening of files 
   */
  public String getDirectory() {
    return m_Directory;
  }
  
  public void setDirectory(String dir) {
    m_Directory = dir;
  }
  
  /**
   * returns the directory, which should be used for saving/opening of data files
   */
  public String getDataDirectory() {
    return m_DataDirectory;
  }
  
  public void setDataDirectory(String dir) {
    m_DataDirectory = dir;
  }
  
  /**
   * returns the directory, which should be used for svn operations
   */
  public String getSvnDirectory() {
    return m_SvnDirectory;
  }
  
  public void setSvnDirectory(String dir) {
    m_SvnDirectory = dir;
  }
  
  /**
   * Returns the live list rather than a copy, so changes by callers show up in the next save.
   */
  public ArrayList getFiles() {
    return m_Files;
  }
  
  /**
   * Moves or inserts a path at the front; when the list grows past 20 entries, the 21st (oldest)
   * entry is dropped, so at most 20 are saved.
   */
  public void addFile(String file) {
    //remove file if it is already in list
    for (int i = 0; i < m_Files.size(); i++) {
      // Matching ignores case, so "A.XML" and "a.xml" count as the same file.
      if (m_Files.get(i)!= null && m_Files.get(i).equalsIgnoreCase(file)) m_Files.remove(i);
    }
    
    //add at the first position
    m_Files.add(0, file);
    
    //limit max number of files
    if (m_Files.size() > 20) m_Files.remove(20);
  }
  
  
  // loading of plugin and external libraries
  
  private void setClassLoader() {
    // A malformed plugin URL aborts the whole build before assignment, leaving newCL unchanged.
    try {
      // Used as the parent, so classes the current thread can already see are resolved through it
      // first.
      ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
      List<URL> mylist = new ArrayList<URL>();
      
      // The plugin URL goes first, so its classes are searched before those of the external
      // libraries.
      if (m_PluginPath != null && m_PluginPath.length() > 0) {
        // Strings that URIValidator accepts become URLs directly; anything else is a local path,
        // e.g. "lib/x.jar" becomes a file URL resolved against the working directory.
        if (URIValidator.isValidURI(m_PluginPath)){
          mylist.add(new URL(m_PluginPath));
        }
        else{
          File file = new File(m_PluginPath);
          mylist.add(file.toURI().toURL());
        }
      }
    
      if (m_ExternalLibraries != null && m_ExternalLibraries.length() > 0){
        try{
          // The default delimiters are whitespace, so "a.jar b.jar" yields two entries and a path
          // containing a space is split into pieces.
          StringTokenizer st = new StringTokenizer(m_ExternalLibraries);
          while(st.hasMoreTokens()){
            String entry =st.nextToken();
            if (URIValidator.isValidURI (entry)){
              mylist.add(new URL(entry));
            }
            else{
              File file = new File(entry);
              mylist.add(file.toURI().toURL());
            }
          }
        }catch(MalformedURLException ex){
          // A malformed entry ends the loop: earlier entries stay in the list and the loader is
          // still built with them.
          System.out.println("1.StartParameters: "+ex);
        }   
      }
      URL[] array = mylist.toArray(new URL[mylist.size()]);
      // Each call creates a new loader; the previous one is not closed here.
      newCL = new URLClassLoader(array, oldCL);
    }catch(MalformedURLException mue) {System.out.println("2.StartParameters: "+mue);} 
  }
  
  /**
   * returns a special classloader to load the included libraries
   */
  public URLClassLoader getClassLoader() {
    return newCL;
  }
  
  private void setPluginFile() {
    // Declared outside the try so that the finally block can close whichever streams were opened.
    InputStream in = null;
    OutputStream out = null;
      try{
      if (m_PluginPath != null && m_PluginPath.length() > 0) {
        if (URIValidator.isValidURI(m_PluginPath)){
          URL url = new URL(m_PluginPath);
          in = url.openStream();
          // The substring keeps the leading slash, e.g. "/plugins/p.jar" gives "/p.jar", which is
          // appended after the separator.
          String filename = url.getPath().substring(url.getPath().lastIndexOf('/'));
          // With a display the copy goes to the home directory; headless it goes to /tmp.
          if (!GraphicsEnvironment.isHeadless())
            pluginFile = new File(System.getProperty("user.home") +File.separatorChar+  filename);
          else
            pluginFile = new File(File.separatorChar +"tmp" +File.separatorChar+  filename);
          out = new FileOutputStream(pluginFile);    
          byte[] buf = new byte[1024];
          int len;
          // read returns -1 at end of stream, so the loop copies 1024-byte chunks until the
          // download is complete.
          while((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
          }
        }
        else pluginFile = new File(m_PluginPath);
      // Reached for both URL and local paths when the path is non-empty, but skipped if opening or
      // copying the download throws.
      DOOCSParser.setPluginLoaded(true, m_PluginPath);
      }
    }catch(MalformedURLException mue){System.out.println("3.StartParameters: "+mue);
    }catch(IOException ex){System.out.println("4.StartParameters: "+ex);
    }finally{ close(in);close(out);}
  }
  
  /**
   * returns the plugin-file
   */
  public File getPluginFile() {
    return pluginFile;
  }
  
  /**
   * Ignores null so callers can pass streams that were never opened; close failures are printed
   * rather than thrown.
   */
  public static void close(Closeable c){
    if(null == c) return;
    try {
      c.close();
    }catch(IOException ex){System.out.println("4.StartParameters: "+ex);}
  }

}
