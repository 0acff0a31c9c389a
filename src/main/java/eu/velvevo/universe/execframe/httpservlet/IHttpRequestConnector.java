package eu.velvevo.universe.execframe.httpservlet;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IUser;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Turns HTTP requests into agent or service dialogs and writes dialog results back into the
 * response. The agent variant takes no action code, while the service variant receives it
 * explicitly. setExecFrame gives the frame the connector works in, and
 * ExecFrameHttpServlet.injectParams delegates to this connector's injectParams.
 */
public interface IHttpRequestConnector {
  
  /**
   * Crée un dialogue pour l'agent via la http request.
   * @param pInstanceAgent une instance de l'agent cible.
   * @param pUser l'utilisateur.
   * @param pReq la requete http.
   * @return le dialogue initialisé à partir de la requête.
   * @throws Exception
   */
  public IWADialog createDialogFromServlet(IWAgent pInstanceAgent, IUser pUser, HttpServletRequest pReq) throws Exception;

  /**
   * Crée un dialogue initialisé à partir de la requete http - pour un service donné.
   * @param pInstanceService une instance du service souhaité.
   * @param pUser l'utilisateur.
   * @param pReq  la requete http.
   * @param pCdAction le code de l'action.
   * @return le dialogue initialisé via la requete Servlet.
   * @throws Exception
   */
  public IWSDialog createDialogFromServlet(IWService pInstanceService, IUser pUser, HttpServletRequest pReq, String pCdAction) throws Exception;

  /**
   * Envoie le résultat d'un dialogue dans la réponse http.
   * 
   * @param pDialog le dialogue à dumper dans la réponse http.
   * @param pReq la requete http.
   * @param pResp la réponse http à écrire.
   * @throws Exception
   */
  public void sendResponse(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception;

  /**
   * Specifie le contexte dans lequel se trouve ce connecteur.
   * @param pExecFrame le contexte d'execution.
   */
  public void setExecFrame(IExecFrameHttpServlet pExecFrame);

  /**
   * Injecte des paramètres propre à la connexion.
   */
  public FragmentSaxHandlerBase injectParams();
}
