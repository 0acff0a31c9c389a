package eu.velvevo.uimoz;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.fw.main.ServletBase;
import eu.velvevo.universe.execframe.httpservlet.ISenderHttpResponse;

import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base des senders : écrit le résultat d'un dialogue dans la réponse http, sans mise en cache, et fournit aux
 * sous-classes les utilitaires d'écriture de la réponse.
 */
public abstract class SenderHttpResponseBase implements ISenderHttpResponse {

  /** Code du module XUL d'un type d'item. */
  public static String sModule_XUL = "system.xul";
  /** Modèles donnés au client pour un item : par défaut, et pour un item absent. */
  public static String sDefaultModel = "default";
  public static String sModelItemNull = "itemNull";

  /**
   * Les en-têtes anti-cache sont posés avant que xSendDialogResult n'écrive quoi que ce soit.
   */
  @Override
  public void sendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Headers must be set before the subclass writes anything, because they can no longer change
    // once the response is committed.
    ServletBase.setHeaderNoCache(pResp);
    xSendDialogResult(pDialog, pReq, pResp);
  }

  /**
   * Writes the response body; sendDialogResult calls it only after the no-cache headers are set.
   */
  public abstract void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception;

  public static void hSetContentType(HttpServletResponse pResp, String pContentType) {
    pResp.setContentType(pContentType);
  }

  /**
   * Writer utf-8 sur le flux de sortie de la réponse (qui reste ouvert aux octets) : à fermer par l'appelant.
   */
  public static Writer hGetWriterUTF8(HttpServletResponse pResp) throws Exception {
    // Built on getOutputStream, so getWriter can no longer be used on the same response. The bytes
    // are always UTF-8, whatever charset the content type declares.
    return new OutputStreamWriter(pResp.getOutputStream(), "UTF-8");
  }

  /**
   * Writer xml utf-8 sur la réponse, avec la déclaration xml si pWriteHeader ; à fermer par l'appelant.
   */
  public static IXmlWriter hGetXmlWriterUTF8(HttpServletResponse pResp, boolean pWriteHeader) throws Exception {
    IXmlWriter vWriter = new XmlWriterAppendable(hGetWriterUTF8(pResp));
    // The declaration has to come first, so it can only be asked for when the writer is created.
    if (pWriteHeader) vWriter.writeHeaderXml("UTF-8");
    return vWriter;
  }

  /**
   * Module XUL du type d'item : null si le type est null, s'il n'a pas de module sModule_XUL ou si ce module n'est pas
   * un HModuleXul.
   */
  public static HModuleXul hGetModuleXul(IHItemType pTypeItem) throws Exception {
    IHModule vModule = (pTypeItem != null) ? pTypeItem.hGetModule(sModule_XUL) : null;
    // instanceof is false on null, so a type without the module also gives null.
    return (vModule instanceof HModuleXul) ? (HModuleXul) vModule : null;
  }

  /**
   * Ecrit le texte comme contenu d'une chaine javascript : \ " ' retour à la ligne et tabulation échappés, retours
   * chariot ignorés. Un texte null n'écrit rien.
   */
  public static void hWriteJsString(String pStr, Writer pOut) throws Exception {
    if (pStr == null) return;
    for (int i = 0; i < pStr.length(); i++) {
      char vChar = pStr.charAt(i);
      switch (vChar) {
      case '\\':
        pOut.write("\\\\");
        break;
      case '\"':
        pOut.write("\\\"");
        break;
      case '\'':
        pOut.write("\\'");
        break;
      case '\n':
        pOut.write("\\n");
        break;
      // Carriage returns are dropped, so "a\r\nb" becomes a\nb: one escaped line break per CRLF.
      case '\r':
        break;
      case '\t':
        pOut.write("\\t");
        break;
      default:
        pOut.write(vChar);
      }
    }
  }
}
