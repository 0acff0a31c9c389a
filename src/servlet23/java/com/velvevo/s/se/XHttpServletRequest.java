/*
 * Parses an HTTP request from a socket stream into a servlet request. The constructor reads the
 * request line, splits it into method, URI, query and protocol, collects the query parameters and
 * headers, and then gives the body stream its declared length. Headers are stored under
 * lower-cased names, with every value kept in arrival order, and the header getters rely on this
 * for case-insensitive lookup. The session, cookie and security accessors return fixed null, false
 * or 0 values.
 */
package com.velvevo.s.se;

import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.HUrl;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class XHttpServletRequest extends XServletRequest implements HttpServletRequest {

  /**
   * Charset used only to decode query-string names and values, not the request line or the
   * headers.
   */
  protected String fQSEncoding = "utf-8";

  protected String fMethod = null;

  protected String fUri = null;

  protected String fQuery = null;

  /**
   * Maps a header name, lower-cased with Locale.ENGLISH, to a Vector of its String values in the
   * order they arrived.
   */
  protected Hashtable fHeaders = new Hashtable();
  
  protected String fServletPath = null;

  
  public XHttpServletRequest(InputStream pSocketInput, HServletEngine pServletEngine) throws Exception {
    // Set before parsing because an absolute URI on the request line overwrites the scheme.
    fScheme = "http";
    xInitFromStream(pSocketInput, pServletEngine);
  }
  
  public String getMethod() {
    return fMethod;
  }

  public String getRequestURI() {
    return fUri;
  }

  public String getQueryString() {
    return fQuery;
  }

  public String getHeader(String pName) {
    Vector values;
    // The name is lower-cased the same way as when it was stored, so Host and HOST find the same
    // entry; only the first value is returned.
    if ((values = (Vector) fHeaders.get(pName.toLowerCase(Locale.ENGLISH))) != null) {
      return (String) values.elementAt(0);
    }
    return null;
  }

  /**
   * Returns -1 both when the header is absent and when its value is not a decimal int.
   */
  public int getIntHeader(String pName) {
    String value = getHeader(pName);
    if (value == null)
      return -1;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException nfe) {
    }
    return -1;
  }

  /**
   * Returns null, not an empty enumeration, when the header never appeared.
   */
  public Enumeration getHeaders(String pName) {
    Vector values;
    if ((values = (Vector) fHeaders.get(pName.toLowerCase(Locale.ENGLISH))) != null) {
      return values.elements();
    }
    return null;
  }
  
  public Enumeration getHeaderNames() {
    return fHeaders.keys();
  }


  public String getAuthType() {
    return null;
  }
  public String getContextPath() {
    return (fContext != null) ? fContext.fContextPath : null;
  }
  public Cookie[] getCookies() {
    return null;
  }
  public long getDateHeader(String pArg0) {
    return 0;
  }
  public String getPathInfo() {
    return null;
  }
  public String getPathTranslated() {
    return null;
  }
  public String getRemoteUser() {
    return null;
  }
  public String getRequestedSessionId() {
    return null;
  }
  
  public StringBuffer getRequestURL() {
    StringBuffer url = new StringBuffer();
    String scheme = getScheme();
    int port = getServerPort();
    url.append(scheme);
    url.append("://");
    url.append(getServerName());
    if ((scheme.equals("http") && (port != 80)) || (scheme.equals("https") && (port != 443))) {
      url.append(':');
      url.append(port);
    }
    url.append(getRequestURI());
    return url;
  }

  

  public String getServletPath() {
    return fServletPath;
  }
  public HttpSession getSession() {
    return null;
  }
  public HttpSession getSession(boolean pArg0) {
    return null;
  }
  public Principal getUserPrincipal() {
    return null;
  }
  public boolean isRequestedSessionIdFromCookie() {
    return false;
  }
  public boolean isRequestedSessionIdFromUrl() {
    return false;
  }
  public boolean isRequestedSessionIdFromURL() {
    return false;
  }
  public boolean isRequestedSessionIdValid() {
    return false;
  }
  public boolean isUserInRole(String pArg0) {
    return false;
  }



  /**
   * Initialise la requet à partir du stream
   */
  protected void xInitFromStream(InputStream pSocketInput, HServletEngine pServletEngine) throws Exception {
    // Read once, before any header is parsed, so the request line and headers are decoded with the
    // encoding known at this point.
    String charEncoding = getCharacterEncoding();
    fStream = new XServletInputStream(pSocketInput, -1);
    byte[] content = HPoolBuffer.get().hGetBytes4096();
    int max = fStream.readLine(content, 0, content.length);
    // Lecture de la request
    if (max <= 0) {
      throw new IOException("Request missing");
    }
    // A read that fills the whole buffer may have cut the line short, so the buffer is doubled,
    // the bytes so far are copied, and reading resumes at offset max.
    while (max == content.length) {
      byte[] temp = new byte[2 * content.length];
      System.arraycopy(content, 0, temp, 0, content.length);
      content = temp;
      max += fStream.readLine(content, max, content.length - max);
    }

    int start = 0;
    int end = xGetEndNextWord(content, start, max);
    // For GET /a HTTP/1.1 the first word ends at index 3; a line starting with a space gives end
    // equal to start and is rejected.
    if (end == start) {
      throw new IOException("Request has no method");
    }
    // Lecture de la méthode
    fMethod = new String(content, start, end - start, charEncoding).toUpperCase();
    // Skips exactly one separator byte, so two spaces in a row make the next word empty.
    start = end + 1;
    end = xGetEndNextWord(content, start, max);
    if (end <= start) {
      throw new IOException("Request has no URI");
    }
    // Lecture de l'URI
    fUri = new String(content, start, end - start, charEncoding);
    // Transformation de l'uri en Url
    int idxRealUrl;
    if ((idxRealUrl = fUri.indexOf(":/")) > 0 && fUri.startsWith("://", idxRealUrl) && fUri.indexOf('/') == idxRealUrl + 1) {
      String scheme = fUri.substring(0, idxRealUrl);
      fScheme = scheme;
      int idxPath = fUri.indexOf('/', idxRealUrl + 3);
      int idxQs = fUri.indexOf('?', idxRealUrl + 3);
      if (idxQs != -1 && (idxPath == -1 || idxQs < idxPath)) {
        fUri = "/" + fUri.substring(idxQs);
      } else {
        fUri = (idxPath != -1) ? fUri.substring(idxPath) : "/";
      }
    }
    // Parsing de l'uri / query
    int idxQuery = fUri.indexOf('?');
    if (idxQuery != -1) {
      fQuery = fUri.substring(idxQuery + 1);
      fUri = fUri.substring(0, idxQuery);
      StringTokenizer tokenizer = new StringTokenizer(fQuery, "&");
      while (tokenizer.hasMoreTokens()) {
        String pair = tokenizer.nextToken();
        int idxEg = pair.indexOf('=');
        String name;
        String value;
        if (idxEg != -1) {
          name = HUrl.decodeURI(pair, 0, idxEg, fQSEncoding);
          value = HUrl.decodeURI(pair, idxEg + 1, pair.length(), fQSEncoding);
        } else {
          name = HUrl.decodeURI(pair, fQSEncoding);
          value = "";
        }

        // A repeated name appends to the same Vector instead of replacing the earlier value.
        if (fParameters == null) {
          fParameters = new HashMap();
        }
        Vector values = (Vector) fParameters.get(name);
        if (values == null) {
          values = new Vector(1);
          fParameters.put(name, values);
        }
        values.add(value);
      }
    } else {
      fQuery = null;
    }
    // Lecture du protocole
    start = end + 1;
    // end still marks the end of the URI word, so the protocol is the next word, with HTTP/1.0
    // used when it is missing.
    end = xGetEndNextWord(content, start, max);
    if (end <= start) {
      fProtocol = "HTTP/1.0";
    } else {
      fProtocol = new String(content, start, end - start, charEncoding);
    }
    // Lecture des headers
    while (true) {
      int max2 = fStream.readLine(content, 0, content.length);
      while (max2 == content.length) {
        byte[] temp = new byte[2 * content.length];
        System.arraycopy(content, 0, temp, 0, content.length);
        content = temp;
        max2 += fStream.readLine(content, max2, content.length - max2);
      }
      // Headers end at end of stream or at a line holding only CR LF; long header lines use the
      // same buffer doubling as the request line.
      if (max2 <= 0)
        break;
      // Fin des headers
      if (max2 == 2 && content[0] == 13 && content[1] == 10)
        break;
      int idx;
      // Finds the first colon; a line without one is not stored.
      for (idx = 0; idx < max2; idx++) {
        if (content[idx] == ':')
          break;
      }
      if (idx < max2) {
        String headerName = new String(content, 0, idx, charEncoding);
        String headerValue = "";
        // The value bytes still include the line's CR LF, and trim removes them along with the
        // surrounding spaces.
        int valueLen = max2 - idx - 1; // Ignorer le ':';
        if (valueLen > 0) {
          // Ignorer les espaces autour de la valeur
          headerValue = new String(content, idx + 1, valueLen, charEncoding).trim();
        }
        Vector values = (Vector) fHeaders.get(headerName.toLowerCase(Locale.ENGLISH));
        if (values == null) {
          values = new Vector();
          fHeaders.put(headerName.toLowerCase(Locale.ENGLISH), values);
        }
        values.add(headerValue);
        // A non-numeric Content-Length aborts the whole request with a ServletException.
        if (headerName.equalsIgnoreCase("content-length")) {
          try {
            fLength = Integer.parseInt(headerValue);
          } catch (Exception nfe) {
            throw new ServletException("La valeur du header http 'content-length' n'est pas conforme : " + headerValue);
          }
        } else if (headerName.equalsIgnoreCase("content-type")) {
          fContentType = headerValue;
        } else if (headerName.equalsIgnoreCase("host")) {
          // Host: h:8080 gives server name h and port 8080; a port that does not parse is ignored
          // and fServerPort stays as it was.
          int portIdx = headerValue.indexOf(':');
          if (portIdx < 0) {
            fServerName = headerValue;
          } else {
            fServerName = headerValue.substring(0, portIdx).trim();
            try {
              fServerPort = Integer.parseInt(headerValue.substring(portIdx + 1).trim());
            } catch (Exception nfe) {
            }
          }
        }
        
      }
    }

    int length = getContentLength();
    // The body stream receives the declared length, or 0 when getContentLength is negative.
    if (length >= 0) {
      fStream.xSetLength(length);
    } else {
      fStream.xSetLength(0);
    }
  }

  /**
   * Retourne l'index de la fin du mot
   */
  protected int xGetEndNextWord(byte[] pContent, int pStart, int pLen) {
    // Returns the index of the first space, CR or LF at or after pStart, or pLen when there is
    // none; for GET /a HTTP/1.1 and pStart 4 it returns 6.
    int idx = pStart;
    while (idx < pLen) {
      byte c = pContent[idx];
      if (c == ' ' || c == '\n' || c == '\r')
        return idx;
      idx++;
    }
    return pLen;
  }

}
