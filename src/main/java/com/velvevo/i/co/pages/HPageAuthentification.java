/*
 * Sends a user who lacks access to the login JSP. The universe, the target URI and a message are
 * placed as request attributes for the page. For GET the caller's target is kept. For any other
 * method it is replaced by the URL of the universe's home service. The JSP path is resolved
 * through the universe's servlet execution context.
 */
package com.velvevo.i.co.pages;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HPageAuthentification {
  
  /**
   * Mutable, so the login page can be changed globally; it is always resolved per universe before
   * forwarding.
   */
  public static String sPage = "/authentif.jsp";
  
  public static final String KEY_UNIVERS = "univers";
  public static final String KEY_URI_DESTINATION = "uri_destination";
  public static final String KEY_MESSAGE = "message";
  
  /** Lors d'une tentative d'accès, redirection de l'utilisateur vers une page d'authentification.
   * 
   * @param pUniv
   * @param pUrlDestination
   * @param pRequest
   * @param pResponse
   * @throws Exception
   */
  public static final void hForward(IWUnivers pUniv, String pUrlDestination, String pMessage, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    try {
      // Case-insensitive, so "GET" and "get" both keep the supplied destination.
      if (pRequest.getMethod().equalsIgnoreCase("get")) {
        pRequest.setAttribute(KEY_UNIVERS, pUniv);
          pRequest.setAttribute(KEY_URI_DESTINATION, pUrlDestination);
        pRequest.setAttribute(KEY_MESSAGE, pMessage);
        pRequest.getRequestDispatcher(pUniv.hGetContextExecHttpServlet().hGetUrlJsp(HPageAuthentification.sPage)).forward(pRequest, pResponse);
      } else {
        pRequest.setAttribute(KEY_UNIVERS, pUniv);
        StringWriter pileDestination = new StringWriter();
        // The home service URL is written into a buffer and then stored as a string, so the value
        // of pUrlDestination is not used here.
        pUniv.hGetContextExecHttpServlet().hWriteUrlInDomainService(pileDestination, pUniv.hGetServiceAccueil());
        pRequest.setAttribute(KEY_URI_DESTINATION, pileDestination.getBuffer().toString());
        pRequest.setAttribute(KEY_MESSAGE, pMessage);
        pRequest.getRequestDispatcher(pUniv.hGetContextExecHttpServlet().hGetUrlJsp(HPageAuthentification.sPage)).forward(pRequest, pResponse);
      }
    } catch (Exception e) {
      // The failure is rethrown with the page name attached, unlike the error and context pages,
      // which only log.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec au forward de la page " + HPageAuthentification.sPage);
    }
  }
  
  /** Lors d'une tentative d'accès, redirection de l'utilisateur vers une page d'authentification.
   * 
   * @param pUniv
   * @param pRequest
   * @param pResponse
   * @throws Exception
   */
  public static final void hForward(IWUnivers pUniv, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    String tUrlCibleSaisie = null;
    if (pRequest.getMethod().equalsIgnoreCase("get")) {
      // For example, URI /app/page with query a=1 gives /app/page?a=1; without a query, /app/page
      // alone.
      tUrlCibleSaisie = pRequest.getRequestURI();
      String tResquestQuery = pRequest.getQueryString();
      if (tResquestQuery != null) {
        tUrlCibleSaisie = tUrlCibleSaisie.concat("?").concat(tResquestQuery);
      }
    } else {
      // The empty value has no effect, because the other overload replaces it for non-GET
      // requests.
      tUrlCibleSaisie = "";
    }
    HPageAuthentification.hForward(pUniv, tUrlCibleSaisie, "", pRequest, pResponse);
  }
  
}
