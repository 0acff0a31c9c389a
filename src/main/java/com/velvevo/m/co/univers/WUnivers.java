package com.velvevo.m.co.univers;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IUserMgr;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.IService.ISvcCycleChainedStep;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Univers : espaces de sources, environnements d'exécution, classes de composant, services et
 * gestionnaires (contenu, instances, utilisateurs) déclarés par son fichier de paramétrage.
 * <br>Il est construit par son {@link WUniversHandle} : {@link #xInitBegin()}, puis la lecture du
 * fichier (XParamUniversSaxHandler) qui le remplit, puis {@link #xInitEnd()}.
 * <br>Il est aussi l'univers des services de la dernière génération ({@link IUniverse}) : il porte
 * leurs points d'extension et leurs permissions et pilote le cycle de vie de ses {@link IService}.
 */
public class WUnivers implements IUniverse {

  /**
   * The code also serves as getUniverseCode() and labels every log message of this univers.
   */
  protected String fCode = null;

  /**
   * Defaults to the code until hSetIntitule gives a label.
   */
  protected String fIntitule = null;

  /** Systèmes de sources des espaces, par code d'espace. */
  protected Map<String, ISrcSystem> fEspaces = new HashMap<String, ISrcSystem>();

  /** Environnements d'exécution, par code. */
  protected Map<String, IExecFrame> fExecFrames = new HashMap<String, IExecFrame>();

  /** Contexte d'execution http-servlet de l'ancienne génération. */
  protected HContextExecHttpServlet fContextExecHttpServlet = null;

  /**
   * Services by code. Every access locks on the map itself; iterate over xServices() rather than
   * over this map.
   */
  protected Map<String, IWService> fServices = new HashMap<String, IWService>();

  /** Code du service d'accueil (attribut serviceAccueil de l'élément univers). */
  protected String fCodeServiceAccueil = null;

  /** Classes de composant principales, par code. */
  protected Map<String, IWClasseComposant> fClassesComposantPrinc = new HashMap<String, IWClasseComposant>();

  /** Toutes les classes de composant (principales et secondaires), par urn. */
  protected Map<String, IWClasseComposant> fClassesComposant = new HashMap<String, IWClasseComposant>();

  /**
   * Null until wSetContenuMgr. Services added while it is null are never passed to
   * hInitServiceUnivers.
   */
  protected IWContenuMgr fContenuMgr = null;

  protected IWInstancesMgr fInstancesMgr = null;

  protected IUserMgr fUserMgr = null;

  protected ExtPoints fExtPoints = new ExtPoints();

  protected PermissionMgr fPermissionMgr = new PermissionMgr(PermissionMgr.GLOBAL);

  public WUnivers(String pCode) {
    fCode = pCode;
    fIntitule = pCode;
    // The extension points check against the same permission manager that checkPermission uses.
    fExtPoints.setPermissionMgr(fPermissionMgr);
  }

  /**
   * Début de l'initialisation : l'univers est vidé de ses déclarations, prêt à être rempli par son
   * fichier.
   */
  protected void xInitBegin() throws Exception {
    fEspaces.clear();
    fExecFrames.clear();
    fContextExecHttpServlet = null;
    fServices.clear();
    fClassesComposantPrinc.clear();
    fClassesComposant.clear();
    fContenuMgr = null;
    fInstancesMgr = null;
    fUserMgr = null;
  }

  /**
   * Fin de l'initialisation : tout est déclaré, les gestionnaires de contenu et d'instances
   * terminent leur initialisation (ils peuvent alors s'appuyer sur les services de l'univers).
   */
  protected void xInitEnd() throws Exception {
    // The content manager finishes before the instances manager, and both finish before any
    // service starts, so services see fully initialised managers.
    if (fContenuMgr != null) fContenuMgr.wInitEnd(this);
    if (fInstancesMgr != null) fInstancesMgr.wInitEnd(this);
    xStartSvcs();
  }

  /**
   * Démarre les {@link IService} de l'univers : tous font leur initAndLinkSvcs, puis tous leur
   * startSvc, puis les étapes qu'ils ont ajoutées. L'échec d'un service est publié sans arrêter les
   * autres.
   */
  protected void xStartSvcs() {
    List<IService> vSvcs = xSvcs();
    // Every service is linked before any service starts, so startSvc can rely on its linked
    // services. A failure is logged and the loop continues.
    for (IService vSvc : vSvcs) {
      try {
        vSvc.initAndLinkSvcs();
      } catch (Exception e) {
        LogMgr.publishException(e, "Echec à la liaison du service '%s' de l'univers '%s'.", vSvc.getSvcCode(), fCode);
      }
    }
    // One list is shared by all services, so the steps they add run together after every startSvc.
    List<ISvcCycleChainedStep> vSteps = new ArrayList<ISvcCycleChainedStep>();
    for (IService vSvc : vSvcs) {
      try {
        vSvc.startSvc(vSteps);
      } catch (Exception e) {
        LogMgr.publishException(e, "Echec au démarrage du service '%s' de l'univers '%s'.", vSvc.getSvcCode(), fCode);
      }
    }
    // Runs only once all services have attempted startSvc, including any that failed.
    xRunSteps(vSteps);
  }

  /** Arrête les {@link IService} de l'univers, puis exécute les étapes qu'ils ont ajoutées. */
  protected void xStopSvcs() {
    List<ISvcCycleChainedStep> vSteps = new ArrayList<ISvcCycleChainedStep>();
    for (IService vSvc : xSvcs()) {
      try {
        vSvc.stopSvc(vSteps);
      } catch (Exception e) {
        LogMgr.publishException(e, "Echec à l'arrêt du service '%s' de l'univers '%s'.", vSvc.getSvcCode(), fCode);
      }
    }
    xRunSteps(vSteps);
  }

  /**
   * Exécute les étapes par vagues : une étape reçoit celles de sa vague et la liste de la vague
   * suivante, qu'elle peut compléter.
   */
  protected void xRunSteps(List<ISvcCycleChainedStep> pSteps) {
    List<ISvcCycleChainedStep> vCurrent = pSteps;
    // Stops only when a wave adds no following step; a step that always adds one keeps this loop
    // running.
    while (!vCurrent.isEmpty()) {
      List<ISvcCycleChainedStep> vFollowing = new ArrayList<ISvcCycleChainedStep>();
      for (ISvcCycleChainedStep vStep : vCurrent) {
        try {
          // A failing step is logged, and the rest of its wave still runs.
          vStep.execute(vCurrent, vFollowing);
        } catch (Exception e) {
          LogMgr.publishException(e, "Echec d'une étape de démarrage ou d'arrêt des services de l'univers '%s'.", fCode);
        }
      }
      vCurrent = vFollowing;
    }
  }

  @Override
  public String hGetCode() {
    return fCode;
  }

  @Override
  public String hGetIntitule() {
    return fIntitule;
  }

  public void hSetIntitule(String pIntitule) {
    fIntitule = pIntitule;
  }

  @Override
  public IWService hGetServiceAccueil() {
    // Also null when the code names no registered service.
    return fCodeServiceAccueil == null ? null : hGetService(fCodeServiceAccueil);
  }

  public void hSetCodeServiceAccueil(String pCodeService) {
    fCodeServiceAccueil = pCodeService;
  }

  /**
   * Déclare l'espace de ce code, servi par le système de sources donné (un espace de même code est
   * remplacé).
   */
  public void hSetEspace(String pCode, ISrcSystem pSystem) {
    // The owner is set before the space becomes visible to hGetEspace.
    pSystem.setOwner(this);
    synchronized (fEspaces) {
      fEspaces.put(pCode, pSystem);
    }
  }

  /**
   * Noeud de départ de l'espace de ce code ; exception si l'univers n'a pas d'espace de ce code.
   */
  @Override
  public ISrcNode hGetEspace(String pCode) throws Exception {
    ISrcSystem vSystem;
    synchronized (fEspaces) {
      vSystem = fEspaces.get(pCode);
    }
    // Fails loudly here so callers never receive a null start node.
    if (vSystem == null) throw LogMgr.newException("L'univers '%s' ne déclare pas d'espace de code '%s'.", fCode, pCode);
    return vSystem.getStartSrcNode();
  }

  @Override
  public ISrcNode hGetEspaceSources() throws Exception {
    return hGetEspace(ESPACE_SOURCE);
  }

  @Override
  public HContextExecHttpServlet hGetContextExecHttpServlet() {
    return fContextExecHttpServlet;
  }

  @Override
  public void wSetContextExecHttpServlet(HContextExecHttpServlet pContextExec) {
    fContextExecHttpServlet = pContextExec;
  }

  @Override
  public IExecFrame getExecFrame(String pCode) {
    synchronized (fExecFrames) {
      return fExecFrames.get(pCode);
    }
  }

  @Override
  public void wAddContextExec(IExecFrame pExecFrame) {
    synchronized (fExecFrames) {
      // Keyed by the frame's own code, so a frame with the same code replaces the earlier one.
      fExecFrames.put(pExecFrame.getCode(), pExecFrame);
    }
  }

  @Override
  public IWService hGetService(String pCode) {
    synchronized (fServices) {
      return fServices.get(pCode);
    }
  }

  @Override
  public String getUniverseCode() {
    return fCode;
  }

  @Override
  public IService getService(String pCode) {
    // A service that is not an IService makes the cast throw ClassCastException; an unknown code
    // returns null.
    return (IService) hGetService(pCode);
  }

  @Override
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }

  @Override
  public PermissionMgr getPermissionMgr() {
    return fPermissionMgr;
  }

  /**
   * Les rôles de l'utilisateur du thread (ceux qu'il s'est vu accorder, moins ceux qui lui sont
   * refusés) doivent accorder la permission ; un refus l'emporte toujours, et en sécurité renforcée
   * l'absence de décision vaut refus. Un super administrateur a toutes les permissions.
   */
  @Override
  public void checkPermission(IPermission pPerm) throws ScSecurityError {
    IUser vUser = ThreadUser.getUser();
    // A super administrator skips every role check, even for permissions that roles refuse.
    if (vUser != null && vUser.isSuperAdmin()) return;
    RolesSet vRoles = new RolesSet();
    // With no thread user or no IUserRolable adapter, the role set stays empty, and only rules
    // that need no role can grant.
    IUserRolable vRolable = vUser != null ? (IUserRolable) vUser.getAdapted(IUserRolable.class) : null;
    if (vRolable != null) {
      if (vRolable.getGrantedRoles() != null) vRoles.addAll(vRolable.getGrantedRoles());
      // Refused roles are removed after granted ones are added: granted {a, b} with refused {b}
      // leaves {a}.
      if (vRolable.getRefusedRoles() != null) vRoles.removeAll(vRolable.getRefusedRoles());
    }
    Boolean vGranted = fPermissionMgr.hasPermission(pPerm, vRoles);
    // FALSE always refuses. Null, meaning no decision, refuses only under enhanced security and is
    // allowed otherwise.
    if (vGranted == Boolean.FALSE || (vGranted == null && ScSecurity.isEnhancedSecurity())) {
      throw new ScSecurityError("Permission '" + pPerm.getName() + "' refusée à '" + (vUser != null ? vUser.getAccount() : null) + "' dans l'univers '" + fCode + "'.");
    }
  }

  @Override
  public Runnable wrapThreadSession(Runnable pRunnable, IUser pUser) {
    return () -> {
      // The previous user is read on the thread that runs the task, not the thread that wraps it.
      IUser vPrevious = ThreadUser.getUser();
      ThreadUser.setUser(pUser);
      try {
        pRunnable.run();
      } finally {
        // Restored even when the task throws, so a pooled thread does not keep the wrapped user.
        ThreadUser.setUser(vPrevious);
      }
    };
  }

  /**
   * Publie l'activité comme trace : type, univers, compte de l'utilisateur du thread, puis pour
   * chaque dialogue son service, son action, son paramètre et les valeurs de ses champs et
   * accesseurs {@link ActLogField}.
   */
  @Override
  public void logActivity(String pType, Object... pArgs) {
    IUser vUser = ThreadUser.getUser();
    StringBuilder vBuf = new StringBuilder();
    // Without a thread user, the account is written as "null".
    vBuf.append("Activity ").append(pType).append(" universe=").append(fCode).append(" user=").append(vUser != null ? vUser.getAccount() : null);
    for (Object vArg : pArgs) {
      if (vArg instanceof IDialog) {
        IDialog vDialog = (IDialog) vArg;
        // The service code is added only for old-generation dialogs that have a service.
        if (vDialog instanceof com.velvevo.m.co.service.IWSDialog && ((com.velvevo.m.co.service.IWSDialog) vDialog).hGetService() != null) {
          vBuf.append(" svc=").append(((com.velvevo.m.co.service.IWSDialog) vDialog).hGetService().hGetCode());
        }
        vBuf.append(" cdAction=").append(vDialog.getCdAction()).append(" param=").append(vDialog.hGetParam());
        // Walks up to Object, so annotated fields and methods declared in superclasses are logged
        // too.
        for (Class<?> vClass = vArg.getClass(); vClass != null; vClass = vClass.getSuperclass()) {
          xAppendActLogFields(vBuf, vArg, vClass.getDeclaredFields());
          xAppendActLogFields(vBuf, vArg, vClass.getDeclaredMethods());
        }
      } else {
        // Non-dialog arguments go through String.valueOf, so null appears as "null".
        vBuf.append(' ').append(vArg);
      }
    }
    LogMgr.publishTrace(vBuf.toString());
  }

  private static void xAppendActLogFields(StringBuilder pBuf, Object pObject, AccessibleObject[] pMembers) {
    for (AccessibleObject vMember : pMembers) {
      ActLogField vAnnot = vMember.getAnnotation(ActLogField.class);
      if (vAnnot == null) continue;
      try {
        // Lets private annotated members be read.
        vMember.setAccessible(true);
        // Methods are invoked with no arguments, so an annotated method that takes parameters
        // fails here and is only logged.
        Object vValue = vMember instanceof Field ? ((Field) vMember).get(pObject) : ((Method) vMember).invoke(pObject);
        pBuf.append(' ').append(vAnnot.value()).append('=').append(vValue);
      } catch (Exception e) {
        // One unreadable value is logged on its own and does not stop the remaining members or the
        // trace.
        LogMgr.publishException(e, "Valeur '%s' du journal d'activité illisible.", vAnnot.value());
      }
    }
  }

  /**
   * Inscrit le service ; le gestionnaire de contenu, s'il y en a un, initialise ses propriétés.
   * Un service de même code est remplacé.
   */
  @Override
  public void wAddService(IWService pService) throws Exception {
    synchronized (fServices) {
      // The service is already registered when the content manager initialises it. If that init
      // throws, the service stays registered.
      fServices.put(pService.hGetCode(), pService);
    }
    if (fContenuMgr != null) fContenuMgr.hInitServiceUnivers(pService);
  }

  @Override
  public void wAddClasseComposantPrincipal(IWClasseComposant pClasseComposant) {
    // One lock, on fClassesComposant, guards both maps. A principal class goes into both, so
    // lookup by urn also finds it.
    synchronized (fClassesComposant) {
      fClassesComposantPrinc.put(pClasseComposant.hGetCode(), pClasseComposant);
      fClassesComposant.put(pClasseComposant.hGetUrn(), pClasseComposant);
    }
  }

  @Override
  public void wAddClasseComposant(IWClasseComposant pClasseComposant) {
    synchronized (fClassesComposant) {
      fClassesComposant.put(pClasseComposant.hGetUrn(), pClasseComposant);
    }
  }

  @Override
  public IWClasseComposant hGetClasseComposantByUrn(String pUrnContexte) throws Exception {
    synchronized (fClassesComposant) {
      return fClassesComposant.get(pUrnContexte);
    }
  }

  @Override
  public IWClasseComposant hGetClasseComposantPrincByCode(String pCodeClasseComposant) throws Exception {
    synchronized (fClassesComposant) {
      return fClassesComposantPrinc.get(pCodeClasseComposant);
    }
  }

  /**
   * Gestionnaire de contenu ; exception si l'univers n'en déclare pas.
   */
  @Override
  public IWContenuMgr hGetContenuMgr() throws Exception {
    if (fContenuMgr == null) throw LogMgr.newException("L'univers '%s' ne déclare pas de gestionnaire de contenu.", fCode);
    return fContenuMgr;
  }

  @Override
  public void wSetContenuMgr(IWContenuMgr pContenuMgr) throws Exception {
    // Set before wInitBegin, so the manager can reach itself through hGetContenuMgr during its own
    // init. If wInitBegin throws, it stays set.
    fContenuMgr = pContenuMgr;
    pContenuMgr.wInitBegin(this);
  }

  /**
   * Gestionnaire d'instances ; exception si l'univers n'en déclare pas.
   */
  @Override
  public IWInstancesMgr hGetInstancesMgr() throws Exception {
    if (fInstancesMgr == null) throw LogMgr.newException("L'univers '%s' ne déclare pas de gestionnaire d'instances.", fCode);
    return fInstancesMgr;
  }

  @Override
  public void wSetInstancesMgr(IWInstancesMgr pInstancesMgr) throws Exception {
    // Set before wInitBegin for the same reason; it also stays set if wInitBegin throws.
    fInstancesMgr = pInstancesMgr;
    pInstancesMgr.wInitBegin(this);
  }

  @Override
  public IUserMgr getUserMgr() {
    return fUserMgr;
  }

  @Override
  public void wSetUserMgr(IUserMgr pUserMgr) throws Exception {
    // Unlike the other managers, no init callback is made, and null is accepted.
    fUserMgr = pUserMgr;
  }

  /**
   * Utilisateur de ce compte, null s'il n'existe pas ou si l'univers n'a pas de gestionnaire
   * d'utilisateurs. Un gestionnaire de l'ancienne génération le donne par hGetUser (ex : LDAP).
   */
  @Override
  public IUser getUser(String pLogin) throws Exception {
    // An old-generation manager is asked through hGetUser, even though it is also an IUserMgr.
    if (fUserMgr instanceof IWUserMgr) return ((IWUserMgr) fUserMgr).hGetUser(pLogin);
    return fUserMgr != null ? fUserMgr.getUser(pLogin) : null;
  }

  /**
   * Propage la vérification des mises à jour au gestionnaire de contenu.
   */
  public void hCheckUpdate(HUpdates pUpdates) throws Exception {
    // Does nothing when no content manager is declared.
    if (fContenuMgr != null) fContenuMgr.hCheckUpdate(pUpdates);
  }

  /**
   * L'univers est supprimé : ses services sont retirés et ses gestionnaires libérés.
   */
  protected void wRemove() throws Exception {
    // Services stop first, then each is removed. A failed removal is logged without stopping the
    // others, and managers are released last, in reverse of their init order.
    xStopSvcs();
    for (IWService vService : xServices()) {
      try {
        vService.wRemoveService();
      } catch (Exception e) {
        LogMgr.publishException(e, "Echec au retrait du service '%s' de l'univers '%s'.", vService.hGetCode(), fCode);
      }
    }
    // Unlike service failures, an exception from a manager propagates, and the content manager is
    // then not released.
    if (fInstancesMgr != null) fInstancesMgr.wRemoveUnivers();
    if (fContenuMgr != null) fContenuMgr.wRemoveUnivers();
  }

  /**
   * L'univers est déchargé (il sera rechargé à la prochaine demande) : ses services sont retirés et
   * ses gestionnaires déchargés.
   */
  protected void wUnload() throws Exception {
    // Same order as wRemove; only the manager callbacks differ.
    xStopSvcs();
    for (IWService vService : xServices()) {
      try {
        vService.wRemoveService();
      } catch (Exception e) {
        LogMgr.publishException(e, "Echec au retrait du service '%s' de l'univers '%s'.", vService.hGetCode(), fCode);
      }
    }
    if (fInstancesMgr != null) fInstancesMgr.wUnloadUnivers();
    if (fContenuMgr != null) fContenuMgr.wUnloadUnivers();
  }

  @Override
  public String toString() {
    return "<univers code=\"" + fCode + "\"/>";
  }

  private List<IWService> xServices() {
    synchronized (fServices) {
      // A copy taken under the lock, so callers iterate without holding it, and changes to the map
      // do not disturb their loop.
      return new ArrayList<IWService>(fServices.values());
    }
  }

  /** Les services de l'univers qui sont des {@link IService} (tous ceux bâtis sur WService). */
  private List<IService> xSvcs() {
    List<IService> vSvcs = new ArrayList<IService>();
    for (IWService vService : xServices()) {
      // Other services skip the start/stop cycle but are still removed by wRemove and wUnload.
      if (vService instanceof IService) vSvcs.add((IService) vService);
    }
    return vSvcs;
  }
}
