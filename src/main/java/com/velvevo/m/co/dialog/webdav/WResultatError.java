package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.log.IHLogMessage;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Résultat générique d'une erreur sur une requete Webdav. 
 */
public class WResultatError implements IHPageResultatServlet {
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatError.class.getName(), "Trace les r\u00e9sultats en erreur d'une requ\u00eate Webdav.");

  /**
   * 500 is the internal server error code, used when no code is given.
   */
  protected int fError = 500;
  protected IHLogMessage fLogMessage = null;
  /** Message des dialogues de la génération principale (eu.velvevo.fw.log), publié comme fLogMessage. */
  protected ILogMsg fLogMsg = null;

  public WResultatError() {
  }

  /**
   * @param pError : code d'erreur HttpServletResponse.SC_INTERNAL_SERVER_ERROR par défaut
   */
  public WResultatError(int pError) {
    fError = pError;
  }

  /**
   * @param pError : code d'erreur HttpServletResponse.SC_INTERNAL_SERVER_ERROR par défaut
   * @param pLogMessage log associé à cette erreur
   */
  public WResultatError(int pError, IHLogMessage pLogMessage) {
    fError = pError;
    fLogMessage = pLogMessage;
  }

  /**
   * @param pError : code d'erreur
   * @param pLogMsg message (eu.velvevo.fw.log) associé à cette erreur
   */
  public WResultatError(int pError, ILogMsg pLogMsg) {
    fError = pError;
    fLogMsg = pLogMsg;
  }

  /**
   * @see com.velvevo.i.co.pages.IHPageResultatServlet#hExecute(com.velvevo.m.co.dialog.IHDialog, HttpServletRequest, HttpServletResponse)
   */
  public void hExecute(IHDialog pDialog, HttpServletRequest pCtxExecution, HttpServletResponse pCtxReponse) throws Exception {
    // Headers are added before sendError, because sendError commits the response and later headers
    // would be lost.
    pCtxReponse.addHeader("Cache-Control", "no-cache");
    pCtxReponse.addHeader("Expires", "0");
    pCtxReponse.addHeader("Content-Type", "text/plain");
    // The error code and its status text are both sent to the client.
    pCtxReponse.sendError(fError, HWebdavCodes.hGetStatusText(fError));
    HLogMgr.hPublishMessage(fLogMessage);
    if (fLogMsg != null) LogMgr.publishMessage(fLogMsg);

    // The debug trace and the repeated log publication happen only while this trace is active.
    if (sTrace.hIsActive()) {
      sTrace.hPublishDebug("Error Response : " + fError + " - " + HWebdavCodes.hGetStatusText(fError));
      if (fLogMessage != null) HLogMgr.hPublishMessage(fLogMessage);
    }
  }

  /**
   * Message de log associé à cette erreur
   * @return IHLogMessage
   */
  public IHLogMessage hGetLogMessage() {
    return fLogMessage;
  }

  /** Message (eu.velvevo.fw.log) associé à cette erreur, null s'il n'y en a pas. */
  public ILogMsg hGetLogMsg() {
    return fLogMsg;
  }

  /**
   * Code d'err4eur
   * @return int
   */
  public int hGetError() {
    return fError;
  }
  
  /**
   * Indique le code d'erreur à remonter. HttpServletResponse.SC_INTERNAL_SERVER_ERROR par défaut.
   * @param error
   */
  public void hSetError(int error) {
    fError = error;
  }

  /**
   * Associe un log à cette erreur
   * @param logMessage log
   */
  public void hSetLogMessage(IHLogMessage logMessage) {
    fLogMessage = logMessage;
  }

  /**
   * Associe un message (eu.velvevo.fw.log) à cette erreur
   */
  public void hSetLogMessage(ILogMsg pLogMsg) {
    fLogMsg = pLogMsg;
  }
}
