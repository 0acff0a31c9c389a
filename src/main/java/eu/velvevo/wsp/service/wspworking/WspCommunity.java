/*
 * Links the liaise messaging layer to the clients connected to a workspace. Both entry points read
 * the workspace code under "wsp" and the node reference under "refUri" (absent becomes ""), load
 * the workspace from the repository, and resolve the node by that reference. getClients then
 * requires the list_clients permission and returns the clients attached to the node. dispatchMsg
 * checks the message config's permission when it has one and forwards the message to all clients,
 * one client, or a subset, never back to its sender.
 */
package eu.velvevo.wsp.service.wspworking;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.liaise.IClientCommunity;
import eu.velvevo.core.service.liaise.LiaiseMsgConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WspCommunity implements IClientCommunity {
  static public final String COMMUNITY_wsp = "wsp";

  static public final String MSG_wsp = "wsp";

  static public final String MSG_refUri = "refUri";

  /**
   * Source of the repository and of the client registry keyed by workspace code and node URI.
   */
  protected SvcWspWorking fWspWorking;

  public WspCommunity(SvcWspWorking pWspWorking) {
    this.fWspWorking = pWspWorking;
  }

  @Override
  public Collection<EndPointClient> getClients(Map<String, Object> pOptions, ISvcDialog pDialog) throws Exception {
    final String vWspCd = (String) pOptions.get(MSG_wsp);
    // A missing workspace code is an error, whereas a workspace the repository does not return
    // just yields an empty list.
    if(vWspCd == null) {
      throw new ScException("wsp option missing");
    }
    IHWorkspace vWsp = this.fWspWorking.getRepository(null).getWsp(vWspCd, true);
    if(vWsp != null) {
      String vRefUri = getRefUri(pOptions);
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vRefUri);
      vWsp.checkPermission(SvcWspWorking_Perms.list_clients, vNode);
      // The raw cast adapts the element type returned by getWspClients to EndPointClient without a
      // check.
      return (Collection) this.fWspWorking.getWspClients(vWspCd, vNode.getSrcUri());
    }
    return Collections.EMPTY_LIST;
  }

  @Override
  public void dispatchMsg(Map<String, Object> pMsg, LiaiseMsgConfig pLiaiseMsgConfig, EndPointClient pFrom, ISvcDialog pDialog) throws Exception {
    final String vWspCd = (String) pMsg.get(MSG_wsp);
    if(vWspCd == null) {
      throw new ScException("wsp property missing");
    }
    IHWorkspace vWsp = this.fWspWorking.getRepository(null).getWsp(vWspCd, true);
    if(vWsp != null) {
      String vRefUri = getRefUri(pMsg);
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vRefUri);
      // A message config without a permission lets any caller dispatch on this node.
      if(pLiaiseMsgConfig.getPerm() != null) {
        vWsp.checkPermission(pLiaiseMsgConfig.getPerm(), vNode);
      }
      switch(pLiaiseMsgConfig.getDispatchTo()) {
        case all:
          final Collection<EndPointClient> vEndPoints = (Collection) this.fWspWorking.getWspClients(vWspCd, vNode.getSrcUri());
          // The message is serialized once for all recipients; the sender is skipped, and a failed
          // send is logged so the remaining clients still receive it.
          String vMsg = JsonSerializer.stringify(pMsg);
          for(EndPointClient vClient : vEndPoints) {
            if(vClient != pFrom) {
              try {
                vClient.sendMsg(vMsg);
              } catch(Exception e) {
                LogMgr.publishException(e);
              }
            }
          }
          break;
        case single:
          // The "to" id is removed before serializing, so the recipient does not get it; an
          // unknown id gives no client and nothing is sent, but a send failure here is not caught.
          final String vWsTo = (String) pMsg.remove("to");
          final EndPointClient vClient = (EndPointClient) this.fWspWorking.getWspClient(vWspCd, vNode.getSrcUri(), vWsTo);
          if((vClient != null) && (vClient != pFrom)) {
            vClient.sendMsg(JsonSerializer.stringify(pMsg));
          }
          break;
        case subset:
          // "tos" must be a list of client ids; it is removed before serializing, and ids with no
          // matching client are skipped.
          final List<String> vWsTos = (List<String>) pMsg.remove("tos");
          vMsg = JsonSerializer.stringify(pMsg);
          for(String vWsTo2 : vWsTos) {
            final EndPointClient vClient2 = (EndPointClient) this.fWspWorking.getWspClient(vWspCd, vNode.getSrcUri(), vWsTo2);
            if((vClient2 != null) && (vClient2 != pFrom)) {
              try {
                vClient2.sendMsg(vMsg);
              } catch(Exception e) {
                LogMgr.publishException(e);
              }
            }
          }
          break;
      }
    }
  }

  /**
   * Maps an absent reference to "", so lookups always receive a non-null string.
   */
  protected String getRefUri(Map<String, Object> pDatas) {
    String vUri = (String) pDatas.get(MSG_refUri);
    return vUri != null ? vUri : "";
  }

}
