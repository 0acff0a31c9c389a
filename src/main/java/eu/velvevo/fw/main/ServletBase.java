package eu.velvevo.fw.main;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.s.fw.log.HLogMessage;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;
import com.velvevo.s.fw.properties.loaders.xml.HPropertiesLoaderXML;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.ILogMsg.LogType;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet de base : charge au premier init le fichier d'initialisation de l'application désigné par le paramètre
 * "InitApplicationURL" (relatif au dossier WEB-INF, de la forme "init.xml?SaxHandler=classe" pour choisir le handler
 * SAX, dérivé de HInitAppSaxHandler), puis confie chaque requête à xService.
 */
public abstract class ServletBase extends HttpServlet {

  /** Trace des requêtes entrantes. */
  public static TracePoint sTrace = TraceMgr.register(ServletBase.class.getName(), "Log chaque requete entrante.");

  /** Nom du paramètre d'init désignant le fichier d'initialisation de l'application. */
  public static final String PARAM_INIT_APP_URL = "InitApplicationURL";

  /** Fichiers d'initialisation déjà chargés (une seule fois par url, quelle que soit la servlet). */
  public static final List<String> sListInitApp = new ArrayList<String>();

  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);
    try {
      // A missing parameter gives null, and xInitApp then returns at once, so the servlet starts
      // with nothing loaded.
      xInitApp(pConfig.getInitParameter(PARAM_INIT_APP_URL));
    } catch (Throwable e) {
      // Les échecs d'init sont publiés en console, la servlet démarre malgré tout.
      LogMgr.subscribeAsString(System.out, false);
      LogMgr.publishException(e);
    }
  }

  /**
   * Confie la requête à xService. Un échec est publié dans la log et, si la réponse n'est pas encore partie, répondu en
   * statut 500 avec son message en xml, comme le font les senders.
   */
  @Override
  public final void service(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
    try {
      xService(pRequest, pResponse);
      // The isEnabled test avoids building the method and URI string while the trace is off.
      // Failed requests are not traced here, only published by the catch.
      if (sTrace.isEnabled()) sTrace.publishDebug(pRequest.getMethod() + " " + pRequest.getRequestURI());
    } catch (Exception e) {
      ILogMsg vMsg = LogMgr.getMessage(e);
      // Les classes de l'ancienne génération attachent leur message à l'exception par HLogMgr.
      IHLogMessage vHLogMsg = vMsg.getMsgType() == LogType.Exception ? HLogMgr.hGetMessage(e) : null;
      // A legacy message whose type is not "Exception" replaces the generic one, so its own text
      // is what the client receives.
      if (vHLogMsg instanceof HLogMessage && !"Exception".equals(vHLogMsg.hGetType())) vMsg = new LogMsg(((HLogMessage) vHLogMsg).hGetText());
      LogMgr.publishMessage(vMsg);
      // Once the response is committed, its status and headers can no longer change, so the error
      // is only logged.
      if (!pResponse.isCommitted()) {
        // reset also clears the headers and status, which is why the no-cache headers and the 500
        // status are set after it.
        pResponse.reset();
        setHeaderNoCache(pResponse);
        pResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        pResponse.setContentType("text/xml; charset=UTF-8");
        try (IXmlWriter vWriter = new XmlWriterAppendable(new OutputStreamWriter(pResponse.getOutputStream(), "UTF-8"))) {
          vWriter.writeHeaderXml("UTF-8");
          // Le dernier message de l'exception, ou à défaut son nom et son texte : la pile d'appels reste dans la log.
          (vMsg.getMsgType() != LogType.Exception ? vMsg : new LogMsg(e.toString())).writeAsXmlFormat(vWriter, false);
        } catch (Exception e2) {
          // A failure while writing the error body reaches the container as a ServletException.
          throw new ServletException(e2);
        }
      }
    }
  }

  protected abstract void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;

  /** En-têtes interdisant la mise en cache de la réponse. */
  public static void setHeaderNoCache(HttpServletResponse pResponse) {
    pResponse.addHeader("Cache-Control", "no-cache");
    pResponse.addHeader("Expires", "0");
  }

  /**
   * Charge le fichier d'initialisation une seule fois par url. L'url est notée même en cas d'échec, qui est seulement
   * publié.
   */
  protected void xInitApp(String pUrl) {
    // No parameter means no file, and no url is recorded.
    if (pUrl == null) return;
    // The list is shared by all servlets, so the test and the add must happen under one lock to
    // load each url only once.
    synchronized (sListInitApp) {
      if (!sListInitApp.contains(pUrl)) {
        // Subscribed before loading, so load failures reach the console.
        LogMgr.subscribeAsString(System.out, false);
        try {
          xExecuteInitAppUrl(pUrl);
        } catch (Exception e) {
          LogMgr.publishException(e, "Loading InitApplication from URL '%s' failed.", pUrl);
        }
        // Added even after a failure, so a bad file is never retried by another servlet.
        sListInitApp.add(pUrl);
      }
    }
  }

  /**
   * "conf/init.xml?SaxHandler=a.B" charge "conf/init.xml" (relatif au dossier WEB-INF) avec le handler a.B ; sans
   * SaxHandler, HInitAppSaxHandler.
   */
  protected void xExecuteInitAppUrl(String pAppUrl) throws Exception {
    String vPath = pAppUrl;
    Class<?> vHandlerClass = HInitAppSaxHandler.class;
    int vPos = pAppUrl.indexOf('?');
    if (vPos >= 0) {
      vPath = pAppUrl.substring(0, vPos);
      // The search starts at the '?', so "SaxHandler=" inside the path part is ignored.
      vPos = pAppUrl.indexOf("SaxHandler=", vPos);
      if (vPos >= 0) {
        // 11 is the length of "SaxHandler=". The class name runs to the next '&' or to the end.
        String vClass = pAppUrl.substring(vPos + 11);
        vPos = vClass.indexOf('&');
        if (vPos >= 0) vClass = vClass.substring(0, vPos);
        vHandlerClass = Class.forName(vClass);
      }
    }
    // The canonical WEB-INF folder becomes a file: URL base, so a relative path such as
    // "conf/init.xml" resolves under it.
    URL vBase = new File(getServletContext().getRealPath("WEB-INF")).getCanonicalFile().toURI().toURL();
    HPropertiesLoaderXML vLoader = new HPropertiesLoaderXML();
    vLoader.hSetParameters(new URL(vBase, vPath).toExternalForm());
    // The class needs an accessible no-argument constructor and must extend HInitAppSaxHandler, or
    // this cast throws.
    vLoader.hInitApplication((HInitAppSaxHandler) vHandlerClass.getDeclaredConstructor().newInstance());
  }
}
