package eu.velvevo.core.execframe.httpservlet;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base des émetteurs de réponse des dialogues de la dernière génération : c'est l'émetteur
 * ({@link eu.velvevo.uimoz.SenderHttpResponseBase}, réponse sans mise en cache), avec ses
 * utilitaires sous leurs noms de cette génération et les réponses d'erreur ou de simple statut.
 */
public abstract class SenderHttpResponseBase extends eu.velvevo.uimoz.SenderHttpResponseBase {

  public SenderHttpResponseBase() {
  }

  @Override
  public final void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Any dialog reaching this sender must be an IDialog, or the cast throws ClassCastException.
    // The method is final, so subclasses implement only the IDialog overload.
    xSendDialogResult((IDialog) pDialog, pReq, pResp);
  }

  /** Ecrit le résultat du dialogue dans la réponse. */
  public abstract void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception;

  /** Writer utf-8 de la réponse. */
  public static Writer getWriterUTF8(HttpServletResponse pResp) throws Exception {
    return hGetWriterUTF8(pResp);
  }

  /** Writer xml utf-8 sur la réponse, avec la déclaration xml si pWriteHeader ; à fermer par l'appelant. */
  public static IXmlWriter getXmlWriterUTF8(HttpServletResponse pResp, boolean pWriteHeader) throws Exception {
    return hGetXmlWriterUTF8(pResp, pWriteHeader);
  }

  /** Réponse sans contenu, de ce statut. */
  public static void sendSimpleStatus(int pStatus, HttpServletResponse pResp) {
    // Only the status is set; nothing is written to the body.
    pResp.setStatus(pStatus);
  }

  /** Erreur 500 : le message (s'il y en a un) est publié dans les logs et envoyé en xml. */
  public static void sendError500(ILogMsg pError, HttpServletResponse pResp) throws Exception {
    sendMsgWithStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, pError, pResp);
  }

  /** Réponse de ce statut : le message (s'il y en a un) est publié dans les logs et envoyé en xml. */
  public static void sendMsgWithStatus(int pStatus, ILogMsg pMsg, HttpServletResponse pResp) throws Exception {
    // The status is set before any body is written, because once output is committed the status
    // can no longer change.
    pResp.setStatus(pStatus);
    // With no message the response has only its status: nothing is logged and the body stays
    // empty.
    if (pMsg == null) return;
    LogMgr.publishMessage(pMsg);
    IXmlWriter vWriter = getXmlWriterUTF8(pResp, true);
    try {
      pMsg.writeAsXmlFormat(vWriter, true);
    } finally {
      // getXmlWriterUTF8 leaves closing to the caller, so the writer is closed here even when
      // writing the message fails.
      vWriter.close();
    }
  }
}
