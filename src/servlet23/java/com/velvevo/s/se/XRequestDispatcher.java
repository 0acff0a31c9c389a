/*
 * Dispatches to the first registered servlet, in fRegisteredServlets order, whose pattern matches
 * the given URI, and initialises that servlet in the constructor. Both forward and include wrap
 * the request so the servlet sees the dispatched URI and the matched pattern as its servlet path;
 * only forward clears the response buffer first.
 */
package com.velvevo.s.se;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class XRequestDispatcher implements RequestDispatcher{

  protected String fUri = null;
  protected HServletContext fContext = null;
  protected XRegisteredServlet fServlet = null;
  protected String fServletPath = null;
  
  public XRequestDispatcher(String pUri, HServletContext pContext) throws Exception {
    fUri = pUri;
    fContext = pContext;
    //Chercher le pattern qui correspond à l'url
    ArrayList registeredServlets = fContext.fRegisteredServlets;
    for (int i = 0; i < registeredServlets.size(); i++) {
      XRegisteredServlet servlet = (XRegisteredServlet)registeredServlets.get(i);
      String pattern;
      // fServlet and fServletPath stay null when no pattern matches; an exception from
      // hInitServlet propagates out of the constructor.
      if ((pattern=servlet.hMatchPattern(fUri)) != null) {
        servlet.hInitServlet();
        fServletPath = pattern;
        fServlet = servlet;
        break;
      }
    }
    
  }
  
  public void forward(ServletRequest pRequest, ServletResponse pResponse) throws ServletException, IOException {
    // Unlike include, this discards the output buffered so far before the target servlet writes.
    pResponse.resetBuffer();
    XHttpRequestWrapperDispatcher req = new XHttpRequestWrapperDispatcher((HttpServletRequest)pRequest);
    req.fUri = fUri;
    req.fServletPath = fServletPath;
    fServlet.hGetServlet().service(req, pResponse);
  }

  public void include(ServletRequest pRequest, ServletResponse pResponse) throws ServletException, IOException {
    XHttpRequestWrapperDispatcher req = new XHttpRequestWrapperDispatcher((HttpServletRequest)pRequest);
    req.fUri = fUri;
    req.fServletPath = fServletPath;
    fServlet.hGetServlet().service(req, pResponse);
  }

}
