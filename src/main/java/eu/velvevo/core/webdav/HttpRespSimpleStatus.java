package eu.velvevo.core.webdav;

import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.universe.execframe.httpservlet.ISenderHttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse http réduite à un statut, sans contenu ; un dialogue la donne comme résultat.
 */
public class HttpRespSimpleStatus implements ISenderHttpResponse {

  /**
   * Sent as is; no body is written.
   */
  protected int fStatus;

  public HttpRespSimpleStatus(int pStatus) {
    fStatus = pStatus;
  }

  public int getStatus() {
    return fStatus;
  }

  /**
   * Subclasses override this to send the status another way, as HttpRespError does with sendError.
   */
  @Override
  public void sendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    pResp.setStatus(fStatus);
  }
}
