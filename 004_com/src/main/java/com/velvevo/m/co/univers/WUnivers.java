package com.velvevo.m.co.univers;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IUserMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Univers : espaces de sources, environnements d'exécution, classes de composant, services et
 * gestionnaires (contenu, instances, utilisateurs) déclarés par son fichier de paramétrage.
 * <br>Il est construit par son {@link WUniversHandle} : {@link #xInitBegin()}, puis la lecture du
 * fichier (XParamUniversSaxHandler) qui le remplit, puis {@link #xInitEnd()}.
 */
public class WUnivers implements IWUnivers {

  protected String fCode = null;

  protected String fIntitule = null;

  /** Systèmes de sources des espaces, par code d'espace. */
  protected Map<String, ISrcSystem> fEspaces = new HashMap<String, ISrcSystem>();

  /** Environnements d'exécution, par code. */
  protected Map<String, IExecFrame> fExecFrames = new HashMap<String, IExecFrame>();

  protected Map<String, IWService> fServices = new HashMap<String, IWService>();

  /** Classes de composant principales, par code. */
  protected Map<String, IWClasseComposant> fClassesComposantPrinc = new HashMap<String, IWClasseComposant>();

  /** Toutes les classes de composant (principales et secondaires), par urn. */
  protected Map<String, IWClasseComposant> fClassesComposant = new HashMap<String, IWClasseComposant>();

  protected IWContenuMgr fContenuMgr = null;

  protected IWInstancesMgr fInstancesMgr = null;

  protected IUserMgr fUserMgr = null;

  public WUnivers(String pCode) {
    fCode = pCode;
    fIntitule = pCode;
  }

  /**
   * Début de l'initialisation : l'univers est vidé de ses déclarations, prêt à être rempli par son
   * fichier.
   */
  protected void xInitBegin() throws Exception {
    fEspaces.clear();
    fExecFrames.clear();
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
    if (fContenuMgr != null) fContenuMgr.wInitEnd(this);
    if (fInstancesMgr != null) fInstancesMgr.wInitEnd(this);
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

  /**
   * Déclare l'espace de ce code, servi par le système de sources donné (un espace de même code est
   * remplacé).
   */
  public void hSetEspace(String pCode, ISrcSystem pSystem) {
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
    if (vSystem == null) throw LogMgr.newException("L'univers '%s' ne déclare pas d'espace de code '%s'.", fCode, pCode);
    return vSystem.getStartSrcNode();
  }

  @Override
  public ISrcNode hGetEspaceSources() throws Exception {
    return hGetEspace(ESPACE_SOURCE);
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
      fExecFrames.put(pExecFrame.getCode(), pExecFrame);
    }
  }

  @Override
  public IWService hGetService(String pCode) {
    synchronized (fServices) {
      return fServices.get(pCode);
    }
  }

  /**
   * Inscrit le service ; le gestionnaire de contenu, s'il y en a un, initialise ses propriétés.
   * Un service de même code est remplacé.
   */
  @Override
  public void wAddService(IWService pService) throws Exception {
    synchronized (fServices) {
      fServices.put(pService.hGetCode(), pService);
    }
    if (fContenuMgr != null) fContenuMgr.hInitServiceUnivers(pService);
  }

  @Override
  public void wAddClasseComposantPrincipal(IWClasseComposant pClasseComposant) {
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
    fInstancesMgr = pInstancesMgr;
    pInstancesMgr.wInitBegin(this);
  }

  @Override
  public IUserMgr getUserMgr() {
    return fUserMgr;
  }

  @Override
  public void wSetUserMgr(IUserMgr pUserMgr) throws Exception {
    fUserMgr = pUserMgr;
  }

  /**
   * Utilisateur de ce compte, null s'il n'existe pas ou si l'univers n'a pas de gestionnaire
   * d'utilisateurs.
   */
  @Override
  public IUser getUser(String pLogin) throws Exception {
    return fUserMgr != null ? fUserMgr.getUser(pLogin) : null;
  }

  /**
   * Propage la vérification des mises à jour au gestionnaire de contenu.
   */
  public void hCheckUpdate(HUpdates pUpdates) throws Exception {
    if (fContenuMgr != null) fContenuMgr.hCheckUpdate(pUpdates);
  }

  /**
   * L'univers est supprimé : ses services sont retirés et ses gestionnaires libérés.
   */
  protected void wRemove() throws Exception {
    for (IWService vService : xServices()) {
      try {
        vService.wRemoveService();
      } catch (Exception e) {
        LogMgr.publishException(e, "Echec au retrait du service '%s' de l'univers '%s'.", vService.hGetCode(), fCode);
      }
    }
    if (fInstancesMgr != null) fInstancesMgr.wRemoveUnivers();
    if (fContenuMgr != null) fContenuMgr.wRemoveUnivers();
  }

  /**
   * L'univers est déchargé (il sera rechargé à la prochaine demande) : ses services sont retirés et
   * ses gestionnaires déchargés.
   */
  protected void wUnload() throws Exception {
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
      return new ArrayList<IWService>(fServices.values());
    }
  }
}
