/*
 * Shared request steps for servlets bound to a universe's exec frame: find the universe by code,
 * fetch the exec frame named by fExecFrameCode and bind it to the thread, open an authenticated
 * session that binds the user to the thread, then close it. Closing clears the user that opening
 * set, so it should follow each successful open.
 */
package eu.velvevo.universe.execframe.httpservlet.servlets;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.main.ServletBase;
import eu.velvevo.universe.execframe.ThreadExecFrame;
import eu.velvevo.universe.execframe.httpservlet.IAuthConnector;
import eu.velvevo.universe.execframe.httpservlet.IExecFrameHttpServlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractServlet extends ServletBase {

  /**
   * Exec frame code looked up in each universe; init replaces it with the ExecFrameCode init
   * parameter when that is given.
   */
  protected String fExecFrameCode = "UiMoz";
  protected String fEncodingUrl = "utf-8";


  /**
   * With no auth connector every request runs as the universe's anonymous user; otherwise the
   * connector decides, and it may return null after writing a challenge status, in which case the
   * thread user is set to null.
   */
  protected IUser xOpenAuthSession(HttpServletRequest pHttpRequest, HttpServletResponse pHttpResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
    IAuthConnector wAuth = pExecFrame.getAuthConnector();
    IUser wUser;
    if (wAuth == null) {
      wUser = pExecFrame.getUniverse().getUser("anonymous");
    } else {
      wUser = wAuth.openAuthenticatedSession(pHttpRequest, pHttpResponse, pExecFrame);
    }
    ThreadUser.setUser(wUser);
    return wUser;
  }

  protected void xCloseAuthSession(IUser pUser, HttpServletRequest pHttpRequest, HttpServletResponse pHttpResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
    IAuthConnector wAuth = pExecFrame.getAuthConnector();
    if (wAuth != null) {
      wAuth.closeAuthenticatedSession(pUser, pHttpRequest, pHttpResponse, pExecFrame);
    }
    // Cleared even when the frame has no connector, so the user binding does not outlive the
    // request on a reused thread.
    ThreadUser.setUser(null);
  }

  protected IWUnivers xLookForUniverse(String pUnivers) throws Exception {
    IWUnivers wUnivers = HUniversMgr.hGetUnivers(pUnivers);
    if (wUnivers == null) {
      throw LogMgr.newException("Universe '%s' not found.", pUnivers);
    }
    return wUnivers;
  }

  protected IExecFrameHttpServlet xLookForExecFrame(IWUnivers pUnivers) throws Exception {
    IExecFrameHttpServlet wExecFrame = (IExecFrameHttpServlet) pUnivers.getExecFrame(fExecFrameCode);
    if (wExecFrame == null) {
      throw LogMgr.newException("ExecFrame '%s' not found in '%s' universe.", fExecFrameCode, pUnivers.hGetCode());
    }
    ThreadExecFrame.setExecFrame(wExecFrame);
    return wExecFrame;
  }

  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);
    // Récupération de l'ExecFrameCode dans les paramètres d'init de la servlet.
    String wExecFrameCode = pConfig.getInitParameter("ExecFrameCode");
    if (wExecFrameCode != null) {
      fExecFrameCode = wExecFrameCode;
    }
  }
}
