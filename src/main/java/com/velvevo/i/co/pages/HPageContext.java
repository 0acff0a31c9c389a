/*
 * Forwards to the universe's context JSP with two return URLs built from the current request. The
 * second URL carries ctx=ok, so the page can come back to this URL marked as done.
 */
package com.velvevo.i.co.pages;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HPageContext {
  public static final String KEY_URLRETOUR = "urlretour";
  public static final String KEY_URLRETOUROK = "urlretourret";
  public static final String KEY_URLPACIENT = "urlpacient";
  public static final String KEY_UNIVERS = "univers";
  
  public static String sPage = "/context.jsp";
  
  public static final void hForward(IWUnivers pUnivers, HttpServletRequest pRequest, HttpServletResponse pResponse) {
    try {
      String tQuery = pRequest.getQueryString();
      if (tQuery != null) {
        // Example: /app/x with query a=1 gives /app/x?a=1 and /app/x?ctx=ok&a=1; without a query,
        // /app/x and /app/x?ctx=ok.
        pRequest.setAttribute(KEY_URLRETOUR, pRequest.getRequestURI().concat("?".concat(tQuery)));
        pRequest.setAttribute(KEY_URLRETOUROK, pRequest.getRequestURI().concat("?ctx=ok&".concat(tQuery)));
      } else {
        pRequest.setAttribute(KEY_URLRETOUR, pRequest.getRequestURI());
        pRequest.setAttribute(KEY_URLRETOUROK, pRequest.getRequestURI().concat("?ctx=ok"));
      }
      pRequest.setAttribute(KEY_UNIVERS, pUnivers);
      pRequest.getRequestDispatcher(pUnivers.hGetContextExecHttpServlet().hGetUrlJsp(HPageContext.sPage)).forward(pRequest, pResponse);
    } catch (Exception e) {
      // Failures are only logged, so the caller gets no sign that the forward did not happen.
      HLogMgr.hPublishException(e, "Echec au forward de la page context (frameset) '" + HPageContext.sPage + "' de l'univers " + pUnivers.hGetCode() + ".");
    }
  }
  
}
