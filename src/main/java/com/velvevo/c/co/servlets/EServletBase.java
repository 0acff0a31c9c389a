package com.velvevo.c.co.servlets;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.i.co.pages.HPageAuthentification;
import com.velvevo.i.co.pages.HPageContext;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.WUniversHandle;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.util.Base64;

/**
 * Servlet de base.
 * Intègre les fonctionnalité de validation d'un client et de création d'une session de travail.
 * <p>La servlet propose plusieurs modes de fonctionnement :
 * <ul>
 * <li>Demande à l'utilisateur de s'authentifier via une page html spécialisée.</li>
 * <li>Authentification de tous les utilisateurs comme &laquo; invité &raquo;.</li>
 * <li>Demande à l'utilisateur de s'authentifier via une authentification basic.</li>
 * </ul>
 * <p>Cette servlet intègre également un contrôle permettant de s'assurer de la définition du contexte d'exécution du client.
 * Ce contrôle vérifie la présence de la valeur &laquo; ok &raquo; dans le paramètre &laquo; ctx &raquo; de l'appel.
 * @see HPageAuthentification
 * @see HPageContext
 * @see HSession
 * @see WUniversHandle
 */
public abstract class EServletBase extends EServletModelXml {

  /**
   * Clé de paramètre permettant de déterminer l'encodage de la requete (pour les champs de formulaires).
   */
  public static final String PARAM_ENCODINGREQ = "EncodingRequest";
  
  /**
   * Clé de paramètre permettant de déterminer l'encodage de l'URL et de la requete dans la cas d'un appel GET.
   */
  public static final String PARAM_ENCODINGURL = "EncodingUrl";

  /**
   * Chaine de realm utilisée dans le cas d'authentification basic.
  */
  public static String sRealm = "Basic realm=\"Scenari\"";
  /**
   * Clé de paramètre permettant de déterminer le mode d'authentification.
   * Paramètre initial utilisable afin de modifier le comportement de base de la servlet (<i>/web.xml</i>).
   * @see #AUTH_AUCUN
   */
  public static final String PARAM_MODEAUTHENTIF = "ModeAuthentif";

  /**
   * Clé de paramètre permettant de déterminer le mode de contrôle du contexte.
   * Paramètre initial utilisable afin de modifier le comportement de base de la servlet (<i>/web.xml</i>).
   * @see #CONTROLE_AUCUN
   */
  public static final String PARAM_CONTROLECTX = "ControleContexte";

  /**
   * Authentification via page html.
   * @see #PARAM_MODEAUTHENTIF
   */
  public static final String AUTH_ECRANHTML = "EcranHtml";
  
  /**
   * Pas d'authentification.
   * <p>Si l'utilisateur ne dispose pas de compte, il est considéré comme &laquo; invité &raquo; et il peut dialoguer avec le service demandé.</p>
   * @see #PARAM_MODEAUTHENTIF
   */
  public static final String AUTH_AUCUN = "Aucun";

  /**
   * Authentification via une boite de dialogue "basic".
   * <p>Le navigateur gère l'authentification.
   * @see #PARAM_MODEAUTHENTIF
   */
  public static final String AUTH_REALMBASIC = "realmBasic";
  /**
   * Avant d'établir la session, on vérifie que l'appel contient le paramètre &laquo; ctx=ok &raquo;.
   * Sinon la page de contexte est renvoyée au client.
   * @see #PARAM_CONTROLECTX 
   */
  public static final String CONTROLE_CTXOK = "CtxOk";
  
  /**
   * Pas de contrôle du contexte.
   * <p>Si l'utilisateur ne dispose pas de compte, il est considéré comme &laquo; invité &raquo;.</p>
   * @see #PARAM_CONTROLECTX
   */
  public static final String CONTROLE_AUCUN = "Aucun";

  /**
   * Valeur du mode d'authentification pour cette servlet.
   * <p>Prendre la valeur dans le code de mode defini pour la servlet (<i>/web.xml</i>)</p>
   * @see #AUTH_ECRANHTML
   * @see #AUTH_AUCUN
   * @see #AUTH_REALMBASIC
   */
  public String fModeAuthentification = AUTH_ECRANHTML;
  /**
   * Set again in init; the empty string matches neither mode until then.
   */
  public String fControleContexte = "";

  /**
   * Encodage des requetes.
   * <p>Default value is null.</p>
   * <p>Valeur recommandée en utf-8.</p>
   */
  public String fEncodingRequest = null;
  
  /**
   * Encodage des URL et des requetes dans le cas d'un appel GET (sans contenu).
   * <p>UTF-8 si non défini dans les paramètres de la servlet.</p>
   */
  public String fEncodingUrl = null;
  
  /**
   * Association clé session / univers (le nom de la clé session est propre à l'objet servlet).
   */
  private static HashMap sKeySessions = new HashMap();

  
  /**
   * Initialisation : On y déclare les modes de connections. 
   */
  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    // The parent init is expected to set fConfig, which is read below.
    super.init(pConfig);
    // Authentification -------------------------------------------------------------------------------------------
    // --> Mode : Si defini dans les initparam de la servlet XX (/web.xml)
    String paramMode = fConfig.getInitParameter(PARAM_MODEAUTHENTIF);
    // An unknown or missing value falls back to the HTML login screen.
    fModeAuthentification = AUTH_ECRANHTML;
    if (paramMode != null){
      if (paramMode.equals(AUTH_ECRANHTML)){
        fModeAuthentification = AUTH_ECRANHTML;
      }else{
        if (paramMode.equals(AUTH_AUCUN)){
            fModeAuthentification = AUTH_AUCUN;
        }else{
          if (paramMode.equals(AUTH_REALMBASIC)){
            fModeAuthentification = AUTH_REALMBASIC;
          }
        }
      }
    }

    // Controle de contexte de session ---------------------------------------------------------------------------
    // --> Mode : Si defini dans les initparam de la servlet XX (/web.xml)
    String paramControleContexte = fConfig.getInitParameter(PARAM_CONTROLECTX);
    // The context check is on by default and is turned off only by the exact value "Aucun".
    fControleContexte = CONTROLE_CTXOK;
    if (paramControleContexte != null){
      if (paramControleContexte.equals(CONTROLE_AUCUN)){
          fControleContexte =  CONTROLE_AUCUN;
      }
    }
    // Encodage des chaines... ------------------------------------------------------------------------------------
    fEncodingRequest = fConfig.getInitParameter(PARAM_ENCODINGREQ);
    // Encodage des chaines... ------------------------------------------------------------------------------------
    fEncodingUrl = fConfig.getInitParameter(PARAM_ENCODINGURL);
    // The URL encoding is always set after init, so callers can pass it to URLDecoder without a
    // null check.
    if (fEncodingUrl == null) {
      fEncodingUrl = "UTF-8";
    }
  }

  /**
   * Controle d'authentification
   */
  public boolean xControlAuth(HSession pSession,HttpServletRequest pRequest,HttpServletResponse pResponse) throws Exception{
    // The comparisons use reference equality; they work only because "invite" and the mode
    // constants are interned literals assigned by this class.
    if (pSession.hGetActeurCompte() == "invite"){
      // --> Mode authentification
      if (fModeAuthentification == AUTH_ECRANHTML){
        // 1ere affichage login / password...
        HPageAuthentification.hForward(pSession.hGetUnivers(), pRequest, pResponse);
        // The login page has been written, and the caller must not produce a response of its own.
        return false;
      }else{
        // In the "Aucun" mode neither branch applies, and the guest is let through as "invite".
        if (fModeAuthentification == AUTH_REALMBASIC){
          boolean authOk = false;
          String auth = pRequest.getHeader("Authorization");
          if (auth != null){
            StringTokenizer tokenizer = new StringTokenizer(auth, " ");
            String authType = "";
            String loginPassword = null;
            // A malformed header, either a missing token or bad base64, is swallowed and leaves
            // loginPassword null or undecoded.
            try{
              authType = tokenizer.nextToken();
              loginPassword = tokenizer.nextToken();
              if (authType.equalsIgnoreCase("BASIC")) {
                // Checkcode decode...
                Base64.Decoder base64Decoder = Base64.getDecoder();
                byte[] dbytes = base64Decoder.decode(loginPassword);
                // Decodes with the platform default charset, so non-ASCII credentials depend on
                // the server locale.
                loginPassword = new String(dbytes);
              }
            } catch (Exception e) {}
          
            if (loginPassword != null){
              int i = loginPassword.indexOf(':');
              // Splits at the first colon, so the password may itself contain colons; an empty
              // user name (i equal to 0) is refused.
              if (i > 0){
                  String username = loginPassword.substring(0, i);
                  String password = loginPassword.substring(i+1);
                  try {
                    IWUser user = pSession.hGetUnivers().hGetUser(username);
                    if (user != null && user.hValidPassword(password)){
                      // The HTTP session id is renewed on a successful basic login as well.
                      xRenewHttpSession(pRequest);
                      pSession.hSetActeur(user.hGetAccount());
                      authOk = true;
                    }
                  } catch (Exception e) {
                    HLogMgr.hPublishException(e);
                  }
              }
            }
          }
          // Any failure, including a missing header, answers 401 with the realm so that the
          // browser prompts for credentials.
          if (!authOk){
              pResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
              pResponse.setHeader("WWW-Authenticate", sRealm);
              return false;
          }
        }
      }
    }
    // Also reached by any actor other than "invite", who is already authenticated.
    return true;
  }

  /**
   * Remplace la session http courante par une nouvelle en conservant ses attributs.
   */
  private static void xRenewHttpSession(HttpServletRequest pRequest){
    HttpSession oldSession = pRequest.getSession(false);
    if (oldSession == null) return;
    HashMap attributes = new HashMap();
    for (Enumeration names = oldSession.getAttributeNames(); names.hasMoreElements();){
      String name = (String)names.nextElement();
      attributes.put(name, oldSession.getAttribute(name));
    }
    int maxInactive = oldSession.getMaxInactiveInterval();
    oldSession.invalidate();
    HttpSession newSession = pRequest.getSession(true);
    newSession.setMaxInactiveInterval(maxInactive);
    for (Iterator it = attributes.entrySet().iterator(); it.hasNext();){
      Map.Entry entry = (Map.Entry)it.next();
      newSession.setAttribute((String)entry.getKey(), entry.getValue());
    }
  }

  /**
   * Retourne le nom de la clé dans la session
   * @return
   */
  protected final String xGetKeySession(String pCodeUnivers){
    // sKeySessions is a static, unsynchronized HashMap shared by all servlet instances and request
    // threads.
    String key = (String)sKeySessions.get(pCodeUnivers);
    if (key == null){
      // The key is derived from the universe code alone, so every servlet in the web application
      // shares one HSession per universe.
      key = "Session_"+pCodeUnivers;
      sKeySessions.put(pCodeUnivers, key);
    }
    return key;
  }
  
  /**
   * Throws for an unknown universe, and returns null when the context page was sent instead.
   */
  public HSession xGetSession(String pCodeUnivers,HttpServletRequest pRequest,HttpServletResponse pResponse) throws Exception{
    HSession session = null;
    // Controle d'existence...
    WUniversHandle univHdl = HUniversMgr.hGetUniversHandle(pCodeUnivers);
    if (univHdl == null){
      throw HLogMgr.hNewException("L'univers '"+pCodeUnivers+"' n'existe pas.");
    }
    

    // The context page is sent and no session is created until the request carries "ctx=ok".
    if (fControleContexte == EServletBase.CONTROLE_CTXOK && ( !("ok".equals(pRequest.getParameter("ctx"))))){
      HPageContext.hForward(univHdl.hGet(), pRequest, pResponse);
    }else{
        // --> Session.
      HttpSession httpSession = pRequest.getSession(true);
      String key = xGetKeySession(pCodeUnivers);
      session = (HSession)httpSession.getAttribute(key);
      if (session == null){
        // A new session always starts as the guest "invite", which xControlAuth treats as not
        // authenticated.
        session = new HSession();
        session.hSetUnivers(univHdl);
        session.hSetActeur("invite");
        httpSession.setAttribute(key, session);
      }
    }
    return session;
  }
  
  public String xGetUnivers(HttpServletRequest pRequest) throws Exception{
    String url = pRequest.getRequestURI();
    String pageType = pRequest.getContextPath()+ pRequest.getServletPath()+ "/";
    int i = pageType.length();
    // The search starts after the prefix; j is -1 when the universe code is the last segment.
    int j = url.indexOf('/',i);
    // Fails only when the URI ends right after the prefix slash and has no further slash, meaning
    // the code is empty.
    if (j > 0 || i != url.length()){
      // Sans '/' final, le code d'univers va jusqu'à la fin de l'URL.
      i = j <= 0 ? -1 : j;
    }else{
      throw HLogMgr.hNewException("Aucun univers définit dans l'URL : "+url);
    }
    // For example, "/ctx/auth/U1/x" gives "U1", and "/ctx/auth/U1" also gives "U1".
    return ( i < 0 ? url.substring(pageType.length()) : url.substring(pageType.length(), i));
  }
  
}
