/*
 * Keeps a registry of websocket clients per workspace code and pushes JSON "wspChanges" messages
 * to them. A client subscribes with a "listen" message. The first subscriber of a workspace
 * registers this service as that workspace's item-updates listener, and the last one to leave
 * unregisters it. Workspace definition events, workspace handler events and URI changes are turned
 * into messages and sent to the clients in that workspace's set, under the set's own lock.
 * fListeners is the shared state: stopSvc sets it to null, and the handlers copy it into a local
 * and return early when it is null.
 */
package eu.velvevo.wsp.service.wspchanges;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IUriChange;
import com.velvevo.m.bdp.item.IUriChangeListener;
import com.velvevo.m.bdp.item.UriChange;
import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IUserMgr;
import com.velvevo.m.co.user.ThreadUser;
import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.execframe.websocket.IWsEndPoint;
import eu.velvevo.core.execframe.websocket.IWsJsonMsgHandler;
import eu.velvevo.core.execframe.websocket.IWsSessionListener;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.module.changeinfo.IModuleChangeInfo;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandlerListener;
import eu.velvevo.wsp.repos.WspHandlerEvent;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SvcWspChanges extends SvcWspBase implements IWsSessionListener, IWsJsonMsgHandler, IWspDefListener, IWspHandlerListener, IUriChangeListener {

  public static final TracePoint sTrace = TraceMgr.register(SvcWspChanges.class.getName());

  /**
   * Keys written into the outgoing JSON messages.
   */
  public static final String MSG_type = "type";
  public static final String MSG_wspCd = "wspCd";
  public static final String MSG_wspSt = "wspSt";
  public static final String MSG_itModel = "itModel";
  public static final String MSG_involved = "involved";
  public static final String MSG_movedToUri = "movedToUri";

  public static final String TYPE_listen = "listen"; // cle type

  /**
   * Code of the websocket exec frame, given through setWsExecFrameCode; initAndLinkSvcs needs it
   * to look the frame up.
   */
  protected String fWsExecFrameCd;
  protected IExecFrameWsServer fWsExecFrame;
  /**
   * Maps a canonical workspace code to the clients listening to it. Each set is a plain HashSet,
   * so it is guarded by synchronizing on the set itself. The map's compute calls make adding or
   * removing an entry and the listen/unlisten side effects atomic for each key.
   */
  protected ConcurrentHashMap<String, Set<EndPointClient>> fListeners = new ConcurrentHashMap<>();

  /**
   * Sends a ready-made message to every client of the workspace. The text is built once, before
   * the lock is taken. A failure on one client is logged and the loop goes on, so one broken
   * connection does not block the others.
   */
  public void sendMsg(String pWspCd, CharSequence pMsg) {
    final ConcurrentHashMap<String, Set<EndPointClient>> vListeners = fListeners;
    if (vListeners == null) {
      return;
    }

    final Set<EndPointClient> vSet = vListeners.get(pWspCd);
    if (vSet != null) {
      final String vMsg = pMsg.toString();
      synchronized (vSet) {
        for (EndPointClient vEndPoint : vSet) {
          try {
            vEndPoint.sendMsg(vMsg);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }
  }

  @Override
  public void initAndLinkSvcs() throws Exception {
    super.initAndLinkSvcs();
    // The cast requires the configured exec frame to be a websocket server, and the code must be
    // set before this runs.
    fWsExecFrame = (IExecFrameWsServer) getUniverse().getExecFrame(fWsExecFrameCd);
    fWsExecFrame.addSessionListener(this);
    // JSON messages sent to this service's code are routed to onJsonMsg.
    fWsExecFrame.setJsonMsgHandler(getSvcCode(), this);
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) throws Exception {
    // Subscribes to the default repository's workspace handler events and workspace definition
    // events; both are turned into client notifications below.
    IRepository vRepos = getRepository(null);
    vRepos.addWspHandlerListener(this); // on écoute les évènements des wsp handler (donc des wsp)
    vRepos.getWspProvider().addWspDefListener(this, 99); // on écoute les évènements sur les définitions de wsp
  }

  @Override
  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) throws Exception {
    // Once the map is set to null after the base stop, every handler drops its events and no new
    // subscription can be added.
    super.stopSvc(pNextSteps);
    // Libérer les listeners
    fListeners = null;
  }

  @Override
  public ISvcDialog newDialog() {
    return null;
  }

  @Override
  public void onJsonMsg(@NotNull Map<String, Object> pMsg, @NotNull IWsEndPoint pEndPoint, @Nullable IUser pUser) throws Exception {
    // Only "listen" messages are acted on; any other type is ignored.
    final String vType = (String) pMsg.get("type");
    if (vType.equals(TYPE_listen)) {
      onListenMsg(pMsg, (EndPointClient) pEndPoint);
    }
  }

  protected void onListenMsg(Map<String, Object> pMsg, EndPointClient pEndPoint) throws Exception {
    final ConcurrentHashMap<String, Set<EndPointClient>> vListeners = fListeners;
    if (vListeners == null) {
      return;
    }

    // When a "wsps" list is present it takes precedence, and "addWsp" and "remWsp" are then
    // ignored.
    final List<String> vWsps = (List<String>) pMsg.get("wsps");
    if (vWsps != null) {
      for (String vWsp : vWsps) {
        addListener(vWsp, pEndPoint);
      }
    } else {
      // wsp à ajouter
      String vWspCd = (String) pMsg.get("addWsp");
      if (vWspCd != null) {
        addListener(vWspCd, pEndPoint);
      }

      // wsp à supprimer
      vWspCd = (String) pMsg.get("remWsp");
      if (vWspCd != null) {
        // Turns the given code into the canonical workspace code so it matches the key used by
        // addListener; if the workspace is not found, the raw code is used.
        final IHWorkspace vWsp = getRepository(null).getWsp(vWspCd, false);
        if (vWsp != null) {
          vWspCd = vWsp.hGetCodeWorkspace();
        }
        // The workspace is unlistened only when this client was really in the set and its removal
        // left the set empty; returning null then drops the entry. The lambda cannot throw checked
        // exceptions, so they are tunneled.
        vListeners.compute(vWspCd, (w, s) -> {
          if (s != null) {
            synchronized (s) {
              if (s.remove(pEndPoint)) {
                if (s.isEmpty()) {
                  try { unlistenWsp(w); } catch (Exception e) { throw TunneledException.wrap(e); }
                  return null;
                }
              }
            }
          }
          return s;
        });
      }
    }
  }

  protected void addListener(String pWsp, EndPointClient pEndPoint) throws Exception {
    // Unknown workspaces and clients without the listen permission on the root node ("" URI) are
    // ignored silently, with no reply.
    IHWorkspace vWsp = getRepository(null).getWsp(pWsp, true);
    if (vWsp == null || !vWsp.hasPermission(SvcWspChanges_Perms.listen, vWsp.findNodeByUri(""))) {
      return;
    }
    final ConcurrentHashMap<String, Set<EndPointClient>> vListeners = fListeners;
    if (vListeners == null) {
      return;
    }
    // Keyed by the canonical code, so different codes that resolve to the same workspace share one
    // set.
    vListeners.compute(vWsp.hGetCodeWorkspace(), (w, s) -> {
      if (s == null) {
        // Nouveau wsp à écouter
        try { s = listenWsp(w); } catch (Exception e) { throw TunneledException.wrap(e); }
      }
      synchronized (s) {
        s.add(pEndPoint);
      }
      return s;
    });
  }

  /**
   * Returns an empty set even when the workspace is not loaded yet; in that case the item-updates
   * listener is attached later, when onWspHandlerEvent sees the workspace's loaded event.
   */
  protected Set<EndPointClient> listenWsp(final String pWspCode) throws Exception {
    IHWorkspace vWsp;
    vWsp = getRepository(null).getWsp(pWspCode, false);
    if (vWsp != null) {
      vWsp.addItemUpdatesListener(this, true);
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("SvcWspChanges listenWsp: %s", vWsp != null ? vWsp.hGetCodeWorkspace() : "!!null!!");
    }
    return new HashSet<>();
  }

  /**
   * Detaches this service from the workspace's item updates; called when the last listener has
   * left.
   */
  protected void unlistenWsp(String pWspCode) throws Exception {
    IHWorkspace vWsp = getRepository(null).getWsp(pWspCode, false);
    if (vWsp != null) {
      vWsp.removeItemUpdatesListener(this);
    }

    if (sTrace.isEnabled()) {
      sTrace.publishDebug("SvcWspChanges unlistenWsp: %s", vWsp != null ? vWsp.hGetCodeWorkspace() : "!!null!!");
    }
  }

  @Override
  public void onWsSessionOpened(IWsEndPoint pEndPoint) {

  }

  @Override
  public void onWsSessionClosed(IWsEndPoint pEndPoint, int pStatusCode, String pReason) {
    final ConcurrentHashMap<String, Set<EndPointClient>> vListeners = fListeners;
    if (vListeners == null) {
      return;
    }
    // Removes the closed client from every set. The set lock is released before the entry is
    // touched, so computeIfPresent checks again that the map still holds this same set and that it
    // is still empty. Another thread may have added a client or replaced the entry between the two
    // steps.
    vListeners.forEach((w, s) -> {
      final boolean vShouldUnlistenWsp;
      synchronized (s) {
        vShouldUnlistenWsp = s.remove(pEndPoint) && s.isEmpty();
      }
      if (vShouldUnlistenWsp) {
        vListeners.computeIfPresent(w, (w2, s2) -> {
          if (s2 == s && s2.isEmpty()) {
            // Cleanup & abort
            try { unlistenWsp(w); } catch (Exception e) { throw TunneledException.wrap(e); }
            return null;
          }
          return s2;
        });
      }
    });
  }

  @Override
  public void onWspDefEvent(WspDefEvent pEvent, int pOrder) throws Exception {
    final ConcurrentHashMap<String, Set<EndPointClient>> vListeners = fListeners;
    if (vListeners == null) {
      return;
    }

    final String vWspCd = pEvent.getWspDefinition().getWspCode();
    // A deleted definition is reported as a removal, and any other definition event as an update.
    // A properties change also checks permissions again, because access to the workspace may have
    // changed.
    UriEventType vEvt = UriEventType.TYPE_EVENT_UPDT;
    if (pEvent.getEventType() == WspDefEvent.TYPE_DELETED) {
      vEvt = UriEventType.TYPE_EVENT_RM;
    } else if(pEvent.getEventType() == WspDefEvent.TYPE_PROPERTIES_UPDATED) {
      // On revérifie les permissions
      IHWorkspace vWsp = getRepository(null).getWsp(vWspCd, false);
      if(vWsp!=null) {
        // checkPermissions returns null when no client keeps access, which removes the whole
        // entry.
        vListeners.computeIfPresent(vWspCd, (w,s) -> {
          try { return checkPermissions(vWsp, s); } catch (Exception e) { throw TunneledException.wrap(e); }
        });
      }
    }
    // Read after the permission check, so clients that lost access are not notified. For example,
    // if {a,b} is reduced to {b}, only b gets the message; if both lose access, no set is found
    // and nothing is sent.
    final Set<EndPointClient> vSet = vListeners.get(vWspCd);
    if (vSet != null) {
      JsonSerializer vJson = new JsonSerializer();
      vJson.startObject();
      fWsExecFrame.initMsg(vJson, "wspChanges");
      vJson.key(MSG_type).valString(vEvt.getEvt());
      vJson.key(MSG_wspCd).valString(vWspCd);
      // An empty URI makes the message apply to the whole workspace.
      vJson.key(SrcFeatureFields.DATAKEY_URI).valString("");
      vJson.endObject();
      final String vMsg = vJson.getAppendable().toString();
      synchronized (vSet) {
        for (EndPointClient vEndPoint : vSet) {
          try {
            vEndPoint.sendMsg(vMsg);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }
  }

  @Override
  public void onWspHandlerEvent(WspHandlerEvent pEvent) throws Exception {
    final ConcurrentHashMap<String, Set<EndPointClient>> vListeners = fListeners;
    if (vListeners == null) {
      return;
    }

    // Si on détecte le chargement d'un wsp écouté, on revérifie les permissions et on s'abonne à ses modifications
    if (pEvent.getEventType() == WspHandlerEvent.EWspHandlerEvent.loaded) {
      // Covers workspaces subscribed to before they were loaded. On load, the remaining clients
      // are checked and the item-updates listener is attached, but only if some client is left.
      vListeners.computeIfPresent(pEvent.getWspHandler().getCode(), (w, s) -> {
        IHWorkspace vWsp = pEvent.getWspHandler().getWsp();
        try { s = checkPermissions(vWsp, s); } catch (Exception e) { throw TunneledException.wrap(e); }
        if (s != null) {
          vWsp.addItemUpdatesListener(this, true);
          if (sTrace.isEnabled()) {
            sTrace.publishDebug("onWspHandlerEvent addItemUpdatesListener: " + vWsp.hGetCodeWorkspace());
          }
        }
        return s;
      });
    }

    final Set<EndPointClient> vSet = vListeners.get(pEvent.getWspHandler().getCode());
    if (vSet != null) {
      JsonSerializer vJson = new JsonSerializer();
      vJson.startObject();
      fWsExecFrame.initMsg(vJson, "wspChanges");
      vJson.key(MSG_wspCd).valString(pEvent.getWspHandler().getCode());
      // The workspace state sent to clients is the enum name of the handler event type.
      vJson.key(MSG_wspSt).valString(pEvent.getEventType().name());
      vJson.endObject();
      final String vMsg = vJson.getAppendable().toString();
      synchronized (vSet) {
        for (EndPointClient vEndPoint : vSet) {
          try {
            vEndPoint.sendMsg(vMsg);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }
  }

  /**
   * hasPermission is evaluated for the thread user, so ThreadUser is switched to each client's
   * account in turn and restored in the finally block. Clients whose account no longer resolves to
   * a user are dropped. The method returns null when the set becomes empty, so that a caller's
   * compute removes the map entry.
   */
  protected Set<EndPointClient> checkPermissions(IHWorkspace pWsp, Set<EndPointClient> pSet) throws Exception {
    IUserMgr vUserMgr = getUniverse().getUserMgr();
    final IUser vCurrentUser = ThreadUser.getUser();
    ISrcNode vRoot = pWsp.findNodeByUri("");
    try {
      final boolean vEmpty;
      synchronized (pSet) {
        final Iterator<EndPointClient> vIt = pSet.iterator();
        while (vIt.hasNext()) {
          EndPointClient vEndPoint = vIt.next();
          IUser vUser = vUserMgr.getUser(vEndPoint.getAccount());
          if (vUser == null) {
            vIt.remove();
          } else {
            ThreadUser.setUser(vUser);
            if (!pWsp.hasPermission(SvcWspChanges_Perms.listen, vRoot)) {
              vIt.remove();
            }
          }
        }
        // Si l'ensemble devient vide, on retourne null pour que le ConcurrentHashMap supprime l'entrée
        vEmpty = pSet.isEmpty();
      }
      if (vEmpty) {
        pSet = null;
      }
    } finally {
      ThreadUser.setUser(vCurrentUser);
    }
    return pSet;
  }

  /**
   * Relays an item change to the workspace's clients. The client whose remote id equals the
   * change's client id is skipped, because it is the one that made the change.
   */
  public void onUriChanged(IUriChange pEvent) throws Exception {
    final ConcurrentHashMap<String, Set<EndPointClient>> vListeners = fListeners;
    if (vListeners == null) {
      return;
    }
    final Set<EndPointClient> vSet = vListeners.get(pEvent.getWsp().hGetCodeWorkspace());
    if (vSet != null) {
      final String vMsg = buildMsg(pEvent, false);
      // Si on a des comptes impliqués on leur envoie un msg distinct (ils reçoivent un flag involved : true)
      Set<String> vAccounts = null;
      IWspSrc vSrc;
      IRespAspect vResps;
      IInvolvedUser vU;
      // Only source-node changes that carry a responsibility aspect can have involved users; the
      // accounts of those users are collected here.
      if (pEvent instanceof UriChange.UriChangeSrcNode && (vResps = (IRespAspect) (vSrc = ((UriChange.UriChangeSrcNode) pEvent).getSrc()).getAspect(IRespAspect.TYPE)) != null) {
        Collection<IInvolvedUser> vInv = vResps.getInvolvedUsers();
        if (vInv != null && vInv.size() > 0) {
          vAccounts = new HashSet<>();
          for (Iterator<IInvolvedUser> i = vInv.iterator(); i.hasNext();) {
            vU = i.next();
            vAccounts.add(vU.getInvolvedAccount());
          }
        }
      }
      // With involved accounts, two messages are built, and each client gets the involved variant
      // only if its account is in the collected set.
      if (vAccounts != null) {
        final String vMsgInvolved = buildMsg(pEvent, true);
        synchronized (vSet) {
          for (EndPointClient vEndPoint : vSet) {
            if (vEndPoint.getRemoteId().equals(pEvent.getClientId())) {
              continue;
            }
            try {
              vEndPoint.sendMsg(vAccounts.contains(vEndPoint.getAccount()) ? vMsgInvolved : vMsg);
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }
        }
      } else {
        synchronized (vSet) {
          for (EndPointClient vEndPoint : vSet) {
            if (vEndPoint.getRemoteId().equals(pEvent.getClientId())) {
              continue;
            }
            try {
              vEndPoint.sendMsg(vMsg);
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }
        }
      }
    }
  }

  /**
   * Builds the common fields (type, workspace code, URI and optional id), then adds extras that
   * depend on the change subtype: a named numeric flag, item-type data, or the target URI of a
   * move.
   */
  protected String buildMsg(IUriChange pEvent, boolean pImplied) throws Exception {
    JsonSerializer vJson = new JsonSerializer();
    vJson.startObject();
    fWsExecFrame.initMsg(vJson, "wspChanges");
    vJson.key(MSG_type).valString(pEvent.getTypeEvent().getEvt());
    vJson.key(MSG_wspCd).valString(pEvent.getWsp().hGetCodeWorkspace());
    vJson.key(SrcFeatureFields.DATAKEY_URI).valString(pEvent.getSrcUri());
    if (pEvent.getSrcId() != null) {
      vJson.key(SrcFeatureFields.DATAKEY_ID).valString(pEvent.getSrcId());
    }

    if (pEvent instanceof UriChange.UriChangeWithFlag) {
      UriChange.UriChangeWithFlag vEvt = (UriChange.UriChangeWithFlag) pEvent;
      vJson.key(vEvt.getFlagName()).valNumber(vEvt.getFlag());
    } else if (pEvent instanceof UriChange.UriChangeSrcNode) {
      UriChange.UriChangeSrcNode vSrcEvent = (UriChange.UriChangeSrcNode) pEvent;
      IItemType vItemType = (IItemType) vSrcEvent.getSrc().getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
      if (vItemType != null) {
        // The implied variant marks the message as involved and names the item model. The same
        // flag is passed to the module's change info, which can then add its own involved-only
        // fields.
        if (pImplied) {
          vJson.key(MSG_itModel).valString(vItemType.getCodeType());
          vJson.key(MSG_involved).valBoolean(true);
        }
        IModuleChangeInfo vChangeInfo = vItemType.getModuleChangeInfo();
        if (vChangeInfo != null) {
          vChangeInfo.fillChangeInfo(vSrcEvent, pImplied, vJson);
        }
      }
    } else if (pEvent instanceof UriChange.UriChangeRmForMove) {
      vJson.key(MSG_movedToUri).valString(((UriChange.UriChangeRmForMove) pEvent).movedToUri);
    }
    vJson.endObject();
    return vJson.getAppendable().toString();
  }

  /**
   * Must be called before initAndLinkSvcs, which resolves the exec frame from this code.
   */
  public void setWsExecFrameCode(String pCd) {
    fWsExecFrameCd = pCd;
  }

}
