/*
 * Reads the universe code from the request path, gets or creates that universe's session through
 * the base class, then runs the authentication check, and only after both succeed dumps the
 * request's details to standard output. The session must be resolved before the authentication
 * check, because the check reads the account and universe from it. When either step stops the
 * flow, a log message is published instead of the dump.
 */
package com.velvevo.c.co.servlets;

import com.velvevo.m.co.session.HSession;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet pour tester les traitements génériques des requetes
 */
public class EServletTest extends EServletBase{

  /**
   * Executer.
   * @param pRequest
   * @param pResponse
   * @throws Exception
   */
  @Override
  protected void xService(HttpServletRequest pRequest,HttpServletResponse pResponse) throws Exception{
    // Resoud URL en Contenu
    String url = pRequest.getRequestURI();
    // Strips the context path, servlet path and the slash after them, so "/app/test/U1/x" with
    // context "/app" and servlet "/test" leaves "U1/x".
    url = url.substring(pRequest.getContextPath().length() + pRequest.getServletPath().length()+1);
    // Determine uri
    int l = 0;
    // The universe code must be followed by a slash: "U1/x" yields "U1", while a bare "U1" makes
    // indexOf return -1 and the request is rejected.
    int l0 = url.indexOf("/", l);
    if (l0 < 0){
      throw HLogMgr.hNewException("Impossible de déterminer un code d'univers.");
    }
    String keyUnivers = url.substring(l, l0);

    // Returns null when the context check fails, in which case the context page has already been
    // forwarded to the client.
    HSession session = xGetSession(keyUnivers, pRequest, pResponse);
    // The short-circuit keeps xControlAuth from running on a null session; a false result means it
    // has already sent the login page or a 401 challenge.
    if (session != null && xControlAuth(session, pRequest, pResponse)){
      xAfficheDonnees(pRequest);            
    }else{
        // Reached both when no session was returned and when authentication was refused.
        HLogMgr.hPublishException("Ecehc autehentif...");
    }
  }
  
  /**
   * Afficher... 
   */
  protected void xAfficheDonnees(HttpServletRequest pRequest){
    Enumeration enu;

    System.out.println();
    System.out.println("Requete");
    System.out.println();
    System.out.println("Encoding : "+pRequest.getCharacterEncoding());
    System.out.println("Length : "+pRequest.getContentLength());
    System.out.println("Type : "+pRequest.getContentType());

    System.out.println();
    System.out.println("Parameters");
    enu = pRequest.getParameterNames();
    while(enu.hasMoreElements()){
      String str = (String)enu.nextElement();
      String[] strv = pRequest.getParameterValues(str);
      System.out.print(str+" : ");
      // Each value is followed by ", ", so "a=1&a=2" prints "a : 1, 2, ".
      for (int i = 0; i < strv.length; i++){
        System.out.print(strv[i]+", ");
      }
      System.out.println();
    }
    
    System.out.println();
    System.out.println("Protocol : "+pRequest.getProtocol());
    System.out.println("Address : "+pRequest.getRemoteAddr());
    System.out.println("Host : "+pRequest.getRemoteHost());
    System.out.println("Scheme : "+pRequest.getScheme());
    System.out.println("Server Name : "+pRequest.getServerName());
    System.out.println("Server Port : "+pRequest.getServerPort());

    System.out.println();
    System.out.println("Attributes");
    enu = pRequest.getAttributeNames();
    while(enu.hasMoreElements()){
      String str = (String)enu.nextElement();
      System.out.print(str+" : ");
      // Each attribute value is printed through its own toString.
      System.out.println(pRequest.getAttribute(str).toString());
    }
   
    System.out.println();
    System.out.println();
    System.out.println("HTTP Header Info");
    System.out.println();
    System.out.println("Authentication Type : "+pRequest.getAuthType());
    System.out.println("HTTP Method : "+pRequest.getMethod());
    System.out.println("Path Info : "+pRequest.getPathInfo());
    System.out.println("Path translated : "+pRequest.getPathTranslated());
    System.out.println("Query string : "+pRequest.getQueryString());
    System.out.println("Remote user : "+pRequest.getRemoteUser());
    System.out.println("Requested session id : "+pRequest.getRequestedSessionId());
    System.out.println("Request URI : "+pRequest.getRequestURI());
    System.out.println("Context path : "+pRequest.getContextPath());
    System.out.println("Servlet path : "+pRequest.getServletPath());
    System.out.println("User principal : "+pRequest.getUserPrincipal());

    System.out.println();
    System.out.println("Headers : ");
    enu = pRequest.getHeaderNames();
    while(enu.hasMoreElements()){
      String str = (String)enu.nextElement();
      System.out.print(str+" : ");
      System.out.println(pRequest.getHeader(str));
    }

    System.out.println();
    System.out.println();
  }
  
}
