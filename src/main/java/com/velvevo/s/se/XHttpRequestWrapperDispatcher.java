/*
 * Request wrapper used by XRequestDispatcher: every call goes to the wrapped request except
 * getRequestURI and getServletPath, which return the fields the dispatcher sets after
 * construction.
 */
package com.velvevo.s.se;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class XHttpRequestWrapperDispatcher extends HttpServletRequestWrapper {

  String fUri = null;
  String fServletPath = null;
  
  public XHttpRequestWrapperDispatcher(HttpServletRequest pRequest) {
    super(pRequest);
  }
  
  public String getRequestURI() {
    return fUri;
  }
  
  public String getServletPath() {
    return fServletPath;
  }
  

}
