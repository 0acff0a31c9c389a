package eu.velvevo.universe.execframe.httpservlet;

import com.velvevo.m.co.user.IUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authentication strategy of an HTTP exec frame. The frame is passed to each call rather than
 * stored, and the request and response are available to both open and close.
 */
public interface IAuthConnector {
  /**
   * Ouvre une sessions utilisateur.
   * @param pReq la requete à l'origine de la demande d'ouverture de session.
   * @param pResp la response qui peut servir à l'ouverture de session.
   * @param pExecFrame le context.
   * @return la session de l'utilisateur.
   */
  public IUser openAuthenticatedSession(HttpServletRequest pReq, HttpServletResponse pResp, IExecFrameHttpServlet pExecFrame) throws Exception;

  /**
   * Ferme une sessions utilisateur.
   * @param pUser le user de la session à libérer.
   * @param pReq la requete à l'origine de la demande de fermeture de session.
   * @param pResp la response http.
   * @param pExecFrame le context.
   */
  public void closeAuthenticatedSession(IUser pUser, HttpServletRequest pReq, HttpServletResponse pResp, IExecFrameHttpServlet pExecFrame) throws Exception;
}
