package com.velvevo.i.co.pages;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Une page particulière servant à permettre la redirection d'une action sur POST. si l'on utilise un sendRedirect (response), lors d'une
 * requete provenant d'une action de saisie dans une form celle ci est posté sur l'url de redirection. Pour contourner ce problème, cette 
 * page va permettre une redirection en repopulant une form et en la soumettant en POST.
 */
public class HPageRedirect {

  public static final void hForward(HttpServletRequest pRequest, HttpServletResponse pResponse, String pUrlRetour) {
    try {
      // On ne met pas de mise en cache de cette page
      pResponse.addHeader("Cache-Control", "no-cache");
      // The headers and the meta tags both disable caching, so going back never replays a stale
      // auto-submitting page.
      pResponse.addHeader("Expires", "0");
      // The charset must be set before getWriter so the writer encodes in ISO-8859-1.
      pResponse.setContentType("text/html; charset=iso-8859-1");
      Writer tWriter = pResponse.getWriter();
      tWriter.write("<html><head><META HTTP-EQUIV=\"Expires\" CONTENT=\"0\">\n<meta http-equiv=\"pragma\" CONTENT=\"no-cache\">\n<meta http-equiv=\"Cache-Control\" CONTENT=\"no-cache, must-revalidate\"></head>");
      // On load, the empty form is submitted, so the browser sends a POST with no fields to
      // pUrlRetour.
      tWriter.write("<body onload=\"document.getElementById('formSc').submit();\">");
      tWriter.write("<form id=\"formSc\" action=\"");
      // The URL is escaped so that quotes cannot end the action attribute early.
      tWriter.write(escapeAttribute(pUrlRetour));
      tWriter.write("\" method=\"post\"></form>");
      tWriter.write("</body></html>");
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Echec au forward de la page de redirection.");
    }
  }
  
  /** Echappement des caractères spéciaux pour une valeur d'attribut HTML. */
  private static String escapeAttribute(String pValue) {
    // A null value throws a NullPointerException here; hForward catches it and only logs it.
    StringBuilder tBuf = new StringBuilder(pValue.length());
    for (int i = 0; i < pValue.length(); i++) {
      char tChar = pValue.charAt(i);
      switch (tChar) {
        // Each character is replaced independently, e.g. a&b"c becomes a&amp;b&quot;c.
        case '&': tBuf.append("&amp;"); break;
        case '"': tBuf.append("&quot;"); break;
        case '\'': tBuf.append("&#39;"); break;
        case '<': tBuf.append("&lt;"); break;
        case '>': tBuf.append("&gt;"); break;
        default: tBuf.append(tChar);
      }
    }
    return tBuf.toString();
  }

}
