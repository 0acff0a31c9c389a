package com.velvevo.c.co.servlets;

import com.velvevo.i.co.pages.HPageAuthentification;
import com.velvevo.i.co.pages.HPageAuthentificationErreur;
import com.velvevo.i.co.pages.HPageErreur;
import com.velvevo.i.co.pages.HPageRedirect;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet d'authentification. <BR> Elle valide le compte et le mot de passe transmis
 * et redirige vers la page de destination demandée.
 */
public class EServletAuthentification extends EServletBase {

  /**
   * Paramètre contenant le compte de l'acteur.
   * <br> <i>(explication dans la page d'authentification)</i>.
   */
  public final static String FIELD_ACCOUNT = "account";

  /**
   * Paramètre contenant le mot de passe de l'acteur.
   * <br> <i>(explication dans la page d'authentification)</i>
   */
  public final static String FIELD_PASSWORD = "password";

  /**
   * Paramètre contenant l'url de destination souhaitée par le client après authentification.
   * <br> <i>(explication dans la page d'authentification)</i>
   */
  public final static String FIELD_URI = "uridest";

  /**
   * Paramètre permettant de véhiculer un message d'affichage transmis à la page d'authentification.
   */
  public final static String FIELD_MESSAGE = "message";

  /**
   * Traite une demande d'authentification ou affiche la page d'authentification.
   * @param pRequest
   * @param pResponse
   * @throws Exception
   */
  @Override
  public void xService(HttpServletRequest pRequest,HttpServletResponse pResponse) throws Exception{
    try{
      // Encodage requetes
      if (fEncodingRequest != null)
        pRequest.setCharacterEncoding(fEncodingRequest);

      // The universe comes from the first path segment after the servlet; a null session means the
      // context page was already sent.
      HSession session = xGetSession(xGetUnivers(pRequest), pRequest, pResponse);
      if (session != null){
        // Données ---------------------------------------------------------------------------------
        // Objet Univers Associé
        IWUnivers univers = session.hGetUnivers();
        // Parametres de la requete.
        String account = pRequest.getParameter(FIELD_ACCOUNT);
        // The account and the password must both be present for a login attempt; otherwise the
        // login form is shown.
        String password = pRequest.getParameter(FIELD_PASSWORD);
        String uriDest = pRequest.getParameter(FIELD_URI);
        String message = pRequest.getParameter(FIELD_MESSAGE);
        // Traitement ------------------------------------------------------------------------------
        if (account != null // Tentative authentification
         && password != null){
          try {
            IWUser user = univers.hGetUser(account);
            if (user != null && user.hValidPassword(password)){
              // The HTTP session id is renewed before the actor is set, so an id held before login
              // does not carry the authenticated session.
              xRenewHttpSession(pRequest);
              session.hSetActeur(user.hGetAccount());
              // Redirects only to a local URI; a missing or foreign target is treated as an error
              // rather than followed.
              if (uriDest != null && xIsLocalUri(uriDest, pRequest)){
                // Appends "ctx=ok" so that the redirected request passes the context check instead
                // of receiving the context page.
                if ((fControleContexte == CONTROLE_CTXOK) && (uriDest.indexOf("ctx=ok") < 0)){
                  uriDest += uriDest.indexOf('?')<0 ? "?ctx=ok" :"&ctx=ok";
                }
                HPageRedirect.hForward(pRequest, pResponse, uriDest);
              }else{
                // Si pas d'uridest valide : on ne sait pas où rediriger....
                throw HLogMgr.hNewException("Aucune page de destination définie : champ 'uridest' dans les paramètres de l'appel.");
              }
            }else{
              // Page erreur...
              HPageAuthentificationErreur.hForward(univers, account, password, uriDest, pRequest, pResponse);
            }
          } catch (Exception e) {
            // Page erreur...
            HLogMgr.hPublishException(e);              
            // Any failure while checking the account shows the login form again, with the original
            // message and destination.
            HPageAuthentification.hForward( univers, uriDest, message, pRequest, pResponse);
          }
        }else{
          // 1ere affichage : login / pwd.
          HPageAuthentification.hForward( univers, uriDest, message, pRequest, pResponse);
        }
      }
    }catch (Throwable e){
      // Page Erreur User
      HPageErreur.hForward(e, pRequest, pResponse);
    }
  }

  /**
   * Indique si l'URI de destination reste sur le serveur courant.
   */
  private static boolean xIsLocalUri(String pUri, HttpServletRequest pRequest){
    // Rejects protocol-relative URIs, backslashes and control or whitespace characters before
    // parsing, since such forms can be read as another host.
    if (pUri.startsWith("//") || pUri.indexOf('\\') >= 0) return false;
    for (int i = 0; i < pUri.length(); i++){
      if (pUri.charAt(i) <= ' ') return false;
    }
    try{
      URI uri = new URI(pUri);
      // A URI with neither scheme nor authority is a relative path on this server.
      if (uri.getScheme() == null && uri.getRawAuthority() == null) return true;
      String scheme = uri.getScheme();
      // An absolute URI is accepted only for http or https and for the very host name of this
      // request; the port is not compared.
      return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
        && uri.getHost() != null && uri.getHost().equalsIgnoreCase(pRequest.getServerName());
    }catch (URISyntaxException e){
      // An unparsable string is allowed only when it starts with a slash, and forms starting with
      // "//" were already refused above.
      return pUri.startsWith("/");
    }
  }

  /**
   * Remplace la session http courante par une nouvelle en conservant ses attributs.
   */
  private static void xRenewHttpSession(HttpServletRequest pRequest){
    // Without an existing session there is nothing to renew, and no session is created.
    HttpSession oldSession = pRequest.getSession(false);
    if (oldSession == null) return;
    // The attributes, including the HSession, are copied before invalidate, because they can no
    // longer be read afterwards.
    HashMap attributes = new HashMap();
    for (Enumeration names = oldSession.getAttributeNames(); names.hasMoreElements();){
      String name = (String)names.nextElement();
      attributes.put(name, oldSession.getAttribute(name));
    }
    int maxInactive = oldSession.getMaxInactiveInterval();
    oldSession.invalidate();
    HttpSession newSession = pRequest.getSession(true);
    // The new session keeps the timeout of the old one instead of taking the container default.
    newSession.setMaxInactiveInterval(maxInactive);
    for (Iterator it = attributes.entrySet().iterator(); it.hasNext();){
      Map.Entry entry = (Map.Entry)it.next();
      newSession.setAttribute((String)entry.getKey(), entry.getValue());
    }
  }
  
}
