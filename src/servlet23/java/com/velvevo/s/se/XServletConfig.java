/*
 * Per-servlet ServletConfig given to HttpServlet.init: it points back to the owning
 * HServletContext and answers init parameters from fInitParams, which HWebAppLoader fills from
 * param-name and param-value pairs.
 */
package com.velvevo.s.se;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class XServletConfig implements ServletConfig {

  protected HServletContext fServletContext = null;
  protected Map fInitParams = new HashMap();
  
  public XServletConfig(HServletContext pServletContext) {
    fServletContext = pServletContext;
  }
  
  
  public ServletContext getServletContext() {
    return fServletContext;
  }
  public String getInitParameter(String pName) {
    return (String)fInitParams.get(pName);
  }
  public Enumeration getInitParameterNames() {
    // The enumeration walks the live key set of fInitParams.
    return Collections.enumeration(fInitParams.keySet());
  }
  public String getServletName() {
    return null;
  }

}
