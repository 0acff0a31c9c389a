/*
 * Provides an in-memory ServletRequest whose protocol, scheme, server, content and body are held
 * in protected fields that the getters return as they stand. Parameters map each name to a Vector
 * of String values, from which getParameter takes the first and getParameterValues copies all of
 * them. The attribute map is created on the first setAttribute, so the readers treat a null map as
 * empty. getRequestDispatcher builds an XRequestDispatcher from the context. Locale, reader,
 * remote address and real path return null, the encoding is fixed to UTF-8, and isSecure is always
 * false.
 */
package com.velvevo.s.se;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

public class XServletRequest implements ServletRequest {
 	protected HServletContext  fContext=null;
 	protected String fProtocol=null;
 	protected String fScheme=null;
 	protected String fServerName=null;
 	protected String fContentType=null;
 	protected int fServerPort=80;
 	/**
 	 * This maps each parameter name to a Vector of String values; null means the request has no
 	 * parameters.
 	 */
 	protected Map fParameters=null;
 	protected Map fAttributes=null;
 	protected XServletInputStream fStream=null;
 	/**
 	 * This value is reported by getContentLength, and -1 means the length is unknown.
 	 */
 	protected int fLength=-1;
 	
 	
 	public String getProtocol() {
 		return fProtocol;
 	}
 	
	public String getParameter(String name) {
	   if (fParameters==null) return null;
      Vector tmpV=(Vector)fParameters.get(name);
      // Only the earliest value is returned when a name has several.
      if (tmpV!=null) return (String)tmpV.elementAt(0);
		return null;
	}

	public Enumeration getParameterNames() {
	   if (fParameters==null) return Collections.enumeration(Collections.EMPTY_SET);
		return Collections.enumeration(fParameters.keySet());
	}

	public String[] getParameterValues(String name) {
	   if (fParameters==null) return null;
      Vector tmpV=(Vector)fParameters.get(name);
      if (tmpV!=null) {
         int tmpSize1=tmpV.size();
         // The values are copied into a new array, so changes to the array do not reach the stored
         // Vector.
         String[] tmpS=new String[tmpSize1];
         for (int i=0; i<tmpSize1; i++) {
            tmpS[i]=(String)tmpV.elementAt(i);
         }
         return tmpS;
      }
		return null;
	}
	
   /**
    * A new map of each name to a String array of its values is returned.
    */
   public Map getParameterMap() {
      // The shared empty map is returned when there are no parameters, not a new HashMap.
      if (fParameters==null) return Collections.EMPTY_MAP;
      Map tmpM=new HashMap();
      for (Enumeration e=getParameterNames(); e.hasMoreElements();) {
         String tmpN=(String)e.nextElement();
         tmpM.put(tmpN, getParameterValues(tmpN));
      }
      return tmpM;
   }

   public Object getAttribute(String name) {
	   if (fAttributes==null) return null;
		return fAttributes.get(name);
	}

	public Enumeration getAttributeNames() {
      if (fAttributes==null) return Collections.enumeration(Collections.EMPTY_SET);
      return Collections.enumeration(fAttributes.keySet());
	}

	public String getCharacterEncoding() {
		// The encoding is fixed, and setCharacterEncoding below has no effect on it.
		return "UTF-8";
	}

	public int getContentLength() {
		return fLength;
	}

	public String getContentType() { 
		return fContentType;
	}

	public ServletInputStream getInputStream() throws IOException {
		return fStream;
	}

	public Locale getLocale() {
		return null;
	}

	public Enumeration getLocales() {
		return null;
	}

	public BufferedReader getReader()  throws IOException{
		return null;
	}

	public String getRealPath(String s) {
		return null;
	}

	public String getRemoteAddr() {
		return null;
	}

	public String getRemoteHost() {
		return null;
	}

	public RequestDispatcher getRequestDispatcher(String s) {
	   try {
         XRequestDispatcher tmpD=new XRequestDispatcher(s, fContext);
         // A dispatcher whose servlet could not be resolved is reported as null.
         if (tmpD.fServlet==null) return null;
         return tmpD;
      } catch (Exception e) {
         // Any failure while building the dispatcher is logged and also reported as null.
         HLogMgr.hPublishException(e);
         return null;
      }
	}

	public String getScheme() {
		return fScheme;
	}

	public String getServerName() {
		return fServerName;
	}

	public int getServerPort() {
		return fServerPort;
	}

	public boolean isSecure() {
		return false;
	}

	public void removeAttribute(String name) {
		if (fAttributes!=null) fAttributes.remove(name);
	}

	public void setAttribute(String name, Object o) {
		// The map is created on the first set, which is why getAttribute, getAttributeNames and
		// removeAttribute check for null.
		if (fAttributes==null) fAttributes=new HashMap();
		fAttributes.put(name,o);
	}

	public void setCharacterEncoding(String s) throws UnsupportedEncodingException {
	}
}
