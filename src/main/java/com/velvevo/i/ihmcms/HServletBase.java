/*
 * Shared base for servlets that answer a dialog-driven request. service reads the IHDialog stored
 * under the request attribute "dialogue", marks the response as not cacheable and hands off to the
 * subclass's xService. The static helpers let subclasses set the content type, wrap the response
 * output stream in a UTF-8 writer or XML writer, find an item type's XUL module, escape text for a
 * JavaScript string and build a publication URL.
 */
package com.velvevo.i.ihmcms;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.univers.HContextExecHttpServlet;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HServletBase extends HttpServlet {

  public static final String CONTENTTYPE_XML_UTF8 = "text/xml; charset=UTF-8";

  public static final String CONTENTTYPE_XML_ISO88591 = "text/xml; charset=ISO-8859-1";

  public static final String CONTENTTYPE_TEXT_UTF8 = "text/plain; charset=UTF-8";
  public static final String CONTENTTYPE_XHTML_UTF8 = "text/xhtml; charset=UTF-8";

  /**
   * Module code that hGetModuleXul looks up on an item type.
   */
  public static String sModule_XUL = "system.xul";
  public static String sDefaultPack = "scenaricms_default";

  public static String sDefaultModel = "default";
  public static String sModelItemNull = "itemNull";

  public HServletBase() {
  }

  public void service(HttpServletRequest pRequete, HttpServletResponse pReponse) throws ServletException, IOException {
    try {
      // When the attribute is absent, null is passed on to xService.
      IHDialog lDialogue = (IHDialog) pRequete.getAttribute("dialogue");
      // Both headers are added before xService runs, so they are in place before the subclass can
      // commit the response.
      pReponse.addHeader("Cache-Control", "no-cache");
      pReponse.addHeader("Expires", "0");
      xService(pRequete, pReponse, lDialogue);
    } catch (Throwable e) {
      HLogMgr.hPublishException(e, "Echec au calcul du résultat : " + this.getClass().getName());
    }
  }

  /**
   * Subclasses produce the whole response here; pDialogue may be null.
   */
  public abstract void xService(HttpServletRequest pRequete, HttpServletResponse pReponse, IHDialog pDialogue) throws Exception;

  public static void hSetContentType(HttpServletResponse pResp, String pContentType) {
    pResp.addHeader("Content-Type", pContentType);
  }

  public static IHXmlWriter hGetXmlWriterUTF8(HttpServletResponse pResp, boolean pWriteHeader) throws Exception {
    // Characters are encoded as UTF-8 to match CONTENTTYPE_XML_UTF8; with pWriteHeader the XML
    // declaration naming UTF-8 is written first.
    HXmlWriterIO lXmlWriter = new HXmlWriterIO(new OutputStreamWriter(pResp.getOutputStream(), "UTF-8"));
    if (pWriteHeader) {
      lXmlWriter.hWriteHeaderXml("UTF-8");
    }
    return lXmlWriter;
  }

  public static Writer hGetWriterUTF8(HttpServletResponse pResp) throws Exception {
    return new OutputStreamWriter(pResp.getOutputStream(), "UTF-8");
  }

  public static HModuleXul hGetModuleXul(IHItemType pTypeItem) throws Exception {
    IHModule lModule = (pTypeItem != null) ? pTypeItem.hGetModule(sModule_XUL) : null;
    // Returns null when the item type is null, has no module under sModule_XUL, or has one of
    // another class.
    return (lModule != null && (lModule instanceof HModuleXul)) ? (HModuleXul) lModule : null;
  }

  /**
   * Une méthode utilitaire pour transformer le texte en une chaine valide pour un attribut d'un morceau de code javascript.
   */
  public static final void hWriteJsString(String str, Writer out) throws Exception {
    // Null text writes nothing at all.
    if (str == null) { return; }
    // Example: a'b followed by CR LF comes out as a\'b\n, because the carriage return is dropped.
    // Characters not listed, including other control characters, pass through unchanged.
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      switch (c) {
      case '\\':
        out.write("\\\\");
        break;

      case '\"':
        out.write("\\\"");
        break;

      case '\'':
        out.write("\\'");
        break;

      case '\n':
        out.write("\\n");
        break;

      case '\r':
        // les retours chariot sont ignorés
        break;

      case '\t':
        out.write("\\t");
        break;

      default:
        out.write(c);
      }
    }
  }

    /**
     * Une méthode utilitaire pour obtenir l'url vers le projet web avec le chemin de l'action spécifiée en paramètre
     */
    public static String hGetUrlPublication(IHDialog pDialog, String pCdAction) {
            // pDialog, its universe and pCdAction must be non-null, or a NullPointerException
            // results.
            HContextExecHttpServlet lContext = pDialog.hGetUnivers().hGetContextExecHttpServlet();
            StringBuffer lBuffer = new StringBuffer(256);
            lBuffer.append(lContext.hGetUrlPublications());
            // With base B, both "edit" and "/edit" give B/edit; a trailing slash on the base is
            // not trimmed.
            if (pCdAction.startsWith("/")) {
                    lBuffer.append(pCdAction);
            } else {
                    lBuffer.append('/').append(pCdAction);
            }
            return lBuffer.toString();
    }

}
