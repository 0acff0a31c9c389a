/*
 * Acts as the ServletContext of one web application that an HServletEngine serves. The context
 * path is normalized by the constructors. hInitContext resolves the docBase to a canonical folder
 * and passes WEB-INF/web.xml to an HWebAppLoader bound to this context. The servlets registered in
 * fRegisteredServlets are scanned in list order by the engine's worker threads. Static files are
 * read through getResourceAsStream and typed by getMimeType from an extension table filled at
 * construction. Many ServletContext methods return null or 0, or do nothing.
 */
package com.velvevo.s.se;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Interface permettant aux servlets de communiquer avec le moteur de servlet
 * et de récupérer les informations le concernant.
 */
public class HServletContext implements ServletContext{
  protected String fContextPath = null; 

  /**
   * Stays empty unless filled elsewhere, so getInitParameter returns null for every name until
   * then.
   */
  protected Map fInitParams = new HashMap();
  
  /**
   * Maps an extension, without its dot and case-sensitive, to a MIME type.
   */
  protected Map fMimes = new HashMap();

  protected String fDocRoot = null;
  /**
   * Stays null until hInitContext runs. While it is null, getResourceAsStream and getRealPath
   * return null.
   */
  protected File fDocRootFolder = null;

  /**
   * List order is matching priority: the engine uses the first entry whose pattern matches.
   */
  protected ArrayList fRegisteredServlets = new ArrayList();

  public String getInitParameter(String name) {
    return (String) fInitParams.get(name);
  }

  public Enumeration getInitParameterNames() {
    return Collections.enumeration(fInitParams.keySet());
  }
  /**
   * The dot must come after the last slash, so it belongs to the file name. For "/a/report.pdf",
   * "pdf" gives application/pdf. For "/v1.2/readme" the dot is in a folder name, so null is
   * returned. "/x/logo.PNG" also gives null, because lookups are case-sensitive.
   */
  public String getMimeType(String pFileUrl) {
    int lSlash =  pFileUrl.lastIndexOf('/');
    int lPoint = pFileUrl.lastIndexOf('.');
    if (lPoint >= 0 && lSlash < lPoint) {
      String lExtension = pFileUrl.substring(lPoint+1);
      return (String) fMimes.get(lExtension);
    } else {
      return null;
    }
  }

  public ServletContext getContext(String uripath) {
    // Only one context exists, so every path resolves to this one.
    return this;
  }

  public InputStream getResourceAsStream(String pPath) {
    // Only paths starting with "/" are served. new File(parent, "/x") resolves the path under the
    // docBase, not as an absolute path.
    if (fDocRootFolder != null && pPath.startsWith("/")) {
      File lFile = new File(fDocRootFolder, pPath);
      if (lFile.isFile() && lFile.canRead()) {
        try {
          // refuse les chemins sortant du dossier racine
          if (!lFile.getCanonicalFile().toPath().startsWith(fDocRootFolder.toPath())) {
            return null;
          }
          return new FileInputStream(lFile);
        } catch (Exception e) {
          // Errors from canonicalizing or opening the file are logged and give null, the same
          // result as a missing file.
          HLogMgr.hPublishException(e);
        }
      }
    }
    return null;
  }

  /**
   * Both constructors call this first, and hAddMimeType can later override any entry because put
   * replaces it.
   */
  protected void xInitDefaultMimeMappings() {
    fMimes.put("doc","application/msword");
    fMimes.put("xls","application/vnd.ms-excel");
    fMimes.put("ppt","application/vnd.ms-powerpoint");
    fMimes.put("mpp","application/vnd.ms-project");

    fMimes.put("bin","application/octet-stream");
    fMimes.put("oda","application/oda");
    fMimes.put("pdf","application/pdf");
    fMimes.put("eps","application/postscript");
    fMimes.put("ps","application/postscript");
    fMimes.put("rtf","application/rtf");
    fMimes.put("mif","application/x-mif");
    fMimes.put("csh","application/x-csh");
    fMimes.put("dvi","application/x-dvi");
    fMimes.put("hdf","application/x-hdf");
    fMimes.put("latex","application/x-latex");
    fMimes.put("nc","application/x-netcdf");
    fMimes.put("cdf","application/x-netcdf");
    fMimes.put("sh","application/x-sh");
    fMimes.put("tcl","application/x-tcl");
    fMimes.put("tex","application/x-tex");
    fMimes.put("texinfo","application/x-texinfo");
    fMimes.put("texi","application/x-texinfo");
    fMimes.put("t","application/x-troff");
    fMimes.put("tr","application/x-troff");
    fMimes.put("roff","application/x-troff");
    fMimes.put("man","application/x-troff-man");
    fMimes.put("me","application/x-troff-me");
    fMimes.put("ms","application/x-troff-ms");
    fMimes.put("src","application/x-wais-source");
    fMimes.put("zip","application/x-zip-compressed");
    fMimes.put("bcpio","application/x-bcpio");
    fMimes.put("cpio","application/x-cpio");
    fMimes.put("gtar","application/x-gtar");
    fMimes.put("shar","application/x-shar");
    fMimes.put("tar","application/x-tar");
    fMimes.put("au","audio/basic");
    fMimes.put("snd","audio/basic");
    fMimes.put("aif","audio/x-aiff");
    fMimes.put("aiff","audio/x-aiff");
    fMimes.put("aifc","audio/x-aiff");
    fMimes.put("wav","audio/x-wav");
    fMimes.put("gif","image/gif");

    fMimes.put("png","image/png");

    fMimes.put("jpg","image/jpeg");
    fMimes.put("jpe","image/jpeg");
    fMimes.put("jpeg","image/jpeg");
    fMimes.put("tif","image/tiff");
    fMimes.put("tiff","image/tiff");
    fMimes.put("ras","image/x-cmu-raster");
    fMimes.put("pnm","image/x-portable-anymap");
    fMimes.put("pbm","image/x-portable-bitmap");
    fMimes.put("pgm","image/x-portable-graymap");
    fMimes.put("ppm","image/x-portable-pixmap");
    fMimes.put("rgb","image/x-rgb");
    fMimes.put("xbm","image/x-xbitmap");
    fMimes.put("xpm","image/x-xpixmap");
    fMimes.put("xwd","image/x-xwindowdump");
    fMimes.put("htm","text/html");
    fMimes.put("html","text/html");
    fMimes.put("xml","text/xml");
    fMimes.put("xsl","text/xml");
    fMimes.put("sgml","text/x-sgml");
    fMimes.put("sgm","text/x-sgml");
    fMimes.put("txt","text/plain");
    fMimes.put("text","text/plain");
    fMimes.put("rtx","text/richtext");
    fMimes.put("tsv","text/tab-separated-values");
    fMimes.put("mpg","video/mpeg");
    fMimes.put("mpe","video/mpeg");
    fMimes.put("mpeg","video/mpeg");
    fMimes.put("qt","video/quicktime");
    fMimes.put("mov","video/quicktime");
    fMimes.put("avi","video/x-msvideo");
    fMimes.put("movie","video/x-sgi-movie");

  }
  public HServletContext(String pContextPath) {
    xInitDefaultMimeMappings();
    // Null and "/" both become "", so the root context has an empty path.
    if (pContextPath == null || pContextPath.equals("/") ) {
      fContextPath = "";
    }else {
      fContextPath = pContextPath;
    }
    
  }
  
  public HServletContext(String pContextPath, String pDocRoot) {
    xInitDefaultMimeMappings();
    if (pContextPath == null || pContextPath.equals("/") ) {
      fContextPath = "";
    }else {
      fContextPath = pContextPath;
    }
    fDocRoot=pDocRoot;
  }

  public void hInitContext() throws Exception{
    if (fDocRoot != null) {
      // The folder is stored in canonical form even when it is not a directory. An IOException
      // here is the only error this method lets out; web.xml problems are logged instead.
      fDocRootFolder = new File(fDocRoot).getCanonicalFile();
      if (fDocRootFolder.isDirectory()) {
        // Without a web.xml no servlets are registered here, and only static files are served.
        File lWebXml = new File(fDocRootFolder, "WEB-INF/web.xml");
        if (lWebXml.isFile()) {
          InputSource lSource = new InputSource(lWebXml.getAbsolutePath());
          XMLReader  lXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);
          try {
            // The loader gets this context, so servlets declared in web.xml are recorded on it
            // while the pooled reader parses.
            HWebAppLoader lLoader = new HWebAppLoader(this);
            lLoader.hSetTagRoot("web-app");
            lLoader.hSetSource(lWebXml.toURL());
            lLoader.hSetXmlReader(lXmlReader);
            lXmlReader.parse(lSource);
          } catch (Exception e) {
            HLogMgr.hPublishException(e, new StringBuffer().append("Echec à lecture du fichier d'initilisation de la web-app '").append(lWebXml.toString()).append("'.").toString());
          } finally {
            // The pooled reader goes back to the pool whether the parse succeeds or fails.
            HPoolXmlReader.hGet().hFreeXmlReader(lXmlReader);
          }
        }
      }
    }
  }


  public Object getAttribute(String name) {
    //ServletContext
    return null;
  }

  public Enumeration getAttributeNames() {
    //ServletContext
    return null;
  }

  public int getMajorVersion() {
    //ServletContext
    return 0;
  }

  public int getMinorVersion() {
    //ServletContext
    return 0;
  }

  public RequestDispatcher getNamedDispatcher(String name) {
    //ServletContext
    return null;
  }

  public String getRealPath(String path) {
    //ServletContext : chemin sous le docBase, null sans docBase
    return (fDocRootFolder != null) ? new File(fDocRootFolder, path).getPath() : null;
  }

  public RequestDispatcher getRequestDispatcher(String path) {
    //ServletContext
    return null;
  }

  public URL getResource(String path) throws MalformedURLException {
    //ServletContext
    return null;
  }

  public Set getResourcePaths(String path) {
    //ServletContext
    return null;
  }

  public String getServerInfo() {
    //ServletContext
    return null;
  }

@SuppressWarnings("deprecation")
public Servlet getServlet(String name) throws ServletException {
    //ServletContext
    return null;
  }

  /**
   * Returns the context path, so the root context answers "".
   */
  public String getServletContextName() {
    //ServletContext
    return fContextPath;
  }

  public Enumeration getServletNames() {
    //ServletContext
    return null;
  }

  @SuppressWarnings("deprecation")
public Enumeration getServlets() {
    //ServletContext
    return null;
  }

  @SuppressWarnings("deprecation")
public void log(Exception exception, String msg) {
    //ServletContext

  }

  /**
   * This is the only log overload that records anything; it publishes the throwable with the
   * message.
   */
  public void log(String message, Throwable throwable) {
    //ServletContext
    HLogMgr.hPublishException(throwable, message);
  }

  public void log(String msg) {
    //ServletContext

  }

  public void removeAttribute(String name) {
    //ServletContext

  }

  public void setAttribute(String name, Object object) {
    //ServletContext

  }
  
  /**
   * Matches the name exactly rather than by URL pattern. Entries with a null name are skipped, and
   * the first match in list order wins.
   */
  public XRegisteredServlet hGetRegisteredServlet(String pCheminRequete){
    if (pCheminRequete == null){
      return null;
    } else {
      for(int i = 0; i < fRegisteredServlets.size(); i++){
        XRegisteredServlet lToTest = (XRegisteredServlet) fRegisteredServlets.get(i);
        if(lToTest.fName != null && pCheminRequete.equals(lToTest.fName)){ 
          return lToTest;
        }
      }
    }
    return null;
    
  }
  public void hAddMimeType(String pExtension , String pMime){
    fMimes.put(pExtension, pMime);
  }
  
  /**
   * Entries are not checked for duplicates, and appending puts the new servlet last in matching
   * priority.
   */
  public void hAddRegisteredServlet(XRegisteredServlet pRegisteredServlet){
    fRegisteredServlets.add(pRegisteredServlet);
  }
}
