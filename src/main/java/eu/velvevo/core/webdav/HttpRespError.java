/*
 * Sends a bare HTTP error status, overriding the parent's setStatus with sendError so the servlet
 * container builds the error response itself.
 */
package eu.velvevo.core.webdav;

import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse d'erreur http (404, 403...) : le statut, envoyé par sendError.
 */
public class HttpRespError extends HttpRespSimpleStatus {

  public HttpRespError(int pStatus) {
    super(pStatus);
  }

  @Override
  public void sendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // sendError commits the response, so nothing can be written to it afterwards.
    pResp.sendError(fStatus);
  }
}
