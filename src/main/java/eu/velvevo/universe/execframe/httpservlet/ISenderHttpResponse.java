package eu.velvevo.universe.execframe.httpservlet;

import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes a dialog's result into the HTTP response; HttpRequestConnectorBase keeps senders
 * registered by name.
 */
public interface ISenderHttpResponse {

  /** 
   * Ecrit le résultat du dialogue en sortie.
   * @param pDialog le dialogue à écrire.
   * @param pReq la requete http.
   * @param pResp la réponse à écrire.
   * @throws Exception
   */
  public void sendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception;
}
