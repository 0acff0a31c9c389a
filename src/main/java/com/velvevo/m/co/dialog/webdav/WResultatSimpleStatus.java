package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Résultat d'une requete réduit à son code de statut, sans contenu.
 */
public class WResultatSimpleStatus implements IHPageResultatServlet {
  /**
   * The trace is registered under the class name and can be turned on separately.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatSimpleStatus.class.getName(), "Trace les r\u00e9sultats r\u00e9duits \u00e0 un statut.");

  protected int fStatus;

  /**
   * @param pStatus : code de statut http de la réponse
   */
  public WResultatSimpleStatus(int pStatus) {
    fStatus = pStatus;
  }

  /**
   * @see com.velvevo.i.co.pages.IHPageResultatServlet#hExecute(com.velvevo.m.co.dialog.IHDialog, HttpServletRequest, HttpServletResponse)
   */
  public void hExecute(IHDialog pDialog, HttpServletRequest pCtxExecution, HttpServletResponse pCtxReponse) throws Exception {
    // These headers keep clients and proxies from caching a status-only answer.
    pCtxReponse.addHeader("Cache-Control", "no-cache");
    pCtxReponse.addHeader("Expires", "0");
    pCtxReponse.setStatus(fStatus);
    // A zero length declares that the response has no body.
    pCtxReponse.setContentLength(0);
    // The check avoids building the trace text when the trace is off.
    if (sTrace.hIsActive()) {
      sTrace.hPublishDebug("Status response : " + fStatus + " - " + HWebdavCodes.hGetStatusText(fStatus));
    }
  }

  /**
   * Code de statut
   * @return int
   */
  public int hGetStatus() {
    return fStatus;
  }
}
