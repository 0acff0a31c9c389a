package eu.velvevo.universe.execframe.httpservlet;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.bdp.context.ContextBdp;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.context.HContextInteractif;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IUser;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Connecteur des requêtes http vers les dialogues.
 * <p>Création : le dialogue est initialisé par l'objet que donne son getParamsInitializer(execFrame), soit un
 * IReaderHttpRequest, soit le nom d'un reader déclaré sur ce connecteur. Sauf si ce reader traite seul la requête, les
 * paramètres "cdaction" et "param" de la requête sont d'abord passés au dialogue.</p>
 * <p>Réponse : le résultat du dialogue (getDialogResult(execFrame)) est un ISenderHttpResponse, un
 * IHPageResultatServlet, le nom d'un sender déclaré sur ce connecteur, ou le chemin ("/...") d'une page de la webapp
 * vers laquelle la requête est transmise, le dialogue dans l'attribut de requête "dialogue".</p>
 */
public class HttpRequestConnector extends HttpRequestConnectorBase {

  public static final String PARAM_CDACTION = "cdaction";
  public static final String PARAM_PARAM = "param";
  /** Attribut de requête portant le dialogue vers la page de résultat. */
  public static final String ATT_DIALOGUE = "dialogue";

  @Override
  public IWADialog createDialogFromServlet(IWAgent pInstanceAgent, IUser pUser, HttpServletRequest pReq) throws Exception {
    IWADialog vDialog = pInstanceAgent.hNewDialog();
    xInitDialog(vDialog, pUser, pReq, null);
    return vDialog;
  }

  @Override
  public IWSDialog createDialogFromServlet(IWService pInstanceService, IUser pUser, HttpServletRequest pReq, String pResiduPath) throws Exception {
    IWSDialog vDialog = pInstanceService.hNewDialog();
    xInitDialog(vDialog, pUser, pReq, pResiduPath);
    return vDialog;
  }

  @Override
  public void sendResponse(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    Object vResult = pDialog.getDialogResult(fExecFrame);
    // A null result sends nothing: the response stays as the dialog left it.
    if (vResult == null) return;
    if (vResult instanceof String) {
      String vName = (String) vResult;
      // A string starting with "/" is a webapp path. Any other string is the name of a sender on
      // this connector.
      if (vName.startsWith("/")) {
        // Set before forward so that the target page can read the dialog.
        pReq.setAttribute(ATT_DIALOGUE, pDialog);
        pReq.getRequestDispatcher(vName).forward(pReq, pResp);
        return;
      }
      // The sender replaces the name, so it goes through the same type dispatch below.
      vResult = fMapSenders.get(vName);
      if (vResult == null) throw LogMgr.newException("Aucun sender '%s' n'est déclaré sur le connecteur de l'execFrame '%s'.", vName, fExecFrame.getCode());
    }
    if (vResult instanceof ISenderHttpResponse) {
      ((ISenderHttpResponse) vResult).sendDialogResult(pDialog, pReq, pResp);
    } else if (vResult instanceof IHPageResultatServlet) {
      ((IHPageResultatServlet) vResult).hExecute(pDialog, pReq, pResp);
    } else {
      // vResult is never null here: any other non-null type cannot be sent.
      throw LogMgr.newException("Le résultat du dialogue (%s) ne peut être envoyé en réponse http.", vResult.getClass().getName());
    }
  }

  /**
   * Ce connecteur n'a pas de paramètre propre à injecter.
   */
  @Override
  public FragmentSaxHandlerBase injectParams() {
    return null;
  }

  protected void xInitDialog(IHDialog pDialog, IUser pUser, HttpServletRequest pReq, String pResiduPath) throws Exception {
    // Le contexte du dialogue porte l'utilisateur ; c'est le contexte des référentiels (ContextBdp), dont les
    // services lisent le client à l'origine des modifications (aucun ici : -1).
    HContextInteractif vContext = new ContextBdp(-1, null);
    // The context carries its user before the reader runs, so the reader can use it.
    vContext.wSetUser(pUser);
    pDialog.hSetContext(vContext);
    IReaderHttpRequest vReader = xGetReader(pDialog.getParamsInitializer(fExecFrame));
    // cdaction and param are set before the reader runs, so the reader can overwrite them. They
    // are skipped when the reader handles the whole request.
    if (vReader == null || !vReader.isInitFromServletFullyHandled()) {
      pDialog.hSetCdAction(pReq.getParameter(PARAM_CDACTION));
      pDialog.hSetParam(pReq.getParameter(PARAM_PARAM));
    }
    if (vReader != null) vReader.initDialogFromServlet(pDialog, pReq, pResiduPath);
  }

  protected IReaderHttpRequest xGetReader(Object pInitializer) {
    if (pInitializer instanceof String) {
      IReaderHttpRequest vReader = fMapReaders.get(pInitializer);
      if (vReader == null) throw LogMgr.newException("Aucun reader '%s' n'est déclaré sur le connecteur de l'execFrame '%s'.", pInitializer, fExecFrame.getCode());
      return vReader;
    }
    // A null initializer gives no reader. Any other non-String object must be a reader, or the
    // cast throws ClassCastException.
    return (IReaderHttpRequest) pInitializer;
  }
}
