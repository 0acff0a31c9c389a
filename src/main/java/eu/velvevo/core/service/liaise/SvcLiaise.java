package eu.velvevo.core.service.liaise;

import com.velvevo.m.co.user.IUser;

import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.execframe.websocket.IWsEndPoint;
import eu.velvevo.core.execframe.websocket.IWsJsonMsgHandler;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.fw.log.LogMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service de liaison : il relaie entre clients websocket les messages qu'ils lui adressent. Un
 * message désigne sa communauté (membre {@link #MSG_community}, inscrite par un autre service) et
 * son type (membre {@link #MSG_type}, déclaré avec ses destinataires et sa permission) ; la
 * communauté le remet pour l'utilisateur de l'émetteur.
 */
public class SvcLiaise extends SvcBase implements IWsJsonMsgHandler {

  public static final String MSG_community = "community";
  public static final String MSG_type = "type";

  /** Code de l'environnement d'exécution websocket dont le service reçoit les messages. */
  protected String fWsExecFrameCd = null;

  /**
   * Concurrent maps: onJsonMsg reads them from websocket threads while other services may still
   * add communities.
   */
  protected Map<String, IClientCommunity> fCommunities = new ConcurrentHashMap<String, IClientCommunity>();

  protected Map<String, LiaiseMsgConfig> fMsgConfigs = new ConcurrentHashMap<String, LiaiseMsgConfig>();

  public void setWsExecFrameCd(String pWsExecFrameCd) {
    fWsExecFrameCd = pWsExecFrameCd;
  }

  public void addCommunity(String pCode, IClientCommunity pCommunity) {
    fCommunities.put(pCode, pCommunity);
  }

  public void addMsgConfig(String pType, LiaiseMsgConfig pConfig) {
    fMsgConfigs.put(pType, pConfig);
  }

  @Override
  public void initAndLinkSvcs() throws Exception {
    // The frame must exist and be a websocket server; otherwise linking fails and the service
    // receives nothing.
    IExecFrameWsServer vFrame = (IExecFrameWsServer) getUniverse().getExecFrame(fWsExecFrameCd);
    if (vFrame == null) throw LogMgr.newException("Environnement d'exécution websocket '%s' inconnu du service '%s'.", fWsExecFrameCd, fCode);
    // Registered under this service's code.
    vFrame.setJsonMsgHandler(fCode, this);
  }

  /** Dialogue sans action, qui porte l'utilisateur de l'émetteur d'un message. */
  @Override
  public ISvcDialog newDialog() {
    return new SvcLiaiseDialog(this);
  }

  /**
   * Remet le message à sa communauté ; un message sans communauté ou type connus, ou que la
   * communauté refuse, est écarté et l'erreur publiée.
   */
  @Override
  public void onJsonMsg(Map<String, Object> pMsg, IWsEndPoint pEndPoint, IUser pUser) {
    try {
      // String.valueOf turns a missing member into "null", which avoids a null key that the
      // concurrent map would reject.
      IClientCommunity vCommunity = fCommunities.get(String.valueOf(pMsg.get(MSG_community)));
      if (vCommunity == null) throw LogMgr.newException("Communauté '%s' inconnue du service '%s'.", pMsg.get(MSG_community), fCode);
      LiaiseMsgConfig vConfig = fMsgConfigs.get(String.valueOf(pMsg.get(MSG_type)));
      if (vConfig == null) throw LogMgr.newException("Type de message '%s' inconnu du service '%s'.", pMsg.get(MSG_type), fCode);
      ISvcDialog vDialog = newDialog();
      // A fresh context per message, carrying the sender's user, so what the community does is
      // done for that sender only.
      Context vContext = new Context();
      vContext.setUniverse(getUniverse());
      vContext.setContextUser(pUser);
      vDialog.setContext(vContext);
      // The endpoint must be an EndPointClient; any other type throws here and is published below.
      vCommunity.dispatchMsg(pMsg, vConfig, (EndPointClient) pEndPoint, vDialog);
    } catch (Exception e) {
      // Errors never reach the websocket layer, and the sender gets no reply from here.
      LogMgr.publishException(e, "Message websocket non relayé par le service '%s'.", fCode);
    }
  }

  /** Dialogue du service de liaison : il n'a pas d'action propre. */
  public static class SvcLiaiseDialog extends SvcDialogBase {

    public SvcLiaiseDialog(IService pService) {
      super(pService);
    }

    @Override
    protected String getDefaultCdAction() {
      return null;
    }
  }
}
