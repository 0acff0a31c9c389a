package eu.velvevo.universe.execframe.httpservlet.auth;

import com.velvevo.m.co.user.IUser;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.httpservlet.IAuthConnector;
import eu.velvevo.universe.execframe.httpservlet.IExecFrameHttpServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates every request from HTTP Basic credentials. It keeps no per-user state, so closing
 * a session has nothing to undo.
 */
public class AuthConnectorBasic implements IAuthConnector {

  protected String fRealm = "Basic realm=\"SCENARI\"";

  @Override
  public IUser openAuthenticatedSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
    boolean wExpire = false;
    String wUserPwd = null;

    // On tente de récupérer le "user:pwd" en Base64 dans le cookie.
    String wScAuth = null;
    if (wScAuth != null) {
      int wDebut = wScAuth.indexOf("scAuth=");
      if (wDebut >= 0) {
        // If the credentials came from the scAuth cookie, a failure answers with status 451
        // instead of a Basic challenge.
        wExpire = true;
        int wFin = wScAuth.indexOf(';', wDebut + "scAuth=".length());
        if (wFin > 0) {
          wUserPwd = wScAuth.substring(wDebut + "scAuth=".length(), wFin);
        } else {
          wUserPwd = wScAuth.substring(wDebut + "scAuth=".length());
        }
        wUserPwd = Base64Decoder.decode(wUserPwd);
      }
    }

    // Sinon, on tente de le récupérer dans le header d'entête.
    if (wUserPwd == null) {
      String wAuthorization = pRequest.getHeader("Authorization");
      // Skips the six-character "Basic " prefix; a header of six characters or fewer counts as
      // absent. Invalid Base64 throws IllegalArgumentException, which is not caught here.
      if (wAuthorization != null && wAuthorization.length() > 6)
        wUserPwd = Base64Decoder.decode(wAuthorization.substring(6).trim());
    }

    if (wUserPwd != null) {
      // On coupe pour prendre le "user" et le "pwd".
      int wSplit = wUserPwd.indexOf(':');
      // wSplit > 0 rejects an empty login. Only the first colon splits, so "bob:a:b" gives login
      // "bob" and password "a:b".
      if (wSplit > 0) {
        String wLogin = wUserPwd.substring(0, wSplit);
        String wPwdClear = wUserPwd.substring(wSplit + 1);
        // si Microsoft et le nom d'utilisateur contient le domaine, on l'enlève
        String wUserAgent = pRequest.getHeader("user-agent");
        if (wUserAgent != null && wUserAgent.indexOf("microsoft-webdav-miniredir") >= 0) {
          int wDomPos = wLogin.lastIndexOf("\\");
          if (wDomPos >= 0) {
            wLogin = wLogin.substring(wDomPos + 1);
          }
        }
        // Errors during lookup or password check are logged and treated as a failed login.
        try {
          IUser wUser = pExecFrame.getUniverse().getUser(wLogin);
          if (wUser != null) {
            if (wUser.checkPassword(wPwdClear)) {
              return wUser;
            }
          }
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }

    // KO
    if (wExpire) {
      /*
       * Authentification par cookie : status '451' spécifique "Cookie expiré".
       */
      pResponse.setStatus(451);
    } else {
      pResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      pResponse.setHeader("WWW-Authenticate", fRealm);
    }
    // Null tells the caller that authentication failed and the rejection status is already set.
    return null;
  }

  @Override
  public void closeAuthenticatedSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse,
      IExecFrameHttpServlet pExecFrame) throws Exception {
  }

  /**
   * Positionne la chaine d'erreur pour le champ header d'entête réponse "WWW-Authenticate" dans le cas d'une authentification KO.
   */
  public void setRealm(String pRealm) {
    fRealm = "Basic realm=\"" + pRealm + "\"";
  }

}
