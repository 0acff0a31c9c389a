package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.service.IService.ISvcCycleChainedStep;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.IWspHandlerListener;
import eu.velvevo.wsp.repos.WspHandlerEvent;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base des services de wsp. Le service créé par son loader est le service maître : il n'est
 * attaché à aucun wsp. Chaque wsp du dépôt reçoit à son chargement sa copie du maître
 * ({@link #cloneFromWspMaster(IHWorkspace.IWorkspaceInternal)}), attachée à ce wsp, qui y fait son
 * cycle de vie : initAndLinkSvcs puis startSvc (et ses étapes) au chargement, stopSvc au
 * déchargement. Voir {@link WspSvcInUniverse}.
 */
public abstract class WspSvcBase extends SvcWspBase implements IWspService.IWspServiceInternal, Cloneable {

  /** Séparateur du code du service et du code du wsp dans le code d'univers d'une copie. */
  public static final char SEP_WSP = '@';

  /** Code du service (le même pour le maître et ses copies). */
  protected String fSvcCode;

  /** Wsp de cette copie, null pour le maître. */
  protected IHWorkspace.IWorkspaceInternal fWsp = null;

  /** Ancre de la déclaration du service dans son wsp maître. */
  protected String fAnchor = null;

  public WspSvcBase(String pSvcCode) {
    fSvcCode = pSvcCode;
  }

  @Override
  public String getSvcCode() {
    return fSvcCode;
  }

  @Override
  public IHWorkspace.IWorkspaceInternal getWorkspace() {
    return fWsp;
  }

  @Override
  public void initServiceInMaster(String pAnchor, IHWorkspace.IWorkspaceInternal pWspMaster) throws Exception {
    fAnchor = pAnchor;
    // fWsp is set too, so getWorkspace returns pWspMaster, which is null when the master is
    // started by WspSvcInUniverse.
    fWsp = pWspMaster;
  }

  /**
   * Par défaut, la nouvelle déclaration remplace celle du maître.
   */
  @Override
  public IWspService.IWspServiceInternal overrideServiceInMaster(IWspService.IWspServiceInternal pSvcInMaster) throws Exception {
    return this;
  }

  @Override
  public IWspService.IWspServiceInternal cloneFromWspMaster(IHWorkspace.IWorkspaceInternal pWsp) throws Exception {
    // The copy shares every other field with the master, fSvcCode and fAnchor included. Only fWsp
    // is replaced.
    WspSvcBase vClone = clone();
    vClone.fWsp = pWsp;
    return vClone;
  }

  /**
   * Copie superficielle : les sous-classes qui tiennent un état propre à leur wsp le recréent.
   */
  @Override
  public WspSvcBase clone() {
    try {
      // This cannot fail while the class implements Cloneable. The catch only answers the checked
      // exception.
      return (WspSvcBase) super.clone();
    } catch (CloneNotSupportedException e) {
      throw LogMgr.wrapMessage(e, "Le service '%s' ne peut être copié.", fSvcCode);
    }
  }

  /**
   * Un service de wsp déclaré dans l'univers : ce service d'univers porte le service maître et
   * écoute le dépôt. A chaque wsp chargé, il attache au wsp une copie du maître, l'inscrit dans
   * l'univers sous le code "code du service@code du wsp" (ses dialogues sont servis sous ce code)
   * et la démarre ; au déchargement du wsp, il l'arrête et l'en détache (une copie attachée au
   * rechargement du wsp la remplace sous le même code).
   */
  public static class WspSvcInUniverse extends SvcWspBase implements IWspHandlerListener {

    protected final WspSvcBase fMaster;

    /** Copies du maître, par code de wsp. */
    protected final Map<String, WspSvcBase> fSvcsByWsp = new HashMap<String, WspSvcBase>();

    /** Dépôt écouté depuis startSvc. */
    protected IRepository fReposListened = null;

    public WspSvcInUniverse(WspSvcBase pMaster) {
      fMaster = pMaster;
    }

    @Override
    public void declareInUniverse(IUniverse pUniverse, String pCode) throws Exception {
      super.declareInUniverse(pUniverse, pCode);
      // The master is never declared itself. It receives the universe and repository code here so
      // that its copies get them through clone.
      fMaster.fUnivers = pUniverse;
      fMaster.setCodeServiceRepos(fCodeServiceRepos);
    }

    @Override
    public void setCodeServiceRepos(String pCodeServiceRepos) {
      super.setCodeServiceRepos(pCodeServiceRepos);
      fMaster.setCodeServiceRepos(pCodeServiceRepos);
    }

    public WspSvcBase getMaster() {
      return fMaster;
    }

    /** La copie du service attachée à ce wsp, null si le wsp n'est pas chargé. */
    public WspSvcBase getWspService(String pWspCode) {
      synchronized (fSvcsByWsp) {
        return fSvcsByWsp.get(pWspCode);
      }
    }

    /**
     * Initialise le maître (déclaré dans l'univers, sans wsp maître), écoute le dépôt, puis attache
     * le service aux wsp déjà chargés.
     */
    @Override
    public void startSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
      // The master gets this service's code as its anchor and no master wsp.
      fMaster.initServiceInMaster(hGetCode(), null);
      fReposListened = getRepository(null);
      // The listener is registered before the scan, so a wsp that loads during the scan is not
      // missed. The getWspService check then skips a wsp already attached by an event.
      fReposListened.addWspHandlerListener(this);
      for (IWspDefinition vWspDef : fReposListened.getWspProvider()) {
        IWspHandler vHandler = fReposListened.getWspHandler(vWspDef.getWspCode(), false);
        IHWorkspace vWsp = vHandler != null ? vHandler.getWspIfAvailable() : null;
        // Only wsps already available are attached here. Wsps loaded later arrive through
        // onWspHandlerEvent.
        if (vWsp instanceof IHWorkspace.IWorkspaceInternal && getWspService(vHandler.getCode()) == null) {
          xAttach(vHandler.getCode(), (IHWorkspace.IWorkspaceInternal) vWsp);
        }
      }
    }

    @Override
    public void stopSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
      // Les copies attachées sont des services de l'univers : l'univers les arrête lui-même.
      if (fReposListened != null) fReposListened.removeWspHandlerListener(this);
      fReposListened = null;
    }

    @Override
    public void onWspHandlerEvent(WspHandlerEvent pEvent) {
      String vWspCode = pEvent.getWspHandler().getCode();
      try {
        if (pEvent.getEventType() == WspHandlerEvent.TYPE_LOADED) {
          IHWorkspace vWsp = pEvent.getWspHandler().getWspIfAvailable();
          if (vWsp instanceof IHWorkspace.IWorkspaceInternal) xAttach(vWspCode, (IHWorkspace.IWorkspaceInternal) vWsp);
        } else if (pEvent.getEventType() == WspHandlerEvent.TYPE_UNLOADED) {
          xDetach(vWspCode);
        }
      } catch (Exception e) {
        // A failure is logged and not rethrown to the event sender.
        LogMgr.publishException(e, "Le service '%s' du wsp '%s' n'a pu suivre l'évènement %s.", fMaster.getSvcCode(), vWspCode, pEvent.getEventType());
      }
    }

    protected void xAttach(String pWspCode, IHWorkspace.IWorkspaceInternal pWsp) throws Exception {
      // Detaching first means that a second LOADED event for the same wsp stops and removes the
      // previous copy before the new copy takes its code.
      xDetach(pWspCode);
      WspSvcBase vSvc = (WspSvcBase) fMaster.cloneFromWspMaster(pWsp);
      // Example: with code "wspX" and wsp "w1", the copy is declared as "wspX@w1".
      vSvc.declareInUniverse(getUniverse(), hGetCode() + SEP_WSP + pWspCode);
      // The copy is registered before it starts, so getWspService returns it while it starts. A
      // failed start leaves it registered.
      synchronized (fSvcsByWsp) {
        fSvcsByWsp.put(pWspCode, vSvc);
      }
      vSvc.initAndLinkSvcs();
      List<ISvcCycleChainedStep> vSteps = new ArrayList<ISvcCycleChainedStep>();
      vSvc.startSvc(vSteps);
      xExecuteSteps(vSteps);
    }

    protected void xDetach(String pWspCode) throws Exception {
      WspSvcBase vSvc;
      synchronized (fSvcsByWsp) {
        // The copy is removed under the lock before it is stopped, so concurrent detaches of the
        // same wsp stop it only once.
        vSvc = fSvcsByWsp.remove(pWspCode);
      }
      if (vSvc == null) return;
      List<ISvcCycleChainedStep> vSteps = new ArrayList<ISvcCycleChainedStep>();
      vSvc.stopSvc(vSteps);
      xExecuteSteps(vSteps);
      // The copy leaves the universe only after all its stop steps have run.
      vSvc.wRemoveService();
    }

    /** Exécute les étapes vague par vague : une étape ajoute à la vague suivante. */
    protected void xExecuteSteps(List<ISvcCycleChainedStep> pSteps) throws Exception {
      List<ISvcCycleChainedStep> vCurrent = pSteps;
      while (!vCurrent.isEmpty()) {
        List<ISvcCycleChainedStep> vFollowing = new ArrayList<ISvcCycleChainedStep>();
        // Each step receives the wave being run and the list for the next wave. The loop ends on
        // the first wave that adds nothing.
        for (ISvcCycleChainedStep vStep : vCurrent) vStep.execute(vCurrent, vFollowing);
        vCurrent = vFollowing;
      }
    }
  }
}
