package eu.velvevo.core.dialog;

import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.universe.execframe.httpservlet.IReaderHttpRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * Base des lecteurs de requête des dialogues de la dernière génération : c'est un lecteur
 * ({@link IReaderHttpRequest}) que le connecteur de requêtes appelle après avoir passé au dialogue
 * les paramètres "cdaction" et "param" ; le lecteur lit les paramètres propres au dialogue.
 */
public abstract class ReaderParamsBase implements IReaderHttpRequest {

  public ReaderParamsBase() {
  }

  @Override
  public final void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    // Final so subclasses implement only the IDialog version; a dialog that is not an IDialog
    // fails on this cast.
    initDialogFromServlet((IDialog) pDialog, pRequest, pResidualPath);
  }

  /**
   * Initialise le dialogue depuis la requête.
   * @param pResidualPath la fin du chemin de l'url après le code du service ("/a/b"), null s'il n'y
   *        en a pas.
   */
  public abstract void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception;

  /** Le dialogue reçoit aussi les paramètres communs (cdaction, param) du connecteur. */
  @Override
  public boolean isInitFromServletFullyHandled() {
    // False so the connector still applies cdaction and param itself.
    return false;
  }
}
