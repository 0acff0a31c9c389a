package com.velvevo.m.co.dialog.webdav;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.src.NotAllowedException;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;

import javax.servlet.http.HttpServletResponse;

/**
 * Cette classe définit la structure minimale d'un dialogue Webdav. Elle traite les actions courantes, qui ont une signification spéciale en Webdav
 * 
 * La méthode execute s'occupe d'instancier les différents résultats après les traitement conformément au protocole Webdav.
 */
public abstract class HSDialogWebdav extends HSDialog {

  /** Action de chargement initial */
  public static final String CDACTION_INIT = "Init";
  /**
   * Handled like GET, and like GET returns the WebDAV result even to browser callers.
   */
  public static final String CDACTION_DOWNLOAD = "Download";
  public static final String CDACTION_GET = "GET";
  /** Sélection d'un ensemble de propriétés */
  public static final String CDACTION_PROPFIND_FILTER = "PROPFIND_FILTER";
  /** Sélection de toutes les propriétés */
  public static final String CDACTION_PROPFIND_ALL = "PROPFIND_ALL";
  /** Sélection des noms de propriétés */
  public static final String CDACTION_PROPFIND_NAME = "PROPFIND_NAME";
  /** Modification de propriétés */
  public static final String CDACTION_PROPPATCH = "PROPPATCH";
  /** Création d'une collection */
  public static final String CDACTION_MKCOL = "MKCOL";
  /** Copie d'une ressource */
  public static final String CDACTION_COPY = "COPY";
  /** Déplacement d'une resource */
  public static final String CDACTION_MOVE = "MOVE";
  /** Chargement de la ressource désignée */
  public static final String CDACTION_PUT = "PUT";
  /** Suppression d'une ressource */
  public static final String CDACTION_DELETE = "DELETE";
  /** Lecture du type commun de ressource des URIs */
  public static final String CDACTION_OPTIONS = "OPTIONS";
  /** Bloque une ressource */
  public static final String CDACTION_LOCK = "LOCK";
  /** Débloque une ressource */
  public static final String CDACTION_UNLOCK = "UNLOCK";
  /** Action TRACE */
  public static final String CDACTION_TRACE = "TRACE";
  /** Action HEAD */
  public static final String CDACTION_HEAD = "HEAD";

  /**
   * Les paramètres d'initialisation de la requête (ressource, protocole Webdav ou non, profondeur, destination...).
   */
  protected HInitParamsWebdav fParamEntree = null;
  /** Le résultat de la requête si l'appelant est un client Webdav */
  protected Object fPageResultatDav = null;
  /** Le résultat de la requête si l'appelant n'est pas un client Webdav */
  protected String fPageResultatNonDav = null;

  public HSDialogWebdav(IWService pService) {
    super(pService);
  }

  /**
   * Par défaut l'action est {@link #CDACTION_INIT}
   */
  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_INIT;
  }

  public Object hGetPageResultat() {
    // GET and DOWNLOAD use the WebDAV result even for browser callers; other browser actions use
    // fPageResultatNonDav. fParamEntree must already be set when this is called.
    if (fParamEntree.fProtocolDav || hGetCdAction() == HSDialogWebdav.CDACTION_DOWNLOAD || hGetCdAction() == HSDialogWebdav.CDACTION_GET)
      return fPageResultatDav;
    else
      return fPageResultatNonDav;
  }

  public Object hGetPageResultatDav() {
    return fPageResultatDav;
  }

  /**
   * Toujours un HInitParamsWebdav
   */
  @Override
  public Object hGetParamsInitializer(Class pClass) {
    // Created on first call and then reused: pClass is ignored, and every call returns the same
    // instance.
    if (fParamEntree == null)
      fParamEntree = new HInitParamsWebdav();
    return fParamEntree;
  }

  /**
   * @return la ressource courante
   * @model
   */
  public String hGetRequestPathRes() {
    if (fParamEntree != null)
      return fParamEntree.fPathRessource;
    return null;
  }

  /**
   * @return la ressource destination
   * @model
   */
  public String hGetRequestDest() {
    if (fParamEntree != null)
      return fParamEntree.fDestination;
    return null;
  }

  /**
   * @return la profondeur à laquelle aller chercher l'information
   * @model
   */
  public int hGetRequestDepth() {
    if (fParamEntree != null)
      return fParamEntree.fDepth;
    // Without parameters the depth is 0, whereas parsed parameters default to 100.
    return 0;
  }

  /**
   * Traite les actions Webdav et renvoie l'objet de réponse associé. <br>
   * fPageResultatDav contient la réponse associée à une requête Webdav <br>
   * fPageResultatNonDav contient la réponse associée à une requête qui n'émane pas d'un client Webdav.
   */
  @Override
  protected IHDialog xExecute() throws Exception {

    String vCdAction = hGetCdAction();
    try {
      // Actions are compared by reference. The action must be one of these constants or an
      // interned string, as HInitParamsWebdav produces. An equal but non-interned string falls
      // through to super.xExecute.
      if (vCdAction == CDACTION_GET) {
        // GET and DOWNLOAD send the body; HEAD uses the same handler without it.
        return xDoGetHeadDownload(true);
      } else if (vCdAction == CDACTION_OPTIONS) {
        return xDoOptions();
      } else if (vCdAction == CDACTION_PUT) {
        return xDoPut();
      } else if (vCdAction == CDACTION_COPY) {
        return xDoCopy();
      } else if (vCdAction == CDACTION_MOVE) {
        return xDoMove();
      } else if (vCdAction == CDACTION_PROPFIND_ALL) {
        return xDoPropfindAll();
      } else if (vCdAction == CDACTION_PROPFIND_NAME) {
        return xDoPropfindName();
      } else if (vCdAction == CDACTION_PROPFIND_FILTER) {
        return xDoPropfindFilter();
      } else if (vCdAction == CDACTION_PROPPATCH) {
        return xDoProppatch();
      } else if (vCdAction == CDACTION_DELETE) {
        return xDoDelete();
      } else if (vCdAction == CDACTION_MKCOL) {
        return xDoMkcol();
      } else if (vCdAction == CDACTION_LOCK) {
        return xDoLock();
      } else if (vCdAction == CDACTION_UNLOCK) {
        return xDoUnlock();
      } else if (vCdAction == CDACTION_TRACE) {
        return xDoTrace();
      } else if (vCdAction == CDACTION_HEAD) {
        return xDoGetHeadDownload(false);
      } else if (vCdAction == CDACTION_INIT) {
        return xDoInit();
      } else if (vCdAction == CDACTION_DOWNLOAD) {
        return xDoGetHeadDownload(true);
      } else {
        return super.xExecute();
      }
    } catch (NotAllowedException e) {
      // NotAllowedException becomes a 403 and any other Throwable a 500, each carrying its cause
      // as log message. The page for non-WebDAV callers comes from the subclass, and the dialog
      // itself is returned either way.
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_FORBIDDEN);
      ((WResultatError) fPageResultatDav).hSetLogMessage(LogMgr.getMessage(e));
      fPageResultatNonDav = xGetPageResultatErreur();
    } catch (Throwable e) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      ((WResultatError) fPageResultatDav).hSetLogMessage(LogMgr.getMessage(e));
      fPageResultatNonDav = xGetPageResultatErreur();
    }
    return this;
  }

  //////////////////////////////////////////////////////////////////////////////////
  // Méthodes Webdav à implémenter par les sous-classes //
  // Par défaut elles renvoient une erreur 501 (non implémenté)
  //////////////////////////////////////////////////////////////////////////////////

  protected IHDialog xDoGetHeadDownload(boolean pWithBody) throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoGetHeadDownload non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoOptions() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoOptions non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoPut() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoPut non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoCopy() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoCopy non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoMove() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoMove non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoPropfindAll() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoPropfindAll non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoPropfindName() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoPropfindName non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoPropfindFilter() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoPropfindFilter non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoProppatch() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoProppatch non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoDelete() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoDelete non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoMkcol() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoMkcol non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoLock() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoLock non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoUnlock() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoUnlock non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoTrace() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoTrace non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  protected IHDialog xDoInit() throws Exception {
    fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("M\u00e9thode xDoInit non impl\u00e9ment\u00e9e", ILogMsg.LogType.Info, new String[0]));
    return this;
  }

  /**
   * Page for non-WebDAV callers, built whenever a handler throws.
   */
  protected abstract String xGetPageResultatErreur();
}
