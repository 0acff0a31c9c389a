/*
 * Builds an HTTP response on top of XServletResponse. Headers are kept in fHeaders under their
 * exact names, each with a Vector of values, and are written after the status line when
 * ensureCommitted first commits the output. sendError and sendRedirect throw IllegalStateException
 * once the response is committed; otherwise they discard every header set so far and write a short
 * HTML body. The cookie and date-header methods do nothing, and the URL encoders return their
 * input.
 */
package com.velvevo.s.se;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class XHttpServletResponse extends XServletResponse implements HttpServletResponse {

  protected XHttpServletRequest fReq;

  protected int fStatus = SC_OK;

  protected String fMessage = "OK";

  /**
   * Names are matched by exact case, so Content-Type and content-type are separate entries.
   */
  protected Dictionary fHeaders = new Hashtable();

  /**
   * Crée une réponse HTTP à partir d'une requete.
   */
  public XHttpServletResponse(XHttpServletRequest pReq, XServletOutputStream pServletOutputStream) {
    super(pServletOutputStream);
    fReq = pReq;
  }
  
 public  boolean containsHeader(String name) {
    return fHeaders.get(name) != null;
  }
  
  
  public void addHeader(String pName, String pValue) {
    Vector values;
    if ((values = (Vector) fHeaders.get(pName)) == null) {
      values = new Vector();
      fHeaders.put(pName, values);
    }
    values.add(pValue);
  }

  /**
   * Replaces every earlier value of that exact name with the single new one.
   */
  public void setHeader(String pName, String pValue) {
    fHeaders.remove(pName);
    addHeader(pName, pValue);
  }

  public void addIntHeader(String pName, int pValue) {
    addHeader(pName, Integer.toString(pValue));
  }
 
  public void setIntHeader(String pName, int pValue) {
    setHeader(pName, Integer.toString(pValue));
  }
   
  public void setStatus(int pStatus) {
    fStatus = pStatus;
  }

  public void sendError(int pStatus) throws IOException {
    if (isCommitted()) {
      throw new IllegalStateException();
    }
    setStatus(pStatus);
    // Clearing the map also drops any Content-Length or Location set earlier; only the status code
    // changes here, and fMessage keeps its current text.
    fHeaders = new Hashtable();
    setContentType("text/html");
    ServletOutputStream writer = getOutputStream();
    writer.println("<H1>Error " + pStatus + "</H1>");
  }

  public void sendError(int pStatus, String pMessage) throws IOException {
    if (isCommitted()) {
      throw new IllegalStateException();
    }
    setStatus(pStatus, pMessage);
    fHeaders = new Hashtable();
    setContentType("text/html");
    ServletOutputStream writer = getOutputStream();
    writer.println("<H1>Error " + pStatus + "</H1>");
    writer.println(pMessage);
  }

  public void sendRedirect(String pUrl) throws IOException {
    if (isCommitted()) {
      throw new IllegalStateException();
    }
    setStatus(SC_MOVED_TEMPORARILY);
    fHeaders = new Hashtable();
    if (pUrl.indexOf("://") <= 0) {
      if (pUrl.startsWith("/")) {
        pUrl = "http://" + fReq.getHeader("Host") + pUrl;
      } else {
        String lUri = fReq.getRequestURI();
        pUrl = "http://" + fReq.getHeader("Host") + lUri.substring(0, lUri.lastIndexOf('/') + 1) + pUrl;
      }
    }
    setHeader("Location", pUrl);
    setContentType("text/html");
    ServletOutputStream writer = getOutputStream();
    writer.println("<P>Please go to <A HREF=\"" + pUrl + "\">" + pUrl + ".");
  }
  
  public String encodeURL(String pUrl) {
    return pUrl;
  }
  public String encodeRedirectURL(String pUrl) {
    return pUrl;
  }
  
  public void setContentType(String pType) {
    setHeader("Content-Type", pType);
    // Its charset is the encoding of the writer.
    int lCharset = pType.toLowerCase().indexOf("charset=");
    if (lCharset >= 0) fCharacterEncoding = pType.substring(lCharset + 8).trim();
  }

  public void setContentLength(int pLen) {
    setIntHeader("Content-Length", pLen);
  }

  /**
   * Servlet 3.1, appelée par les senders.
   */
  public void setContentLengthLong(long pLen) {
    setHeader("Content-Length", Long.toString(pLen));
  }


  protected void ensureCommitted() throws IOException {
    if (!isCommitted()) {
      super.ensureCommitted();
      // Writes a line such as HTTP/1.1 404 Not Found, then one Name: value line per stored value
      // in Hashtable order, then the blank line that ends the head.
      fServletOuputStream.print("HTTP/1.1 ");
      fServletOuputStream.print(fStatus);
      fServletOuputStream.print(' ');
      fServletOuputStream.print(fMessage);
      fServletOuputStream.println();
      for (Enumeration e = fHeaders.keys(); e.hasMoreElements();) {
        String key = (String) e.nextElement();
        Vector values = (Vector) fHeaders.get(key);
        for (int i = 0; i < values.size(); i++) {
          fServletOuputStream.println(key + ": " + values.elementAt(i));
        }
      }
      fServletOuputStream.println();
    }
  }

  public void addCookie(Cookie pArg0) {
  }
  public void addDateHeader(String pArg0, long pArg1) {
  }
  public String encodeRedirectUrl(String pArg0) {
    return pArg0;
  }
  public String encodeUrl(String pArg0) {
    return pArg0;
  }
  public void setDateHeader(String pArg0, long pArg1) {
  }
  public void setStatus(int pArg0, String pArg1) {
    fStatus = pArg0;
    fMessage = pArg1;
  }
}
