/*
 * Configures servlet engines from an XML file as a SAX handler. The root element finds or creates
 * the engine for its code in the shared HServletEngineMgr registry and sets its port, host and
 * thread limit. Each context element builds an HServletContext and attaches it to that engine, so
 * the root must come first. Other elements go to HWebAppLoader. Closing a context initializes it,
 * and closing the root starts the engine when autoStart is set.
 */
package com.velvevo.s.se;

import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceEngineLoader extends HWebAppLoader {

  public static final String TAG_SERVLETENGINE_ATT_CODE = "code";

  public static final String TAG_SERVLETENGINE_ATT_PORT = "port";

  public static final String TAG_SERVLETENGINE_ATT_HOST = "host";

  public static final String TAG_SERVLETENGINE_ATT_MAXTHREADS = "maxThreads";

  public static final String TAG_SERVLETENGINE_ATT_AUTOSTART = "autoStart";

  public static final String TAG_CONTEXT = "context";

  public static final String TAG_CONTEXT_ATT_PATH = "path";

  public static final String TAG_CONTEXT_ATT_DOCBASE = "docBase";

  protected HServletEngine fServletEngine = null;

  protected boolean fAutoStart = false;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pChemin, Attributes pAttributes) throws Exception {
    if (pLocalName.equals(hGetTagRoot())) {
      // A missing attribute gives false, and "TRUE" in any case gives true.
      fAutoStart = Boolean.valueOf(pAttributes.getValue(TAG_SERVLETENGINE_ATT_AUTOSTART)).booleanValue();
      String lValue = pAttributes.getValue(TAG_SERVLETENGINE_ATT_CODE);
      // A null code is looked up too; the manager then returns the engine whose code is also null.
      fServletEngine = HServletEngineMgr.hGet().hGetServletEngine(lValue);
      if (fServletEngine == null) {
        fServletEngine = new HServletEngine(lValue);
        HServletEngineMgr.hGet().hAddServletEngine(fServletEngine);
      }
      lValue = pAttributes.getValue(TAG_SERVLETENGINE_ATT_PORT);
      // The port falls back to 8080 when the attribute is absent. A non-numeric value throws
      // NumberFormatException out of the handler and stops the parse.
      int lPort = 8080;
      if (lValue != null) {
        lPort = Integer.parseInt(lValue);
      }
      fServletEngine.hSetPort(lPort);
      lValue = pAttributes.getValue(TAG_SERVLETENGINE_ATT_HOST);
      if (lValue != null) {
        fServletEngine.hSetHost(lValue);
      }
      lValue = pAttributes.getValue(TAG_SERVLETENGINE_ATT_MAXTHREADS);
      // An empty maxThreads keeps the engine's current limit.
      if (lValue != null && lValue.length() > 0) {
        int lInt = Integer.parseInt(lValue);
        fServletEngine.fNbThreadsConnection = lInt;
      }
    } else if (pLocalName.equals(TAG_CONTEXT)) {
      fCurrentContext = new HServletContext(pAttributes.getValue(TAG_CONTEXT_ATT_PATH), pAttributes.getValue(TAG_CONTEXT_ATT_DOCBASE));
      // hAddContext replaces the engine's single context, so only the last context element stays
      // served.
      fServletEngine.hAddContext(fCurrentContext);
    } else {
      return super.xStartElement(pUri, pLocalName, pChemin, pAttributes);
    }
    return true;
  }

  @Override
  protected void xEndElement(String uri, String localName, String name) throws Exception {
    super.xEndElement(uri, localName, name);
    if (localName.equals(TAG_CONTEXT) && fCurrentContext != null) {
      try {
        // Failures are logged rather than thrown, so the rest of the file is still parsed.
        fCurrentContext.hInitContext();
      } catch (Exception e) {
        HLogMgr.hPublishException(e, new StringBuffer().append("Echec à l'initialisation de la webb-app ").append(fCurrentContext.fContextPath).toString());
      }
    } else if (fServletEngine != null && localName.equals(hGetTagRoot()) && fAutoStart) {
      fServletEngine.hStart(true);
    }

  }
}
