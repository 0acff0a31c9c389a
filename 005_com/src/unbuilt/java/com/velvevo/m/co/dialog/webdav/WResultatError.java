/*
 * Error result sent back for a failed or unimplemented WebDAV action: it holds an HTTP status
 * code, 500 unless set otherwise, and an optional log message. HSDialogWebdav creates it and may
 * attach the message afterwards with hSetLogMessage; hExecute later writes the status with its
 * text from HWebdavCodes and publishes the message.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.fw.main.ServletBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Ne doit pas être localisé.
public class WResultatError implements IHPageResultatServlet {

  // Trace - Info - Trace les résultats en erreur d'une requête Webdav.
  public static TracePoint sTrace = TraceMgr.register(WResultatError.class.getName(), "Trace les r\u00e9sultats en erreur d'une requ\u00eate Webdav."); // $NON-NLS-1$

  /** Code d'erreur HTTP. */
  protected int fError = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
  /**
   * Message published by hExecute; null when the object was built without one.
   */
  protected ILogMsg fLogMsg = null;

  public WResultatError() {
  }

  public WResultatError(int pError) {
    fError = pError;
  }

  public WResultatError(int pError, ILogMsg pMessage) {
    fError = pError;
    fLogMsg = pMessage;
  }

  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    ServletBase.setHeaderNoCache(pResponse);
    // Sent after the no-cache headers are set, because sendError commits the response.
    pResponse.sendError(fError, HWebdavCodes.hGetStatusText(fError));
    LogMgr.publishMessage(fLogMsg);
    // With tracing on, the message is published a second time after the debug line.
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("Error Response : " + fError + " - " + HWebdavCodes.hGetStatusText(fError), new String[0]); // $NON-NLS-1$
      if (fLogMsg != null)
        LogMgr.publishMessage(fLogMsg);
    }
  }

  public ILogMsg hGetLogMessage() {
    return fLogMsg;
  }

  public int hGetError() {
    return fError;
  }

  public void hSetError(int pError) {
    fError = pError;
  }

  public void hSetLogMessage(ILogMsg pMessage) {
    fLogMsg = pMessage;
  }
}
