package eu.velvevo.core.execframe.websocket;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;

import eu.velvevo.commons.syntax.json.IJsonSerial;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.universe.execframe.ExecFrameBase;
import eu.velvevo.universe.execframe.ThreadExecFrame;
import eu.velvevo.universe.execframe.httpservlet.auth.Base64Decoder;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Environnement d'exécution websocket d'un univers : la servlet {@link ServletWs} (url
 * webappPath + servletPath + "/" + code de l'univers) lui confie l'authentification de la requête
 * d'ouverture (basic, par le gestionnaire d'utilisateurs de l'univers), puis l'ouverture, les
 * messages et la fermeture de chaque session.
 */
public class ExecFrameWsServer extends ExecFrameBase implements IExecFrameWsServer {

  /** Schéma et domaine (ws://hote:port). */
  protected String fDomainUrl = null;

  /** Url du contexte de la webapp sur le domaine. */
  protected String fWebAppPath = null;

  /** Url de la servlet websocket dans la webapp. */
  protected String fServletPath = null;

  /**
   * Copy-on-write, so a listener can be added while sessions open or close. Each loop iterates
   * over a snapshot.
   */
  protected final List<IWsSessionListener> fSessionListeners = new CopyOnWriteArrayList<IWsSessionListener>();

  /**
   * ConcurrentHashMap: a null service code throws. A null handler is handled by removing the
   * entry.
   */
  protected final Map<String, IWsJsonMsgHandler> fJsonMsgHandlers = new ConcurrentHashMap<String, IWsJsonMsgHandler>();

  public ExecFrameWsServer(IWUnivers pUniverse, String pCode) {
    super(pUniverse, pCode);
  }

  @Override
  public void addSessionListener(IWsSessionListener pListener) {
    fSessionListeners.add(pListener);
  }

  @Override
  public void setJsonMsgHandler(String pSvcCode, IWsJsonMsgHandler pHandler) {
    if (pHandler == null) fJsonMsgHandlers.remove(pSvcCode);
    else fJsonMsgHandlers.put(pSvcCode, pHandler);
  }

  @Override
  public void initMsg(IJsonSerializer pJson, String pSvcCode) {
    pJson.key(MSG_svc).valString(pSvcCode);
  }

  @Override
  public void initMsg(IJsonSerial pJson, String pSvcCode) {
    pJson.k(MSG_svc).str(pSvcCode);
  }

  @Override
  public Map<String, Object> initMsg(Map<String, Object> pMsg, String pSvcCode) {
    pMsg.put(MSG_svc, pSvcCode);
    return pMsg;
  }

  /**
   * Utilisateur de l'en-tête Authorization ("Basic " + base64 de "compte:mot de passe") d'une requête
   * d'ouverture, null si l'en-tête manque ou si le compte ou le mot de passe sont refusés.
   */
  public IUser authenticate(String pAuthorization) throws Exception {
    // The scheme is matched case-insensitively. 6 is the length of "Basic ".
    if (pAuthorization == null || !pAuthorization.regionMatches(true, 0, "Basic ", 0, 6)) return null;
    String vUserPwd = Base64Decoder.decode(pAuthorization.substring(6).trim());
    // The split is at the first colon, so the password may itself hold colons. "ab:x:y" gives
    // account "ab" and password "x:y".
    int vSplit = vUserPwd.indexOf(':');
    // -1 means there is no colon and 0 means the account is empty. Both are refused. An empty
    // password is still passed to checkPassword.
    if (vSplit <= 0) return null;
    IUser vUser = fUniverse.getUser(vUserPwd.substring(0, vSplit));
    return vUser != null && vUser.checkPassword(vUserPwd.substring(vSplit + 1)) ? vUser : null;
  }

  /**
   * Ouvre la session d'un client authentifié : pRemoteId est l'identifiant que le client donne (un
   * identifiant est tiré s'il n'en donne pas), pSender écrit un message sur la connexion.
   */
  public EndPointClient openSession(IUser pUser, String pRemoteId, Consumer<String> pSender) {
    // When the client gives no id, a random UUID is drawn. A given id is not checked for
    // uniqueness among open sessions.
    EndPointClient vEndPoint = new EndPointClient(pRemoteId != null ? pRemoteId : UUID.randomUUID().toString(), pUser.getAccount(), pUser.getName(), pSender);
    // A failing listener is logged and skipped. It blocks neither the other listeners nor the
    // opening of the session.
    for (IWsSessionListener vListener : fSessionListeners) {
      try {
        vListener.onWsSessionOpened(vEndPoint);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    return vEndPoint;
  }

  /**
   * Remet un message json au service que nomme son membre {@link #MSG_svc}, avec l'utilisateur de la
   * session et cet environnement sur le thread ; un message illisible ou sans service connu est
   * écarté et l'erreur publiée.
   */
  @SuppressWarnings("unchecked")
  public void onTextMsg(EndPointClient pEndPoint, IUser pUser, String pText) {
    try {
      Object vMsg = new JsonParser().parseValue(pText);
      // Only a JSON object can name a service. Arrays, strings and numbers are refused.
      if (!(vMsg instanceof Map)) throw LogMgr.newException("Le message websocket n'est pas un objet json : %s", pText);
      Object vSvc = ((Map<String, Object>) vMsg).get(MSG_svc);
      // The svc value is matched through toString, so the number 12 reaches the handler registered
      // under "12". A missing svc gives no handler.
      IWsJsonMsgHandler vHandler = vSvc != null ? fJsonMsgHandlers.get(vSvc.toString()) : null;
      if (vHandler == null) throw LogMgr.newException("Service '%s' inconnu de l'environnement websocket '%s'.", vSvc, fCode);
      // The user and frame are set on the thread only around the handler call.
      ThreadUser.setUser(pUser);
      ThreadExecFrame.setExecFrame(this);
      try {
        vHandler.onJsonMsg((Map<String, Object>) vMsg, pEndPoint, pUser);
      } finally {
        // They are reset to null, not to earlier values, so a pooled thread does not carry them
        // into the next message.
        ThreadUser.setUser(null);
        ThreadExecFrame.setExecFrame(null);
      }
    } catch (Exception e) {
      // Nothing propagates to the container. The session stays open and the client gets no reply
      // for this message.
      LogMgr.publishException(e, "Message websocket du client '%s' non traité.", pEndPoint.getRemoteId());
    }
  }

  /** Ferme la session : plus aucun message ne part vers le client, les écouteurs en sont avertis. */
  public void closeSession(EndPointClient pEndPoint, int pStatusCode, String pReason) {
    // The endpoint is marked closed before listeners run, so a send attempted from
    // onWsSessionClosed throws instead of writing.
    pEndPoint.setClosed();
    for (IWsSessionListener vListener : fSessionListeners) {
      try {
        vListener.onWsSessionClosed(pEndPoint, pStatusCode, pReason);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  /** Url websocket de l'univers, par laquelle le client joint tous ses services. */
  @Override
  public String buildUrlService(IWService pService) throws Exception {
    return fDomainUrl + fWebAppPath + fServletPath + '/' + pService.hGetUnivers().hGetCode();
  }

  @Override
  public String buildUrlAgent(IWAgent pAgent, IWADialog pDialog) throws Exception {
    // Always throws: this frame serves no agents.
    throw LogMgr.newException("L'environnement websocket '%s' ne sert pas d'agent.", fCode);
  }

  /** Cet environnement n'a pas de paramètre propre à injecter. */
  @Override
  public FragmentSaxHandlerBase injectParams() {
    return null;
  }

  public void setDomainUrl(String pDomainUrl) {
    fDomainUrl = pDomainUrl;
  }

  public void setWebAppPath(String pWebAppPath) {
    fWebAppPath = pWebAppPath;
  }

  public void setServletPath(String pServletPath) {
    fServletPath = pServletPath;
  }
}
