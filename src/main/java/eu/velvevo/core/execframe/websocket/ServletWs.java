/*
 * Servlet that turns each websocket upgrade request into a session on a universe's websocket
 * frame. xCreateWebSocket resolves the universe from the path, finds the frame by fExecFrameCode
 * and authenticates the Authorization header. Rejected requests get 404 or 401 and no socket.
 * Otherwise a WsSession holds the frame, user and client id. Its connect, text and close events
 * then call openSession, onTextMsg and closeSession on the frame, in that order.
 */
package eu.velvevo.core.execframe.websocket;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.websocket.api.Session;
import org.eclipse.jetty.ee8.websocket.api.WebSocketListener;
import org.eclipse.jetty.ee8.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee8.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee8.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee8.websocket.server.JettyWebSocketServletFactory;

/**
 * Servlet websocket (celle du conteneur Jetty) des environnements d'exécution websocket : l'url
 * /&lt;servlet&gt;/&lt;code de l'univers&gt;[?clId=identifiant du client] ouvre une session sur
 * l'environnement de code "ExecFrameCode" (paramètre d'init) de cet univers, pour l'utilisateur que
 * l'en-tête Authorization (basic) authentifie ; sans univers ou environnement : 404, sans
 * utilisateur : 401.
 */
public class ServletWs extends JettyWebSocketServlet {

  /** Code de l'environnement, remplacé par le paramètre d'init ExecFrameCode. */
  protected String fExecFrameCode = "Ws";

  @Override
  public void init() throws ServletException {
    // The parameter is read before super.init(), so the code is in place before any upgrade
    // request arrives.
    String vExecFrameCode = getInitParameter("ExecFrameCode");
    if (vExecFrameCode != null) fExecFrameCode = vExecFrameCode;
    super.init();
  }

  @Override
  protected void configure(JettyWebSocketServletFactory pFactory) {
    // Every upgrade request on this servlet goes through xCreateWebSocket; a null result refuses
    // the upgrade after the error has been sent.
    pFactory.setCreator(this::xCreateWebSocket);
  }

  protected Object xCreateWebSocket(JettyServerUpgradeRequest pReq, JettyServerUpgradeResponse pResp) throws Exception {
    String vPath = pReq.getHttpServletRequest().getPathInfo();
    // The leading slash is dropped: "/demo" gives "demo". A null path or "/" alone gives null,
    // which ends in 404.
    String vUniversCode = vPath != null && vPath.length() > 1 ? vPath.substring(1) : null;
    IWUnivers vUnivers = vUniversCode != null ? HUniversMgr.hGetUnivers(vUniversCode) : null;
    IExecFrame vExecFrame = vUnivers != null ? vUnivers.getExecFrame(fExecFrameCode) : null;
    // instanceof is also false when no universe or no frame was found, so a missing frame and a
    // frame of another type both get 404.
    if (!(vExecFrame instanceof ExecFrameWsServer)) {
      pResp.sendError(HttpServletResponse.SC_NOT_FOUND, "No websocket execution frame '" + fExecFrameCode + "' in universe '" + vUniversCode + "'.");
      return null;
    }
    ExecFrameWsServer vFrame = (ExecFrameWsServer) vExecFrame;
    IUser vUser = vFrame.authenticate(pReq.getHeader("Authorization"));
    if (vUser == null) {
      // The Basic challenge header goes with the 401 so the client can retry with credentials.
      pResp.setHeader("WWW-Authenticate", "Basic realm=\"velvevo\"");
      pResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication failed.");
      return null;
    }
    // clId may be absent; openSession then draws a random UUID as the client id.
    return new WsSession(vFrame, vUser, pReq.getHttpServletRequest().getParameter("clId"));
  }

  /** Une session websocket : ses évènements passent à l'environnement d'exécution. */
  public static class WsSession implements WebSocketListener {

    protected final ExecFrameWsServer fExecFrame;

    protected final IUser fUser;

    protected final String fRemoteId;

    protected EndPointClient fEndPoint;

    protected WsSession(ExecFrameWsServer pExecFrame, IUser pUser, String pRemoteId) {
      fExecFrame = pExecFrame;
      fUser = pUser;
      fRemoteId = pRemoteId;
    }

    @Override
    public void onWebSocketConnect(Session pSession) {
      // The endpoint exists only from connection on, and every message to the client goes through
      // this sender.
      fEndPoint = fExecFrame.openSession(fUser, fRemoteId, vMsg -> {
        try {
          pSession.getRemote().sendString(vMsg);
        } catch (IOException e) {
          // An IOException on send is rethrown unchecked, since the sender is a Consumer.
          throw LogMgr.wrapMessage(e, "Message websocket non envoyé au client '%s'.", fEndPoint.getRemoteId());
        }
      });
    }

    @Override
    public void onWebSocketText(String pMsg) {
      // This relies on onWebSocketConnect having already set fEndPoint.
      fExecFrame.onTextMsg(fEndPoint, fUser, pMsg);
    }

    @Override
    public void onWebSocketClose(int pStatusCode, String pReason) {
      // Without a prior connect there is no endpoint, so there is nothing to close or signal.
      if (fEndPoint != null) fExecFrame.closeSession(fEndPoint, pStatusCode, pReason);
    }

    @Override
    public void onWebSocketError(Throwable pError) {
      // Errors are only published to the logs, and the session is left as it is here.
      LogMgr.publishException(pError);
    }
  }
}
