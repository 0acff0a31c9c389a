/*
 * Abstract HTTP servlet base that loads an application setup from an XML URL named by the
 * InitApplicationURL init parameter, then hands every request to the subclass's xService. Init
 * calls xInitApp, which runs each distinct URL only once across all servlets sharing the static
 * list, after preloading some framework classes. The XML loader uses a SAX handler class that may
 * be named in the URL's query. service sets the thread's trace flag from the session, calls
 * xService, and dumps the request when the class trace is active. Any exception is published and
 * then rethrown. wReloadInitApp reruns the loader without the once-only check.
 */
package com.velvevo.c.fw.main;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;
import com.velvevo.s.fw.properties.loaders.xml.HPropertiesLoaderXML;
import com.velvevo.s.fw.reflect.HClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class EServletModelXml extends HttpServlet {

  /**
   * Registered when the class loads; service checks hIsActive on it before building the request
   * dump.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(EServletModelXml.class.getName(), "Log chaque requete entrante.");

  /**
   * Stockage de la config (et accessibilité pour les classes dérivées).
   */
  protected ServletConfig fConfig = null;

  /**
   * Nom du paramètre de desc XML de lancement.
   */
  public final static String   PARAM_INIT_APP_URL = "InitApplicationURL";

  /**
   * Liste des URL XML de config déjà chargées
   */
  public static ArrayList      sListInitApp       = new ArrayList();

  /************************************************************************************
   * Intialisation.
   */
  public void init(ServletConfig pConfig) throws ServletException{
    // Must be stored before xInitApp runs, because xGetInitAppUrl and xExecuteInitAppUrl both read
    // it.
    fConfig = pConfig;
    try{
      xInitApp(xGetInitAppUrl());
    } catch (Throwable th) {
      // Any Throwable is published after standard output is subscribed, and then it is swallowed,
      // so init still completes.
      HLogMgr.hSubscribeString(System.out);
      HLogMgr.hPublishException(th);
    }
  }

  /************************************************************************************
   * Réception d'une requete.
   */
  protected final static String ATTRIB_SESSION_NAME_TRACE = "trace";
  /**
   * Final, so subclasses implement xService instead and keep the trace setup and exception
   * handling.
   */
  public final void service(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, java.io.IOException{
    // Positionne l'activation du thread en fonction de la session
    if(HTraceMgr.hGetThreadSelectiveMode()){
      // getSession(false) never creates a session; when there is none, the thread's trace flag is
      // left as it was.
      HttpSession sess = pRequest.getSession(false);
      if(sess != null)
        HTraceMgr.hSetThreadActiveTrace((sess.getAttribute(ATTRIB_SESSION_NAME_TRACE) != null));
    }
    try{
      // The request is logged only after xService returns normally; a request that throws is not
      // dumped.
      xService(pRequest,pResponse);
      // Log la requete client
      if (sTrace.hIsActive())
        sTrace.hPublishDebug(wLogRequeteClient(pRequest));
    } catch (ServletException se) {
      // ServletException and IOException are rethrown as they are; any other Exception is wrapped
      // in a ServletException. Each is published first.
      HLogMgr.hPublishException(se);
      throw se;
    } catch (java.io.IOException e) {
      HLogMgr.hPublishException(e);
      throw e;
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
      throw new ServletException(e);
    }
  }
  
  protected abstract void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;
  
	/**
	 * Charge les class que chaque servlet utilise, afin de charger ces class sous le bon classloader (celui de la servlet). 
	 * Sinon, si une class est chargée en différé après l'init de la servlet, elle est chargé avec un autre classloader qui ne 
	 * comprends pas forcément la même chose que la servlet.
	 */
  protected void wLoadClass() {
    HClassLoader xclassLoader = new HClassLoader();
    // Each class is loaded in its own try, so one failure is published without stopping the rest.
    try {xclassLoader.hGetClass("com.velvevo.s.fw.properties.stringlist.HLabelsProperties");} catch(Exception x){HLogMgr.hPublishException(x);}
    try {xclassLoader.hGetClass("com.velvevo.s.fw.log.HLogStringsProperties");} catch(Exception x){HLogMgr.hPublishException(x);}
    try {xclassLoader.hGetClass("com.velvevo.s.fw.enumeration.HEnumerationProperties");} catch(Exception x){HLogMgr.hPublishException(x);}
    try {xclassLoader.hGetClass("com.velvevo.s.fw.enumeration.HEnumerationLoaderFromTextFile");} catch(Exception x){HLogMgr.hPublishException(x);}
    try {xclassLoader.hGetClass("com.velvevo.s.fw.properties.alone.XPropAloneProperties");} catch(Exception x){HLogMgr.hPublishException(x);}
  }
  
  public void wReloadInitApp() throws Exception{
    String appURL = xGetInitAppUrl();
    try{
      // Unlike xInitApp, this does not read or update sListInitApp, so the same URL is loaded
      // again.
      xExecuteInitAppUrl(appURL);
    } catch (Exception x) {
      // The message adds the URL, and the original exception is then rethrown to the caller.
      HLogMgr.hAddMessage(x,"Reloading InitApplication '"+appURL+"' failed.");
      throw x;
    }
  }

  protected void xExecuteInitAppUrl(String appURL) throws Exception{
    // A missing init parameter loads nothing.
    if (appURL == null) return;
    // Découpe les parameters
    String url = appURL;
    Class saxHandlerClass = HInitAppSaxHandler.class;
    // Example: "conf/app.xml?SaxHandler=a.B&x=1" gives the url "conf/app.xml" and the handler
    // class a.B; with no '?', the whole string is the url and HInitAppSaxHandler is used.
    int posQuestionMark=appURL.indexOf('?');
    if(posQuestionMark >= 0){
      url = appURL.substring(0,posQuestionMark);
      int pos = appURL.indexOf("SaxHandler=",posQuestionMark);
      if(pos >= 0){
        // 11 is the length of "SaxHandler=", so the substring starts at the class name; anything
        // from the next '&' onward is cut off.
        String str = appURL.substring(pos+11);
        pos = str.indexOf('&');
        if(pos >= 0)
          str = str.substring(0,pos);
        // The named class needs a public no-argument constructor and must be an
        // HInitAppSaxHandler, or newInstance or the cast below throws.
        saxHandlerClass = Class.forName(str);
      }
    }
    HPropertiesLoaderXML loaderXML = new HPropertiesLoaderXML();
    // The url is resolved against the canonical WEB-INF directory, so "conf/app.xml" points inside
    // WEB-INF, while an absolute URL replaces the base.
    URL urlParam = new URL(new File(fConfig.getServletContext().getRealPath("WEB-INF")).getCanonicalFile().toURL(),url);
    loaderXML.hSetParameters(urlParam.toExternalForm());
    loaderXML.hInitApplication((HInitAppSaxHandler)saxHandlerClass.newInstance());
  }

  private String xGetInitAppUrl() throws Exception{
    // Returns null when the init parameter is absent.
    return fConfig.getInitParameter(PARAM_INIT_APP_URL);
  }

  private final void xInitApp(String pURL){
    if (pURL == null) return;
    // Locks the shared static list, so concurrent servlet inits with the same URL load it only
    // once.
    synchronized (sListInitApp){
      if (!sListInitApp.contains(pURL)){
  	    HTraceMgr.hSetThreadSelectiveMode(false);
        HLogMgr.hSubscribeString(System.out);
        wLoadClass();
        try{
          xExecuteInitAppUrl(pURL);
        } catch (Exception e) {
          HLogMgr.hPublishException(e,"Loading InitApplication from URL '"+pURL+"' failed.");
        }
        // The URL is recorded even when loading failed, so later inits do not retry it; only
        // wReloadInitApp runs it again.
        sListInitApp.add(pURL);
      }
    }
  }

  /************************************************************************************
   * Formate les caractéristiques de la requete pour la log.
   */
  protected String wLogRequeteClient(HttpServletRequest pRequest) {
    // Builds a multi-line text dump; null request values appear as "null" through
    // StringBuffer.append.
    StringBuffer log = new StringBuffer(256);
    // Formatte les attributs de la requete
    log.append("Encoding : ").append(pRequest.getCharacterEncoding());
    log.append("\nLength : ").append(pRequest.getContentLength());
    log.append("\nType : ").append(pRequest.getContentType()).append("\n");
    // Affiche les composants de la requete
    log.append("\nParameters");
    Enumeration eParameters = pRequest.getParameterNames();
    while (eParameters.hasMoreElements()) {
      String paramName = (String) eParameters.nextElement();
      String[] values = pRequest.getParameterValues(paramName);
      log.append("\n").append(paramName).append(" : ");
      // Every value is followed by ", ", including the last one.
      for (int i = 0; i < values.length; i++)
        log.append(values[i]).append(", ");
    }
    // Affiche les autres informations de la requete
    log.append("\n\nProtocol : ").append(pRequest.getProtocol());
    log.append("\nAddress : ").append(pRequest.getRemoteAddr());
    log.append("\nHost : ").append(pRequest.getRemoteHost());
    log.append("\nScheme : ").append(pRequest.getScheme());
    log.append("\nServer Name : ").append(pRequest.getServerName());
    log.append("\nServer Port : ").append(pRequest.getServerPort());
    log.append("\n\nHTTP Header Info\n");
    log.append("\nAuthentication Type : ").append(pRequest.getAuthType());
    log.append("\nHTTP Method : ").append(pRequest.getMethod());
    log.append("\nQuery string : ").append(pRequest.getQueryString());
    // Affiche les headers de la requete
    Enumeration eHeaders = pRequest.getHeaderNames();
    // The Headers section is written only when at least one header name exists; for a repeated
    // header, getHeader gives only its first value.
    if (eHeaders.hasMoreElements()) {
      log.append("\n\nHeaders : ");
      while (eHeaders.hasMoreElements()) {
        String name = (String) eHeaders.nextElement();
        log.append("\n").append(name).append(" : ").append(pRequest.getHeader(name));
      }
    }
    return log.toString();
  }

}
