/*
 * Holds one servlet entry from web.xml: its name, class name, XServletConfig and the URL patterns
 * the loader adds. hInitServlet creates and initialises the HttpServlet instance on demand, and
 * hMatchPattern reports which pattern, if any, covers a request URI.
 */
package com.velvevo.s.se;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;

public class XRegisteredServlet {

  protected String fName = null;
  protected String fClassServlet = null;
  protected HttpServlet fServlet = null;
  protected XServletConfig fServletConfig = null;
  protected List fPatterns = new ArrayList(1);
  

  public XRegisteredServlet(HServletContext pServletContext) {
    fServletConfig = new XServletConfig(pServletContext);
  }
  
  public void hInitServlet() throws Exception {
    // The servlet is created only once; on failure the field is reset to null and the exception is
    // rethrown, so a later call tries again.
    if (fServlet == null) {
      try {
        fServlet = (HttpServlet)Class.forName(fClassServlet).newInstance();
        fServlet.init(fServletConfig);
      } catch (Exception e) {
        HLogMgr.hAddMessage(e, "Echec à l'initialisation de la servlet "+fName);
        fServlet = null;
        throw e;
      }
    }
  }

  public String hGetName() {
    return fName;
  }
  public HttpServlet hGetServlet() {
    return fServlet;
  }
  public XServletConfig hGetServletConfig() {
    return fServletConfig;
  }
  public String hMatchPattern(String pUri) {
    String context = fServletConfig.fServletContext.fContextPath;
    for (int i = 0; i < fPatterns.size(); i++) {
      String pattern = (String)fPatterns.get(i);
      // "/s/*" couvre "/s" et les chemins en dessous : "/s" est alors le chemin de la servlet.
      if (pattern.endsWith("/*")) pattern = pattern.substring(0, pattern.length() - 2);
      if (pattern.startsWith("*")) {
        int pLen = pattern.length()-1;
        if (pUri.regionMatches(false, pUri.length() - pLen, pattern, 1, pLen)) {
          return pattern;
        }
      } else if (pUri.regionMatches(false, context.length(), pattern, 0, pattern.length())) {
        int pLen = context.length() + pattern.length();
        if (pLen == pUri.length() || pUri.charAt(pLen) == '/') {
          return pattern;
        }
      }
    }
    return null;    
  }

  
  public void xAddPattern(String pPattern) {
    fPatterns.add(pPattern);
  }
  

}
