package eu.velvevo.wsp.service.wspworking;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.IJsonisable;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import com.velvevo.m.co.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.execframe.websocket.IWsEndPoint;
import eu.velvevo.core.execframe.websocket.IWsEndPointClient;
import eu.velvevo.core.execframe.websocket.IWsJsonMsgHandler;
import eu.velvevo.core.execframe.websocket.IWsSessionListener;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.liaise.SvcLiaise;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.WspUri;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SvcWspWorking extends SvcWspBase implements IWsSessionListener, IWsJsonMsgHandler, IWspDefListener {

  public static final String MSG_type = "type";
  public static final String MSG_account = "account";
  public static final String MSG_uris = "uris";
  public static final String MSG_uri = "uri";
  public static final String MSG_state = "state";
  public static final String MSG_states = "states";

  public static final String TYPE_init = "init";
  public static final String TYPE_state = "state";
  public static final String TYPE_states = "states";

  //------------- Description du service
  
  protected String fWsExecFrameCd;
  protected IExecFrameWsServer fWsExecFrame;
  

  protected List<String> fAddWspCommunityToLiaiseSvc;

  //------------- Infos utilisés par le service ----------------

  
  protected enum EState {

    l(1), // Lire sans notifier les autres clients
    r(2), // Lire en s'enregistrant
    w(3); // Ecrire (s'enregistre forcément)

    public final byte st;

    EState(int pState) {
      st = (byte)pState;
    }

    public static String asString(byte pSt) {
      switch (pSt) {
        case 1:
          return "l";
        case 2:
          return "r";
        case 3:
          return "w";
      }
      return ""; 
    }

    public static EState get(String pSt) {
      if(pSt == null || pSt.length() == 0)
        return null;
      
      if(pSt.equals(r.toString()))
        return r;
      
      if(pSt.equals(w.toString()))
        return w;
      
      if(pSt.equals(l.toString()))
        return l;
      
      throw new ScException("State unknown: " + pSt);
    }
  }

  /**
   * <code>[wspCd => [ressourceId=>firstStateId, ...] ]</code><br/>
   * wspCd est le CODE du wsp et non pas le REFID (pas de risque de collision)<br/>
   * Plutot que de maintenir une liste de ressources enregistrées pour chaque endpoint, on maintient ici une liste de states (sous forme de liste chainée)<br/>
   * @value null = fermé
   */
  protected Map<String, Map<String, UriStates>> fUriStates = new HashMap<>();

  /**
   * One link per registered endpoint for a resource. fUriById records whether that endpoint named
   * the resource by srcId, so that notifications sent to it use the same form.
   */
  protected static class UriStates {
    public IWsEndPointClient endPoint;
    private byte fState;
    private boolean fUriById;

    /**
     * Prochain chainon de la liste, où l'on utilise autant de chainon que d'utilisateurs différents
     * @value null = fin de la liste
     */
    public UriStates next;

    protected UriStates(EState pState, boolean pUriById) {
      fState = pState.st;
      fUriById = pUriById;
    }

    public byte getState() {
      return fState;
    }

    public boolean isUriById() {
      return fUriById;
    }

  }

  /**
   * Des objets du même genre, pour implémenter une liste des uri déjà référencées sur chaque endPoint.
   */
  protected static class UriUsed {
    public String wspCd;
    public String srcUri;
    public UriUsed next;

    public UriUsed(String pWspCd, String pSrcUri) {
      wspCd = pWspCd;
      srcUri = pSrcUri;
    }

  }

  protected static class InitUriDatas implements IJsonisable {
    public String wspRef; // Code du workspace pour la ressource en format (wspRef.refUri)
    public boolean isWspId; // Soit wspCd.refUri soit wspCd.srcId
    public IHWorkspace wsp;
    public ISrcNode srcNode;
    public EState state;
    public boolean allowed; // le state est autorisé d'après les permissions
    public boolean inConflict; // Une écriture est déjà enregistrée (donc impossible d'écrire à nouveau)
    /**
     * -1 when the workspace is unknown. In that case srcNode and state stay null and the entry is
     * refused.
     */
    public long srcDt; // 1/1000s ou -1 si ressource introuvable
    public String srcStamp; // Stamp de la ressource (si elle existe)
    public UriStates otherStates; // Premier des UriStates (pour l'URI correspondante)
    public EndPointClient exclude; // L'endPoint exclu des otherStates (= la session qui a envoyé le message)

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.startObject();
      pJson.key(SrcFeatureFields.DATAKEY_LASTMODIF).valNumber(srcDt);
      if (srcStamp != null)
        pJson.key(SrcFeatureFields.DATAKEY_CONTENTSTAMP).valString(srcStamp);
      if(!allowed) {
        pJson.key("reject").valString("perm");
      } else if (inConflict) {
        pJson.key("reject").valString("conflict");
      }
      if (otherStates != null) {
        pJson.key("states").startArray();
        for (UriStates vSt = otherStates; vSt != null; vSt = vSt.next) {
          // Skips the link of the requesting endpoint, so clients never see their own state in the
          // list.
          if (exclude != vSt.endPoint) {
            pJson.startObject();
            pJson.key(IUser.PROP_account).valString(vSt.endPoint.getAccount());
            pJson.key("clId").valString(vSt.endPoint.getRemoteId());
            String vLabel = vSt.endPoint.getRemoteLabel();
            if (vLabel != null)
              pJson.key("clLabel").valString(vLabel);
            pJson.key("state").valString(EState.asString(vSt.getState()));
            pJson.endObject();
          }
        }
        pJson.endArray();
      }
      pJson.endObject();
    }
  }

  /**
   * Liste les clients enregistrés pour une ressource (du moins ceux présents dans le serveur local)
   */
  public List<IWsEndPointClient> getWspClients(String pWspCd, String pSrcUri) {
    // The field is read once, so a concurrent stopSvc cannot turn it null between the check and
    // the lock. The result is a snapshot copied while the lock is held.
    Map<String, Map<String, UriStates>> vUriStates = fUriStates;
    if (vUriStates == null)
      return Collections.EMPTY_LIST;
    List<IWsEndPointClient> vResult = new ArrayList<>();
    synchronized (vUriStates) {
      Map<String, UriStates> vStates = vUriStates.get(pWspCd);
      if (vStates != null)
        for (UriStates vUriState = vStates.get(pSrcUri); vUriState != null; vUriState = vUriState.next)
          vResult.add(vUriState.endPoint);
    }
    return vResult;
  }

  /**
   * Cherche un client enregistré pour une ressource particulière
   */
  public IWsEndPointClient getWspClient(String pWspCd, String pSrcUri, String pClId) {
    Map<String, Map<String, UriStates>> vUriStates = fUriStates;
    if (vUriStates == null)
      return null;
    synchronized (vUriStates) {
      Map<String, UriStates> vStates = vUriStates.get(pWspCd);
      if (vStates != null) {
        for (UriStates vUriState = vStates.get(pSrcUri); vUriState != null; vUriState = vUriState.next) {
          if (vUriState.endPoint.getRemoteId().equals(pClId))
            return vUriState.endPoint;
        }
      }
      return null;
    }
  }

  public IExecFrameWsServer getWsExecFrame() {
    return fWsExecFrame;
  }
  
  @Override
  public void initAndLinkSvcs() throws Exception {
    super.initAndLinkSvcs();
    fWsExecFrame = (IExecFrameWsServer)getUniverse().getExecFrame(fWsExecFrameCd);
    fWsExecFrame.addSessionListener(this);
    fWsExecFrame.setJsonMsgHandler(getSvcCode(), this);
    if(fAddWspCommunityToLiaiseSvc != null) {
      WspCommunity vWspComm = new WspCommunity(this);
      for(String vSvcLiaise : fAddWspCommunityToLiaiseSvc) {
        SvcLiaise vSvc = (SvcLiaise)getUniverse().getService(vSvcLiaise);
        vSvc.addCommunity("wsp",vWspComm);
      }
    }
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) throws Exception {
    // Registers for workspace definition events, with 99 as the listener order argument, so that
    // registrations are purged when a workspace is deleted.
    getRepository(null).getWspProvider().addWspDefListener(this, 99);
  }

  @Override
  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) throws Exception {
    super.stopSvc(pNextSteps);
    // On vire ce dont on n'a plus besoin
    fUriStates = null;
  }

  @Override
  public ISvcDialog newDialog() {
    return null;
  }

  //------------------------------- gestion des messages JSon ------------------------------------

  @Override
  public void onJsonMsg(@NotNull Map<String, Object> pMsg, @NotNull IWsEndPoint pEndPoint, @Nullable IUser pUser) throws Exception {
    if (fUriStates == null)
      return;
    String vType = (String)pMsg.get(MSG_type);
    // A message with no type field would throw here. Unknown types are ignored.
    if(vType.equals(TYPE_init))
      onInitMsg(pMsg, (EndPointClient)pEndPoint);
    else if (vType.equals(TYPE_state))
      onStateMsg(pMsg, (EndPointClient)pEndPoint);
    else if (vType.equals(TYPE_states))
      onStatesMsg(pMsg, (EndPointClient)pEndPoint);
  }

  /**
   * Message envoyé au démarrage de la connection.<br/>
   * Un fragment de message (sans la partie {{commonHdr}}) doit être le suivant:
   * <code><pre>
   * {type:"init", uris:{wspRef.refUri1:state , wspRef.refUri2:state, ...}<span class="scInfo"> <opt>// Ressources utilisées par le client</opt></span>
   * </pre></code><br/>
   * Les messages d'initialisation reçus sont les suivants:
   * <code><pre>
   * {{commonHdr},
   *   type:"init",
   *   uris:{
   *    wspRef.refUri1:{"state":{all states}, "srcDt":long, "srcStamp":"", <span class="scInfo"><opt>// En cas de réussite</opt></span>
   *    wspRef.refUri2:{"state":{all states}, "reject:"perm"}, <span class="scInfo"> <opt>// Refus par droits insuffisants</opt></span>
   *    wspRef.refUri3:{"state":{all states}, "reject:conflict"} <span class="scInfo"> <opt>// Refus à cause d'un conflit (une écriture existe déjà)</opt></span>
   *  }
   * }
   * </pre></code><br/>
   * La lecture se fait sans enregistrement par contre l'écriture doit se faire après avoir réservé l'écriture par un état.<br/>
   * <strong>Note:</strong> Le state indiqué par le message de retour reflete l'etat actuel et pas l'etat demandé.
   */
  protected void onInitMsg(Map<String, Object> pMsg, EndPointClient pEndPoint) throws Exception {
    Map<String, Map<String, UriStates>> vUriStates = fUriStates;
    if (vUriStates == null)
      return;
    IRepository vRepos = getRepository(null);
    Map<String, Object> vMsgResp = newMsg(TYPE_init);
    @SuppressWarnings("unchecked")
    Map<String, String> vUris = (Map<String, String>)pMsg.get(MSG_uris);
    if (vUris != null) {
      Map<String, InitUriDatas> vUriResp = new HashMap<>();
      vMsgResp.put(MSG_uris, vUriResp);

      // Premier parcours pour obtenir les infos concernant les uri
      List<InitUriDatas> vDatas = new ArrayList<>(vUris.size());
      for (Map.Entry<String, String> vEntry : vUris.entrySet()) {
        InitUriDatas vData = new InitUriDatas();
        vDatas.add(vData);
        vData.wspRef = vEntry.getKey();
        vData.wsp = vRepos.getWsp(WspUri.extractWspCdFromWspRefUri(vEntry.getKey()), true);
        if (vData.wsp != null) {
          String vSrcRef = WspUri.extractRefUriFromWspRefUri(vEntry.getKey());
          vData.isWspId = SrcFeatureIds.isSrcId(vSrcRef);
          vData.srcNode = SrcFeatureIds.findNodeByRefUri(vData.wsp.findNodeByUri(""), vSrcRef);
          if (vData.srcNode == null) {
            // Ressource introuvable : traitée comme un workspace inconnu
            vData.wsp = null;
            vData.srcDt = -1L;
            continue;
          }
          vData.state = EState.get(vEntry.getValue());
          vData.allowed = hasPerm(vData.wsp, vData.srcNode, vData.state);
          vData.srcDt = vData.srcNode.getLastModif();
          vData.srcStamp = (String)SrcFeatureFields.getField(vData.srcNode, SrcFeatureFields.DATAKEY_CONTENTSTAMP);
        } else {
          vData.srcDt = -1L;
        }
      }

      // Second parcours pour traiter
      UriUsed vFirst = null;
      Map<String, Object> vMsgForOthers = null;
      // Every registration change and every broadcast that follows it happens under this one lock
      // on the whole map. The old registrations of this endpoint are cleared first, so a repeated
      // init replaces the previous set instead of adding to it.
      synchronized (vUriStates) {
        clearEndPoint(pEndPoint, vUriStates);
        for (InitUriDatas vData : vDatas) {
          Map<String, UriStates> vWspStates = vData.wsp != null ? vUriStates.get(vData.wsp.hGetCodeWorkspace()) : null;
          UriStates vFirstState = vWspStates != null ? vWspStates.get(vData.srcNode.getSrcUri()) : null;
          vData.otherStates = vFirstState;
          // A write request conflicts if any link already holds w, including a link of this same
          // endpoint from before. That cannot happen here, because clearEndPoint has just removed
          // this endpoint's links.
          if (vFirstState != null && vData.state == EState.w && vData.allowed) {
            for (UriStates vOtherState = vFirstState; vOtherState != null; vOtherState = vOtherState.next) {
              if (vOtherState.getState() == EState.w.st) {
                vData.inConflict = true;
                break;
              }
            }
          }

          // A null state (empty or missing value) is never registered. The entry then falls into
          // the refused branch, which still answers the client when the getStates permission
          // holds.
          if (vData.state != null && !vData.inConflict && vData.allowed) {
            // Inscription OK
            vData.exclude = pEndPoint;
            vUriResp.put(vData.wspRef, vData);

            // An l state is registered so that the reader is tracked, but it is never announced.
            // Other clients are only told about r and w.
            if(vData.state != EState.l) {
              // Préparer le message pour informer les diférents clients
              if(vMsgForOthers == null) {
                vMsgForOthers = newMsg(MSG_state);
                vMsgForOthers.put(MSG_account, pEndPoint.getAccount());
                vMsgForOthers.put("clId", pEndPoint.getRemoteId());
                String vLabel = pEndPoint.getRemoteLabel();
                if (vLabel != null)
                  vMsgForOthers.put("clLabel", vLabel);
              }
  
              // Envoie le message de mise à jour à tous les clients concernés
              String vMsgStr = null;
              String vMsgStrById = null;
              // Each peer receives the uri in the form it registered with: srcId form for peers
              // that registered by id, refUri form for the others. Each form is serialised at most
              // once per resource. The other-clients map is reused across resources, so uri and
              // state are overwritten every time it is serialised.
              for (UriStates vOther = vFirstState; vOther != null; vOther = vOther.next) {
                try {
                  if (vOther.isUriById()) {
                    if (vMsgStrById == null) {
                      vMsgForOthers.put("uri", vData.isWspId ? vData.wspRef : WspUri.buildWspRefUri(vData.wsp.hGetCodeWorkspace(), SrcFeatureIds.getSrcId(vData.srcNode)));
                      vMsgForOthers.put("state", vData.state.toString());
                      vMsgStrById = JsonSerializer.stringify(vMsgForOthers);
                    }
                    vOther.endPoint.sendMsg(vMsgStrById);
                  } else {
                    if (vMsgStr == null) {
                      vMsgForOthers.put("uri", vData.isWspId ? WspUri.buildWspRefUri(vData.wsp.hGetCodeWorkspace(), vData.srcNode.getSrcUri()) : vData.wspRef);
                      vMsgForOthers.put("state", vData.state.toString());
                      vMsgStr = JsonSerializer.stringify(vMsgForOthers);
                    }
                    vOther.endPoint.sendMsg(vMsgStr);
                  }
                } catch (Exception e) {
                  LogMgr.publishException(e);
                }
              }
            }

            UriStates vNewState = new UriStates(vData.state, vData.isWspId);
            vNewState.endPoint = pEndPoint;
            if (vFirstState == null) {
              if (vWspStates == null) {
                vWspStates = new HashMap<>();
                vUriStates.put(vData.wsp.hGetCodeWorkspace(), vWspStates);
              }
              vWspStates.put(vData.srcNode.getSrcUri(), vNewState);
            } else {
              // The new link is inserted right after the head, so the map entry never has to
              // change. Link order is therefore not arrival order.
              vNewState.next = vFirstState.next;
              vFirstState.next = vNewState;
            }
            // The UriUsed list of this endpoint is rebuilt by prepending, and then stored as an
            // endpoint property. clearEndPoint depends on it to find every link.
            UriUsed vNext = vFirst;
            vFirst = new UriUsed(vData.wsp.hGetCodeWorkspace(), vData.srcNode.getSrcUri());
            vFirst.next = vNext;
          } else {
            // Inscription refusée
            if (vData.wsp == null || vData.wsp.hasPermission(SvcWspWorking_Perms.getStates, vData.srcNode))
              vUriResp.put(vData.wspRef, vData);
          }
        }

        // A null vFirst removes the property, so an init that registers nothing leaves no stale
        // list behind.
        pEndPoint.putOrRemoveProperty(fCode, vFirst);
        // Prévenir le client du succes de son initialisation
        pEndPoint.sendMsg(JsonSerializer.stringify(vMsgResp));
        // Marks the response as already sent, so the fallback below does not send it a second
        // time.
        vMsgResp = null;
      }
    }
    // le message n'a pas été utilisé comme message d'acquitement => envoi du message standard
    if (vMsgResp != null)
      pEndPoint.sendMsg(JsonSerializer.stringify(vMsgResp));
  }

  /**
   * Message de notification envoyé à tous les clients suite à un changement de state OU suite à une demande de changement d'état, 
   * et en cas de succès à la suite d'un init.<br/>
   * Les messages envoyés doivent être les suivants:
   * <code><pre>
   * {{commonHdr},
   *   type:"state",
   *   uri:"wspRef.refUri" <span class="scInfo"> <opt>// wspRef.refUri OU wspCd.srcId</opt></span>
   *   state:"l",
   *   account:"TheAccount",
   *   clId:"clientID",
   *   clLabel:"MyClientName" <span class="scInfo"> <opt>// (facultatif: label d'affichage déclaré par le client) (car les comptes ne sont pas uniques)</opt></span>
   * }
   * </pre></code><br/>
   * Ces messages ne sont jamais reçus par l'emetteur du changement.
   */
  protected void onStateMsg(Map<String, Object> pMsg, EndPointClient pEndPoint) throws Exception {
    Map<String, Map<String, UriStates>> vUriStates = fUriStates;
    if (vUriStates == null)
      return;
    IRepository vRepos = getRepository(null);
    String vWspRef = (String)pMsg.get(MSG_uri);
    IHWorkspace vWsp = vRepos.getWsp(WspUri.extractWspCdFromWspRefUri(vWspRef), true);
    if (vWsp != null) {
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), WspUri.extractRefUriFromWspRefUri(vWspRef));
      EState vSt = EState.get((String)pMsg.get(MSG_state));
      boolean vAllowed = hasPerm(vWsp, vNode, vSt);
      synchronized (vUriStates) {
        setState(vWsp, vWspRef, vNode, vSt, vAllowed, pEndPoint);
      }
    }
  }

  protected void setState(IHWorkspace pWsp, String pWspRef, ISrcNode pNode, EState pSt, boolean pAllowed, EndPointClient pEndPoint) throws Exception {
    Map<String, Map<String, UriStates>> vUriStates = fUriStates;
    if (vUriStates == null)
      return;

    // Callers must hold the lock on fUriStates. setState walks and edits the shared linked lists
    // without synchronising itself.
    assert Thread.holdsLock(vUriStates);
    String vSrcUri = pNode.getSrcUri();
    boolean vUriById = SrcFeatureIds.isSrcId(WspUri.extractRefUriFromWspRefUri(pWspRef));
    Map<String, UriStates> vWspStates = vUriStates.get(pWsp.hGetCodeWorkspace());
    UriStates vFirstState = vWspStates != null ? vWspStates.get(vSrcUri) : null;
    if (vFirstState != null) {
      // A change to w is silently ignored if any holder, this endpoint included, already holds w.
      // The caller is not told that the request was refused.
      if (pSt == EState.w) {
        // Vérifier s'il y a un état d'écriture
        for (UriStates vOtherState = vFirstState; vOtherState != null; vOtherState = vOtherState.next) {
          if (vOtherState.fState == EState.w.st) // impossible de changer l'état
            return;
        }
      }
    }
    UriStates vCurrentState = null;
    if (vFirstState != null) {
      for (UriStates vState = vFirstState; vState != null; vState = vState.next) {
        if (vState.endPoint == pEndPoint) {
          vCurrentState = vState;
          // A state that is not permitted is turned into null, which unregisters the endpoint. So
          // a refused request drops the existing registration instead of keeping it.
          if (!pAllowed) {
            LogMgr.publishTrace(fCode + ": Attempt to change a prohibited state '" + pSt + "' for '" + pWspRef + "'.", ILogMsg.LogType.Warning);
            pSt = null;
          }
          // Asking again for the current state changes nothing and sends nothing.
          if (pSt != null && vCurrentState.fState == pSt.st)
            return;
          break;
        }
      }
    }
    byte vOldState = 0;
    if (vCurrentState == null) {
      // A null or non-permitted state for an endpoint that is not registered changes nothing.
      if (pSt == null || !pAllowed)
        return;
      vCurrentState = new UriStates(pSt, vUriById);
      vCurrentState.endPoint = pEndPoint;
      if (vFirstState == null) {
        if (vWspStates == null) {
          vWspStates = new HashMap<>();
          vUriStates.put(pWsp.hGetCodeWorkspace(), vWspStates);
        }
        vWspStates.put(pNode.getSrcUri(), vCurrentState);
      } else {
        // As in onInitMsg, the new link is placed after the head. The endpoint's UriUsed list is
        // extended in the same way, after its head.
        vCurrentState.next = vFirstState.next;
        vFirstState.next = vCurrentState;
      }
      UriUsed vUriUsed = (UriUsed)pEndPoint.getProperty(fCode);
      if (vUriUsed == null)
        pEndPoint.putProperty(fCode, new UriUsed(pWsp.hGetCodeWorkspace(), pNode.getSrcUri()));
      else {
        UriUsed vNew = new UriUsed(pWsp.hGetCodeWorkspace(), pNode.getSrcUri());
        vNew.next = vUriUsed.next;
        vUriUsed.next = vNew;
      }
    } else if (pSt == null) {
      vOldState = vCurrentState.getState();
      // Unlinking a link that is not the head is done by walking the list with a trailing pointer.
      // Removing the head either promotes next or deletes the map entries once they are empty.
      // Empty maps are never kept, so the null checks elsewhere stay meaningful.
      if (vCurrentState != vFirstState) {
        for (UriStates vPrev = vFirstState, vOther = vPrev.next; vOther != null; vOther = vOther.next) {
          if (vOther == vCurrentState) {
            vPrev.next = vCurrentState.next;
            break;
          }
          vPrev = vOther;
        }
      } else if (vCurrentState.next == null) {
        vWspStates.remove(vSrcUri);
        if (vWspStates.isEmpty())
          vUriStates.remove(pWsp.hGetCodeWorkspace());
      } else {
        vWspStates.put(vSrcUri, vCurrentState.next);
      }
      UriUsed vUriUsed = (UriUsed)pEndPoint.getProperty(fCode);
      // Every UriUsed entry for this workspace and uri is removed, not just the first one.
      // Removing the head updates the endpoint property instead.
      for (UriUsed vPrevious = null; vUriUsed != null;) {
        if (vUriUsed.wspCd.equals(pWsp.hGetCodeWorkspace()) && vUriUsed.srcUri.equals(pNode.getSrcUri())) {
          vUriUsed = vUriUsed.next;
          if (vPrevious == null)
            pEndPoint.putOrRemoveProperty(fCode, vUriUsed);
          else
            vPrevious.next = vUriUsed;
        } else {
          vPrevious = vUriUsed;
          vUriUsed = vUriUsed.next;
        }
      }
    } else {
      vOldState = vCurrentState.getState();
      vCurrentState.fState = pSt.st;
    }
    // l counts as not registered for notifications. For example, l to r notifies (0 to 2), r to l
    // notifies (2 to 0), and l to removed does not (0 to 0).
    if (vOldState == EState.l.st)
      vOldState = 0;
    if (vOldState != (pSt != null && pSt != EState.l ? pSt.st : 0)) {
      // notifier du changement d'état
      String vMsg = null;
      String vMsgById = null;
      // vFirstState is read before any unlink. If the endpoint itself was the head, the walk still
      // starts at its link, and that link is skipped by the endpoint check. The peers of the
      // removed head are reached through the head's next pointer, which is still intact.
      for (UriStates vState = vFirstState; vState != null; vState = vState.next) {
        if (vState.endPoint != pEndPoint) {
          try {
            if (vState.isUriById()) {
              if (vMsgById == null)
                vMsgById = createMsgState(vUriById ? pWspRef : WspUri.buildWspRefUri(pWsp.hGetCodeWorkspace(), SrcFeatureIds.getSrcId(pNode)), pSt, pEndPoint);
              vState.endPoint.sendMsg(vMsgById);
            } else {
              if (vMsg == null)
                vMsg = createMsgState(vUriById ? WspUri.buildWspRefUri(pWsp.hGetCodeWorkspace(), pNode.getSrcUri()) : pWspRef, pSt, pEndPoint);
              vState.endPoint.sendMsg(vMsg);
            }
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }
  }

  protected String createMsgState(String pWspRef, EState pSt, EndPointClient pEndPoint) throws Exception {
    JsonSerializer pJson = new JsonSerializer(new StringBuilder(96));
    pJson.startObject();
    fWsExecFrame.initMsg(pJson, getSvcCode());
    pJson.key(MSG_type).valString(TYPE_state);
    pJson.key(MSG_uri).valString(pWspRef);
    // Both null, meaning unregistered, and l are published as an empty state. Peers cannot tell an
    // l holder from a client that has left.
    pJson.key(MSG_state).valString(pSt != null && pSt != EState.l ? pSt.toString() : "");
    pJson.key(MSG_account).valString(pEndPoint.getAccount());
    pJson.key("clId").valString(pEndPoint.getRemoteId());
    String vLabel = pEndPoint.getRemoteLabel();
    if (vLabel != null)
      pJson.key("clLabel").valString(vLabel);
    pJson.endObject();
    String vMsg = pJson.getAppendable().toString();
    return vMsg;
  }

  /**
   * Demande les states (et changer l'état) de la ressource indiquée<br/>
   * Un message initial de requêtage peut être:<br/>
   * <code><pre>
   * {type:"states", uri:"wspRef.refUri", reqId:number <span class="scInfo"><opt>// Un identifiant de requête.</opt></span>, state:"w"<span class="scInfo"><opt>// Pour préciser le changement d'état</opt></span>}
   * </pre></code><br/>
   * Les états renvoyés sont envoyés sous la forme suivante.
   * <code><pre>
   * {{commonHdr},
   *   type:"states",
   *   reqId:number,
   *   uri:"wspRef.refUri",
   *   srcDt:long,
   *   srcStamp:"",
   *   states:[
   *     {state:"w", account:"aaa", clId:"yyy"},
   *     {state:"r", account:"yyy", clId:"uuu"}
   *   ]
   * }
   * </pre></code><br/>
   */
  protected void onStatesMsg(Map<String, Object> pMsg, EndPointClient pEndPoint) throws Exception {
    Map<String, Map<String, UriStates>> vUriStates = fUriStates;
    if (vUriStates == null)
      return;
    IRepository vRepos = getRepository(null);
    
    String vWspRef = (String)pMsg.get(MSG_uri);
    String vSrcRef = WspUri.extractRefUriFromWspRefUri(vWspRef);
    IHWorkspace vWsp = vRepos.getWsp(WspUri.extractWspCdFromWspRefUri(vWspRef), true);
    JsonSerializer vResp = new JsonSerializer();
    vResp.startObject();
    fWsExecFrame.initMsg(vResp, getSvcCode());
    vResp.key(MSG_type).valString(TYPE_states);
    vResp.key("reqId").val(pMsg.get("reqId"));
    vResp.key(MSG_uri).valString(vWspRef);
    if (vWsp != null) {
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vSrcRef);
      // A missing node or a missing getStates permission falls through to a reply that has only
      // the header, reqId and uri.
      if (vNode != null && vWsp.hasPermission(SvcWspWorking_Perms.getStates, vNode)) {
        vResp.key(SrcFeatureFields.DATAKEY_LASTMODIF).valNumber(vNode.getLastModif());
        String vSrcStamp = (String)SrcFeatureFields.getField(vNode, SrcFeatureFields.DATAKEY_CONTENTSTAMP);
        if (vSrcStamp != null)
          vResp.key(SrcFeatureFields.DATAKEY_CONTENTSTAMP).valString(vSrcStamp);
        EState vSetSt = EState.get((String)pMsg.get(MSG_state));
        // The state change and the listing happen under one lock, so the returned list already
        // reflects this client's request. The requester's own link is left out of the list.
        boolean vSetAllowed = vSetSt != null ? hasPerm(vWsp, vNode, vSetSt) : false;
  
        vResp.key(MSG_states).startArray();
        synchronized (vUriStates) {
          if (vSetSt != null)
            setState(vWsp, vWspRef, vNode, vSetSt, vSetAllowed, pEndPoint);
          Map<String, UriStates> vWspStates = vUriStates.get(vWsp.hGetCodeWorkspace());
          for (UriStates vState = vWspStates != null ? vWspStates.get(vNode.getSrcUri()) : null; vState != null; vState = vState.next) {
            if (vState.endPoint != pEndPoint) {
              vResp.startObject();
              vResp.key(MSG_state).valString(EState.asString(vState.getState()));
              vResp.key(IUser.PROP_account).valString(vState.endPoint.getAccount());
              vResp.key("clId").valString(vState.endPoint.getRemoteId());
              String vLabel = vState.endPoint.getRemoteLabel();
              if (vLabel != null)
                vResp.key("clLabel").valString(vLabel);
              vResp.endObject();
            }
          }
          vResp.endArray();
          vResp.endObject();
          pEndPoint.sendMsg(vResp.getAppendable().toString());
          // Marks the full reply as sent, so the bare reply below is sent only on the failure
          // paths.
          vResp = null;
        }
      }
    }
    if (vResp != null) {
      vResp.endObject();
      pEndPoint.sendMsg(vResp.getAppendable().toString());
    }
  }

  protected boolean hasPerm(IHWorkspace pWsp, ISrcNode pNode, EState pSt) {
    boolean vAllowed = true;
    // A null or unknown state needs no permission and counts as allowed.
    if (pSt == EState.r || pSt == EState.l) {
      vAllowed = pWsp.hasPermission(SvcWspWorking_Perms.setState_reading, pNode);
    } else if (pSt == EState.w) {
      vAllowed = pWsp.hasPermission(SvcWspWorking_Perms.setState_writing, pNode);
    }
    return vAllowed;
  }

  @Override
  public void onWsSessionOpened(IWsEndPoint pEndPoint) {
  }

  @Override
  public void onWsSessionClosed(IWsEndPoint pEndPoint, int pStatusCode, String pReason) throws Exception {
    Map<String, Map<String, UriStates>> vUriStates = fUriStates;
    if (vUriStates == null)
      return;
    synchronized (vUriStates) {
      clearEndPoint((EndPointClient)pEndPoint, vUriStates);
    }
  }

  /** Supprime tous les accès utilisés pour l'endPoint passé en param */
  protected void clearEndPoint(EndPointClient pEndPoint, Map<String, Map<String, UriStates>> pUriStates) throws Exception {
    if (pUriStates == null)
      return;

    assert Thread.holdsLock(pUriStates);
    // The UriUsed property is read but not cleared here. onInitMsg overwrites it right after this
    // call. On a closed session the stale list stays on the endpoint.
    for (UriUsed vUriUsed = (UriUsed)pEndPoint.getProperty(fCode); vUriUsed != null; vUriUsed = vUriUsed.next) {
      Map<String, UriStates> vWspStates = pUriStates.get(vUriUsed.wspCd);
      if (vWspStates != null) {
        UriStates vUriState = vWspStates.get(vUriUsed.srcUri), vPrevious = null;
        byte vOldState = 0;
        for (; vUriState != null; vPrevious = vUriState, vUriState = vUriState.next) {
          if (vUriState.endPoint == pEndPoint) {
            vOldState = vUriState.getState();
            if (vPrevious == null) {
              if (vUriState.next == null) {
                vWspStates.remove(vUriUsed.srcUri);
                if (vWspStates.isEmpty())
                  pUriStates.remove(vUriUsed.wspCd);
              } else
                vWspStates.put(vUriUsed.srcUri, vUriState.next);
            } else
              vPrevious.next = vUriState.next;
            break;
          }
        }
        // Peers are told only when the removed link held r or w. A vOldState of 0 means no link of
        // this endpoint was found.
        if (vOldState != 0 && vOldState != EState.l.st) {
          // envoyer le message de changement d'état de la connexion à tous les autres abonnés
          vUriState = vWspStates.get(vUriUsed.srcUri);
          String vMsgForOthers = null, vMsgForOthersById = null;
          for (; vUriState != null; vUriState = vUriState.next) {
            assert vUriState.endPoint != pEndPoint;
            try {
              if (vUriState.isUriById()) {
                if (vMsgForOthersById == null) {
                  // An empty srcUri is announced by the workspace code alone, since it has no node
                  // to turn into an id.
                  if (vUriUsed.srcUri.equals("")) {
                    vMsgForOthersById = createMsgState(vUriUsed.wspCd, null, pEndPoint);
                  } else {
                    // This looks up the node again for clients registered by id. It assumes that
                    // the workspace and node still exist.
                    IHWorkspace vWsp = getRepository(null).getWsp(vUriUsed.wspCd, true);
                    ISrcNode vNode = vWsp.findNodeByUri(vUriUsed.srcUri);
                    vMsgForOthersById = createMsgState(WspUri.buildWspRefUri(vUriUsed.wspCd, SrcFeatureIds.getRefUri(vNode)), null, pEndPoint);
                  }
                }
                vUriState.endPoint.sendMsg(vMsgForOthersById);
              } else {
                if (vMsgForOthers == null)
                  vMsgForOthers = createMsgState(WspUri.buildWspRefUri(vUriUsed.wspCd, vUriUsed.srcUri), null, pEndPoint);
                vUriState.endPoint.sendMsg(vMsgForOthers);
              }
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }
        }
      }
    }
  }

  @Override
  public void onWspDefEvent(WspDefEvent pEvent, int pOrder) {
    Map<String, Map<String, UriStates>> vUriStates = fUriStates;
    if (vUriStates == null)
      return;
    if (pEvent.getEventType() == WspDefEvent.TYPE_DELETED) {
      // Un workspace a été supprimé
      synchronized (vUriStates) {
        String vWspCd = pEvent.getWspDefinition().getWspCode();
        // Removing the workspace entry drops all of its links at once. After that only the UriUsed
        // entries of each holder that point to this workspace are pruned. No notification is sent
        // to the clients.
        Map<String, UriStates> vWspStates = vUriStates.remove(vWspCd);
        if (vWspStates != null) {
          for (Map.Entry<String, UriStates> vEntry : vWspStates.entrySet()) {
            for (UriStates vUriSt = vEntry.getValue(); vUriSt != null; vUriSt = vUriSt.next) {
              for (UriUsed vPrevious = null, vUriUsed = (UriUsed)vUriSt.endPoint.getProperty(fCode); vUriUsed != null;) {
                if (vUriUsed.wspCd.equals(vWspCd)) {
                  vUriUsed = vUriUsed.next;
                  if (vPrevious == null)
                    vUriSt.endPoint.putOrRemoveProperty(fCode, vUriUsed);
                  else
                    vPrevious.next = vUriUsed;
                } else {
                  vPrevious = vUriUsed;
                  vUriUsed = vUriUsed.next;
                }
              }
            }
          }
        }
      }
    }
  }

  protected Map<String, Object> newMsg(String pType) {
    Map<String, Object> vM = fWsExecFrame.initMsg(new HashMap<String, Object>(), getSvcCode());
    vM.put(MSG_type, pType);
    return vM;
  }

  //------------- Accesseurs du service -------------

  public void setWsExecFrameCd(String pWsExecFrameCd) {
    fWsExecFrameCd = pWsExecFrameCd;
  }
  
  /**
   * Cette methode permet d'activer le publication de l'etat des ressources auprès des
   * requetes globales provenant des autres services
   * Par defaut: non
   */
  public void addSvcCommunity(String pSvcLiaise) {
    if(fAddWspCommunityToLiaiseSvc == null)
      fAddWspCommunityToLiaiseSvc = new ArrayList<String>();
    fAddWspCommunityToLiaiseSvc.add(pSvcLiaise);
  }
}
