package eu.velvevo.core.service;

import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;

import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.universe.execframe.httpservlet.HttpRequestConnectorBase;
import eu.velvevo.universe.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.universe.execframe.httpservlet.IHttpRequestConnector;

/**
 * Base des dialogues de service de la dernière génération, bâtie sur le dialogue de service {@link HSDialog} :
 * le connecteur de requêtes de l'univers la sert comme les autres.
 * <ul>
 * <li>l'action est traitée par {@link #xExecuteDialog()} (l'action GoTo reste celle de
 * {@link HSDialog}) ; une action que le dialogue ne connaît pas est une erreur ;</li>
 * <li>le lecteur de la requête et l'émetteur de la réponse sont ceux que donnent
 * {@link #getParamsInitializer(IExecFrame, Object)} et {@link #getDialogResult(IExecFrame, Object)},
 * à qui l'on passe ceux que l'environnement d'exécution déclare pour le service (sur son connecteur,
 * sous le code du service), null sinon ;</li>
 * <li>le contexte est toujours un {@link IContext} : un autre contexte reçu (celui du connecteur, d'un
 * {@link IHDialog} appelant) est remplacé par un {@link Context} qui en reprend l'utilisateur.</li>
 * </ul>
 */
public abstract class SvcDialogBase extends HSDialog implements ISvcDialog {

  /** Service du dialogue : un service de l'univers ou d'un atelier. */
  protected IService fService;

  /** Paramètre de l'action (voir {@link #hSetParam(String)}). */
  protected String fParam = null;

  public SvcDialogBase(IService pService) {
    // A service that is not an IWService, such as a workshop service, leaves HSDialog without a
    // service. That is why the universe is always taken from fService.
    super(pService instanceof IWService ? (IWService) pService : null);
    // fService must be set before hSetContext, which reads the universe through it.
    fService = pService;
    // With null, a fresh Context on the service's universe is stored, so getContext returns an
    // IContext from construction on.
    hSetContext(null);
  }

  @Override
  public IService getService() {
    return fService;
  }

  /** Service du dialogue ; les sous-classes le redéfinissent avec leur type de service. */
  public IService getSvc() {
    return fService;
  }

  /** L'univers est celui du service, qu'il soit de l'univers ou d'un atelier. */
  @Override
  public IWUnivers hGetUnivers() {
    return fService.getUniverse();
  }

  @Override
  public IUniverse getUniverse() {
    return fService.getUniverse();
  }

  @Override
  public String getParam() {
    return fParam;
  }

  public void setParam(String pParam) {
    hSetParam(pParam);
  }

  @Override
  public void hSetParam(String pParam) {
    // super runs first, so HSDialog and fParam always hold the same value.
    super.hSetParam(pParam);
    fParam = pParam;
  }

  /**
   * Initialise ce dialogue comme suite d'un autre, appelé depuis le code (et non par une requête) :
   * il en reprend le contexte.
   */
  public void initFromPreviousDialog(IDialog pPreviousDialog) {
    hInitFromDialogPrec(pPreviousDialog);
  }

  /** Exécute le dialogue : le dialogue retourné porte le résultat (voir {@link #hExecute()}). */
  public IHDialog executeDialog() throws Exception {
    return hExecute();
  }

  @Override
  public IContext getContext() {
    // hSetContext in this class only stores an IContext, which is what lets this cast hold.
    return (IContext) hGetContext();
  }

  @Override
  public void setContext(IContext pContext) {
    hSetContext(pContext);
  }

  /**
   * Un contexte qui n'est pas un {@link IContext} (ou null) est remplacé par un {@link Context} sur
   * l'univers du dialogue, avec l'utilisateur que portait le contexte reçu.
   */
  @Override
  public void hSetContext(IHContext pContext) {
    if (pContext instanceof IContext) {
      super.hSetContext(pContext);
      return;
    }
    Context vContext = new Context();
    vContext.setUniverse(getUniverse());
    // Only an IUser under "user" is carried over. Otherwise the new context has no user.
    Object vUser = pContext != null ? pContext.hGet("user") : null;
    if (vUser instanceof IUser) vContext.setContextUser((IUser) vUser);
    super.hSetContext(vContext);
  }

  @Override
  protected final String wGetDefaultCdAction() {
    // Final: subclasses give their default through getDefaultCdAction.
    return getDefaultCdAction();
  }

  /** Action exécutée quand la requête n'en donne pas ; null si le dialogue n'en a pas. */
  protected abstract String getDefaultCdAction();

  /** GoTo reste l'action de {@link HSDialog} ; les autres passent par xExecuteDialog. */
  @Override
  protected IHDialog xExecute() throws Exception {
    // A null action does not equal GoTo, so it goes to xExecuteDialog.
    if (CDACTION_GOTO.equals(hGetCdAction())) return super.xExecute();
    return xExecuteDialog();
  }

  /**
   * Traite l'action du dialogue ; retourne ce dialogue (son émetteur enverra le résultat) ou le
   * dialogue vers lequel l'action renvoie. Les sous-classes traitent leurs actions et passent les
   * autres ici : une action inconnue est une erreur.
   */
  protected IDialog xExecuteDialog() throws Exception {
    // Subclasses end with super.xExecuteDialog() for actions they do not know, which lands here.
    throw LogMgr.newException("Action '%s' inconnue du service '%s'.", hGetCdAction(), fService.getSvcCode());
  }

  /**
   * Lecteur de la requête : celui déclaré pour le service dans l'environnement d'exécution
   * (pDeclaredInExecFrame) ; les sous-classes donnent le leur quand il n'y en a pas.
   */
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame;
  }

  /**
   * Emetteur du résultat : celui déclaré pour le service dans l'environnement d'exécution
   * (pDeclaredInExecFrame) ; les sous-classes donnent le leur quand il n'y en a pas.
   */
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame;
  }

  @Override
  public final Object getParamsInitializer(IExecFrame pExecFrame) {
    // Final: subclasses override the two-argument form, which also receives the declared reader.
    return getParamsInitializer(pExecFrame, xGetDeclaredInExecFrame(pExecFrame, true));
  }

  @Override
  public final Object getDialogResult(IExecFrame pExecFrame) {
    return getDialogResult(pExecFrame, xGetDeclaredInExecFrame(pExecFrame, false));
  }

  /**
   * Lecteur (pReader) ou émetteur déclaré sur le connecteur de requêtes de l'environnement
   * d'exécution sous le code du service, null s'il n'y en a pas.
   */
  protected Object xGetDeclaredInExecFrame(IExecFrame pExecFrame, boolean pReader) {
    // Only servlet frames whose connector is an HttpRequestConnectorBase declare readers and
    // senders. Every other frame, websocket included, gets null.
    if (!(pExecFrame instanceof IExecFrameHttpServlet)) return null;
    IHttpRequestConnector vConnector = ((IExecFrameHttpServlet) pExecFrame).getHttpRequestConnector();
    if (!(vConnector instanceof HttpRequestConnectorBase)) return null;
    String vCode = fService.getSvcCode();
    // The lookup is keyed by the service code, so services sharing a code share the declaration.
    return pReader ? ((HttpRequestConnectorBase) vConnector).getReader(vCode) : ((HttpRequestConnectorBase) vConnector).getSender(vCode);
  }

  @Override
  public String toString() {
    return "Dialogue du service=[" + fService + "]; Class=" + getClass().getName();
  }
}
