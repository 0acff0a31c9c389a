/*
 * Base WebDAV dialog that routes the action code, as set by HInitParamsWebdav, to one overridable
 * handler per action and keeps the outcome for the response. Actions are matched by reference
 * against the CDACTION constants, and anything unmatched goes to the parent class. A handler
 * failure becomes a 403 or 500 result plus an error page from the subclass. getDialogResult then
 * chooses between the DAV result and the non-DAV page, from the protocol flag and the action.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.src.NotAllowedException;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.universe.execframe.IExecFrame;

import javax.servlet.http.HttpServletResponse;

/**
 * Dialogue WebDAV : chaque action est confiée à la méthode xDo correspondante. <br>
 * Les méthodes xDo non surchargées produisent une erreur 501.
 */
public abstract class HSDialogWebdav extends HSDialog {

   /**
    * These values are compared with == and != in xExecute and getDialogResult, so actions set on
    * the dialog must be these literals or interned strings. In HInitParamsWebdav, Init and
    * Download only arrive through the cdaction field, and the two narrower PROPFIND codes only
    * come from the SAX handler.
    */
   public static final String CDACTION_INIT = "Init";
   public static final String CDACTION_DOWNLOAD = "Download";
   public static final String CDACTION_GET = "GET";
   public static final String CDACTION_PROPFIND_FILTER = "PROPFIND_FILTER";
   public static final String CDACTION_PROPFIND_ALL = "PROPFIND_ALL";
   public static final String CDACTION_PROPFIND_NAME = "PROPFIND_NAME";
   public static final String CDACTION_PROPPATCH = "PROPPATCH";
   public static final String CDACTION_MKCOL = "MKCOL";
   public static final String CDACTION_COPY = "COPY";
   public static final String CDACTION_MOVE = "MOVE";
   public static final String CDACTION_PUT = "PUT";
   public static final String CDACTION_DELETE = "DELETE";
   public static final String CDACTION_OPTIONS = "OPTIONS";
   public static final String CDACTION_LOCK = "LOCK";
   public static final String CDACTION_UNLOCK = "UNLOCK";
   public static final String CDACTION_TRACE = "TRACE";
   public static final String CDACTION_HEAD = "HEAD";

   /**
    * Paramètres d'entrée du dialogue.
    */
   protected HInitParamsWebdav fParamEntree = null;

   /**
    * Résultat du dialogue si le dialogue a le protocole DAV.
    */
   protected Object fPageResultatDav = null;
   /**
    * Résultat du dialogue si le dialogue n'a pas le protocole DAV.
    */
   protected String fPageResultatNonDav = null;

   public HSDialogWebdav(IWService pService) {
      super(pService);
   }

   @Override
   protected String wGetDefaultCdAction() {
      return HSDialogWebdav.CDACTION_INIT;
   }

   public Object getDialogResult(IExecFrame pFrame) {
      // Browser-style requests get the page text, except for Download and GET, which return the
      // DAV result even to a browser. For example, a POST with cdaction=Download returns
      // fPageResultatDav. fParamEntree must already exist through getParamsInitializer.
      if (!fParamEntree.fProtocolDav && hGetCdAction() != HSDialogWebdav.CDACTION_DOWNLOAD && hGetCdAction() != HSDialogWebdav.CDACTION_GET) return fPageResultatNonDav;
      else return fPageResultatDav;
   }

   public Object hGetPageResultatDav() {
      return fPageResultatDav;
   }

   /**
    * One parameters object per dialog, created on the first call and returned again afterwards, so
    * later readers see the values filled from the servlet.
    */
   @Override
   public Object getParamsInitializer(IExecFrame pParentFrame) {
      // Créer une nouvelle instance de HInitParams et l'associer au dialogue.
      if (fParamEntree == null) fParamEntree = new HInitParamsWebdav();
      return fParamEntree;
   }

   /**
    * Les mêmes paramètres, quel que soit le type demandé (xDoInit les prend ainsi).
    */
   @Override
   public Object hGetParamsInitializer(Class pTypeParams) {
      // Passes null as the parent frame, which getParamsInitializer does not use.
      return getParamsInitializer(null);
   }

   /**
    * Retourne la source de Ressource demandée pour une requête WebDav. <br>
    * @return le chemin de la ressource demandée sur la requête du client. <br>
    */
   public String hGetRequestPathRes() {
      // Null until getParamsInitializer has created the parameters.
      if (fParamEntree != null) return fParamEntree.fPathRessource;
      else return null;
   }

   /**
    * Retourne la ressource cible demandée pour une requête WebDav. <br>
    * @return le chemin de la ressource cible demandée sur la requête du client. <br>
    */
   public String hGetRequestDest() {
      if (fParamEntree != null) return fParamEntree.fDestination;
      else return null;
   }

   /**
    * Retourne la valeur de la depth de la recherche exprimée par la requête WebDav. <br>
    * @return la profondeur de la recherche si exprimée. <br>
    */
   public int hGetRequestDepth() {
      // Returns 0 when no parameters exist, but 100 when they exist and no depth was accepted.
      if (fParamEntree != null) return fParamEntree.fDepth;
      else return 0;
   }

   @Override
   protected IHDialog xExecute() throws Exception {
      // An equal but non-interned action string misses every branch below and goes to
      // super.xExecute.
      String lCdAction = hGetCdAction();
      try {
         // GET and Download both call the download handler with true, and HEAD calls it with
         // false.
         if (lCdAction == HSDialogWebdav.CDACTION_GET) return xDoGetHeadDownload(true);
         else if (lCdAction == HSDialogWebdav.CDACTION_OPTIONS) return xDoOptions();
         else if (lCdAction == HSDialogWebdav.CDACTION_PUT) return xDoPut();
         else if (lCdAction == HSDialogWebdav.CDACTION_COPY) return xDoCopy();
         else if (lCdAction == HSDialogWebdav.CDACTION_MOVE) return xDoMove();
         else if (lCdAction == HSDialogWebdav.CDACTION_PROPFIND_ALL) return xDoPropfindAll();
         else if (lCdAction == HSDialogWebdav.CDACTION_PROPFIND_NAME) return xDoPropfindName();
         else if (lCdAction == HSDialogWebdav.CDACTION_PROPFIND_FILTER) return xDoPropfindFilter();
         else if (lCdAction == HSDialogWebdav.CDACTION_PROPPATCH) return xDoProppatch();
         else if (lCdAction == HSDialogWebdav.CDACTION_DELETE) return xDoDelete();
         else if (lCdAction == HSDialogWebdav.CDACTION_MKCOL) return xDoMkcol();
         else if (lCdAction == HSDialogWebdav.CDACTION_LOCK) return xDoLock();
         else if (lCdAction == HSDialogWebdav.CDACTION_UNLOCK) return xDoUnlock();
         else if (lCdAction == HSDialogWebdav.CDACTION_TRACE) return xDoTrace();
         else if (lCdAction == HSDialogWebdav.CDACTION_HEAD) return xDoGetHeadDownload(false);
         else if (lCdAction == HSDialogWebdav.CDACTION_INIT) return xDoInit();
         else if (lCdAction == HSDialogWebdav.CDACTION_DOWNLOAD) return xDoGetHeadDownload(true);
         else return super.xExecute();
      } catch (NotAllowedException e) {
         // A refusal maps to 403, and any other Throwable, including Errors, to 500. Both replace
         // whatever result the handler had set and also build the browser error page, so
         // getDialogResult has a result in either mode.
         fPageResultatDav = new WResultatError(HttpServletResponse.SC_FORBIDDEN);//(403)
         ((WResultatError)fPageResultatDav).hSetLogMessage(LogMgr.getMessage(e));
         fPageResultatNonDav = xGetPageResultatErreur();
      } catch (Throwable pException) {
         fPageResultatDav = new WResultatError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);//(500);
         ((WResultatError)fPageResultatDav).hSetLogMessage(LogMgr.getMessage(pException));
         fPageResultatNonDav = xGetPageResultatErreur();
      }
      // Reached only after an error; successful calls return the handler's own value.
      return this;
   }

   /**
    * Supplies the page text used for browser-style requests after a failure.
    */
   protected abstract String xGetPageResultatErreur();

   protected IHDialog xDoGetHeadDownload(boolean pIsDownload) throws Exception {
      // A subclass overriding this receives pIsDownload true for GET and Download and false for
      // HEAD.
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoGetHeadDownload non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoOptions() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoOptions non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoPut() throws Exception {
      // The default handlers set only the DAV result, so a browser-style request reaching one of
      // them gets whatever fPageResultatNonDav already held.
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPut non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoCopy() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoCopy non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoMove() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoMove non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoPropfindAll() throws Exception {
      // PROPFIND has three handlers, one for each action the SAX handler may leave, and only the
      // filter variant has the triple list in fParamEntree.fContent.
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindAll non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoPropfindName() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindName non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoPropfindFilter() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindFilter non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoProppatch() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoProppatch non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoDelete() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoDelete non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoMkcol() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoMkcol non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoLock() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoLock non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoUnlock() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoUnlock non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoTrace() throws Exception {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoTrace non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

   protected IHDialog xDoInit() throws Exception {
      // Init is also the dialog's default action, so without an override a request without a
      // cdaction choice that reaches Init is answered with 501.
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoInit non implémentée", ILogMsg.LogType.Info));// 501
      return this;
   }

}
