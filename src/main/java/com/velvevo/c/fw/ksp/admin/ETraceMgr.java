/*
 * Admin servlet for traces. It shows the sorted list of registered traces along with the
 * selective-mode and thread-trace flags, and switches these on the "cdaction" parameter, showing
 * the list again after each change. Static actions toggle the trace named by "code". Thread
 * actions also set or remove the session "trace" attribute, which the base service reads on each
 * request while selective mode is on. Output, unknown actions and errors all go through the shared
 * "SystemAdmin" Ksp.
 */
package com.velvevo.c.fw.ksp.admin;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.s.fw.ksp.HKsp;
import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.HKspMgr;
import com.velvevo.s.fw.ksp.HKspServletOutputStream;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.Collections;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * La servlet de gestion des logs de trace.<br>
 * <br>
 */
public class ETraceMgr extends EServletModelXml {
  
  private static HKsp sKsp = null;

  public String getServletInfo() {
    return "Trace management - version 1";
  }

  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);
    try {
      sKsp = HKspMgr.hGetKsp("SystemAdmin");
    }
    catch(Throwable e) {
      // Le ksp ne peut être chargé, on signale l'erreur dans la log
      HLogMgr.hPublishException(e);
    }
  }

  /**
   * Envoie la page list des traces
   */
  private void xForwardPageMain(HttpServletRequest pRequest, HttpServletResponse pResponse, HKspContextPage pContextPage) throws Exception {
    List listTrace = HTraceMgr.hGetTraces();
    // Sorts the returned list in place, so its elements must be mutually comparable.
    Collections.sort(listTrace);
    pContextPage.hGetUserVars().hAddVar("TracesList", listTrace);
    // Both flags show what HTraceMgr reports while this request runs, after any change the action
    // just made.
    pContextPage.hGetUserVars().hAddVar("ThreadSelectiveMode", (HTraceMgr.hGetThreadSelectiveMode()) ? "Y" : "N");
    pContextPage.hGetUserVars().hAddVar("TraceThreadStatus", (HTraceMgr.hIsThreadActiveTrace()) ? "Y" : "N");
    sKsp.hProceedPage("TracesMgr", pContextPage);
  }

  /**
   * Traite la requête entrante.
   * 
   * @param pRequest
   *          La requête entrante.
   * @param pResponse
   *          La réponse
   * @exception Exception
   */
  public void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    String cdAction = null;
    HKspContextPage contextPage = new HKspContextPage();
    contextPage.hSetOutput(new HKspServletOutputStream(pResponse.getOutputStream()));
    
    contextPage.hGetUserVars().hAddVar("PageRetour",pRequest.getQueryString());
    
    try {
      cdAction = pRequest.getParameter("cdaction");
      if ((cdAction != null) && !cdAction.equals("")) {
        if (cdAction.equals("StaticTraceActivate")) {
          HTraceMgr.hSetStaticActiveTrace(pRequest.getParameter("code"), true);
          xForwardPageMain(pRequest, pResponse, contextPage);
        }
        else if (cdAction.equals("StaticTraceDeactivate")) {
          HTraceMgr.hSetStaticActiveTrace(pRequest.getParameter("code"), false);
          xForwardPageMain(pRequest, pResponse, contextPage);
        }
        else if (cdAction.equals("ThreadTraceActivate")) {
          // Turns on selective mode and tracing for this request, then marks the session, creating
          // one if needed, so later requests of that session are traced too: the base service
          // enables tracing whenever this attribute is non-null.
          HTraceMgr.hSetThreadSelectiveMode(true);
          HTraceMgr.hSetThreadActiveTrace(true);
          pRequest.getSession(true).setAttribute(ATTRIB_SESSION_NAME_TRACE,"Y");
          xForwardPageMain(pRequest, pResponse, contextPage);
        }
        else if (cdAction.equals("ThreadTraceDeactivate")) {
          // Removing the attribute leaves later requests of this session untraced as long as
          // selective mode stays on.
          HTraceMgr.hSetThreadActiveTrace(false);
          pRequest.getSession(true).removeAttribute(ATTRIB_SESSION_NAME_TRACE);
          xForwardPageMain(pRequest, pResponse, contextPage);
        }
        else if (cdAction.equals("ThreadSelectiveModeActivate")) {
          // Selective mode decides whether the base service reads the session flag at all.
          HTraceMgr.hSetThreadSelectiveMode(true);
          xForwardPageMain(pRequest, pResponse, contextPage);
        }
        else if (cdAction.equals("ThreadSelectiveModeDeactivate")) {
          HTraceMgr.hSetThreadSelectiveMode(false);
          xForwardPageMain(pRequest, pResponse, contextPage);
        }
        else {
          contextPage.hGetUserVars().hAddVar("Message", "CdAction '" + cdAction + "' inconnu.");
          sKsp.hProceedPage("Message", contextPage);
        }
      }
      else {
        xForwardPageMain(pRequest, pResponse, contextPage);
      }
    }
    catch(Exception e) {
      // Not rethrown, so the base service still publishes its request trace.
      sKsp.hProceedPageError(e, contextPage);
      // On signale l'erreur dans la trace
      HLogMgr.hPublishException(e);
    }
  }
}
